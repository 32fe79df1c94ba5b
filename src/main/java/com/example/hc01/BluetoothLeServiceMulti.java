/*
 * Keeps a list of connect items, each with an address, an open BluetoothGatt and a listener, and
 * finds the right one by address for every connect, disconnect, read, write and notification call.
 * A single BluetoothGattCallback serves all connections. It keeps the set of connected addresses
 * up to date, starts service discovery once a link comes up, and posts each event to the main
 * looper. On the main thread the item is looked up again, so late events from a gatt that was
 * closed or replaced are dropped. initialize must succeed first, because connect returns false
 * while the adapter is null.
 */
package com.example.hc01;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Keeps one GATT connection per BleConnectItem and hands each GATT callback to the listener of
 * the item with that address, on the main thread.
 */
public class BluetoothLeServiceMulti {
    /**
     * Every method is called on the main thread, and only on the listener of the item whose
     * current gatt raised the event.
     */
    public interface BleGattListener {
        void onConnectionStateChange(int status, int newState);

        void onServicesDiscovered(int status);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicNotify(BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * The standard Client Characteristic Configuration descriptor, which is written to turn
     * notifications on or off at the remote side.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Registered items, compared with equals so the same item is never added twice; lookups by
     * address return the first match.
     */
    private final ArrayList<BleConnectItem> connectItems = new ArrayList<>();
    /**
     * Addresses the GATT callback last reported as connected; getConnectState checks membership
     * with an exact string match.
     */
    private final HashSet<String> connectedAddresses = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is kept for connectGatt; false means there is no Bluetooth service or adapter,
     * and later connects will then fail.
     */
    public boolean initialize(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void addDevices(BleConnectItem item) {
        if (!connectItems.contains(item))
            connectItems.add(item);
    }

    public void removeDevice(BleConnectItem item) {
        connectItems.remove(item);
    }

    /**
     * Every open gatt is closed before both collections are cleared, so no connection is left
     * without an item to receive its events.
     */
    public void removeAll() {
        for (BleConnectItem item : connectItems) {
            if (item.gatt != null)
                item.gatt.close();
        }
        connectItems.clear();
        connectedAddresses.clear();
    }

    /**
     * Matching ignores case; items with a null address never match, and the first match wins.
     */
    private BleConnectItem findItem(String address) {
        for (BleConnectItem item : connectItems) {
            if (item.address != null && item.address.equalsIgnoreCase(address))
                return item;
        }
        return null;
    }

    /**
     * Fails when initialize did not get an adapter or the address was never added. An existing
     * gatt is closed before the new one replaces it, so dispatch's identity check drops the old
     * one's events. autoConnect is false, so this is a direct connect attempt.
     */
    public boolean connect(String address) {
        BleConnectItem item = findItem(address);
        if (mBluetoothAdapter == null || item == null)
            return false;
        if (item.gatt != null)
            item.gatt.close();
        item.gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, gattCallback);
        return item.gatt != null;
    }

    /**
     * The address leaves the connected set at once rather than waiting for the callback, and
     * clearing item.gatt makes dispatch ignore any events still in flight from the closed gatt.
     */
    public void disconnect(String address) {
        connectedAddresses.remove(address);
        BleConnectItem item = findItem(address);
        if (item != null && item.gatt != null) {
            item.gatt.disconnect();
            item.gatt.close();
            item.gatt = null;
        }
    }

    public boolean getConnectState(String address) {
        return address != null && connectedAddresses.contains(address);
    }

    /**
     * shortUuid is matched against the first segment of each characteristic UUID, ignoring case.
     */
    public BluetoothGattCharacteristic findMyCharacteristics(String address, String shortUuid) {
        // Returns null before services are discovered, because the service list is then empty; for
        // example "0000fff1-0000-1000-8000-00805f9b34fb" matches the short UUID "0000fff1".
        BleConnectItem item = findItem(address);
        if (item == null || item.gatt == null)
            return null;
        for (BluetoothGattService service : item.gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().split("-")[0].equalsIgnoreCase(shortUuid))
                    return characteristic;
            }
        }
        return null;
    }

    /**
     * Returns true only when the local notification switch and the descriptor write both succeed;
     * when the characteristic has no such descriptor, only the local call counts.
     */
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
        BleConnectItem item = findItem(address);
        if (item == null || item.gatt == null)
            return false;
        boolean bRet = item.gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bRet &= item.gatt.writeDescriptor(descriptor);
        }
        return bRet;
    }

    /**
     * False when the address has no item or no open gatt; otherwise this is the platform's answer
     * to queuing the write.
     */
    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleConnectItem item = findItem(address);
        return item != null && item.gatt != null && item.gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleConnectItem item = findItem(address);
        return item != null && item.gatt != null && item.gatt.readCharacteristic(characteristic);
    }

    /**
     * Runs the listener's call on the main thread, for the item that has the gatt's address when
     * the call runs.
     */
    private void dispatch(final BluetoothGatt gatt, final Dispatch call) {
        // The address is read on the callback thread, but the item is looked up only when the
        // posted task runs, after any connect or disconnect that happened in between.
        final String address = gatt.getDevice().getAddress();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BleConnectItem item = findItem(address);
                // The comparison is by reference, so events from a gatt that connect or disconnect
                // has already replaced are discarded.
                if (item != null && item.gatt == gatt && item.gattListener != null)
                    call.run(item.gattListener);
            }
        });
    }

    private interface Dispatch {
        void run(BleGattListener listener);
    }

    /**
     * Each override runs on a Bluetooth binder thread and posts its work through dispatch.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String address = gatt.getDevice().getAddress();
            // The connected set is updated before the listener is posted, so getConnectState
            // already shows the new state when the listener runs.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                connectedAddresses.add(address);
            else
                connectedAddresses.remove(address);
            dispatch(gatt, listener -> listener.onConnectionStateChange(status, newState));
            // BleDevice waits for the services before it sends its first command.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            dispatch(gatt, listener -> listener.onServicesDiscovered(status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value array is captured when the event arrives and set back just before the
            // listener runs, so the listener sees this event's bytes even if a later event changed
            // the shared characteristic in the meantime.
            final byte[] value = characteristic.getValue();
            dispatch(gatt, listener -> {
                characteristic.setValue(value);
                listener.onCharacteristicRead(characteristic, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            dispatch(gatt, listener -> {
                characteristic.setValue(value);
                listener.onCharacteristicNotify(characteristic);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Writes pass the characteristic on as it is, with no captured value.
            dispatch(gatt, listener -> listener.onCharacteristicWrite(characteristic, status));
        }
    };
}
