/*
 * Robolectric tests that build a fresh Phone in each test, some with one capability missing
 * through its five flags: BLE, Bluetooth start-up, Bluetooth on, permissions and location, in that
 * order as the tests use them. They cover the home grid and tabs, messages that close after about
 * a second, a recreated screen, and ending the app when a capability is missing or a prompt is
 * refused.
 */
package com.example.hc01;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.GridView;

import com.example.hc01.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Unlike AppTest, the test builds the phone itself so its flags can vary; open starts the
     * activity.
     */
    private Phone started(Phone phone) {
        phone.open();
        return phone;
    }

    private String string(Phone phone, int id) {
        return phone.activity.getString(id);
    }

    @Test
    public void startShowsHomeWithNineNamedCells() {
        Phone phone = started(new Phone());
        assertEquals(string(phone, R.string.title), phone.text("appTitle"));
        GridView grid = (GridView) phone.find("gv_device");
        // Nine cells; only the names of the first and last are checked.
        assertEquals(9, grid.getCount());
        assertEquals(string(phone, R.string.device1), ((Map<?, ?>) grid.getItemAtPosition(0)).get("itemText"));
        assertEquals(string(phone, R.string.device9), ((Map<?, ?>) grid.getItemAtPosition(8)).get("itemText"));
        assertEquals(R.id.navigation_home, ((BottomNavigationView) phone.find("navigation")).getSelectedItemId());
        assertTrue(phone.find("ibtClose") != null && phone.find("ibtCloseExt") != null);
        assertFalse(phone.ended());
    }

    @Test
    public void otherCellsSayNoDevices() {
        Phone phone = started(new Phone());
        phone.tapItem("gv_device", 4);
        assertEquals(string(phone, R.string.device_no_devices), phone.text("tv_message"));
        assertNull(phone.find("list_device_unconnected"));
    }

    @Test
    public void functionTabWithNothingConnectedSaysUnconnected() {
        Phone phone = started(new Phone());
        phone.tap("navigation_func");
        assertEquals(string(phone, R.string.device_unconnected), phone.text("tv_message"));
        assertEquals(string(phone, R.string.title), phone.text("appTitle"));
    }

    /**
     * Still shown at 0.9 s and gone by 1.1 s, so the message closes at about one second.
     */
    @Test
    public void messageClosesItselfAfterOneSecond() {
        Phone phone = started(new Phone());
        phone.activity.sendMessage(R.string.device_fault);
        phone.waitSeconds(0.9);
        assertEquals(string(phone, R.string.device_fault), phone.text("tv_message"));
        phone.waitSeconds(0.2);
        assertNull(phone.text("tv_message"));
    }

    /**
     * After recreation the home screen shows with no page open, yet the pants unit connected
     * before is still listed as connected under its cell.
     */
    @Test
    public void recreatedScreenShowsHomeAloneAndWorks() {
        Phone phone = started(new Phone());
        phone.connect(1, 0);
        phone.recreate();
        assertEquals(string(phone, R.string.title), phone.text("appTitle"));
        assertNull(phone.find("btHeat1"));
        phone.tapItem("gv_device", 1);
        assertNotNull(phone.find("list_device_connected"));
    }

    @Test
    public void phoneWithoutBleSaysSoAndEnds() {
        // The message shows first and the app ends only once it has been up for about a second.
        Phone phone = started(new Phone(false, true, true, true, true));
        assertEquals(string(phone, R.string.ble_not_supported), phone.text("tv_message"));
        assertFalse(phone.ended());
        phone.waitSeconds(1.1);
        assertTrue(phone.ended());
    }

    @Test
    public void bluetoothThatCannotStartSaysSoAndEnds() {
        Phone phone = started(new Phone(true, false, true, true, true));
        assertEquals(string(phone, R.string.bluetooth_cannot_init), phone.text("tv_message"));
        phone.waitSeconds(1.1);
        assertTrue(phone.ended());
        // A zero next-task time means nothing is left scheduled on the main looper once the app
        // has ended.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Starts with one thing missing: refusing its prompt ends the app, allowing it goes on. */
    private void askedForAndRefusalEnds(boolean bluetoothOn, boolean permissions, boolean locationOn) {
        // Each case starts two separate phones: one refuses the single prompt, the other accepts
        // it.
        Phone phone = started(new Phone(true, true, bluetoothOn, permissions, locationOn));
        phone.answer(false);
        assertTrue(phone.ended());
        phone = started(new Phone(true, true, bluetoothOn, permissions, locationOn));
        assertNull(phone.answer(true));
        assertFalse(phone.ended());
    }

    @Test
    public void bluetoothOffIsAskedForAndRefusalEnds() {
        askedForAndRefusalEnds(false, true, true);
    }

    @Test
    public void permissionsAndLocationAreAskedForAndRefusalEnds() {
        // Each missing capability is tried on its own, with the other two present.
        askedForAndRefusalEnds(true, false, true);
        askedForAndRefusalEnds(true, true, false);
    }
}
