/*
 * A singleton that decides how to reach a Bluetooth device and reports progress by posting message
 * codes to a caller-supplied Handler. connectDevice takes either the address saved by Util or one
 * from a device search. It compares that address with the last one to choose between a repeat and
 * a new connection, then asks BluetoothService to connect, requests a search, or signals that
 * communication can begin. getOnActivityResult feeds a device-list result into connectDevice, and
 * sendMessages writes text while connected. cmdCommunition reuses the handler kept by the latest
 * connectDevice, so connectDevice must run first.
 */
package com.ew.mmad.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ew.mmad.java.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public class BluetoothUtil {
	private static final String TAG = "com.tobto.bluetooth.BluetoothUtil";
	private static BluetoothUtil mInstance = null;
	/**
	 * Message "what" codes posted to the handler with arg1 0 and arg2 -1.
	 */
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1200;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;

	public static final int MESSAGE_BLUETOOTH_CONNECT = 200;
	public static final int MESSAGE_BLUETOOTH_COMM = 300;
	public static final int MESSAGE_BLUETOOTH_IDEN_FAIL = 400;
	public static final int MESSAGE_BLUETOOTH_IDEN_SUCC = 500;
	public static final int MESSAGE_BLUETOOTH_SEARCH = 600;
	public static final int MESSAGE_CLOSE_DIALOG_TIMER = 700;
	public static final int MESSAGE_DISMISS_DIALOG_DELAY = 1000;
	public static final int MESSAGE_START_DIALOG_TIMER = 800;
	public static final int MESSAGE_CONNECT_DELAY = 900;
	public static final int MESSAGE_OPEN_BLUETOOTH = 1100;

	public static final int REPEAT_ITEM_CMD_TIMER = 15000;
	public static final int REPEAT_ITEM_CMD_DEALY = 2000;
	public static final int DISMISS_DIALOG_TIMER = 2000;
	public static final int OPEN_BLUETOOTH_TIMER = 5000;
	public static final int DIALOG_TIMER_DELAY = 10000;
	public static final int CONNECT_TIMER_DELAY = 5000;

	private Handler mHandler;

	private Util util = new Util();
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Address chosen by the latest connectDevice call.
	 */
	private String mDeviceAddress = null;
	/**
	 * Starts empty to mark the first call, which adopts the chosen address rather than counting as
	 * a new connection.
	 */
	private String mOldDeviceAddress = "";
	private boolean mNewConnect = false;

	/**
	 * The instance is created on the first call and shared afterwards.
	 */
	public static BluetoothUtil getInstance() {
		if (mInstance == null) {
			mInstance = new BluetoothUtil();
		}
		return mInstance;
	}

	public void connectDevice(Context context, BluetoothService connectService, boolean searchDeviceFlag,
			Handler handler, String deviceAddress, String deviceName) {
		mHandler = handler;

		// Without a search, the saved address is used and the passed one is ignored.
		if (!searchDeviceFlag) {
			mDeviceAddress = util.getDeviceAddress(context.getApplicationContext());
		} else {
			mDeviceAddress = deviceAddress;
		}

		Log.v(TAG, "****%%%%$$$$$$$$######  36 xf connectDevice() mDeviceAddress = " + mDeviceAddress);
		Log.v(TAG, "connectDevice getState = " + connectService.getState());
		Log.v(TAG, "mOldDeviceAddress = " + mOldDeviceAddress + ",deviceAddress = " + deviceAddress);

		// Empty means first call, so it takes the current address and counts as a repeat; an equal
		// address is also a repeat, while a different or null one counts as new.
		if (mOldDeviceAddress != null) {
			if (mOldDeviceAddress.equals("")) {
				mOldDeviceAddress = mDeviceAddress;
				mNewConnect = false;
			} else {
				if (mOldDeviceAddress.equals(mDeviceAddress)) {
					mNewConnect = false;
				} else {
					mNewConnect = true;
				}
			}
		} else {
			mNewConnect = true;
		}
		Log.v(TAG, "81 mNewConnect =" + mNewConnect);
		if (!mNewConnect) {
			// Already connected on a repeat address means no reconnect is needed, so the COMM
			// message is posted instead.
			if (connectService.getState() != BluetoothService.STATE_CONNECTED) {
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}

				boolean open = openBluetooth(handler);
				// If Bluetooth was off, openBluetooth requested enabling and returned false, so
				// this call ends after the OPEN_BLUETOOTH message.
				if (open) {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					Log.v(TAG, "xf pairedDevices = " + pairedDevices);
					// The saved address comes without a name, so the name is looked up among
					// bonded devices; if none matches, the passed name stays.
					if (!searchDeviceFlag) {
						if (pairedDevices.size() > 0) {
							for (BluetoothDevice device : pairedDevices) {
								Log.v(TAG, "connectDevice Name = " + device.getName() + ",address = " + device.getAddress());
								if (device.getAddress().equals(mDeviceAddress)) {
									deviceName = device.getName();
									break;
								}
							}
						}
					}
					Log.v(TAG, " 118 xf mDeviceAddress = " + mDeviceAddress + ",deviceName = " + deviceName);
					// Missing address or name means no usable device, so a search is requested
					// instead.
					if ((mDeviceAddress == null) || (mDeviceAddress.equals("")) || deviceName == null) {
						Log.v(TAG, "&&&&&&& BluetoothUtil MESSAGE_BLUETOOTH_SEARCH ******* ");
						mHandler.obtainMessage(MESSAGE_BLUETOOTH_SEARCH, 0, -1).sendToTarget();
					} else {
						if (mBluetoothAdapter.isEnabled()) {
							BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
							Log.v(TAG, "connectDevice address = " + mDeviceAddress + ",device = " + device);
							connectService.connect(device);
							// Records the passed address, not the resolved one; if it is null, the
							// next call counts as new.
							mOldDeviceAddress = deviceAddress;
						}
					}
				}
			} else {
				cmdCommunition();
			}
		} else {
			// A new address connects directly without the bonded-device lookup; if Bluetooth is
			// off, nothing happens and no message is posted.
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (mBluetoothAdapter.isEnabled()) {
				Log.v(TAG, "connectDevice address = " + mDeviceAddress);
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
				connectService.connect(device);
				mHandler.obtainMessage(MESSAGE_CONNECT_DELAY, 0, -1).sendToTarget();
				mOldDeviceAddress = deviceAddress;
			}
		}
	}

	public void cmdCommunition() {
		Log.v(TAG, "&&&&&&& BluetoothUtil commCommunition() ******* ");
		mHandler.obtainMessage(MESSAGE_BLUETOOTH_COMM, 0, -1).sendToTarget();
	}

	public void sendMessages(Context context, BluetoothService connectService, String message) {
		// Writes happen only while connected; an empty message is dropped.
		if ((connectService.getState() == BluetoothService.STATE_CONNECTED) && (message.length() > 0)) {
			try {
				// ISO-8859-1 maps each char from 0 to 255 to one byte, and Java supports it
				// everywhere, so the catch does not run for this charset.
				byte[] send = message.getBytes("ISO-8859-1");
				Log.v(TAG, "send = " + send);
				connectService.write(send);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike cmdCommunition, this posts to the handler passed in rather than the stored one.
	 */
	public void cmdConnect(Handler handler) {
		handler.obtainMessage(MESSAGE_BLUETOOTH_CONNECT, 0, -1).sendToTarget();
	}

	/**
	 * Extras are read under DeviceListActivity's keys; the bean is returned whatever connectDevice
	 * does with them.
	 */
	public BluetoothBean getOnActivityResult(Context context, BluetoothService connectService, Handler handler, Intent data) {
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		String name = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
		BluetoothBean bluetoothBean = new BluetoothBean(address, name);
		Log.v(TAG, "connectDevice address = " + address);
		connectDevice(context, connectService, true, handler, address, name);
		return bluetoothBean;
	}

	/**
	 * Returns true only if Bluetooth is already on. Otherwise it starts enabling, which completes
	 * asynchronously, posts OPEN_BLUETOOTH and returns false, so the caller must try again later.
	 */
	public boolean openBluetooth(Handler handler) {
		boolean result = false;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!mBluetoothAdapter.isEnabled()) {
			Log.v(TAG, "****xf openBluetooth !!!!");
			mBluetoothAdapter.enable();
			handler.obtainMessage(MESSAGE_OPEN_BLUETOOTH, 0, -1).sendToTarget();
		} else {
			result = true;
		}

		return result;
	}

}
