package com.zalmemex.airptt.util;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.tblock.android.util.Logger;

/**
 * Hex dumps of received bytes for the debug log.
 */
public class MemoryDumpUtil {

	private static final int BYTES_PER_LINE = 16;

	/** Logs len bytes from off, 16 to a line, each line led by its offset. */
	public static void dump(byte[] buf, int off, int len) {
		if (!Logger.isDebugEnabled() || buf == null) {
			return;
		}

		int end = Math.min(buf.length, off + len);
		for (int line = off; line < end; line += BYTES_PER_LINE) {
			Logger.debug(wtConst.TAGS, String.format("%04X: ", line - off)
					+ dumpString(buf, line, Math.min(BYTES_PER_LINE, end - line)));
		}
	}

	/** len bytes from off as upper-case hex pairs separated by spaces, e.g. "01 A0 FF". */
	public static String dumpString(byte[] buf, int off, int len) {
		StringBuilder sb = new StringBuilder();
		if (buf == null) {
			return sb.toString();
		}

		int end = Math.min(buf.length, off + len);
		for (int i = off; i < end; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", buf[i] & 0xff));
		}
		return sb.toString();
	}
}
