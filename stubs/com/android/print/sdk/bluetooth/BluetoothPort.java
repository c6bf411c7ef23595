// Small working replacement for the vendor print SDK's BluetoothPort, which no registry serves:
// opens an RFCOMM serial-port link to the printer and reports the result on the caller's handler
// (101 connected, 102 failed, 104 no device).
package com.android.print.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.android.print.sdk.PrinterInstance;
import com.android.print.sdk.util.Utils;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPort {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public PrinterInstance btConnnect(Context context, String mac, BluetoothAdapter adapter, Handler handler) {
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.obtainMessage(104).sendToTarget();
            return null;
        }
        BluetoothSocket socket = null;
        try {
            socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException e) {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // the link failed already
            }
            handler.obtainMessage(102).sendToTarget();
            return null;
        }
        Utils.saveBtConnInfo(context, mac);
        handler.obtainMessage(101).sendToTarget();
        return new PrinterInstance(socket, handler);
    }
}
