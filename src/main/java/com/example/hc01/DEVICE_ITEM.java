/*
 * One device entry: its address, name, type and the connected and checked flags.
 */
package com.example.hc01;

public class DEVICE_ITEM {
    public String address;
    public String name;
    public int deviceType;
    public boolean isConnected = false;
    public boolean checked = false;
}
