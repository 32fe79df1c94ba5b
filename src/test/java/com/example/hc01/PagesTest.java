/*
 * Robolectric tests of the clothes and pants pages after a connect. Taps and seek moves must
 * change the unit's state. Reports from the unit move the open page, but only when no touch came
 * in the last two seconds or so. Error acks show their messages, and the eight state bytes convert
 * to a state and back.
 */
package com.example.hc01;

import android.widget.SeekBar;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PagesTest extends AppTest {
    private int seekBar() {
        return ((SeekBar) phone.find("seekBar")).getProgress();
    }

    /**
     * Turning heating on sets 65 degrees and turning the timer on sets 15 minutes. btTime4 picks
     * 60, and btHeat1 clears bit 0 of mask 3, leaving 2; the picture then animates index 3 but not
     * 1.
     */
    @Test
    public void clothesControlsDriveTheUnit() {
        phone.connect(0, 0);
        phone.tap("ibtTempEn");
        assertTrue(clothes.state.tempEn);
        assertEquals(65, clothes.state.tempSet);
        phone.seek(50);
        assertEquals(50, clothes.state.tempSet);
        phone.tap("ibtTimeEn");
        assertTrue(clothes.state.timeEn);
        assertEquals(15, clothes.state.timeSet);
        phone.tap("btTime4");
        assertEquals(60, clothes.state.timeSet);
        phone.tap("btHeat1");
        assertEquals(2, clothes.state.heaterMask);
        MultiGradual picture = (MultiGradual) phone.find("mg_clothes2");
        assertFalse(picture.isAnimateStart(1));
        assertTrue(picture.isAnimateStart(3));
    }

    /**
     * Heating on sets mask 3, and btHeat2 leaves 1. Turning the timer off keeps the last time of
     * 120 on the unit.
     */
    @Test
    public void pantsControlsDriveTheUnit() {
        phone.connect(1, 0);
        phone.tap("ibtTempEn");
        assertTrue(pants.state.tempEn);
        assertEquals(3, pants.state.heaterMask);
        phone.tap("btHeat2");
        assertEquals(1, pants.state.heaterMask);
        phone.seek(40);
        assertEquals(40, pants.state.tempSet);
        phone.tap("ibtTimeEn");
        phone.tap("btTime6");
        assertTrue(pants.state.timeEn);
        assertEquals(120, pants.state.timeSet);
        assertFalse(((MultiGradual) phone.find("mg_pants")).isAnimateStart(0));
        phone.tap("ibtTimeEn");
        assertFalse(pants.state.timeEn);
        assertEquals(120, pants.state.timeSet);
    }

    /**
     * Waiting 3 s lets the hold-off from the tap run out, so the report of mask 1, 55 degrees and
     * a 90-minute timer moves the page. Turning heating off afterwards sends 35.
     */
    @Test
    public void reportsMoveTheOpenPage() {
        phone.connect(1, 0);
        phone.tap("ibtTempEn");
        phone.waitSeconds(3);
        pants.state.heaterMask = 1;
        pants.state.tempSet = 55;
        pants.state.timeEn = true;
        pants.state.timeSet = 90;
        pants.report();
        phone.idle();
        assertEquals(55, seekBar());
        assertFalse(phone.checked("btHeat2"));
        assertTrue(phone.checked("ibtTimeEn"));
        assertTrue(phone.checked("btTime5"));
        assertEquals(pants.state.tempCurr + "℃", phone.text("tv_TempDevice"));
        phone.tap("ibtTempEn");
        assertEquals(35, pants.state.tempSet);
    }

    /**
     * Each 1.1 s wait lets the previous message close before the next is checked. A fault on the
     * clothes unit makes the set reply an error; a fault on the pants unit shows during its
     * connect; the two direct acks map read and info errors to their own messages.
     */
    @Test
    public void errorRepliesShowTheirMessages() {
        phone.connect(0, 0);
        clothes.fault = true;
        phone.tap("ibtTempEn");
        assertEquals(string(R.string.device_set_error), phone.text("tv_message"));
        phone.waitSeconds(1.1);
        pants.fault = true;
        phone.tap("navigation_home");
        phone.connect(1, 0);
        assertEquals(string(R.string.device_fault), phone.text("tv_message"));
        phone.waitSeconds(1.1);
        phone.activity.onDeviceAckReceived(clothes.address, BleDevice.ERROR.ERROR_FAULT, BleDevice.CMD.CMD_READ_STATE, null, (byte) 0);
        phone.idle();
        assertEquals(string(R.string.device_read_error), phone.text("tv_message"));
        phone.waitSeconds(1.1);
        phone.activity.onDeviceAckReceived(clothes.address, BleDevice.ERROR.ERROR_CMD, BleDevice.CMD.CMD_GET_DEVICE_INFO, null, (byte) 0);
        phone.idle();
        assertEquals(string(R.string.device_communicate_error), phone.text("tv_message"));
    }

    /**
     * Heating on turns both heaters on; after btHeat1 is cleared, tapping btHeat2 leaves it
     * checked, so the last heater cannot be turned off.
     */
    @Test
    public void oneHeaterAlwaysStaysOn() {
        phone.connect(0, 0);
        phone.tap("ibtTempEn");
        phone.tap("btHeat1");
        phone.tap("btHeat2");
        assertTrue(phone.checked("btHeat2"));
        assertEquals(2, clothes.state.heaterMask);
    }

    /**
     * Starting from mask 1 with heating off, the timer button is disabled. Heating on sets mask 3
     * and 65; heating off sends 35 and also turns the timer off and disables it again.
     */
    @Test
    public void heatingToggleSetsBothHeatersAnd65AndOffSets35WithTimerOff() {
        clothes.state.heaterMask = 1;
        phone.connect(0, 0);
        assertFalse(phone.find("ibtTimeEn").isEnabled());
        phone.tap("ibtTempEn");
        assertEquals(3, clothes.state.heaterMask);
        assertEquals(65, seekBar());
        phone.tap("ibtTimeEn");
        phone.tap("btTime2");
        phone.tap("ibtTempEn");
        assertFalse(clothes.state.tempEn);
        assertEquals(35, clothes.state.tempSet);
        assertFalse(clothes.state.timeEn);
        assertFalse(phone.checked("ibtTimeEn"));
        assertFalse(phone.find("ibtTimeEn").isEnabled());
    }

    /**
     * The report of 40 right after the tap is ignored and the bar stays at 65; after 2.5 s the
     * same report is shown.
     */
    @Test
    public void updatesAreHeldOffForAboutTwoSecondsAfterATouch() {
        phone.connect(0, 0);
        phone.tap("ibtTempEn");
        clothes.state.tempSet = 40;
        clothes.report();
        phone.idle();
        assertEquals(65, seekBar());
        phone.waitSeconds(2.5);
        clothes.report();
        phone.idle();
        assertEquals(40, seekBar());
    }

    /**
     * Round trip through all eight fields; 7 bytes give null even though the array holds 14, since
     * only the given length counts.
     */
    @Test
    public void stateBytesCarryEveryField() {
        DEVICE_STATE state = BleWarmer.getStateFromBytes(new byte[]{3, 1, 65, 40, 1, 90, 30, 4}, 8);
        assertEquals(3, state.heaterMask);
        assertTrue(state.tempEn);
        assertEquals(65, state.tempSet);
        assertEquals(40, state.tempCurr);
        assertTrue(state.timeEn);
        assertEquals(90, state.timeSet);
        assertEquals(30, state.timeLeft);
        assertEquals(4, state.faultMask);
        assertArrayEquals(new byte[]{3, 1, 65, 40, 1, 90, 30, 4}, BleWarmer.getBytesFromState(state));
        assertNull(BleWarmer.getStateFromBytes(new byte[14], 7));
    }
}
