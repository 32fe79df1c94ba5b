/*
 * Robolectric tests that drive the app through the Phone stub, with the clothes unit at index 0
 * and the pants unit at index 1. They cover filtering and timing of the scan, the connect sequence
 * with its device-type check and its single retry on timeout, and how DataReceiveAnalyse sorts
 * packets into data, report and ack callbacks.
 */
package com.example.hc01;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.SeekBar;

import com.example.hc01.stubs.WarmerUnit;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends AppTest {
    @Test
    public void scanListsOnlyItsKindForTwentySecondsAndRefreshRestartsIt() {
        // Cell 1 is the pants kind, so only the pants unit is listed, even though the clothes unit
        // is also in range.
        phone.tapItem("gv_device", 1);
        phone.waitSeconds(1.5);
        ListView found = (ListView) phone.find("list_device_unconnected");
        assertEquals(1, found.getCount());
        assertEquals(pants.address, ((BluetoothDevice) found.getItemAtPosition(0)).getAddress());
        assertNotNull(phone.find("progressBar"));
        // 1.5 plus 19 seconds passes the twenty-second scan, after which the progress bar is
        // removed; refresh brings it back in place of the refresh button.
        phone.waitSeconds(19);
        assertNull(phone.find("progressBar"));
        phone.tap("ibtRefresh");
        assertNotNull(phone.find("progressBar"));
        assertNull(phone.find("ibtRefresh"));
    }

    @Test
    public void connectShowsThePageWithTheUnitsState() {
        clothes.state.heaterMask = 1;
        clothes.state.tempEn = true;
        clothes.state.tempSet = 50;
        clothes.state.timeEn = true;
        clothes.state.timeSet = 45;
        phone.connect(0, 0);
        assertTrue(clothes.isConnected());
        assertEquals(string(R.string.func1_title), phone.text("appTitle"));
        assertTrue(phone.checked("ibtTempEn"));
        assertEquals(50, ((SeekBar) phone.find("seekBar")).getProgress());
        assertTrue(phone.checked("btHeat1"));
        assertFalse(phone.checked("btHeat2"));
        assertTrue(phone.checked("btTime3"));
        assertFalse(phone.checked("btTime1"));
    }

    @Test
    public void pantsUnitNamedAsClothesFailsTheClothesConnect() {
        // With the real clothes unit out of range, the only unit offered has the pants type, so
        // the device-info check in the connect fails and the phone stays on the home title.
        clothes.setInRange(false);
        WarmerUnit impostor = new WarmerUnit("C4:00:00:00:00:09", "WARMER", BlePants.DEVICE_TYPE);
        phone.connect(0, 0);
        assertEquals(string(R.string.device_connect_fail), phone.text("tv_message"));
        assertFalse(impostor.isConnected());
        assertEquals(string(R.string.title), phone.text("appTitle"));
    }

    @Test
    public void connectedKindOpensStraightToItsPageAndCloseDisconnectsThenEndsTheApp() {
        phone.connect(1, 0);
        phone.tap("navigation_home");
        phone.tap("navigation_func");
        assertEquals(string(R.string.func2_title), phone.text("appTitle"));
        phone.tap("navigation_home");
        phone.tapItem("gv_device", 1);
        assertEquals(string(R.string.func2_title), phone.text("appTitle"));
        assertNull(phone.find("list_device_unconnected"));
        phone.tap("ibtClose");
        assertFalse(pants.isConnected());
        assertEquals(string(R.string.title), phone.text("appTitle"));
        phone.tap("ibtCloseExt");
        assertTrue(phone.ended());
    }

    @Test
    public void unitLeavingRangeReturnsHome() {
        phone.connect(0, 0);
        clothes.setInRange(false);
        phone.idle();
        assertEquals(string(R.string.title), phone.text("appTitle"));
    }

    /**
     * Timeline: scan for 1.5 s, the unit leaves, then a tap starts the connect. After 10.5 s there
     * are two gatts (the first try and one retry) and no message yet; after 10 s more there is
     * still no third gatt, and the failure message shows.
     */
    @Test
    public void connectTimeoutRetriesOnceThenFails() {
        phone.tapItem("gv_device", 0);
        phone.waitSeconds(1.5);
        clothes.setInRange(false);
        phone.tapItem("list_device_unconnected", 0);
        phone.waitSeconds(10.5);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(clothes.address);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertNull(phone.text("tv_message"));
        phone.waitSeconds(10);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertEquals(string(R.string.device_connect_fail), phone.text("tv_message"));
    }

    /**
     * Built with a null service, since only the type check runs; 0xf201 is the clothes type and
     * 0xf202 the pants type.
     */
    @Test
    public void typeCheckAcceptsOnlyItsOwnKind() {
        BleClothes bleClothes = new BleClothes(null);
        BlePants blePants = new BlePants(null);
        assertTrue(bleClothes.CheckDeviceType(0xf201));
        assertFalse(bleClothes.CheckDeviceType(0xf202));
        assertTrue(blePants.CheckDeviceType(0xf202));
        assertFalse(blePants.CheckDeviceType(0xf201));
    }

    /**
     * Every packet is heard first as data. A declared length of 3 with 2 bytes present gives no
     * report, while a length of 2 gives "report 2". The packet on fff2 is heard as an ack of
     * ERROR_PARAM for command 0. During a connect, a report on fff1 is not passed on.
     */
    @Test
    public void packetChecks() {
        BleClothes device = new BleClothes(null);
        final List<String> heard = new ArrayList<>();
        device.setOnDeviceDataListener(new BleDevice.DeviceDataListener() {
            public void onDeviceAckReceived(String name, int result, byte cmd, byte[] data, byte len) {
                heard.add("ack " + result + " for " + cmd);
            }
            public void onDeviceReportReceived(String name, byte type, byte[] data, byte len) {
                heard.add("report " + len);
            }
            public void onDeviceDataReceived(String name, byte[] data) {
                heard.add("data");
            }
            public void onDeviceDataSend(String name, byte[] data) {
            }
            public void onConnectionStateChange(String name, boolean bStart) {
            }
            public void onOperationStateChange(String name, int operation, boolean bStart) {
            }
        });
        device.DataReceiveAnalyse("0000fff1", new byte[]{(byte) 0x80, 3, 1, 2});
        device.DataReceiveAnalyse("0000fff1", new byte[]{(byte) 0x80, 2, 1, 2});
        device.DataReceiveAnalyse("0000fff2", new byte[]{BleDevice.ERROR.ERROR_PARAM, 0});
        device.mDeviceOper = BleDevice.DEVICE_OPER.CONNECT;
        device.DataReceiveAnalyse("0000fff1", new byte[]{(byte) 0x80, 0});
        assertEquals(List.of("data", "data", "report 2", "data", "ack " + BleDevice.ERROR.ERROR_PARAM + " for 0", "data"), heard);
    }
}
