/*
 * Holds one device's address, name, GATT handle and callback listener as a plain record handed to
 * the multi-device BLE service; every constructor leaves the GATT handle null.
 */
package com.example.hc01;

import android.bluetooth.BluetoothGatt;

public class BleConnectItem 
{
	public String address;
	public String name;
	public BluetoothGatt gatt;
	public BluetoothLeServiceMulti.BleGattListener gattListener;
	
	public BleConnectItem()
	{
	}
	
	public BleConnectItem(String address, String name, BluetoothLeServiceMulti.BleGattListener listener)
	{
		this.address = address;
		this.name = name;
		this.gatt = null;
		this.gattListener = listener;
	}
	
	/**
	 * Address and name start null and are filled in later, as BleDevice.startConnect does before
	 * registering the item.
	 */
	public BleConnectItem(BluetoothLeServiceMulti.BleGattListener listener)
	{
		this.address = null;
		this.name = null;
		this.gatt = null;
		this.gattListener = listener;
	}
	
	public void setOnDeviceDataListener(BluetoothLeServiceMulti.BleGattListener listener)
	{
		this.gattListener = listener;
	}
}
