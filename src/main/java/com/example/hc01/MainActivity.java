/*
 * Runs the app's single screen, which holds a home page and two device pages (clothes and pants)
 * in one frame, and links them to two Bluetooth LE devices. showDeviceListDialog sets searchType
 * and starts a 20 s scan. A list tap queues MSG_SCAN_DEVICE_CLICKED, then MSG_START_CONNECT, then
 * startDeviceConnect under a 10 s wait dialog. A successful CONNECT result in
 * onOperationStateChange opens that device's page. One Handler built in onCreate runs the dialogs
 * and turns MSG_CLOTHES_* and MSG_PANTS_* requests into calls on bleClothes or blePants. The
 * device callbacks feed acks and reports back into the matching fragment.
 */
package com.example.hc01;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener, BleDevice.DeviceDataListener {
    /**
     * Holds the default display size in pixels, as filled in by getScreenSize.
     */
    public class SCREEN_INFO {
        public int width;
        public int height;
    }

    /**
     * Called by showMessageDialog once the auto-closing message has been cancelled.
     */
    public interface OnShowMessageListener {
        void onMessageCompleted();
    }

    /**
     * Called when a wait dialog's timer expires before hideWaitDialog removes it.
     */
    public interface OnWaitTimeoutListener {
        void onTimeout();
    }

    private static final String TAG = BleDevice.class.getSimpleName();

    /**
     * Handler codes. MSG_SHOW_MESSAGE carries a string resource id in arg1.
     * MSG_SCAN_DEVICE_CLICKED carries the list kind in arg1 (1 means the connected list, anything
     * else the scan list) and the row position in arg2.
     */
    public static final int MSG_QUIT = 1;
    public static final int MSG_SHOW_MESSAGE = 2;
    public static final int MSG_START_CONNECT = 3;
    public static final int MSG_SCAN_DEVICE_CLICKED = 4;

    /**
     * Clothes requests. UPDATE_STATE and SET_ALL carry a DEVICE_STATE in obj, and UPDATE_STATE
     * uses a nonzero arg1 as its sync flag. SET_HEATER carries the level in arg1. SET_TEMP and
     * SET_TIME carry an enable flag in arg1 (only values above 0 enable) and the value in arg2.
     */
    public static final int MSG_CLOTHES_UPDATE_STATE = 4096;
    public static final int MSG_CLOTHES_SET_HEATER = 4097;
    public static final int MSG_CLOTHES_SET_TEMP = 4098;
    public static final int MSG_CLOTHES_SET_TIME = 4099;
    public static final int MSG_CLOTHES_SET_ALL = 4100;

    /**
     * Pants requests, using the same argument layout as the clothes block, offset by 16.
     */
    public static final int MSG_PANTS_UPDATE_STATE = 4112;
    public static final int MSG_PANTS_SET_HEATER = 4113;
    public static final int MSG_PANTS_SET_TEMP = 4114;
    public static final int MSG_PANTS_SET_TIME = 4115;
    public static final int MSG_PANTS_SET_ALL = 4116;

    private BluetoothLeServiceMulti mBluetoothLeService;
    private FrameLayout frameLayout;
    private TextView tvAppTitle;
    private BottomNavigationView bottomNavigationView;

    private HomeFragment homeFragment;
    private ClothesFragment clothesFragment;
    private PantsFragment pantsFragment;

    public ImageView ivTempIcon;
    public TextView tvTempDevice;

    private ImageButton ibtClose;
    private ImageButton ibtCloseExt;

    private ConnectedListData connectedListData;
    private BleConnectedListAdapter connectedListAdapter;
    private BleScanListAdapter scanListAdapter;
    AlertDialog deviceListDialog;
    /**
     * Set true when the device list dialog opens and false by its cancel and dismiss listeners, so
     * hideDeviceListDialog only cancels a dialog that is still showing.
     */
    private boolean deviceListVisible = false;
    ImageButton ibtRefresh;
    ProgressBar progressBar;
    /**
     * Swipe tracking for the connected-device list. The start point is taken on ACTION_DOWN.
     * touchDownStarted lets only one swipe be recognised per press, and touchActived makes
     * ACTION_UP consume the event after a swipe.
     */
    private float touchStartX;
    private float touchStartY;
    private boolean touchDownStarted = false;
    private boolean touchActived = false;

    /**
     * Set before the close button finishes the activity, so every device callback and queued
     * handler message after that returns early.
     */
    private boolean isExited = false;

    /**
     * Device whose page the func tab shows: 0 for clothes, 1 for pants, and -1 after
     * onNavigationItemSelected finds the chosen device disconnected with no fallback.
     */
    public int selectedDeviceType = 0;

    /**
     * startDeviceConnect resets this to -1 and sets it to searchType only when startConnect
     * accepts the request. onOperationStateChange therefore opens a page only for a connect this
     * screen started.
     */
    public int connectingType = 0;

    BluetoothScan bluetoothScan;

    public static final int REQUEST_LOCATION_PERMITION = 3;
    public static final int REQUEST_LOCATION_ACTION = 4;
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int ADDDEVICE_RESULT_CODE = 1;

    Handler handler;

    /**
     * Scan results arrive off the UI thread and are moved onto it before any adapter is changed. A
     * device is listed only if its name passes BleDevice.checkDeviceName for the current
     * searchType and its address is not already in the connected list.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!BleDevice.checkDeviceName(device.getName(), searchType)) return;
                    if (connectedListAdapter.checkExist(device.getAddress()))
                        return;
                    scanListAdapter.addDevice(device);
                }
            });
        }
    };

    /**
     * Counts connect timeouts for the current target. onScanDeviceItemClick resets it to 0, and
     * startDeviceConnect's timeout allows a second attempt only while the count stays below 2.
     */
    private int g_ConnectRetryCnt = 0;
    String connDeviceName = null;
    String connDeviceAddress = null;

    Runnable scanRunnable = null;

    /**
     * 0 searches for clothes and 1 for pants. showDeviceListDialog sets it, and both the scan
     * filter and startDeviceConnect read it.
     */
    public int searchType = 0;
    BleClothes bleClothes;
    BlePants blePants;

    @Override
    public void onDeviceDataReceived(String strAddress, byte[] data){
    }

    @Override
    public void onDeviceDataSend(String strAddress, byte[] data){
    }

    @Override
    public void onOperationStateChange(String strAddress, int action, boolean succeeded){
        Log.e(TAG, "onOperationStateChange");
        if(isExited) return;
        // On any connect result the scan, the wait dialog and the device list are closed first.
        // Closing the wait dialog also removes its 10 s timeout, so no retry fires after the
        // result.
        if(action  == BleDevice.DEVICE_OPER.CONNECT){
            StopDeviceScan();
            hideWaitDialog();
            hideDeviceListDialog();
            if(succeeded) {
                // connectingType is -1 unless startDeviceConnect launched this connect. It is
                // copied into selectedDeviceType before setNavigationPage(1), so
                // onNavigationItemSelected opens the newly connected device's page.
                if (connectingType >= 0) {
                    selectedDeviceType = connectingType;
                    setNavigationPage(1);
                    if (connectingType == 0) {
                        addConnectedDevice(bleClothes.mDeviceName, bleClothes.mDeviceAddress);
                        clothesFragment.updateStatesRemote(bleClothes.deviceStateAtConn, true);
                    } else if (connectingType == 1) {
                        addConnectedDevice(blePants.mDeviceName, blePants.mDeviceAddress);
                        pantsFragment.updateStatesRemote(blePants.deviceStateAtConn, true);
                    }
                }
            } else {
                sendMessage(R.string.device_connect_fail);
            }
        }
    }

    @Override
    public void onConnectionStateChange(String strAddress, boolean connected){
        Log.e(TAG, "onConnectionStateChange");
        if(isExited) return;
        // The page falls back to home only when the device that changed is the one on screen and
        // its wrapper now reports it disconnected. A change on the other device only updates the
        // connected list.
        connectedListAdapter.setConnectState(strAddress, connected);
        if(strAddress.equalsIgnoreCase(bleClothes.mDeviceAddress)){
            if(selectedDeviceType == 0) {
                if (!bleClothes.getConnectState()) {
                    setNavigationPage(0);
                }
            }
        } else if(strAddress.equalsIgnoreCase(blePants.mDeviceAddress)){
            if(1 == selectedDeviceType) {
                if (!blePants.getConnectState()) {
                    setNavigationPage(0);
                }
            }
        }
    }

    @Override
    public void onDeviceAckReceived(String strAddress, int errno, byte cmd, byte[] data, byte len){
        if(isExited) return;
        // A state read that succeeds updates the fragment of whichever device address sent it. A
        // failed read only shows an error. Set commands update nothing on success and show one
        // generic error on failure. Any other command shows a fault or communication error, even
        // when errno reports no error.
        if(cmd == BleDevice.CMD.CMD_READ_STATE){
            if(errno == BleDevice.ERROR.ERROR_NONE) {
                if (strAddress.equalsIgnoreCase(bleClothes.mDeviceAddress)) {
                    clothesFragment.updateStates(data, len);
                } else if (strAddress.equalsIgnoreCase(blePants.mDeviceAddress)) {
                    pantsFragment.updateStates(data, len);
                }
            } else {
                sendMessage(R.string.device_read_error);
            }
        } else
        if((cmd == BleDevice.CMD.CMD_SET_ALL)
                || (cmd == BleDevice.CMD.CMD_SET_TEMP)
                || (cmd == BleDevice.CMD.CMD_SET_TIMING)
                || (cmd == BleDevice.CMD.CMD_SET_HEATER)){
            if(errno != BleDevice.ERROR.ERROR_NONE) {
                sendMessage(R.string.device_set_error);
            }
        } else {
            if(errno == BleDevice.ERROR.ERROR_FAULT){
                sendMessage(R.string.device_fault);
            } else {
                sendMessage(R.string.device_communicate_error);
            }
        }
    }

    @Override
    public void onDeviceReportReceived(String strAddress, byte eventType, byte[] data, byte len){
        if(isExited) return;
        // Only REPORT_STATE events are used. They are routed by address the same way as a
        // state-read ack.
        if(eventType == BleDevice.CMD.REPORT_STATE) {
            if (strAddress.equalsIgnoreCase(bleClothes.mDeviceAddress)) {
                clothesFragment.updateStates(data, len);
            } else if (strAddress.equalsIgnoreCase(blePants.mDeviceAddress)) {
                pantsFragment.updateStates(data, len);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connectedListAdapter = new BleConnectedListAdapter(getApplicationContext(), this);

        tvAppTitle = findViewById(R.id.appTitle);

        ivTempIcon = findViewById(R.id.ivTempIcon);
        ivTempIcon.setVisibility(View.INVISIBLE);
        tvTempDevice = findViewById(R.id.tv_TempDevice);
        tvTempDevice.setVisibility(View.INVISIBLE);

        ibtClose = findViewById(R.id.ibtClose);
        ibtClose.setOnClickListener(this);

        ibtCloseExt = findViewById(R.id.ibtCloseExt);
        ibtCloseExt.setOnClickListener(this);

        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // All three fragments share FramePage; they are all hidden and then home is shown, so
        // exactly one is visible at start. replace drops the pages the system restored when it
        // recreates the activity.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // newInstance receives this activity, which lets the fragments reach its public
        // sendMessage and postMessage methods.
        clothesFragment = ClothesFragment.newInstance(this, getApplicationContext());
        transaction.replace(R.id.FramePage, clothesFragment);
        pantsFragment = PantsFragment.newInstance(this, getApplicationContext());
        transaction.add(R.id.FramePage, pantsFragment);
        homeFragment = HomeFragment.newInstance(this, getApplicationContext());
        transaction.add(R.id.FramePage, homeFragment);
        hideAllFragment(transaction);
        transaction.show(homeFragment);
        transaction.commit();

        // Created with no looper argument, so it runs on the thread that runs onCreate. Messages
        // sent from Bluetooth callbacks on other threads are therefore handled on that thread. It
        // must exist before the init checks below, because showMessageDialog schedules its close
        // through it.
        handler = new Handler(){
            @Override
            @SuppressLint("HandlerLeak")
            public void handleMessage(Message msg){
                if(isExited) return;
                switch(msg.what){
                    case MSG_QUIT:
                        finish();
                        break;
                    case MSG_SHOW_MESSAGE: {
                        int id = msg.arg1;
                        showMessageDialog(id, null);
                    } break;
                    case MSG_START_CONNECT:{
                        startDeviceConnect();
                    } break;
                    case MSG_SCAN_DEVICE_CLICKED: {
                        onScanDeviceItemClick(msg.arg1, msg.arg2, 0);
                    } break;

                    case MSG_CLOTHES_UPDATE_STATE: {
                        DEVICE_STATE deviceState = (DEVICE_STATE)msg.obj;
                        // Any nonzero arg1 means sync. For SET_TEMP and SET_TIME below, only a
                        // positive arg1 enables, so a negative value disables.
                        boolean bSync = (msg.arg1 == 0)? false: true;
                        clothesFragment.updateState(deviceState, bSync);
                    } break;
                    case MSG_CLOTHES_SET_HEATER: {
                        int bLevel = msg.arg1;
                        bleClothes.setHeater(bLevel);
                    } break;
                    case MSG_CLOTHES_SET_TEMP: {
                        boolean bEnable = (msg.arg1 > 0)? true: false;
                        int heatTemp = msg.arg2;
                        bleClothes.setTemperature(bEnable, heatTemp);
                    } break;
                    case MSG_CLOTHES_SET_TIME: {
                        boolean bEnable = (msg.arg1 > 0)? true: false;
                        int heatTime = msg.arg2;
                        bleClothes.setTiming(bEnable, heatTime);
                    } break;
                    case MSG_CLOTHES_SET_ALL: {
                        DEVICE_STATE deviceState = (DEVICE_STATE)msg.obj;
                        bleClothes.setAll(deviceState);
                    } break;

                    case MSG_PANTS_UPDATE_STATE: {
                        DEVICE_STATE deviceState = (DEVICE_STATE)msg.obj;
                        boolean bSync = (msg.arg1 == 0)? false: true;
                        pantsFragment.updateState(deviceState, bSync);
                    } break;
                    case MSG_PANTS_SET_HEATER: {
                        int bLevel = msg.arg1;
                        blePants.setHeater(bLevel);
                    } break;
                    case MSG_PANTS_SET_TEMP: {
                        boolean bEnable = (msg.arg1 > 0)? true: false;
                        int heatTemp = msg.arg2;
                        blePants.setTemperature(bEnable, heatTemp);
                    } break;
                    case MSG_PANTS_SET_TIME: {
                        boolean bEnable = (msg.arg1 > 0)? true: false;
                        int heatTime = msg.arg2;
                        blePants.setTiming(bEnable, heatTime);
                    } break;
                    case MSG_PANTS_SET_ALL: {
                        DEVICE_STATE deviceState = (DEVICE_STATE)msg.obj;
                        blePants.setAll(deviceState);
                    } break;
                }
            }
        };

        bluetoothScan = new BluetoothScan(getApplicationContext(), this);
        // If either init fails, the activity shows a message and finishes 1 s later. It returns
        // before bleClothes and blePants are created, which is why onDestroy checks bleClothes for
        // null.
        if(!bluetoothScan.init()){
            showMessageDialog(R.string.ble_not_supported, new OnShowMessageListener() {
                @Override
                public void onMessageCompleted(){
                    MainActivity.this.finish();
                }
            });
            return;
        }

        mBluetoothLeService = new BluetoothLeServiceMulti();
        if(!mBluetoothLeService.initialize(this)){
            showMessageDialog(R.string.bluetooth_cannot_init, new OnShowMessageListener() {
                @Override
                public void onMessageCompleted(){
                    MainActivity.this.finish();
                }
            });
            return;
        }

        bleClothes = new BleClothes(mBluetoothLeService);
        bleClothes.setOnDeviceDataListener(this);

        blePants = new BlePants(mBluetoothLeService);
        blePants.setOnDeviceDataListener(this);
    }

    @Override
    protected void onResume(){
        Log.e(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause(){
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop(){
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        Log.e(TAG, "onDestroy");
        // Only the clothes device is disconnected here before every connection is removed from the
        // shared service.
        if(bleClothes != null) {
            bleClothes.disconnect();
            mBluetoothLeService.removeAll();
        }
        super.onDestroy();
    }

    /**
     * Queues a MSG_SHOW_MESSAGE with a string resource id, so callers on any thread get their
     * dialog shown on the handler's thread.
     */
    public boolean sendMessage(int id){
        Message msg = Message.obtain(handler);
        msg.arg1 = id;
        msg.what = MSG_SHOW_MESSAGE;
        return handler.sendMessage(msg);
    }

    public boolean sendMessage(int what, int arg1, int arg2, Object object){
        Message msg = Message.obtain(handler);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;
        msg.what = what;
        return handler.sendMessage(msg);
    }

    /**
     * Posts a runnable that then sends the message, so the message is handled two queue passes
     * later. In the list tap handlers this lets hideDeviceListDialog close the dialog and stop the
     * scan before the tap is processed. It always returns true, whatever the post results are.
     */
    public boolean postMessage(final int what, final int arg1, final int arg2, final Object object){
        final Message mMsg = Message.obtain(handler);
        mMsg.arg1 = arg1;
        mMsg.arg2 = arg2;
        mMsg.obj = object;
        mMsg.what = what;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(mMsg);
            }
        });
        return true;
    }

    /**
     * Each fragment is hidden only if it has been created, so this is safe to call before all
     * three exist.
     */
    public void hideAllFragment(FragmentTransaction transaction){
        if(homeFragment != null){
            transaction.hide(homeFragment);
        }
        if(clothesFragment != null){
            transaction.hide(clothesFragment);
        }
        if(pantsFragment != null){
            transaction.hide(pantsFragment);
        }
    }

    /**
     * Posted to the UI thread, which is needed when a connect result arrives on a Bluetooth
     * callback thread. The entry is added already marked connected.
     */
    private void addConnectedDevice(final String name, final String address){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DEVICE_ITEM item = new DEVICE_ITEM();
                item.name = name;
                item.address = address;
                item.isConnected = true;
                connectedListAdapter.addDevice(item);
            }
        });
    }

    /**
     * pageIndex is a position in the menu, while getNavigationPageIndex maps home to 0 and func to
     * 1, so the menu must list home first. From the UI thread this runs at once; otherwise it is
     * posted there.
     */
    public void setNavigationPage(final int pageIndex){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onNavigationItemSelected(bottomNavigationView.getMenu().getItem(pageIndex));
            }
        });
    }

    /**
     * Any selected item other than home or func counts as 0.
     */
    public int getNavigationPageIndex(){
        int menuId = bottomNavigationView.getSelectedItemId();
        if(menuId == R.id.navigation_home){
            return 0;
        } else if(menuId == R.id.navigation_func){
            return 1;
        }
        return 0;
    }

    /**
     * Only index 0 changes anything: it hides the temperature icon and label. Other indexes leave
     * their visibility as it is.
     */
    private void updateNavigationPage(final int pageIndex){
        if (pageIndex == 0) {
            if (ivTempIcon.getVisibility() != View.INVISIBLE) {
                ivTempIcon.setVisibility(View.INVISIBLE);
            }
            if (tvTempDevice.getVisibility() != View.INVISIBLE) {
                tvTempDevice.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        FragmentTransaction transaction;
        transaction = getFragmentManager().beginTransaction();
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.navigation_func:
                // Picks which device page to open. A selected device that is disconnected is
                // dropped to -1, then clothes is tried before pants. For example, with
                // selectedDeviceType 0, clothes disconnected and pants connected, it becomes -1
                // and then 1, and the pants page opens. With nothing connected it stays -1 and
                // only a message is shown.
                if(selectedDeviceType == 0){
                    if(!bleClothes.getConnectState()){
                        selectedDeviceType = -1;
                    }
                } else if(selectedDeviceType == 1){
                    if(!blePants.getConnectState()){
                        selectedDeviceType = -1;
                    }
                }
                if(selectedDeviceType < 0){
                    if(bleClothes.getConnectState()){
                        selectedDeviceType = 0;
                    } else if(blePants.getConnectState()){
                        selectedDeviceType = 1;
                    }
                }
                if(selectedDeviceType == 0){
                    if (bleClothes.getConnectState()) {
                        hideAllFragment(transaction);
                        // The fragments are built in onCreate, so normally the show branch runs. A
                        // fragment is created and added here only if that reference is null.
                        if (clothesFragment == null) {
                            clothesFragment = ClothesFragment.newInstance(this, getApplicationContext());
                            transaction.add(R.id.FramePage, clothesFragment);
                        }else {
                            transaction.show(clothesFragment);
                        }
                        transaction.commit();
                        // The listener returns false, so the bar does not mark the tapped item
                        // itself. The item is checked only when a page was actually shown. A func
                        // tap with no connected device leaves the previous item checked.
                        item.setChecked(true);
                        tvAppTitle.setText(R.string.func1_title);
                        updateNavigationPage(1);
                    } else {
                        sendMessage(R.string.device_unconnected);
                    }
                } else if(selectedDeviceType == 1) {
                    if (blePants.getConnectState()) {
                        hideAllFragment(transaction);
                        if (pantsFragment == null) {
                            pantsFragment = PantsFragment.newInstance(this, getApplicationContext());
                            transaction.add(R.id.FramePage, pantsFragment);
                        }else {
                            transaction.show(pantsFragment);
                        }
                        transaction.commit();
                        item.setChecked(true);
                        tvAppTitle.setText(R.string.func2_title);
                        updateNavigationPage(1);
                    } else {
                        sendMessage(R.string.device_unconnected);
                    }
                } else {
                    sendMessage(R.string.device_unconnected);
                }
                break;
            case R.id.navigation_home:
                hideAllFragment(transaction);
                if (homeFragment == null) {
                    homeFragment = HomeFragment.newInstance(this, getApplicationContext());
                    transaction.add(R.id.FramePage, homeFragment);
                }else {
                    transaction.show(homeFragment);
                }
                transaction.commit();
                item.setChecked(true);
                tvAppTitle.setText(R.string.title);
                updateNavigationPage(0);
                break;
            default:
                break;
        }
        return false;
    }

    public String GetResourceString(Context context, int resId){
        return context.getResources().getString(resId);
    }
    public String GetResourceString(int resId){
        return GetResourceString(getApplicationContext(), resId);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ibtClose:
            case R.id.ibtCloseExt: {
                // On the home page, close leaves the app. isExited is set before the disconnects
                // so the callbacks they cause are ignored. On a device page, close disconnects
                // only that device and returns home. If selectedDeviceType is -1, nothing happens.
                if(getNavigationPageIndex() == 0){
                    isExited = true;
                    bleClothes.disconnect();
                    blePants.disconnect();
                    finish();
                } else {
                    if (selectedDeviceType == 0) {
                        bleClothes.disconnect();
                        setNavigationPage(0);
                    } else if (1 == selectedDeviceType) {
                        blePants.disconnect();
                        setNavigationPage(0);
                    }
                }
            } break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Permission results are handed to bluetoothScan.
        bluetoothScan.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A refused request to enable Bluetooth, or a cancelled location settings screen,
                // ends the activity.
                if(resultCode == RESULT_CANCELED){
                    //用户不打开蓝牙
                    finish();
                }
                break;
            case ADDDEVICE_RESULT_CODE:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String strName = extras.getString("addName");
                        String strAddress = extras.getString("addAddress");
                    }
                }
                break;
            case REQUEST_LOCATION_ACTION:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public SCREEN_INFO getScreenSize() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        SCREEN_INFO info = new SCREEN_INFO();
        info.width = dm.widthPixels;
        info.height = dm.heightPixels;
        return info;
    }

    private void StopDeviceScan(){
        bluetoothScan.stopScan();
        // progressBar and ibtRefresh are assigned only in showDeviceListDialog, so this expects
        // that dialog to have been built at least once.
        progressBar.setVisibility(View.INVISIBLE);
        ibtRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a non-empty name and a non-null address from onScanDeviceItemClick. Which wrapper
     * connects depends on searchType, not on the list the device came from. If startConnect
     * returns false or searchType is neither 0 nor 1, a connect-fail message is shown.
     */
    public void startDeviceConnect(){
        Log.e(TAG, "Start Device Connect: " + g_ConnectRetryCnt);
        connectingType = -1;
        if(connDeviceName != null && connDeviceName.length() > 0 && connDeviceAddress != null) {
            Boolean bStartConnect = false;
            if(searchType == 0) {
                bStartConnect = bleClothes.startConnect(connDeviceAddress, connDeviceName);
            } else
            if(searchType == 1) {
                bStartConnect = blePants.startConnect(connDeviceAddress, connDeviceName);
            }
            if (bStartConnect) {
                connectingType = searchType;
                // The 10 s timeout stops the pending operations and retries once. For example,
                // with the counter reset to 0, the first timeout raises it to 1, which is below 2,
                // so a new MSG_START_CONNECT is sent. The second timeout raises it to 2 and shows
                // the failure instead.
                showWaitDialog(10000, new OnWaitTimeoutListener() {
                    @Override
                    public void onTimeout() {
                        if(connectingType == 0) {
                            bleClothes.stopOperations();
                        } else
                        if(connectingType == 1) {
                            blePants.stopOperations();
                        }
                        g_ConnectRetryCnt++;
                        if(g_ConnectRetryCnt < 2){
                            sendMessage(MSG_START_CONNECT, 0, 0, null);
                        } else {
                            sendMessage(R.string.device_connect_fail);
                        }
                    }
                });
            } else {
                sendMessage(R.string.device_connect_fail);
            }
        } else {
            sendMessage(R.string.unknown_device);
        }
    }

    /**
     * type 1 reads the connected list. Every other value reads the scan list. If the row lookup
     * returns null, the name and address keep their previous values.
     */
    public void onScanDeviceItemClick(int type, int position, long id){
        if(type == 1){
            DEVICE_ITEM connectedDevice = (DEVICE_ITEM)connectedListAdapter.getItem(position);
            if(connectedDevice != null) {
                connDeviceName = connectedDevice.name;
                connDeviceAddress = connectedDevice.address;
            }
        } else {
            BluetoothDevice device = scanListAdapter.getDevice(position);
            if (device != null) {
                connDeviceName = device.getName();
                connDeviceAddress = device.getAddress();
            }
        }
        if(connDeviceName != null && connDeviceAddress != null){
            // A device the service already reports connected only gets a message. Otherwise the
            // scan is stopped and the retry counter reset before the connect is queued, so each
            // new target gets its full two attempts.
            if(mBluetoothLeService.getConnectState(connDeviceAddress)){
                sendMessage(R.string.device_connected);
            } else {
                StopDeviceScan();
                g_ConnectRetryCnt = 0;
                sendMessage(MSG_START_CONNECT, 0, 0, null);
            }
        } else {
            sendMessage(R.string.unknown_device);
        }
    }

    /**
     * The clothes device is checked first. Only the first wrapper that reports this address
     * connected is disconnected, and the page goes home.
     */
    public void DisconnectDevice(String strAddress){
        if(bleClothes.getConnectState(strAddress)){
            bleClothes.disconnect();
            setNavigationPage(0);
        } else if(blePants.getConnectState(strAddress)){
            blePants.disconnect();
            setNavigationPage(0);
        }
    }

    /**
     * Each call restarts the 20 s auto-stop timer. Any earlier pending stop is removed so an old
     * timer cannot end a newer scan early. The scan list is cleared, so results build up from
     * scratch.
     */
    public void startDeviceScan()     {
        ibtRefresh.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        scanListAdapter.clear();
        bluetoothScan.startScan(mLeScanCallback);

        if(scanRunnable != null){
            handler.removeCallbacks(scanRunnable);
        }
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                StopDeviceScan();
            }
        };
        handler.postDelayed(scanRunnable, 20000);
    }

    public void showDeviceListDialog(int searchType){
        this.searchType = searchType;
        // searchType is saved before the scan starts because the scan callback filters on it. The
        // connected-list adapter receives it as well.
        connectedListAdapter.setConnectingType(this.searchType);
        deviceListVisible = true;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.layout_device_list, null);

        ibtRefresh = layout.findViewById(R.id.ibtRefresh);
        ibtRefresh.setVisibility(View.VISIBLE);
        ibtRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceScan();
            }
        });
        progressBar = layout.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        final ListView listConn = layout.findViewById(R.id.list_device_connected);
        listConn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                postMessage(MSG_SCAN_DEVICE_CLICKED, 1, position, null);
                hideDeviceListDialog();
            }
        });
        // The adapter and swipe handling are attached only when at least one device is connected.
        // Otherwise that list stays empty.
        if(connectedListAdapter != null){
            if(connectedListAdapter.getCount() > 0) {
                listConn.setAdapter(connectedListAdapter);
                listConn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownStarted = true;
                                touchActived = false;
                                touchStartX = motionEvent.getX(0);
                                touchStartY = motionEvent.getY(0);
                                return false;
                            case MotionEvent.ACTION_MOVE:
                                if (touchDownStarted) {
                                    float touchLastX = motionEvent.getX(0);
                                    float touchLastY = motionEvent.getY(0);
                                    float distanceX = touchLastX - touchStartX;
                                    float distanceY = touchLastY - touchStartY;
                                    // A swipe counts when the finger moves more than 20% of the
                                    // list width while staying within 10% of its height. For
                                    // example, on a 500x300 px list the limits are 100 px and 30
                                    // px, so a 120 px move left with 10 px of drift selects the
                                    // row under the finger. The same move right clears the
                                    // selection with -1.
                                    float deltaX = listConn.getWidth() * 0.2f;
                                    float deltaY = listConn.getHeight() * 0.1f;
                                    if (Math.abs(distanceY) < deltaY) {
                                        if (Math.abs(distanceX) > deltaX) {
                                            if (distanceX < 0) {
                                                int touchDownItemIndex = listConn.pointToPosition((int) touchLastX, (int) touchLastY);
                                                connectedListAdapter.setSelectedIndex(touchDownItemIndex);
                                                touchActived = true;
                                                touchDownStarted = false;
                                                return false;
                                            } else {
                                                connectedListAdapter.setSelectedIndex(-1);
                                                touchActived = true;
                                                touchDownStarted = false;
                                                return false;
                                            }
                                        }
                                    }
                                }
                                return false;
                            case MotionEvent.ACTION_UP:
                                touchDownStarted = false;
                                // After a swipe, ACTION_UP is consumed so the list does not also
                                // report a click on the row. Every other path returns false,
                                // leaving scrolling and clicks to the ListView.
                                if (touchActived) {
                                    return true;
                                }
                                return false;
                            default:
                                return false;
                        }
                    }
                });
            }
        }

        ListView lisUnconn = layout.findViewById(R.id.list_device_unconnected);
        if(scanListAdapter == null){
            scanListAdapter = new BleScanListAdapter(getApplicationContext());
        }
        scanListAdapter.clear();
        lisUnconn.setAdapter(scanListAdapter);
        lisUnconn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                postMessage(MSG_SCAN_DEVICE_CLICKED, 2, position, null);
                hideDeviceListDialog();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(layout);
        // Cancel and dismiss both clear the visible flag and stop the scan, so closing the dialog
        // any way ends the scan.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deviceListVisible = false;
                StopDeviceScan();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deviceListVisible = false;
                StopDeviceScan();
            }
        });
        deviceListDialog = builder.create();
        deviceListDialog.show();

        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        Window window = deviceListDialog.getWindow();
        // Sized after show so the window is set up. For example, a 1080 px wide screen gives an
        // 864 px dialog.
        window.setLayout((int) (screenWidth * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);

        startDeviceScan();
    }

    public void hideDeviceListDialog(){
        if(deviceListVisible && deviceListDialog != null){
            try{
                // cancel also runs the cancel listener, which clears deviceListVisible and stops
                // the scan. Exceptions from cancelling are ignored, and the reference is dropped
                // in either case.
                deviceListDialog.cancel();
            }catch(Exception e){ }
            deviceListDialog = null;
        }
    }

    public void showMessageDialog(final int iStringId, final OnShowMessageListener listener){
        InfoDialog.Builder builder = new InfoDialog.Builder(MainActivity.this);
        builder.setText(iStringId);
        final InfoDialog infoDialog = builder.create();
        infoDialog.show();
        // The message closes itself after 1000 ms. The listener runs only after that, which is how
        // the init failures in onCreate finish the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoDialog.cancel();
                if(listener != null) {
                    listener.onMessageCompleted();
                }
            }
        }, 1000);
    }
    /**
     * Static, so one wait dialog reference is shared by every instance of this activity.
     */
    private static AlertDialog g_WaitDialog = null;
    private void showWaitDialog(){
        showWaitDialog(-1, null);
    }
    private Runnable waitDialogRunable = null;
    /**
     * Any current wait dialog and its timer are removed first, so at most one is pending. A
     * timeOutMs of 0 or less, as in the no-argument overload, shows the dialog with no timer.
     */
    private void showWaitDialog(int timeOutMs, final OnWaitTimeoutListener listener){
        hideWaitDialog();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.wait_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.TransparentDialog);
        builder.setView(layout);
        g_WaitDialog = builder.create();
        g_WaitDialog.show();
        Window dialogWindow = g_WaitDialog.getWindow();
        dialogWindow.setLayout(Convert.dip2px(this,60), ViewGroup.LayoutParams.WRAP_CONTENT);
        if(timeOutMs > 0) {
            waitDialogRunable = new Runnable() {
                @Override
                public void run() {
                    hideWaitDialog();
                    if (listener != null){
                        listener.onTimeout();
                    }
                    waitDialogRunable = null;
                }
            };
            handler.postDelayed(waitDialogRunable, timeOutMs);
        }
    }
    protected void hideWaitDialog(){
        // The pending timeout is removed before the dialog closes, so a dialog closed by a connect
        // result never fires its listener later. Calling this again with nothing showing does
        // nothing.
        if(waitDialogRunable != null) {
            handler.removeCallbacks(waitDialogRunable);
            waitDialogRunable = null;
        }
        if(g_WaitDialog != null)g_WaitDialog.cancel();
        g_WaitDialog = null;
    }

}
