package com.mibebex.ovbtools.dto;

/**
 * A received push notification; DataManager remembers which ones arrived.
 */
public class NotificationMessage {
}
