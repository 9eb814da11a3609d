/*
 * Holds a Bluetooth device's address and name, both set through the constructor.
 */
package com.ew.mmad.bluetooth;

public class BluetoothBean {
	public String mDeviceAddress;
	public String mDeviceName;

	public BluetoothBean(String deviceAddress, String deviceName) {
		this.mDeviceAddress = deviceAddress;
		this.mDeviceName = deviceName;
	}

}
