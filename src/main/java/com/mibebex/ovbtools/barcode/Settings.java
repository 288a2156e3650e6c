/*
 * Immutable scanner settings: the four symbology flags are fixed at construction, and the
 * autofocus period is a constant.
 */
package com.mibebex.ovbtools.barcode;

import java.util.UUID;

/**
 * The scanner's settings: which symbologies ScannerActivity switches on, and how often the camera
 * refocuses.
 */
public class Settings {
    /**
     * getAutofocusPeriod returns this value whatever the constructor was given.
     */
    private static final int AUTOFOCUS_PERIOD_SECONDS = 2;

    private final boolean oneD;
    private final boolean dm;
    private final boolean qr;
    private final boolean aztec;

    public Settings(int audioStream, boolean beep, boolean vibrate, boolean oneD, boolean dm, boolean qr, boolean aztec, UUID installationID) {
        this.oneD = oneD;
        this.dm = dm;
        this.qr = qr;
        this.aztec = aztec;
    }

    /**
     * In seconds.
     */
    public int getAutofocusPeriod() {
        return AUTOFOCUS_PERIOD_SECONDS;
    }

    public boolean isOneD() {
        return oneD;
    }

    public boolean isDm() {
        return dm;
    }

    public boolean isQr() {
        return qr;
    }

    public boolean isAztec() {
        return aztec;
    }
}
