/*
 * Calls Server methods directly against the test backend and checks what the backend recorded: a
 * device registration, version comparisons, uploaded log lines and link tokens.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mibebex.ovbtools.tools.LogCollector;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/**
 * The server calls the app offers but does not call yet.
 */
public class ServerTest extends AppTest {

    @Test
    public void pushServerRegistersDevicesComparesVersionsAndTakesLogs() {
        Server server = Server.getInstance();
        assertTrue(server.registerDevice(USER, "registration-7"));
        assertEquals("registration-7", backend.registration(USER));

        // hasUpdatedAppVersion is true for 2.2.9 and false for 2.3.0 against the version the
        // backend reports.
        assertTrue(server.hasUpdatedAppVersion("2.2.9"));
        assertFalse(server.hasUpdatedAppVersion("2.3.0"));

        LogCollector.LogEntry entry = new LogCollector.LogEntry();
        entry.tag = "upload";
        entry.message = "page 2 failed";
        server.sendLogs(Collections.singletonList(entry));
        List<String> logs = backend.logs();
        assertTrue(logs.get(logs.size() - 1).contains("page 2 failed"));
    }

    @Test
    public void linkTokenGivesItsLinkToTheLoggedInUserOnly() {
        // A link token resolves only for the logged-in user. After the failed login below, the
        // same token gives null.
        logIn("de", USER, PASSWORD);
        Server server = Server.getInstance();
        assertEquals(backend.url("/client.php?id=7"), server.getLink(backend.url("/link.php?token=de-token-1")));
        assertNull(server.getLink(backend.url("/link.php?token=unknown")));

        server.login(USER, "wrong");
        assertNull(server.getLink(backend.url("/link.php?token=de-token-1")));
    }
}
