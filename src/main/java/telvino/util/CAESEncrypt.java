/*
 * Wraps native encrypt and decrypt routines, loaded from two native libraries when the class is
 * first used. The public methods size a buffer with getLength and pass it to the native call. For
 * decryption they then copy out only the byte count the native code returns.
 */
package telvino.util;

import android.content.Context;

public class CAESEncrypt {
	static {
		System.loadLibrary("aes_encrypt");
		System.loadLibrary("android_safe");
	}
	
	public native static boolean initialize(Context context);
	
	private native static int DecodeAESEncrypt(byte[] input, byte[] output, int length);
	
	private native static void AESencrypt(byte[] input, byte[] output, int length, int surplus);
	
	public static byte[] DecodeAESEncrypt(byte[] input)
	{
		// The output buffer is sized as for encryption. Only the byte count returned by the native
		// call is copied, so that count must be between 0 and output.length.
		byte[] output = new byte[getLength(input.length)];
		int len = DecodeAESEncrypt(input, output, input.length);
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = output[i];
		}
		return data;
	}
	
	public static byte[] AESencrypt(byte[] input) {
		byte[] output = new byte[getLength(input.length)];
		// Worked sizes: a 20-byte input gives a 48-byte buffer (20 + 32 - 4) and a surplus of 12
		// (16 - 4), and a 16-byte input gives 48 and 16.
		AESencrypt(input, output, getLength(input.length), getSurplus(input.length));
		return output;
	}
	
	private static int getLength(int length) {
		return length + 32 - (length % 16);
	}
	
	private static int getSurplus(int length) {
		return 16 - (length % 16);
	}
}
