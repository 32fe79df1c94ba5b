/*
 * Stand-in for a heated garment (clothes, type 0xf201, or pants, type 0xf202), a device that this
 * machine lacks. It lives on Robolectric's Bluetooth shadows: it advertises its name to a running
 * scan, offers fff1 and fff2 to a GATT connection, answers the app's packets from its own state,
 * and reports that state on fff1 after each change and every few seconds while heating.
 */
package com.example.hc01.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.example.hc01.BleDevice;
import com.example.hc01.BleWarmer;
import com.example.hc01.DEVICE_STATE;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class WarmerUnit {
    static final int MIN_TEMP = 35, MAX_TEMP = 65, AMBIENT = 20, REPORT_SECONDS = 5;
    static final int[] DURATIONS = {15, 30, 45, 60, 90, 120};

    public final String address;
    public final String name;
    public final int deviceType;
    /** What the garment is doing; the app sees it only through the protocol. */
    public final DEVICE_STATE state = new DEVICE_STATE();
    public boolean inRange = true;
    public boolean fault = false;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic rpt;
    private int seconds = 0;

    public WarmerUnit(String address, String name, int deviceType) {
        this.address = address;
        this.name = name;
        this.deviceType = deviceType;
        state.heaterMask = 3;
        state.tempSet = MIN_TEMP;
        state.tempCurr = AMBIENT;
        state.timeSet = DURATIONS[0];
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        handler.postDelayed(tick, 1000);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Out of range the unit drops its connection and neither advertises nor connects. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && isConnected())
            gatt.disconnect();
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rpt = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rpt.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE
                | BluetoothGattDescriptor.PERMISSION_READ));
        BluetoothGattCharacteristic cmd = new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE
                | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(rpt);
        service.addCharacteristic(cmd);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rpt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Wrapper(appCallback));
        if (inRange)
            handler.postDelayed(newGatt::connect, 300);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Works out the reply to each write, so that the app's read of fff2 gets it. */
    private class Wrapper extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Wrapper(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(answer(c.getValue()));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    private static byte[] packet(int cmd, byte[] data) {
        byte[] pkt = new byte[data.length + 2];
        pkt[0] = (byte) cmd;
        pkt[1] = (byte) data.length;
        System.arraycopy(data, 0, pkt, 2, data.length);
        return pkt;
    }

    /** The reply to one packet from the app; a good set command also brings a report. */
    byte[] answer(byte[] pkt) {
        if (fault)
            return packet(BleDevice.ERROR.ERROR_FAULT, new byte[0]);
        if (pkt == null || pkt.length < 2 || pkt.length != pkt[1] + 2)
            return packet(BleDevice.ERROR.ERROR_PARAM, new byte[0]);
        byte cmd = pkt[0];
        byte[] data = Arrays.copyOfRange(pkt, 2, pkt.length);
        switch (cmd) {
            case BleDevice.CMD.CMD_GET_DEVICE_INFO:
                return packet(cmd, new byte[]{(byte) deviceType, (byte) (deviceType >> 8)});
            case BleDevice.CMD.CMD_READ_STATE:
                return packet(cmd, BleWarmer.getBytesFromState(state));
            case BleDevice.CMD.CMD_SET_ALL:
                DEVICE_STATE set = BleWarmer.getStateFromBytes(data, data.length);
                if (set == null || !validHeater(set.heaterMask) || !validTemp(set.tempSet) || !validTime(set.timeSet))
                    break;
                state.heaterMask = set.heaterMask;
                setTemp(set.tempEn, set.tempSet);
                setTime(set.timeEn, set.timeSet);
                return changed(cmd);
            case BleDevice.CMD.CMD_SET_TEMP:
                if (data.length != 2 || !validTemp(data[1] & 0xff))
                    break;
                setTemp(data[0] != 0, data[1] & 0xff);
                return changed(cmd);
            case BleDevice.CMD.CMD_SET_TIMING:
                if (data.length != 2 || !validTime(data[1] & 0xff))
                    break;
                setTime(data[0] != 0, data[1] & 0xff);
                return changed(cmd);
            case BleDevice.CMD.CMD_SET_HEATER:
                if (data.length != 1 || !validHeater(data[0]))
                    break;
                state.heaterMask = data[0];
                return changed(cmd);
            default:
                return packet(BleDevice.ERROR.ERROR_CMD, new byte[0]);
        }
        return packet(BleDevice.ERROR.ERROR_PARAM, new byte[0]);
    }

    private static boolean validHeater(int mask) {
        return mask >= 1 && mask <= 3;
    }

    private static boolean validTemp(int temp) {
        return temp >= MIN_TEMP && temp <= MAX_TEMP;
    }

    private static boolean validTime(int minutes) {
        return Arrays.binarySearch(DURATIONS, minutes) >= 0;
    }

    private void setTemp(boolean enable, int temp) {
        state.tempEn = enable;
        state.tempSet = temp;
    }

    private void setTime(boolean enable, int minutes) {
        state.timeEn = enable;
        state.timeSet = minutes;
        state.timeLeft = enable ? minutes : 0;
        seconds = 0;
    }

    private byte[] changed(byte cmd) {
        handler.post(this::report);
        return packet(cmd, new byte[0]);
    }

    /** Sends the state on fff1 as a 0x80 report. */
    public void report() {
        if (!isConnected())
            return;
        rpt.setValue(packet(BleDevice.CMD.REPORT_STATE, BleWarmer.getBytesFromState(state)));
        // The notification reaches the app's callback synchronously on the main looper, whereas
        // Android delivers GATT callbacks on a binder thread.
        appCallback.onCharacteristicChanged(gatt, rpt);
    }

    /**
     * Once a second: advertise while in range and not connected; while heating, move the current
     * temperature a degree toward the set one, count the timer down and report every few seconds.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (inRange && !isConnected()) {
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
                    callback.onLeScan(device, -60, new byte[0]);
            }
            seconds++;
            int target = state.tempEn ? state.tempSet : AMBIENT;
            state.tempCurr += Integer.signum(target - state.tempCurr);
            if (state.tempEn && state.timeEn && seconds % 60 == 0 && --state.timeLeft <= 0) {
                state.timeLeft = 0;
                state.timeEn = false;
                state.tempEn = false;
                report();
            }
            if (state.tempEn && seconds % REPORT_SECONDS == 0)
                report();
            handler.postDelayed(this, 1000);
        }
    };
}
