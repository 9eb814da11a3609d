package com.ew.mmad.bluetooth.data;

/**
 * Gathers the bytes read from the meter into frames: each starts with the head 0x69 and byte 1 is
 * its length. Bytes before a head are dropped. Each whole frame is reported once, by the read that
 * completes it; getCmd gives the oldest frame not yet handled, which setOneCmdStartNext drops.
 */
public class OneCmdBuf {

	private static final byte HEAD = 0x69;
	private byte[] buf = new byte[256];
	private int count;
	private int reported;

	/**
	 * Adds len bytes; returns the length of the frame to handle when they complete a frame, else -1.
	 */
	public int readMessage(byte[] data, int len) {
		if (count + len > buf.length) {
			byte[] bigger = new byte[(count + len) * 2];
			System.arraycopy(buf, 0, bigger, 0, count);
			buf = bigger;
		}
		System.arraycopy(data, 0, buf, count, len);
		count += len;
		dropToHead();
		if (frames() > reported) {
			reported++;
			return getCmdLength();
		}
		return -1;
	}

	private void dropToHead() {
		int start = 0;
		while (start < count && buf[start] != HEAD) {
			start++;
		}
		System.arraycopy(buf, start, buf, 0, count - start);
		count -= start;
	}

	/** How many whole frames the buffer holds, one after another from its start. */
	private int frames() {
		int n = 0, pos = 0;
		while (pos + 2 <= count && buf[pos] == HEAD && (buf[pos + 1] & 0xff) >= 2 && pos + (buf[pos + 1] & 0xff) <= count) {
			pos += buf[pos + 1] & 0xff;
			n++;
		}
		return n;
	}

	public byte[] getCmd() {
		byte[] cmd = new byte[getCmdLength()];
		System.arraycopy(buf, 0, cmd, 0, cmd.length);
		return cmd;
	}

	public int getCmdLength() {
		return frames() > 0 ? buf[1] & 0xff : 0;
	}

	/**
	 * Drops the frame just handled, so what follows it starts the next one.
	 */
	public void setOneCmdStartNext() {
		int len = getCmdLength();
		if (len > 0) {
			System.arraycopy(buf, len, buf, 0, count - len);
			count -= len;
			reported--;
			dropToHead();
		}
	}
}
