package calrovia.backend.io;

/**
 * Converts between shorts and bytes. Every short takes two bytes, the high
 * byte first (big-endian, as written by <tt>DataOutputStream</tt>); value k of
 * an array stands at the bytes 2k and 2k+1.
 */
public class Converter {

	public static byte[] shortsToBytes(short[] values) {
		byte[] bytes = new byte[2 * values.length];
		for (int i = 0; i < values.length; i++) {
			putShort(bytes, 2 * i, values[i]);
		}
		return bytes;
	}

	public static short[] bytesToShorts(byte[] bytes) {
		// An odd trailing byte is ignored.
		short[] values = new short[bytes.length / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = getShort(bytes, 2 * i);
		}
		return values;
	}

	public static short getShort(byte[] bytes, int byteOffset) {
		// Masking stops sign extension: the bytes 0x01 and 0xFF give 0x01FF = 511.
		return (short) (((bytes[byteOffset] & 0xff) << 8) | (bytes[byteOffset + 1] & 0xff));
	}

	public static void putShort(byte[] bytes, int byteOffset, short value) {
		bytes[byteOffset] = (byte) (value >> 8);
		// The cast keeps only the low eight bits.
		bytes[byteOffset + 1] = (byte) value;
	}
}
