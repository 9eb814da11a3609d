package com.ew.mmad.bluetooth.data;

import android.os.Handler;

/**
 * The blood-pressure meter's protocol helper: command codes go to the measuring screen's Handler,
 * which builds and writes the frame (4 account, 5 start measuring, 600 open Bluetooth and the
 * device list).
 */
public class Agreement {

	private static Handler handler;

	public static void init(Handler h) {
		handler = h;
	}

	public static void sendCmdToBT(Handler h, int cmd) {
		if (h != null) {
			h.obtainMessage(cmd).sendToTarget();
		}
	}

	public static void sendCmdToBT(int cmd) {
		sendCmdToBT(handler, cmd);
	}

	/**
	 * The frame's check byte: the XOR of every byte before the last.
	 */
	public static byte getCheckout(byte[] frame, int len) {
		byte check = 0;
		for (int i = 0; i < len - 1; i++) {
			check ^= frame[i];
		}
		return check;
	}
}
