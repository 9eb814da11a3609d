package com.ew.mmad.bluetooth.data;

/**
 * Gathers the bytes read from the meter into one frame: it starts with the head 0x69 and byte 1
 * is its length. Bytes before a head are dropped; bytes after a whole frame wait for the next one.
 */
public class OneCmdBuf {

	private static final byte HEAD = 0x69;
	private byte[] buf = new byte[256];
	private int count;
	private int cmdLength;

	/**
	 * Adds len bytes; returns the frame's length once a whole frame is there, else -1.
	 */
	public int readMessage(byte[] data, int len) {
		if (count + len > buf.length) {
			byte[] bigger = new byte[(count + len) * 2];
			System.arraycopy(buf, 0, bigger, 0, count);
			buf = bigger;
		}
		System.arraycopy(data, 0, buf, count, len);
		count += len;
		return frame();
	}

	private int frame() {
		int start = 0;
		while (start < count && buf[start] != HEAD) {
			start++;
		}
		if (start > 0) {
			System.arraycopy(buf, start, buf, 0, count - start);
			count -= start;
		}
		if (count >= 2 && (buf[1] & 0xff) >= 2 && count >= (buf[1] & 0xff)) {
			cmdLength = buf[1] & 0xff;
			return cmdLength;
		}
		cmdLength = 0;
		return -1;
	}

	public byte[] getCmd() {
		byte[] cmd = new byte[cmdLength];
		System.arraycopy(buf, 0, cmd, 0, cmdLength);
		return cmd;
	}

	public int getCmdLength() {
		return cmdLength;
	}

	/**
	 * Drops the frame just handled, so what follows it starts the next one.
	 */
	public void setOneCmdStartNext() {
		System.arraycopy(buf, cmdLength, buf, 0, count - cmdLength);
		count -= cmdLength;
		cmdLength = 0;
	}
}
