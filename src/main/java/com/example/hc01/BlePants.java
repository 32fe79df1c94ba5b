/*
 * Warmer device variant whose type check accepts only the device type code 0xf202.
 */
package com.example.hc01;

public class BlePants extends BleWarmer {
	public final static int DEVICE_TYPE = 0xf202;
	
	public BlePants(BluetoothLeServiceMulti ble) {
		super(ble);
	}

	@Override
	public boolean CheckDeviceType(long devicetype) {
		if (devicetype == DEVICE_TYPE)
			return true;
		
		return false;
	}
}
