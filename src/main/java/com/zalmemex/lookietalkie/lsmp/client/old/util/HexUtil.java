/*
 * Converts a byte array to a lowercase hex string, two digits per byte; an empty array gives "".
 */
package com.zalmemex.lookietalkie.lsmp.client.old.util;

public final class HexUtil {

	private static final String newLine = System.getProperty("line.separator");

	public static String toHexString(byte[] bArray) {
		String tmpStr = null;
		int length = bArray.length - 1;
		int tmpInt = 0;
		StringBuffer strBuff = new StringBuffer(2);

		for (int i = 0; i <= length; i++) {
			tmpInt = bArray[i];
			// Masking undoes sign extension, so byte -1 becomes 255 and prints as "ff".
			tmpInt &= 0x000000FF;
			// A leading "0" is added and the last two characters are kept, so 10 becomes "0a".
			tmpStr = "0" + Integer.toHexString(tmpInt);
			strBuff.append(tmpStr.substring(tmpStr.length() - 2));
		}

		return strBuff.toString();
	}
}
