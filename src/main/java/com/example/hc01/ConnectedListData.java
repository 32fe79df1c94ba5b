/*
 * Keeps an in-memory list of device entries and mirrors it to SharedPreferences as a count plus
 * indexed address and name keys. The *WithType methods treat the list as a filtered view: an index
 * counts only entries whose name BleDevice.checkDeviceName accepts for the given type. addDevice
 * and removeItemWithType save right after changing the list. Clear and the checked flag change
 * memory only, and Load replaces the whole list from storage.
 */
package com.example.hc01;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class ConnectedListData {
    private static final String PREFS_NAME = "connected_list";
    public ArrayList<DEVICE_ITEM> connectList;

    Context context;

    public ConnectedListData(Context context) {
        this.context = context;
        connectList = new ArrayList<>();
    }

    public void Clear() {
        connectList.clear();
    }

    public boolean checkExist(String deviceAddr) {
        for (DEVICE_ITEM deviceItem : connectList) {
            // The match ignores letter case, so "aa:bb" finds an entry stored as "AA:BB".
            if (deviceItem.address.equalsIgnoreCase(deviceAddr))
                return true;
        }
        return false;
    }

    public void addDevice(DEVICE_ITEM device_item) {
        connectList.add(device_item);
        Save();
    }

    /**
     * Keeps the address and name of each device in the app's SharedPreferences, in list order.
     */
    public void Save() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Wiping first drops the keys of an earlier, longer list, so no "addressN" entry survives
        // past the new count.
        editor.clear();
        editor.putInt("count", connectList.size());
        for (int i = 0; i < connectList.size(); i++) {
            editor.putString("address" + i, connectList.get(i).address);
            editor.putString("name" + i, connectList.get(i).name);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void Load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Clear();
        // With no saved "count" the loop runs zero times and the list stays empty; loaded items
        // get only address and name, so deviceType, isConnected and checked keep their defaults.
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            DEVICE_ITEM item = new DEVICE_ITEM();
            item.address = prefs.getString("address" + i, "");
            item.name = prefs.getString("name" + i, "");
            connectList.add(item);
        }
    }

    public int getCountWithType(int type) {
        int count = 0;
        for (int i = 0; i < connectList.size(); i++) {
            if (BleDevice.checkDeviceName(connectList.get(i).name, type)) {
                count++;
            }
        }
        return count;
    }

    public void removeItemWithType(int index, int type) {
        int pos = 0;
        // With [A(match), B(other), C(match)], index 1 skips B and removes C.
        for (DEVICE_ITEM deviceItem : connectList) {
            if (BleDevice.checkDeviceName(deviceItem.name, type)) {
                if (index == pos) {
                    connectList.remove(deviceItem);
                    // Leaving right after the removal keeps the for-each iterator from running on
                    // a changed list.
                    break;
                }
                pos++;
            }
        }
        // Saves even when no entry matched the index.
        Save();
    }

    public DEVICE_ITEM getItemWithType(int index, int type) {
        int pos = 0;
        for (DEVICE_ITEM deviceItem : connectList) {
            if (BleDevice.checkDeviceName(deviceItem.name, type)) {
                if (index == pos) {
                    return deviceItem;
                }
                pos++;
            }
        }
        // Reached when index is negative or not below the number of matching entries.
        return null;
    }

    public boolean setCheckWithType(int index, boolean checked, int type) {
        DEVICE_ITEM item = getItemWithType(index, type);
        if (item != null) {
            item.checked = checked;
            return true;
        }
        // False tells the caller that no entry sat at that filtered index.
        return false;
    }

    public boolean getCheckWithType(int index, int type) {
        DEVICE_ITEM item = getItemWithType(index, type);
        if (item != null)
            return item.checked;
        return false;
    }

    public String getNameWithType(int index, int type) {
        DEVICE_ITEM item = getItemWithType(index, type);
        if (item != null)
            return item.name;
        // An empty string stands for "no entry at this filtered index".
        return "";
    }
}
