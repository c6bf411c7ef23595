/*
 * Checks the module's bridge behaviour under Robolectric, with shadow Bluetooth devices and a
 * lambda emitter that records each JavaScript event. load builds a fresh module before every test,
 * so events starts empty and the printer at MAC is the only bonded device. Tests idle the main
 * looper before checking, so queued messages and broadcasts are handled. Label tests then read the
 * printer's shadow socket and match ESC/POS byte runs, shown with control bytes in hex.
 */
package com.raltalix.bluetoothprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.android.print.sdk.util.Utils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RNBluetoothModuleTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Holds each event as its name, a space and the data's JSON text, in emit order.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice printer;
    private Activity activity;
    private RNBluetoothModule module;

    @Before
    public void load() {
        printer = device(MAC, BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceEventManagerModule.RCTDeviceEventEmitter js = (name, data) -> events.add(name + " " + data);
        module = (RNBluetoothModule) new RNBluetoothPackage()
                .createNativeModules(new ReactApplicationContext(app, activity, js)).get(0);
    }

    /**
     * The name is built from the address, for example "Printer 00:11:22:33:44:55", which the scan
     * test expects in the event JSON.
     */
    private static BluetoothDevice device(String mac, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("Printer " + mac);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests rely on the shadow device giving back one shared socket for any UUID, so this
     * reaches the socket the module used.
     */
    private static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** The bytes that reached the printer's socket for one label, control bytes shown as <hex>. */
    static String printed(BluetoothDevice printer) throws IOException {
        InputStream sink = shadowOf(socket(printer)).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] b;
        // Reads byte by byte until the last three bytes are ESC d 3, the
        // print-and-feed-three-lines command that the expected labels end with; any bytes after it
        // stay in the sink.
        do {
            bytes.write(sink.read());
            b = bytes.toByteArray();
        } while (b.length < 3 || b[b.length - 3] != 0x1B || b[b.length - 2] != 'd' || b[b.length - 1] != 3);
        StringBuilder shown = new StringBuilder();
        // Characters below 0x20 become two hex digits, for example ESC as <1B> and tab as <09>;
        // other characters stay as decoded text.
        for (char c : bytes.toString(StandardCharsets.UTF_8).toCharArray()) {
            shown.append(c < 0x20 ? String.format("<%02X>", (int) c) : String.valueOf(c));
        }
        return shown.toString();
    }

    /** Connects, prints a label with the given form2 or form5, checks that it holds each part and returns it. */
    private String assertLabel(String middle, String... parts) throws Exception {
        // middle holds form2 or form5 and must end with a comma, since it sits between form1 and
        // form3 in the JSON text.
        module.connect(MAC);
        idle();
        module.labelPrint(new ReadableNativeMap(new JSONObject("{title: 'T', form1: [{name: 'Customer', value: 'Li'}],"
                + middle + " form3: [{name: 'Total', value: '6', big: true}, {name: 'Paid', value: '6'}],"
                + " softName: 'Shop', softHand: 'Bye'}")));
        String label = printed(printer);
        for (String part : parts) assertTrue(label, label.contains(part));
        return label;
    }

    @Test
    public void loadsAndStoresEmptyConnectionInfoAndListens() throws Exception {
        assertEquals("RNBluetoothModule", module.getName());
        // An empty mac shows that connection info was saved on load, before any printer connected.
        assertEquals("", Utils.getBtConnInfo(app).getProperty("mac"));
        // Receivers for found devices, discovery end and link loss must exist, since later tests
        // drive the module through these broadcasts.
        for (String action : Arrays.asList(BluetoothDevice.ACTION_FOUND,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void openBluetoothEnablesAndAsksForLocationOnlyWhenNotGranted() {
        shadowOf(adapter).setEnabled(false);
        // With location granted, opening only enables the adapter and requests nothing; once the
        // permission is denied, the same call must ask the current activity for coarse location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.openBluetooth();
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.openBluetooth();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void closeBluetoothDisables() {
        shadowOf(adapter).setEnabled(true);
        module.closeBluetooth();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void scanEmitsBondedThenOnlyNewFoundDevices() {
        module.scanForPeripherals();
        assertTrue(adapter.isDiscovering());
        // The bonded printer, found again here, must not be emitted a second time; the new
        // unbonded device's event comes without a paired key.
        for (BluetoothDevice found : Arrays.asList(printer, device("66:77:88:99:AA:BB", BluetoothDevice.BOND_NONE))) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        idle();
        assertEquals(Arrays.asList(
                "BluetoothEvent {\"name\":\"Printer " + MAC + "\",\"mac\":\"" + MAC + "\",\"paired\":\"1\"}",
                "BluetoothEvent {\"name\":\"Printer 66:77:88:99:AA:BB\",\"mac\":\"66:77:88:99:AA:BB\"}"), events);
    }

    @Test
    public void connectReportsConnected() {
        module.connect(MAC);
        idle();
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("mBlueToothRefresh {\"isConnected\":true}"), events);
    }

    @Test
    public void failedConnectReportsFailureAndPrintsNothing() throws Exception {
        BluetoothSocket socket = socket(printer);
        socket.close(); // a closed socket's connect fails
        module.connect(MAC);
        idle();
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("mBlueToothRefresh {\"isConnected\":false}"), events);
        // An empty map shows that labelPrint neither fails nor writes without a link; zero
        // available bytes means nothing reached the socket.
        module.labelPrint(new ReadableNativeMap(new JSONObject()));
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void nullMacReportsErrorAndDoesNotConnect() {
        // A null address gives a ConnectEvent with code "0" and a toast, instead of a refresh
        // event.
        module.connect(null);
        idle();
        assertEquals(Collections.singletonList("ConnectEvent {\"code\":\"0\",\"error\":\"Mac地址为空\"}"), events);
        assertEquals("Mac地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostLinkReportsClosedAndPrintsNothingUntilReconnected() throws Exception {
        module.connect(MAC);
        idle();
        // Link loss is simulated by the ACL-disconnected broadcast for the printer; it must follow
        // the true refresh with a false one.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        idle();
        assertEquals("连接关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("mBlueToothRefresh {\"isConnected\":true}",
                "mBlueToothRefresh {\"isConnected\":false}"), events);
        // This label must be dropped: after reconnecting, the next label is read from the start of
        // the sink and must not contain this title.
        module.labelPrint(new ReadableNativeMap(new JSONObject("{title: 'Refused'}")));
        assertFalse(assertLabel(" form5: [],").contains("Refused"));
    }

    @Test
    public void closeEndsTheLinkAndDoesNothingBeforeConnect() throws Exception {
        module.close();
        idle();
        assertEquals(Collections.emptyList(), events);

        module.connect(MAC);
        // close straight after connect must still leave the socket unconnected; events.get(1) is
        // the false refresh that follows connect's true one.
        module.close();
        idle();
        assertFalse(socket(printer).isConnected());
        assertEquals("mBlueToothRefresh {\"isConnected\":false}", events.get(1));
    }

    @Test
    public void labelPrintsTitleRowsFourColumnsBigTotalAndFooter() throws Exception {
        // <1B>@ initialises and <1B>a<01> centres. <1D>!<00><1B>E<01><1B>-<00> sets normal size,
        // bold on and underline off for the title, and <1B>d<01> prints and feeds a line. A big
        // row's value goes out at <1D>!<11>, with width and height doubled, and <1D>!<00> follows
        // each form3 value; <1B>d<03> ends the footer.
        assertLabel(" form2: [{name: 'Tea', count: '2', unitPrice: '3', price: '6'}],",
                "<1B>@<1B>a<01><1D>!<00><1B>E<01><1B>-<00>T<1B>d<01>",
                "<1B>a<00>Customer<09>Li<1B>d<01>",
                "<1B>a<00>品名    <1B>d<01>数量<09>单价<09>金额<1B>d<01>",
                "<1B>a<00>Tea<1B>d<01>2<09>3<09>6<1B>d<01>",
                "Total<09><1D>!<11><1B>E<00><1B>-<00>6<1D>!<00>",
                "Paid<09>6<1D>!<00>",
                "<1B>a<01>Shop<1B>d<01>Bye<1B>d<03>");
    }

    @Test
    public void labelPrintsTwoColumnsWithoutUnitPrice() throws Exception {
        // Without unitPrice, the goods table has two columns, name and count, under a differently
        // spaced header.
        assertLabel(" form2: [{name: 'Tea', count: '2'}],",
                "<1B>a<00>品名<09>   数量<1B>d<01>", "<1B>a<00>Tea<09>2<1B>d<01>");
    }

    @Test
    public void labelPrintsForm5WithoutForm2() throws Exception {
        // A form5 row joins type and num, so 'S' and '01' give S01, then prints price, have and
        // price1 separated by tabs.
        assertLabel(" form5: [{type: 'S', num: '01', price: '10', have: '4', price1: '6'}],",
                "<1B>a<00>单号    <1B>d<01>金额<09>欠款金额<09>本次核销<1B>d<01>", "S01<1B>d<01>10<09>4<09>6<1B>d<01>");
    }

    @Test
    public void getNoteTextLogsLineBreaks() {
        // The last log line for the module's TAG must show the line-break marker replaced by CR
        // LF.
        module.getNoteText(new ReadableNativeMap(new JSONObject(Collections.singletonMap("noteText", "a[换行]b"))));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(RNBluetoothModule.TAG);
        assertEquals("replaceStr:asas--------- a\r\nb", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void textHelpersCountChineseTwiceAndCutPieces() {
        // Each Chinese character counts as 2, so 品名a gives 2 + 2 + 1 = 5.
        assertEquals(5, RNBluetoothModule.length("品名a"));
        // Ten characters cut by 4 give pieces of 4, 4 and 2.
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), RNBluetoothModule.getStrList("abcdefghij", 4));
        // An end past the string is cut back, so 8 to 12 on ten characters gives ij; a start past
        // the end, 4 on three characters, gives null.
        assertEquals("ij", RNBluetoothModule.substring("abcdefghij", 8, 12));
        assertNull(RNBluetoothModule.substring("abc", 4, 8));
    }
}
