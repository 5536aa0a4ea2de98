/*
 * Stand-in for FTDI's D2XX Android driver, which no package registry serves. It is not the driver:
 * it has only the members FtdiManager calls, with one USB-serial device (FT_Device) attached.
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {
    public static final byte FT_BITMODE_RESET = 0x00;

    public static final short FT_FLOW_NONE = 0x0000;
    public static final short FT_FLOW_RTS_CTS = 0x0100;
    public static final short FT_FLOW_DTR_DSR = 0x0200;
    public static final short FT_FLOW_XON_XOFF = 0x0400;

    static final int ATTACHED_DEVICES = 1;

    private static D2xxManager instance;

    private final FT_Device[] opened = new FT_Device[ATTACHED_DEVICES];

    public static class D2xxException extends Exception {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Counts the attached devices. */
    public int createDeviceInfoList(Context context) {
        // Always 1 here, whatever is plugged in; the real driver counts attached devices.
        return ATTACHED_DEVICES;
    }

    /**
     * Opens the device at index, or returns null when there is none or another handle still holds
     * it open. Each open is a new handle.
     */
    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= ATTACHED_DEVICES || (opened[index] != null && opened[index].isOpen())) {
            return null;
        }
        return opened[index] = new FT_Device();
    }
}
