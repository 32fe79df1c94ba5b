/*
 * Checks whether the phone can do BLE and then, one by one, asks for whatever is missing:
 * Bluetooth turned on, the runtime permissions (on Android 12 and above the scan and connect
 * permissions as well as fine location), and location services. The answers go back to
 * MainActivity under its request codes, and onRequestPermissionsResult closes the activity if any
 * permission is refused. Scanning uses the legacy LeScanCallback API and needs the adapter that
 * init stored.
 */
package com.example.hc01;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks that the phone can scan for BLE devices, asks for what is missing, and runs the scan.
 */
public class BluetoothScan {
    private Context mContext;
    private MainActivity mainActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mScanCallback;

    public BluetoothScan(Context context, MainActivity act) {
        mContext = context;
        mainActivity = act;
    }

    /**
     * Returns false when the phone has no BLE. Otherwise asks to turn Bluetooth on, for the
     * scanning permissions and for location services, each only when it is missing.
     */
    public boolean init() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter skips this prompt; startScan and stopScan still rely on the adapter being
        // set.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mainActivity.startActivityForResult(enableIntent, MainActivity.REQUEST_ENABLE_BT);
        }

        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // Only the missing permissions are requested, so a phone that already has them all sees no
        // dialog.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(mainActivity, missing.toArray(new String[0]),
                    MainActivity.REQUEST_LOCATION_PERMITION);
        }

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mainActivity.startActivityForResult(locationIntent, MainActivity.REQUEST_LOCATION_ACTION);
        }
        // Returns true even while prompts are still open, because their results arrive later
        // through the activity.
        return true;
    }

    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        // Stopping any earlier scan first means only one callback is ever registered.
        stopScan();
        mScanCallback = callback;
        mBluetoothAdapter.startLeScan(callback);
    }

    public void stopScan() {
        // A null callback means no scan is running, so this is a no-op.
        if (mScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * A refused scanning permission ends the app, as a refused Bluetooth does.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. An empty result array, as from a cancelled request,
        // does not close the app.
        if (requestCode != MainActivity.REQUEST_LOCATION_PERMITION)
            return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                mainActivity.finish();
                return;
            }
        }
    }
}
