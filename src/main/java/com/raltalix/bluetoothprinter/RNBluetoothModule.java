/*
 * Exposes Bluetooth receipt printing to React Native: it lists bonded and newly discovered
 * devices, connects to one printer by MAC address and prints a structured receipt sent from
 * JavaScript. Device lists and connection changes reach JavaScript as emitted events rather than
 * return values: scanForPeripherals emits bonded devices directly, while mReceiver emits unbonded
 * ones as discovery finds them. connect hands mHandler to BluetoothPort, and the handler's message
 * codes on the main looper decide isConnected and emit mBlueToothRefresh. labelPrint only runs
 * once isConnected is true and mPrinter is set, so connect must come first and its success message
 * must have arrived. The receiver also turns a link drop from the device whose address is in mMac
 * into the same code 103 message.
 */
package com.raltalix.bluetoothprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.print.sdk.PrinterInstance;
import com.android.print.sdk.bluetooth.BluetoothPort;
import com.android.print.sdk.util.Utils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class RNBluetoothModule extends ReactContextBaseJavaModule {
    public static final String TAG = "--main--";
    /**
     * Each entry is the device name and address joined by a newline, or a single placeholder entry
     * when no bonded device exists.
     */
    private ArrayList<String> mPairedDevices = new ArrayList<>();
    /**
     * Filled by mReceiver with unbonded devices found during discovery, plus a placeholder when
     * discovery ends with none.
     */
    private ArrayList<String> mNewDevices = new ArrayList<>();

    private ReactContext mReactContext;
    private BluetoothAdapter mBtAdapter;
    /**
     * Written only inside mHandler's cases; labelPrint reads it to decide whether to print at all.
     */
    private boolean isConnected;
    private String printerStatus = "0";
    /**
     * Replaced on every connect call, even before the connection result arrives; close and
     * labelPrint both check it for null.
     */
    private PrinterInstance mPrinter;
    /**
     * Remembered by connect so that mReceiver reacts only to disconnects from this device and
     * ignores other Bluetooth links.
     */
    private String mMac;
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Bound to the main looper, so the Toasts and event emits run on the UI thread whichever
     * thread sends the message. Messages come from BluetoothPort, which receives this handler in
     * connect, and from mReceiver on a disconnect.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Built before the switch; for any code other than 101 to 104 it is simply dropped and
            // nothing is emitted.
            WritableMap params = new WritableNativeMap();
            switch (msg.what) {
                case 101:
                    // Code 101 is the only case that sets isConnected to true; codes 102, 103 and
                    // 104 all clear it and emit the same event with false.
                    isConnected = true;
            Toast.makeText(mReactContext, "连接成功", Toast.LENGTH_SHORT).show();
            params.putBoolean("isConnected", true);
            mReactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("mBlueToothRefresh", params);
            break;
        case 102:
            isConnected = false;
            Toast.makeText(mReactContext, "连接失败", Toast.LENGTH_SHORT).show();
            params.putBoolean("isConnected", false);
            mReactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("mBlueToothRefresh", params);
            break;
        case 103:
            isConnected = false;
            Toast.makeText(mReactContext, "连接关闭", Toast.LENGTH_SHORT).show();
            params.putBoolean("isConnected", false);
            mReactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("mBlueToothRefresh", params);
            break;
        case 104:
            isConnected = false;
            Toast.makeText(mReactContext, "暂无可用设备", Toast.LENGTH_SHORT).show();
            params.putBoolean("isConnected", false);
            mReactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("mBlueToothRefresh", params);
            break;
        default:
          break;
      }
    }
  };
  
  /**
   * Registered in the constructor for three actions: a found device, discovery finished, and an
   * ACL disconnect.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent
          .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Bonded devices are skipped here because scanForPeripherals already emits them with a
        // paired flag; discovered devices are emitted without the paired key.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
          mNewDevices.add(device.getName() + "\n"
            + device.getAddress());
          WritableMap params = new WritableNativeMap();
          params.putString("name", device.getName());
          params.putString("mac", device.getAddress());
          mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("BluetoothEvent", params);
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
        .equals(action)) {
        // Only the list gets the placeholder; no event is emitted, so JavaScript sees an empty
        // discovery simply as no BluetoothEvent.
        if (mNewDevices.size() == 0)
          mNewDevices.add("无蓝牙");
      }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
        && ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress().equals(mMac)) {
                    // A link drop from the printer is reported as a closed connection,
                    // reusing the same path as the SDK's close message.
                    mHandler.obtainMessage(103).sendToTarget();
      }
    }
  };
  /**
   * Only closes an existing printer; isConnected is not touched here and changes only when
   * mHandler receives a message.
   */
  @ReactMethod
  public void close() {
    if (mPrinter != null) mPrinter.closeConnection();
  }
  /**
   * Loads the SDK's stored connection info first, then registers mReceiver, then fetches the
   * default adapter that every Bluetooth method below uses.
   */
  public RNBluetoothModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    initPrintSDK();
    IntentFilter filter = new IntentFilter(
      BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//注册广播
    mReactContext.registerReceiver(mReceiver, filter);
    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
  }
    /**
     * Reads the stored connection properties; if reading throws, empty connection info is saved so
     * later reads have something to load.
     */
    private void initPrintSDK() {
        try{
            Properties properties = Utils.getBtConnInfo(mReactContext.getApplicationContext());
            if(properties.isEmpty()){
                properties.put("mac", "");
            }
        }catch (Exception e){
            Utils.saveBtConnInfo(mReactContext.getApplicationContext(), "");
        }
    }
    @ReactMethod
    public void scanForPeripherals() {
      // Each call re-emits all bonded devices and appends them again to
      // mPairedDevices, so the list grows with duplicates across scans.
      Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
      // An empty bonded set adds the placeholder to the list and emits no event.
      if (pairedDevices.size() > 0) {
          for (BluetoothDevice device : pairedDevices) {
          Log.i(TAG, device.getName());
                mPairedDevices.add(device.getName() + "\n" + device.getAddress());
                WritableMap params = new WritableNativeMap();
                params.putString("name", device.getName());
                params.putString("mac", device.getAddress());
                params.putString("paired", "1");
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("BluetoothEvent", params);
            }
        } else {
            mPairedDevices.add("无配对");
        }
        // Any running discovery is cancelled before a new one starts, so the scan starts over and
        // its results arrive through mReceiver.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }
    @ReactMethod
    public void getNoteText(ReadableMap data){
        String noteText = data.getString("noteText");
        Log.e(TAG, "noteText:--------- " + noteText);
        String replaceStr = noteText.replace("[换行]","\r\n");
        Log.e(TAG, "replaceStr:"+"asas" + "--------- " + replaceStr);
    }
    @ReactMethod
    public void labelPrint(final ReadableMap data){
        // Nothing prints unless the printer is connected and its object is set.
        if (!isConnected||mPrinter==null){
            return;
        }
        // Printing runs on a plain background thread so the blocking printer writes stay off the
        // React bridge thread; one label is printed at a time, so quick calls don't interleave.
        new Thread(){
            // Locking on the module instance serializes whole labels, so two threads' text never
            // mixes even though each call gets its own thread.
            public void run(){ synchronized (RNBluetoothModule.this) {
                mPrinter.init();
                // The encoding is set right after init and before any text, so every later
                // printText uses UTF-8.
                mPrinter.setEncoding("UTF-8");


                Log.e(TAG, "title:--------- " + data.getString("title"));
                mPrinter.setPrinter(13, 1);
                mPrinter.setFont(0,0,1,0);
                mPrinter.printText(data.getString("title"));

                mPrinter.setPrinter(1, 1);
                Log.e(TAG, "form1:--------- " + data.getArray("form1"));
                ReadableArray form1 = data.getArray("form1");
                mPrinter.setFont(0,0,0,0);
                mPrinter.setPrinter(13, 0);
                for (int i = 0;i<form1.size();i++){
                    if (form1.getType(i) == ReadableType.Map){

                        ReadableMap maps = form1.getMap(i);
                        mPrinter.printText(maps.getString("name") + "\t");
                        mPrinter.printText(maps.getString("value"));
                        mPrinter.setPrinter(1, 1);
                    }
                }
                // Whether form2 is present decides the table; when it is absent, form5 is read
                // instead.
                if (data.hasKey("form2")){
                    ReadableArray form2 = data.getArray("form2");
                    if (form2.size()>0){
                        mPrinter.setPrinter(13, 1);
                        mPrinter.printText("-------------------------------");
                        mPrinter.setPrinter(1, 1);
                        mPrinter.setPrinter(13, 0);
                        // Only the first row is checked, and its answer sets the layout for every
                        // row: with unitPrice the table has four columns, otherwise only name and
                        // count.
                        if (form2.getMap(0).hasKey("unitPrice")){
                            // padRight("品名") measures a width of 4, since each of the two
                            // characters counts 2, and adds 4 spaces to reach width 8.
                            mPrinter.printText(padRight("品名"));
                            mPrinter.setPrinter(1, 1);
                            mPrinter.printText("数量\t");
                            mPrinter.printText("单价\t");
                            mPrinter.printText("金额");
                            mPrinter.setPrinter(1, 1);
                            for (int i = 0;i<form2.size();i++){
                                if (form2.getType(i) == ReadableType.Map){
                                    mPrinter.setPrinter(13, 1);
                                    mPrinter.printText("-------------------------------");
                                    mPrinter.setPrinter(1, 1);
                                    mPrinter.setPrinter(13, 0);
                                    ReadableMap maps = form2.getMap(i);
                                    mPrinter.printText(maps.getString("name"));
                                    mPrinter.setPrinter(1, 1);
                                    mPrinter.printText(maps.getString("count")+ "\t");
                                    mPrinter.printText(maps.getString("unitPrice")+ "\t");
                                    mPrinter.printText(maps.getString("price"));
                                    mPrinter.setPrinter(1, 1);
                                }
                            }
                        }else {
                            // Here the tab is part of the padded text: "品名\t" measures 5, so 3
                            // spaces are added after the tab.
                            mPrinter.printText(padRight("品名\t"));
                            mPrinter.printText("数量");
                            mPrinter.setPrinter(1, 1);
                            for (int i = 0;i<form2.size();i++){
                                if (form2.getType(i) == ReadableType.Map){
                                    mPrinter.setPrinter(13, 1);
                                    mPrinter.printText("-------------------------------");
                                    mPrinter.setPrinter(1, 1);
                                    mPrinter.setPrinter(13, 0);
                                    ReadableMap maps = form2.getMap(i);
                                    mPrinter.printText(maps.getString("name") + "\t");
                                    mPrinter.printText(maps.getString("count"));
                                    mPrinter.setPrinter(1, 1);
                                }
                            }
                        }
                    }
                }else {
                    ReadableArray form5 = data.getArray("form5");
                    if (form5.size()>0){
                        mPrinter.setPrinter(13, 1);
                        mPrinter.printText("-------------------------------");
                        mPrinter.setPrinter(1, 1);
                        mPrinter.setPrinter(13, 0);
                        // padRight pads the first header to 8 display columns so the following
                        // tab-separated headers line up with the row values.
                        mPrinter.printText(padRight("单号"));
                        mPrinter.setPrinter(1, 1);
                        mPrinter.printText("金额\t");
                        mPrinter.printText("欠款金额\t");
                        mPrinter.printText("本次核销");
                        mPrinter.setPrinter(1, 1);
                        for(int i=0;i<form5.size();i++){
                            if(form5.getType(i) == ReadableType.Map){
                                ReadableMap maps = form5.getMap(i);
                                // Type and num are joined with no separator; the three amount
                                // columns follow after the setPrinter(1, 1) call.
                                mPrinter.printText(maps.getString("type") + maps.getString("num"));
                                mPrinter.setPrinter(1, 1);
                                mPrinter.printText(maps.getString("price") + "\t");
                                mPrinter.printText(maps.getString("have") + "\t");
                                mPrinter.printText(maps.getString("price1"));
                                mPrinter.setPrinter(1, 1);
                            }
                        }
                    }
                }
                mPrinter.setPrinter(13, 1);
                mPrinter.printText("-------------------------------");
                mPrinter.setPrinter(1, 1);
                mPrinter.setPrinter(13, 0);
                ReadableArray form3 = data.getArray("form3");
                mPrinter.setFont(0,0,0,0);
                mPrinter.setPrinter(13, 0);
                for (int i = 0;i<form3.size();i++){
                    if (form3.getType(i) == ReadableType.Map){
                        ReadableMap maps = form3.getMap(i);
                        mPrinter.printText(maps.getString("name") + "\t");
                        // The big flag enlarges only the value; the font is reset right after it,
                        // so the next row's name prints at normal size.
                        if(maps.hasKey("big") && maps.getBoolean("big")){
                            mPrinter.setFont(1,1,0,0);
                        }
                        mPrinter.printText(maps.getString("value"));
                        mPrinter.setFont(0,0,0,0);
                        mPrinter.setPrinter(1, 1);
                    }
                }
                mPrinter.setPrinter(13, 1);
                // The footer is the last text sent; the final setPrinter(1, 3) call ends the
                // label.
                mPrinter.printText(data.getString("softName"));
                mPrinter.setPrinter(1, 1);
                mPrinter.printText(data.getString("softHand"));
                mPrinter.setPrinter(1, 3);

            }}
        }.start();
    }

    /**
     * Pads by display width rather than character count, so values already 8 or wider come back
     * unchanged and are never cut. Example: "A1" measures 2, so 6 spaces are appended.
     */
    private String padRight(String value) {
    String addVal= "";
    if (length(value)>=8){
      //返回原值
      addVal = value;
    }else {
      StringBuilder newString= new StringBuilder("");
      newString.append(value);
      // The bound calls length on the unchanged value, so it stays 8 minus the original width for
      // the whole loop.
      for (int i = 0; i < 8 - length(value); i++) {
        newString.append(" ");
      }
      addVal = newString.toString();
    }
        return addVal;
  }
    /**
     * 计算混合字节长度(1个中文文字占2位)
     * @param s
     * @return
     */
    public static int length(String s) {
      int valueLength = 0;
      // Any unit from U+0391 to U+FFE5 counts 2, which covers Greek, CJK and fullwidth forms; each
      // half of a surrogate pair also falls in this range, so one emoji counts 4.
      String chinese = "[\u0391-\uffe5]";
      for (int i = 0; i < s.length(); i++) {
        String temp = s.substring(i, i + 1);
        if (temp.matches(chinese)) {
          // 中文字符长度为2
          valueLength += 2;
        } else {
          // 其他字符长度为1
          valueLength += 1;
        }
      }
      return valueLength;
    }
    @ReactMethod
    public void connect(String mac) {
        // Discovery is cancelled before connecting, even when mac turns out to be null.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // A null mac only emits an error event and does not connect.
        if (mac == null) {
            sendEvent("0", "Mac地址为空", "ConnectEvent");
            return;
        }
        mMac = mac;
        mPrinter = new BluetoothPort().btConnnect(mReactContext.getCurrentActivity(),mac, mBtAdapter, mHandler);
    }
    /**
     * Reports to JavaScript under the given event name and also shows the error text as a long
     * Toast.
     */
    private void sendEvent(String code, String error, String eventName) {
        WritableMap params = new WritableNativeMap();
        params.putString("code", code);
        params.putString("error", error);
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        Toast(error);
    }
  @Override
  public String getName() {
    return "RNBluetoothModule";
  }
    public void Toast(String text) {
        Toast.makeText(getReactApplicationContext(), text, Toast.LENGTH_LONG).show();
  }
  @ReactMethod
  public void openBluetooth() {
    mBtAdapter.enable();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
              mReactContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          mReactContext.getCurrentActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
      }
  }
  @ReactMethod
  public void closeBluetooth() {
    mBtAdapter.disable();
  }
  /**
   * Splits the string into chunks of interval characters, rounding the chunk count up. Example:
   * "abcdefg" with 3 gives size 2, then 3 because of the remainder 1, so "abc", "def", "g". An
   * empty string gives an empty list.
   */
  public static List<String> getStrList(String str, int interval){
    int size = str.length() / interval;

    //处理最后小余interval长度的内容
    if (str.length() % interval != 0) {
      size = str.length() / interval + 1;
    }

    return getStrList(str, interval, size);

  }

  /**
   * Takes the count from the caller, so a size larger than needed adds "" for a chunk starting
   * exactly at the end and null for chunks starting beyond it.
   */
  public static List<String> getStrList(String str, int perLength, int size){
    List<String> list = new ArrayList<String>();

    for (int i = 0; i < size; i++) {
      String childStr = substring(str, i * perLength, (i + 1) * perLength);
      list.add(childStr);
    }
    return list;
  }

  /**
   * Start equal to the length returns "", and a start past the end returns null.
   */
  public static String substring(String str, int start, int end) {
    // Start past the end gives null; end past the end is clamped
    if (start > str.length()) return null;

    if (end > str.length()) return str.substring(start, str.length());

    return str.substring(start, end);
  }
}
