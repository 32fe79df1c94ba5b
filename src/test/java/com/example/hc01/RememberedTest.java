/*
 * Drives MainActivity through the Phone harness. A unit connected once is still listed as
 * connected after a restart and reconnects from its row. Once swiped and removed it stays gone,
 * showing after the next restart only among unconnected units. Other tests disconnect a pants unit
 * through DisconnectDevice and check that the WithType indexes of ConnectedListData count items of
 * one kind only.
 */
package com.example.hc01;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RememberedTest extends AppTest {
    private ListView list(String idName) {
        return (ListView) phone.find(idName);
    }

    private void openClothesList() {
        // The 1.5 s wait gives advertising units time to show up in the opened list.
        phone.tapItem("gv_device", 0);
        phone.waitSeconds(1.5);
    }

    @Test
    public void connectedUnitIsRememberedAcrossRestartsReconnectsAndCanBeForgotten() {
        phone.connect(0, 0);
        phone.tap("ibtClose");
        phone.reopen();
        openClothesList();
        assertEquals(1, list("list_device_connected").getCount());
        assertEquals(clothes.address, ((DEVICE_ITEM) list("list_device_connected").getItemAtPosition(0)).address);
        assertEquals(0, list("list_device_unconnected").getCount());

        phone.tapItem("list_device_connected", 0);
        phone.waitSeconds(1);
        assertTrue(clothes.isConnected());
        phone.tap("ibtClose");
        openClothesList();
        assertEquals(1, list("list_device_connected").getCount());

        // A left swipe reveals ibt_remove and a right swipe hides it. After the removal and a
        // restart, the unit is listed only as unconnected.
        phone.swipe(0, true);
        assertNotNull(phone.find("ibt_remove"));
        phone.swipe(0, false);
        assertNull(phone.find("ibt_remove"));
        phone.swipe(0, true);
        phone.tap("ibt_remove");
        assertEquals(0, list("list_device_connected").getCount());
        phone.reopen();
        openClothesList();
        assertEquals(0, list("list_device_connected").getCount());
        assertEquals(1, list("list_device_unconnected").getCount());
    }

    @Test
    public void removingAConnectedPantsUnitDisconnectsIt() {
        phone.connect(1, 0);
        phone.activity.DisconnectDevice(pants.address);
        // idle runs the posted disconnect work before the link and the title are checked.
        phone.idle();
        assertFalse(pants.isConnected());
        assertEquals(string(R.string.title), phone.text("appTitle"));
    }

    private DEVICE_ITEM item(String address, String name) {
        DEVICE_ITEM item = new DEVICE_ITEM();
        item.address = address;
        item.name = name;
        return item;
    }

    @Test
    public void indexesCountOnlyTheItemsOfOneKind() {
        ConnectedListData data = new ConnectedListData(phone.activity);
        DEVICE_ITEM first = item("A", "WARMER"), pantsItem = item("B", "WARMER PANTS"), second = item("C", "warmer clothes");
        data.addDevice(first);
        data.addDevice(pantsItem);
        data.addDevice(second);
        // A and C are of kind 0 and B is of kind 1. So index 1 of kind 0 is C, index 0 of kind 1
        // is B, and index 1 of kind 1 is absent, so it cannot be checked. Removing index 0 of kind
        // 0 leaves B and C for Load.
        assertEquals(2, data.getCountWithType(0));
        assertSame(second, data.getItemWithType(1, 0));
        assertSame(pantsItem, data.getItemWithType(0, 1));
        assertNull(data.getItemWithType(1, 1));
        assertFalse(data.setCheckWithType(1, true, 1));
        data.removeItemWithType(0, 0);
        ConnectedListData loaded = new ConnectedListData(phone.activity);
        loaded.Load();
        assertEquals(2, loaded.connectList.size());
        assertEquals("B", loaded.getItemWithType(0, 1).address);
        assertEquals("C", loaded.getItemWithType(0, 0).address);
    }
}
