package com.example.hc01;

/**
 * A heated garment. The connect reads the device info, checks its type, then reads the state
 * into deviceStateAtConn; the set commands change the garment's state.
 */
public abstract class BleWarmer extends BleDevice {
	/**
	 * The state bytes that read state replies, set-all and reports carry:
	 * [heaterMask][tempEn][tempSet][tempCurr][timeEn][timeSet][timeLeft][faultMask],
	 * temperatures in degrees and times in minutes.
	 */
	public static final int STATE_SIZE = 8;

	public DEVICE_STATE deviceStateAtConn = null;

	public BleWarmer(BluetoothLeServiceMulti ble) {
		super(ble);
	}

	public abstract boolean CheckDeviceType(long devicetype);

	@Override
	public boolean readDeviceInfo() {
		return SendCommand(uuidCmd, CMD.CMD_GET_DEVICE_INFO, null, 0);
	}

	/**
	 * The device info reply carries the device type in its first two bytes, low byte first.
	 */
	@Override
	void deviceOperationHandler(boolean success, byte type, byte[] data, byte size) {
		if (mDeviceOper != DEVICE_OPER.CONNECT)
			return;
		if (type == CMD.CMD_GET_DEVICE_INFO) {
			if (size >= 2 && CheckDeviceType(Convert.GetIntFromBytes(data, 0))
					&& SendCommand(uuidCmd, CMD.CMD_READ_STATE, null, 0))
				return;
		} else if (type == CMD.CMD_READ_STATE) {
			deviceStateAtConn = getStateFromBytes(data, size);
			mDeviceOper = DEVICE_OPER.NONE;
			deviceDataListener.onOperationStateChange(mDeviceAddress, DEVICE_OPER.CONNECT, true);
			return;
		}
		String address = mDeviceAddress;
		disconnect();
		deviceDataListener.onOperationStateChange(address, DEVICE_OPER.CONNECT, false);
	}

	/**
	 * Ends a connect that is under way.
	 */
	public void stopOperations() {
		if (mDeviceOper == DEVICE_OPER.CONNECT)
			disconnect();
	}

	public boolean setHeater(int mask) {
		return SendCommand(uuidCmd, CMD.CMD_SET_HEATER, new byte[]{(byte) mask}, 1);
	}

	public boolean setTemperature(boolean enable, int temperature) {
		return SendCommand(uuidCmd, CMD.CMD_SET_TEMP, new byte[]{(byte) (enable ? 1 : 0), (byte) temperature}, 2);
	}

	public boolean setTiming(boolean enable, int minutes) {
		return SendCommand(uuidCmd, CMD.CMD_SET_TIMING, new byte[]{(byte) (enable ? 1 : 0), (byte) minutes}, 2);
	}

	public boolean setAll(DEVICE_STATE state) {
		return SendCommand(uuidCmd, CMD.CMD_SET_ALL, getBytesFromState(state), STATE_SIZE);
	}

	/**
	 * Returns null when fewer than STATE_SIZE bytes came.
	 */
	public static DEVICE_STATE getStateFromBytes(byte[] data, int len) {
		if (len < STATE_SIZE)
			return null;
		DEVICE_STATE state = new DEVICE_STATE();
		state.heaterMask = data[0] & 0xff;
		state.tempEn = data[1] != 0;
		state.tempSet = data[2] & 0xff;
		state.tempCurr = data[3] & 0xff;
		state.timeEn = data[4] != 0;
		state.timeSet = data[5] & 0xff;
		state.timeLeft = data[6] & 0xff;
		state.faultMask = data[7] & 0xff;
		return state;
	}

	public static byte[] getBytesFromState(DEVICE_STATE state) {
		return new byte[]{(byte) state.heaterMask, (byte) (state.tempEn ? 1 : 0), (byte) state.tempSet,
				(byte) state.tempCurr, (byte) (state.timeEn ? 1 : 0), (byte) state.timeSet,
				(byte) state.timeLeft, (byte) state.faultMask};
	}
}
