package com.example.hc01;

import com.example.hc01.stubs.Phone;
import com.example.hc01.stubs.WarmerUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on a phone with one clothes and one pants unit in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected WarmerUnit clothes;
    protected WarmerUnit pants;

    @Before
    public void start() {
        phone = new Phone();
        clothes = phone.units.get(0);
        pants = phone.units.get(1);
        phone.open();
    }

    protected String string(int id) {
        return phone.activity.getString(id);
    }
}
