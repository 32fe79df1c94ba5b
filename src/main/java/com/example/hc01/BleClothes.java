/*
 * Warmer device variant whose type check accepts only the device type code 0xf201.
 */
package com.example.hc01;

public class BleClothes extends BleWarmer {
	public final static int DEVICE_TYPE = 0xf201;

	public BleClothes(BluetoothLeServiceMulti ble) {
		super(ble);
	}

	@Override
	public boolean CheckDeviceType(long devicetype) {
		if (devicetype == DEVICE_TYPE)
			return true;

		return false;
	}
}
