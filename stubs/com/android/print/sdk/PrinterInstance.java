// Small working replacement for the vendor print SDK's PrinterInstance, which no registry serves:
// turns its calls into ESC/POS commands and text bytes written to the printer's Bluetooth link.
package com.android.print.sdk;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class PrinterInstance {
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private final BluetoothSocket socket;
    private final Handler handler;
    private Charset charset = Charset.forName("GBK");

    public PrinterInstance(BluetoothSocket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    public void init() {
        write(ESC, '@');
    }

    public void setEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    /** Command 1 prints and feeds n lines; command 13 aligns (0 left, 1 centre, 2 right). */
    public void setPrinter(int command, int n) {
        switch (command) {
            case 1:
                write(ESC, 'd', n);
                break;
            case 13:
                write(ESC, 'a', n);
                break;
            default:
                throw new IllegalArgumentException("unknown printer command " + command);
        }
    }

    /** Width and height are multipliers less one; bold and underline are 0 or 1. */
    public void setFont(int width, int height, int bold, int underline) {
        write(GS, '!', width << 4 | height, ESC, 'E', bold, ESC, '-', underline);
    }

    public void printText(String text) {
        write(text.getBytes(charset));
    }

    public void closeConnection() {
        try {
            socket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.obtainMessage(103).sendToTarget();
    }

    private void write(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) bytes[i] = (byte) command[i];
        write(bytes);
    }

    private void write(byte[] bytes) {
        try {
            socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
