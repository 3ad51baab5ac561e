package com.raldania.animation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Toolkit {

	/**
	 * Lookup table filled lazily on the first crc32 call and shared by every later call.
	 */
	private static int[] crcTable = null;

	public static long crc32(byte[] data, int offset, int length) {
		// build crc table once
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 8; --k >= 0;) {
					if ((c & 1) != 0) {
						c = -306674912 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				crcTable[n] = c;
			}
		}

		// fill table
		int c = ~0;
		// Each step folds one byte into the running register; the register starts at all ones and
		// is complemented at the end, then masked to an unsigned long.
		while (--length >= 0) {
			c = crcTable[(c ^ data[offset++]) & 255] ^ (c >>> 8);
		}
		return ~c & 0xffffffffL;
	}

	public static boolean patchPaletteEntries(byte[] png, short[][] palette) {

		// search the PLTE header
		int at = 8;
		while (at < png.length) {
			int size = (png[at + 0] << 24) + (png[at + 1] << 16)
					+ (png[at + 2] << 8) + (png[at + 3] & 0xff);

			// .. do this untill we really found the PLTE chunk
			if ((png[at + 4] == 80) && (png[at + 5] == 76)
					&& (png[at + 6] == 84) && (png[at + 7] == 69)) {
				// .. patch out the palette values

				// adjust at to point the first color index
				at += 8;

				// run through all palette keys to be set
				for (int i = 0; i < palette.length; i++) {
					// calculate position in the image
					int index = at + (palette[i][0] * 3);

					// patch out the palette entries
					png[index] = (byte) (palette[i][1] & 255);
					png[index + 1] = (byte) (palette[i][2] & 255);
					png[index + 2] = (byte) (palette[i][3] & 255);
				}

				// patch out the crc, too
				long crc = crc32(png, at - 4, size + 4);
				int crcAt = at + size;
				png[crcAt + 0] = (byte) (((crc & 4278190080l) >> 24) & 255);
				png[crcAt + 1] = (byte) (((crc & 16711680) >> 16) & 255);
				png[crcAt + 2] = (byte) (((crc & 16776960) >> 8) & 255);
				png[crcAt + 3] = (byte) (((crc) & 255));

				// everything done successfully
				return true;
			}

			// if the PLTE (palette) chunk was not found, proceed to the next
			// chunk
			at += size + 8 + 4;
		}
		// no valid image at hand here
		return false;
	}

	/**
	 * Each int packs the palette index in its top byte, then red, green and blue in the lower
	 * three bytes.
	 */
	public static boolean patchPalette(byte[] png, int[] palette) {
		short[][] entries = new short[palette.length][4];
		for (int i = 0; i < palette.length; i++) {
			entries[i][0] = (short) ((palette[i] & 4278190080l) >> 24);
			entries[i][1] = (short) ((palette[i] & 16711680) >> 16);
			entries[i][2] = (short) ((palette[i] & 16776960) >> 8);
			entries[i][3] = (short) ((palette[i]) & 255);
		}
		return patchPaletteEntries(png, entries);
	}

	// sine values for 0..90 degrees, scaled by 10000
	public static final int sineTable[] = { 0, 175, 349, 523, 698, 872, 1045,
			1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924,
			3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695,
			4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293,
			6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660,
			7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746,
			8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511,
			9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925,
			9945, 9962, 9976, 9986, 9994, 9998, 10000 };

	/**
	 * Angles fold into 0..90 by quadrant, e.g. sin(120) reads sineTable[60] = 8660 and sin(200)
	 * gives -sineTable[20] = -3420.
	 */
	public static int sin(int degree) {
		if (degree < 0) degree = degree % 360 + 360; // sine is odd: sin(-d) = sin(360-d)

		if (degree >= 360) {
			degree %= 360;
		}

		if (degree <= 90) {
			return sineTable[degree];
		} else if (degree > 90 && degree <= 180) {
			return sineTable[90 - (degree - 90)];
		} else if (degree > 180 && degree <= 270) {
			return -sineTable[degree - 180];
		} else {
			return -sineTable[360 - degree];
		}
	}

	/**
	 * The absolute value is used because cosine is even; e.g. cos(120) = -sin(30) = -5000.
	 */
	public static int cos(int degree) {
		degree = Math.abs(degree);

		if (degree >= 360) {
			degree %= 360;
		}

		if (degree <= 90) {
			return sin(90 - degree);
		} else if (degree > 90 && degree <= 180) {
			return -sin(degree - 90);
		} else if (degree > 180 && degree <= 270) {
			return sin(270 - (degree - 180));
		} else {
			return -sin(360 - (degree - 270));
		}
	}

	/**
	 * Reads stringCount UTF strings and closes the stream; if reading fails, the remaining slots
	 * stay null.
	 */
	public static final String[] readStringArray(DataInputStream dis,
			int stringCount) {
		String[] result = new String[stringCount];

		try {
			for (int i = 0; i < stringCount; i++) {
				result[i] = replaceAll(dis.readUTF(), "\u00ac", "\n");
			}
			dis.close();
			dis = null;
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		return result;
	}

	/**
	 * Every existing record is deleted first, so the store ends up holding just this one record;
	 * the store is closed in finally even when writing fails.
	 */
	public static void saveRecord(String storeName, ByteArrayOutputStream baos) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			re = null;

			byte[] data = baos.toByteArray();

			rs.addRecord(data, 0, data.length);
			baos.close();
			baos = null;
			data = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the first enumerated record as a stream, or null when the store is missing, empty or
	 * cannot be read.
	 */
	public static DataInputStream loadRecord(String storeName) {
		// open up the record store
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			ByteArrayInputStream bais = new ByteArrayInputStream(re
					.nextRecord());
			re.destroy();
			rs.closeRecordStore();

			DataInputStream dis = new DataInputStream(bais);

			return dis;
		} catch (Exception e) {
		}
		return null;
	}

	public static String replaceAll(String subject, String target, String replacement) {
		if (subject.length() == 0)
			return subject; // "If subject empty, return subject"
		int k = target.length();
		if (k == 0) {
			return subject; // "If target is empty, return subject"
		}
		StringBuffer buf = new StringBuffer();
		int i = subject.indexOf(target);
		while (i != -1) {
			if (i != 0)
				buf.append(subject.substring(0, i - k + target.length()) + replacement);
			else
				buf.append(replacement);
			subject = subject.substring(i + k);
			i = subject.indexOf(target);
		}
		buf.append(subject);
		return buf.toString();
	}

}
