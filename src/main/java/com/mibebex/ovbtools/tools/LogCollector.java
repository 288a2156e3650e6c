package com.mibebex.ovbtools.tools;

/**
 * Log entries as Server.sendLogs sends them to the push server.
 */
public class LogCollector {

    public static class LogEntry {
        public long time;
        public String tag;
        public String message;
    }
}
