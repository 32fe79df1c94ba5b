/*
 * Abstract base for one BLE warmer connection: it frames commands as [command, length, data]
 * packets, writes them to a command characteristic, and parses replies and reports that arrive
 * through the service callbacks. startConnect registers a connect item with the multi-device
 * service and marks a CONNECT operation. The GATT listener then resolves characteristics and calls
 * the subclass's readDeviceInfo, and replies during that operation go to deviceOperationHandler
 * instead of the listener. SendCommand stores the packet and command code in shared fields that
 * DataReceiveAnalyse compares against each reply and ResendClear resets. A DeviceDataListener must
 * be set before connecting, because the callbacks invoke it directly.
 */
package com.example.hc01;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BleDevice {

	/**
	 * Zero means SendCommand arms no retry: WriteToDevice starts the timeout only while sendCount
	 * is positive, so ResendCommand is not reached from a timer.
	 */
	public static final int MAX_RESEND_COUNT = 0;
	public static final int SEND_TIME_OUT = 100;
	/**
	 * With a 16-byte packet and a 2-byte header of command and length, at most 14 data bytes fit.
	 */
	public static final byte PKT_HEAD_SIZE = 2;
	public static final byte PKT_MAX_SIZE = 16;
	public static final byte DATA_MAX_SIZE = (PKT_MAX_SIZE - PKT_HEAD_SIZE);
	/**
	 * Command byte of unsolicited reports; any other command byte in a received packet is treated
	 * as a reply.
	 */
	public static final byte CMD_REPORT_START = (byte) 0x80;
	public static final int MAX_PASSWORD_SIZE = 16;
	private String mWriteUuid;
	public String mDeviceName;
	public String mDeviceAddress;
	String mPassword = "";
	BluetoothLeServiceMulti mBluetoothLeService;
	/**
	 * While CONNECT is set, replies go to deviceOperationHandler and reports are not passed to the
	 * listener.
	 */
	int mDeviceOper = DEVICE_OPER.NONE;

	public class UUIDInfo
	{
		public UUIDInfo(String uuidString, boolean enableNotify)
		{
			this.uuid = uuidString;
			this.notifyEnable = enableNotify;
		}
		
		public String uuid;
		public boolean notifyEnable;
		/**
		 * Filled by prepearCharacters after service discovery and reset to null by
		 * clearCharacters.
		 */
		BluetoothGattCharacteristic characteristic;
	}
	private List<UUIDInfo> uuidList;

	private static final String TAG = "BleDevice";
	/**
	 * Short UUIDs, compared against the part of a characteristic UUID before its first dash.
	 */
	final String uuidCmd = "0000fff2";
	final String uuidRpt = "0000fff1";
	
	abstract void deviceOperationHandler(boolean success, byte type,
			byte[] data, byte size);
	
	public class FMT {
		public static final byte CMD = 0;
		public static final byte LEN = 1, DATA = 2;
	}

	/**
	 * Result codes given to onDeviceAckReceived; ERROR_NONE marks a matching reply and ERROR_OTHER
	 * a failed send.
	 */
	public class ERROR {
		public static final byte ERROR_NONE = (byte) 0xe0;
		public static final byte ERROR_OTHER = (byte) 0xef;
		public static final byte ERROR_CMD = (byte) 0xe1;
		public static final byte ERROR_PARAM = (byte) 0xe2;
		public static final byte ERROR_FAULT = (byte) 0xe3;
	}

	public class CMD {
		// 命令
		public static final byte CMD_GET_DEVICE_INFO = (byte) 0x01; // 获取设备信息
		public static final byte CMD_GET_MAC = (byte) 0x02; // 获取设备mac地址
		public static final byte CMD_READ_STATE = (byte) 0x03;
		public static final byte CMD_SET_ALL = (byte) 0x04;
		public static final byte CMD_SET_TEMP = (byte) 0x05;
		public static final byte CMD_SET_TIMING = (byte) 0x06;
		public static final byte CMD_SET_HEATER = (byte) 0x07;

		// 设备上报
		public static final byte REPORT_STATE = (byte) 0x80;
	}

	public class DEVICE_OPER {
		public static final int NONE = 0;
		public static final int CONNECT = 1;
	}

	/**
	 * Matching ignores case: type 0 accepts two names and type 1 accepts one, while any other type
	 * or a null name returns false.
	 */
	public static boolean checkDeviceName(String deviceName, int nType) {
		if (deviceName != null) {
			if (nType == 0) {
				if (deviceName.equalsIgnoreCase("WARMER")
						|| deviceName.equalsIgnoreCase("WARMER CLOTHES"))
					return true;
			} else if (nType == 1) {
				if (deviceName.equalsIgnoreCase("WARMER PANTS"))
					return true;
			}
		}

		return false;
	}
	
	public BleDevice(BluetoothLeServiceMulti ble)
	{
		// The command characteristic is written without notifications; the report characteristic
		// gets notifications enabled in prepearCharacters.
		List<UUIDInfo> uuidInfos = new ArrayList<BleDevice.UUIDInfo>();
		uuidInfos.add(new UUIDInfo(uuidCmd, false));
		uuidInfos.add(new UUIDInfo(uuidRpt, true));
		init(ble, uuidInfos);
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public abstract boolean readDeviceInfo();

	private byte[] FillPacket(byte cmd, byte[] data, int len) {
		// Oversized data is truncated rather than rejected: len 20 becomes 14, which gives a
		// 16-byte packet with length byte 14.
		if (len > DATA_MAX_SIZE)
			len = DATA_MAX_SIZE;
		byte[] pkt = new byte[len + PKT_HEAD_SIZE];

		if (pkt != null) {
			pkt[FMT.CMD] = cmd;
			pkt[FMT.LEN] = (byte) len;

			if (len > 0)
				Convert.copy(data, 0, pkt, PKT_HEAD_SIZE, len);
		}

		return pkt;
	}

	public interface DeviceDataListener {
		public void onDeviceAckReceived(String address, int result, byte cmd, byte[] data,byte len);

		public void onDeviceReportReceived(String address, byte type,
				byte[] data, byte len);

		public void onDeviceDataReceived(String address, byte[] data);

		public void onDeviceDataSend(String address, byte[] data);

		public void onConnectionStateChange(String address, boolean connected);
		
		public void onOperationStateChange(String address, int operation, boolean succeeded);
	}

	public void DataReceiveAnalyse(String uuid, byte[] data) {
		if (data != null && data.length != 0) {
			Log.e(TAG, "Data Recv: "
					+ Convert.arrayToHexString(data, 0, data.length));
			
			// The listener sees every non-empty packet raw, before the length check below.
			deviceDataListener.onDeviceDataReceived(mDeviceAddress, data);

			int len = data.length;
			byte cmdSize = data[FMT.LEN];
			byte cmd = data[FMT.CMD];
			byte[] cmdData = new byte[DATA_MAX_SIZE];

			Convert.clear(cmdData);
			// A packet is parsed only when its size equals its length byte plus 2: 05 02 AA BB has
			// size 4 = 2 + 2 and is accepted, while 05 03 AA BB is skipped.
			if (len == cmdSize + PKT_HEAD_SIZE) {
				if (cmdSize > 0)
					Convert.copy(data, PKT_HEAD_SIZE, cmdData, 0, cmdSize);

				if (cmd == CMD_REPORT_START) // 上报
				{
					Log.e(TAG, "Data Report: "
							+ Convert.arrayToHexString(cmdData, 0, cmdSize));
					if (mDeviceOper == DEVICE_OPER.NONE)
						deviceDataListener.onDeviceReportReceived(mDeviceAddress, cmd,
								cmdData,cmdSize);
				} else // 回复
				{
					// The pending command is copied first because ResendClear zeroes sendCommand;
					// any reply ends the pending send and its timer, even a reply to another
					// command.
					byte sendCmd = sendCommand;

					ResendClear();
					
					if (sendCmd == cmd) {
						Log.e(TAG, "Data Ack: "
								+ Convert.arrayToHexString(cmdData, 0, cmdSize));
						
						// During an operation such as CONNECT, the subclass takes the reply
						// instead of the listener.
						if (mDeviceOper != DEVICE_OPER.NONE)
							deviceOperationHandler(true, cmd, cmdData, cmdSize);
						else
							deviceDataListener.onDeviceAckReceived(mDeviceAddress, ERROR.ERROR_NONE,
								sendCmd, cmdData, cmdSize);
					}
					else
					{
						// On a mismatch the listener gets the received command byte as the result
						// code and the pending command as cmd.
						deviceDataListener.onDeviceAckReceived(mDeviceAddress, 
								cmd,
								sendCmd, cmdData, cmdSize);
					}
				}
			}
		}
	}
	
	BluetoothLeServiceMulti.BleGattListener BleGattListener;	
	BleConnectItem connectItem = null;
	public boolean getConnectState()
	{
		if(mDeviceAddress != null && mBluetoothLeService.getConnectState(mDeviceAddress))
		{
			return true;
		}
		return false;
	}
	
	public boolean getConnectState(String address)
	{
		if(mDeviceAddress != null && mDeviceAddress.equalsIgnoreCase(address))
			return getConnectState();
		return false;
	}
	private String getShortUUID(BluetoothGattCharacteristic characteristic) {
		String result = null;
		String uuidStr = characteristic.getUuid().toString();
		// For example 0000fff1-0000-1000-8000-00805f9b34fb yields 0000fff1, the form stored in
		// uuidList.
		String[] uuids = uuidStr.split("-");
		if (uuids.length > 0)
			result = uuids[0];
		return result;
	}

	private void init(BluetoothLeServiceMulti ble, List<UUIDInfo> uuidInfos) {
		uuidList = uuidInfos;
		mBluetoothLeService = ble;
		mDeviceAddress = null;
		mDeviceName = null;
		BleGattListener = new BluetoothLeServiceMulti.BleGattListener() {

			@Override
			public void onConnectionStateChange(int status, int newState) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					// During a connect operation the listener is not told of the link; the
					// operation goes on through service discovery and readDeviceInfo.
					if (mDeviceOper != DEVICE_OPER.CONNECT) {
						deviceDataListener.onConnectionStateChange(mDeviceAddress, true);
					}
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					Log.e(TAG, "STATE_DISCONNECTED");
					
					// A drop during a connect operation triggers a reconnect to the same address
					// instead of a disconnect callback, so the attempt continues until the
					// operation is cleared.
					if (mDeviceOper == DEVICE_OPER.CONNECT) {
						Log.e(TAG, "re-connect...");
						reConnect();
					} else
					{
						deviceDataListener.onConnectionStateChange(mDeviceAddress, false);
					}
				}
			}

			@Override
			public void onServicesDiscovered(int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Characteristics must be resolved before readDeviceInfo, because sending
					// looks them up in uuidList.
					prepearCharacters();

					if (mDeviceOper == DEVICE_OPER.CONNECT) {
						if (!readDeviceInfo()) {
							// The address is saved because stopConnect sets mDeviceAddress to null
							// before the failure is reported.
							String address = mDeviceAddress;
							stopConnect();
							deviceDataListener.onOperationStateChange(address, 
									DEVICE_OPER.CONNECT, 
									false);
						}
					}
				}
			}

			@Override
			public void onCharacteristicRead(
					BluetoothGattCharacteristic characteristic, int status) {
				Log.e(TAG, "onCharacteristicRead");

				// Reads started by writeCompleted land here, so values read back are parsed the
				// same way as notifications.
				DataReceiveAnalyse(getShortUUID(characteristic),
						characteristic.getValue());
			}

			@Override
			public void onCharacteristicNotify(
					BluetoothGattCharacteristic characteristic) {
				DataReceiveAnalyse(getShortUUID(characteristic),
						characteristic.getValue());
			}

			@Override
			public void onCharacteristicWrite(
					BluetoothGattCharacteristic characteristic, int status) {
				writeCompleted(getShortUUID(characteristic));
			}
		};
		
		
		// The item carries this device's GATT listener to the service; startConnect fills in its
		// address and name.
		connectItem = new BleConnectItem(BleGattListener);
		if(mDeviceAddress != null)
		{
			connectItem.address = mDeviceAddress;
			connectItem.name = mDeviceName;
		}
		
		// Fired by startTimeMonitor when no reply clears the timer within SEND_TIME_OUT
		// milliseconds.
		runnable = new Runnable() {
			@Override
			public void run() {
				ResendCommand();
			}
		};
	}

	DeviceDataListener deviceDataListener = null;
	public void setOnDeviceDataListener(DeviceDataListener listener)
	{
		deviceDataListener = listener;
	}

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the device.
	 */
	Handler handler = new Handler();
	Runnable runnable;
	private void startTimeMonitor(int elapse) {
		// Removing first keeps at most one pending timeout, and each new send restarts the
		// countdown.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, elapse);
	}

	private void clearTimerMonitor() {
		handler.removeCallbacks(runnable);
	}

	public void setBleService(BluetoothLeServiceMulti ble) {
		mBluetoothLeService = ble;
	}

	public void prepearCharacters() {
		// Old handles are dropped first, so characteristics from an earlier connection are not
		// kept.
		clearCharacters();
		if (mBluetoothLeService != null) {
			for(UUIDInfo uuidInfo : uuidList)
			{
				uuidInfo.characteristic = mBluetoothLeService.findMyCharacteristics(mDeviceAddress, uuidInfo.uuid);
				if(uuidInfo.characteristic != null && uuidInfo.notifyEnable)
					mBluetoothLeService.setCharacteristicNotification(mDeviceAddress, 
							uuidInfo.characteristic, 
							true);
			}

			Log.e(TAG, "PrepearCharacters done");
		}
	}

	public void clearCharacters() {
		if(mBluetoothLeService != null)
		{
			if(uuidList != null)
			{
				for(UUIDInfo uuidInfo : uuidList)
				{
					uuidInfo.characteristic = null;
				}
				
				Log.e(TAG, "clearCharacters");
			}
		}
	}

	private BluetoothGattCharacteristic getCharacters(String uuid)
	{
		if(uuidList != null)
		{
			for(UUIDInfo info : uuidList)
			{
				// Returns null for an unknown UUID, or before prepearCharacters has found the
				// characteristic.
				if(info.uuid.equalsIgnoreCase(uuid))
					return info.characteristic;
			}
		}
		return null;
	}
	
	private boolean WriteToDevice(String uuid)
	{
		boolean bRet;
		if (mBluetoothLeService != null && uuid != null) {
			BluetoothGattCharacteristic charsC = getCharacters(uuid);
			if (charsC != null) {
				// Writes the shared sendBuffer set by SendCommand; the listener is told of the
				// send whatever the write returns.
				charsC.setValue(sendBuffer);
				bRet = mBluetoothLeService.writeCharacteristic(mDeviceAddress, charsC);
				deviceDataListener.onDeviceDataSend(mDeviceAddress, sendBuffer);
				Log.e(TAG,
						"Write: "
								+ Convert.arrayToHexString(sendBuffer, 0, sendBuffer.length));
				// Each write made while retries remain uses up one retry and arms the timeout that
				// calls ResendCommand.
				if (sendCount > 0) {
					--sendCount;
					startTimeMonitor(SEND_TIME_OUT);
				}

				return bRet;
			}
		}

		return false;
	}
	
	/**
	 * After a write completes, the same characteristic is read back; the value arrives through
	 * onCharacteristicRead and is parsed by DataReceiveAnalyse.
	 */
	public void writeCompleted(String uuid) {
		Log.e(TAG, "Write Completed");

		if (mBluetoothLeService != null) {
			BluetoothGattCharacteristic charsC = getCharacters(uuid);
			if (charsC != null) 
			{
				Log.e(TAG, "Read Characteristic");
				mBluetoothLeService.readCharacteristic(mDeviceAddress, charsC);
			}
		}
	}

	// 发送命令
	private int sendCount = 0;
	private byte sendCommand = 0;
	byte[] sendBuffer = null;
	public boolean SendCommand(String uuid, int cmd, byte[] data, int len) 
	{
		// Cancels any timeout left from a previous command before the new send replaces the shared
		// send state.
		clearTimerMonitor();
		
		boolean bRet = false;
		BluetoothGattCharacteristic charsC = getCharacters(uuid);
		if (charsC != null) {
			sendBuffer = FillPacket((byte) cmd, data, len); // 填写命令头
			if (charsC != null && sendBuffer != null && sendBuffer.length > 0) 
			{
				sendCount = MAX_RESEND_COUNT;
				sendCommand = (byte) cmd;
				
				if(WriteToDevice(uuid))
				{
					// Remembered so that ResendCommand writes again to the same characteristic.
					mWriteUuid = uuid;
					bRet = true;
				}
			}
		}

		return bRet;
	}

	private void ResendCommand()
	{
		boolean bSendFail = true;
		clearTimerMonitor();		
		// A resend needs retries left, a positive command code and a buffer; otherwise this run
		// counts as a failure.
		if (sendCount > 0 && sendCommand > 0 && sendBuffer != null)
			bSendFail = !WriteToDevice(mWriteUuid);
			
		if(bSendFail)
		{
			// A failed operation is ended and reported through onOperationStateChange; a plain
			// command failure is reported as an ack with ERROR_OTHER and no data.
			if(mDeviceOper != DEVICE_OPER.NONE)
			{
				// Operation and address are copied because stopConnect clears both.
				int oper = mDeviceOper;
				String address = mDeviceAddress;
				if(oper == DEVICE_OPER.CONNECT)
					stopConnect();
				deviceDataListener.onOperationStateChange(address, oper, false);
				mDeviceOper = DEVICE_OPER.NONE;
			}
			else
			{
				deviceDataListener.onDeviceAckReceived(mDeviceAddress, ERROR.ERROR_OTHER, 
					sendCommand, null, (byte)0);
			}
			ResendClear();
		}
	}
	
	private void ResendClear()
	{
		// Clears the timer and every pending-send field; after this, a reply is compared against a
		// zero command.
		clearTimerMonitor();	
		sendCommand = 0;
		sendCount = 0;
		sendBuffer = null;
		mWriteUuid = null;
	}
	
	public boolean reConnect()
	{
		boolean bRet = false;
		if(mBluetoothLeService != null)
			bRet = mBluetoothLeService.connect(mDeviceAddress);
		return bRet;
	}
	
	public boolean startConnect(String address, String name)
	{
		boolean bRet = false;
		if(mBluetoothLeService != null)
		{
			// Address and name are copied into connectItem before it is registered, so the
			// registered item carries the target address.
			mDeviceAddress = address;
			mDeviceName = name;
			if(connectItem != null)
			{
				connectItem.address = mDeviceAddress;
				connectItem.name = name;
			}
			mBluetoothLeService.addDevices(connectItem);
			
			// CONNECT is set before connect is called so callbacks from this attempt take the
			// connect-operation paths; it is reset if connect fails at once.
			mDeviceOper = DEVICE_OPER.CONNECT;
			if(!mBluetoothLeService.connect(mDeviceAddress))
				mDeviceOper = DEVICE_OPER.NONE;
			else
				bRet = true;
		}
		
		return bRet;
	}
	
	public void stopConnect()
	{
		// Unregisters the item and clears the operation, address and name, which leaves the device
		// ready for another startConnect.
		if(mBluetoothLeService != null)
			mBluetoothLeService.removeDevice(connectItem);	
		mDeviceOper = DEVICE_OPER.NONE;
		if(connectItem != null)
		{
			connectItem.address = null;
			connectItem.name = null;
		}
		mDeviceAddress = null;
		mDeviceName = null;
	}
	
	public void disconnect()
	{
		// The disconnect uses mDeviceAddress, so it must run before stopConnect clears it.
		if(mBluetoothLeService != null)
			mBluetoothLeService.disconnect(mDeviceAddress);
		stopConnect();
	}
}
