/*
 * Stand-in for an open FTDI USB-serial port and the alarm device behind it. It never answers by
 * itself: a run plays the device with deviceSends (bytes the device sends back) and takeWritten
 * (what the app wrote), and reads the port settings the app gave.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FT_Device {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] toRead = new byte[0];
    private boolean open = true;

    private int baudRate;
    private byte dataBits;
    private byte stopBits;
    private byte parity;
    private short flowControl;

    FT_Device() {
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
    }

    /**
     * Ignores mask and mode and only reports whether the port is open, unlike the real driver,
     * which sets the chip's bit mode.
     */
    public boolean setBitMode(byte mask, byte bitMode) {
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return open;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        this.flowControl = flowControl;
        return open;
    }

    /** Bytes waiting to be read. */
    public synchronized int getQueueStatus() {
        return toRead.length;
    }

    public synchronized int read(byte[] data, int length) {
        int n = Math.min(length, toRead.length);
        System.arraycopy(toRead, 0, data, 0, n);
        toRead = Arrays.copyOfRange(toRead, n, toRead.length);
        return n;
    }

    public synchronized int write(byte[] data) {
        written.write(data, 0, data.length);
        return data.length;
    }

    // ---- the device's side ----

    /** Queues bytes the device sends to the app. */
    public synchronized void deviceSends(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] joined = Arrays.copyOf(toRead, toRead.length + bytes.length);
        System.arraycopy(bytes, 0, joined, toRead.length, bytes.length);
        toRead = joined;
    }

    /** Returns what the app has written since the last call, and forgets it. */
    public synchronized String takeWritten() {
        String text = written.toString(StandardCharsets.US_ASCII);
        written.reset();
        return text;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    public synchronized byte getDataBits() {
        return dataBits;
    }

    public synchronized byte getStopBits() {
        return stopBits;
    }

    public synchronized byte getParity() {
        return parity;
    }

    public synchronized short getFlowControl() {
        return flowControl;
    }
}
