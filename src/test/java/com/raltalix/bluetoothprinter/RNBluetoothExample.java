/*
 * Runs the module once, end to end, under Robolectric. A shadow adapter holds one bonded printer,
 * and a lambda emitter prints each JavaScript event. The module then scans, connects, prints a
 * sales note and closes. The main looper is idled after connect and after close, so their queued
 * messages and events are handled before the next step.
 */
package com.raltalix.bluetoothprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The example: does React Native's part and no more, with Robolectric as the Android host and its
 * Bluetooth shadows as the radio and a bonded printer. Start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class RNBluetoothExample {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the module's logs show beside the
        // events.
        ShadowLog.stream = System.out;
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // The printer must be bonded on the default adapter, so that the scan reports it with
        // paired set to 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceEventManagerModule.RCTDeviceEventEmitter js =
                (name, data) -> System.out.println("JS event " + name + " " + data);
        ReactApplicationContext context =
                new ReactApplicationContext(RuntimeEnvironment.getApplication(), activity, js);
        RNBluetoothModule module =
                (RNBluetoothModule) new RNBluetoothPackage().createNativeModules(context).get(0);

        module.scanForPeripherals();
        module.connect("00:11:22:33:44:55");
        // Runs what connect queued on the main looper, so the connection is reported before
        // printing starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON parser accepts bare keys and single quotes; big: true prints that row's value
        // at double width and height.
        module.labelPrint(new ReadableNativeMap(new JSONObject("{title: 'Sales note',"
                + " form1: [{name: 'Customer', value: 'Li'}],"
                + " form2: [{name: 'Tea', count: '2', unitPrice: '3.00', price: '6.00'}],"
                + " form3: [{name: 'Total', value: '6.00', big: true}],"
                + " softName: 'Shop', softHand: 'Thank you'}")));
        // printed reads the printer's socket up to the final feed command, so the whole label is
        // shown.
        System.out.println("printer received: " + RNBluetoothModuleTest.printed(printer));
        module.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
