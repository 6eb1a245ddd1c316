package com.zalmemex.tblock.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * Static helpers shared by the media engine, the RTSP client and the app.
 */
public class Util {

	public static String newLineCharacter = System.getProperty("line.separator", "\n");

	/** Time the last video service started (System.currentTimeMillis), set by setServiceBeginTime. */
	private static long serviceBeginTime;

	/** Lowercase hex MD5 of the text (RTSP Digest authentication, logo file names). */
	public static String hashStr(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
		return byteArrayToHex(digest, 0, digest.length);
	}

	public static String encodeToBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Reads one line ending in LF (a CR before it is dropped). Returns "" for a blank line and what
	 * was read so far at end of stream, never null.
	 */
	public static String readLine(InputStreamReader reader) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		int len = line.length();
		if (len > 0 && line.charAt(len - 1) == '\r') line.setLength(len - 1);
		return line.toString();
	}

	/** The trimmed text between key and the next term (or the end) in src; null when key is absent. */
	public static String parseSDP(String src, String key, String term) {
		if (src == null) return null;
		int start = src.indexOf(key);
		if (start < 0) return null;
		start += key.length();
		int end = src.indexOf(term, start);
		if (end < 0) end = src.length();
		return src.substring(start, end).trim();
	}

	public static byte[] hexStrToByteArray(String hex) {
		return convertToByteArray(hex, 2);
	}

	/** Parses hex text, digits characters per byte; null for null or non-hex text. */
	public static byte[] convertToByteArray(String hex, int digits) {
		if (hex == null) return null;
		hex = hex.trim();
		byte[] out = new byte[hex.length() / digits];
		try {
			for (int i = 0; i < out.length; i++) {
				out[i] = (byte) Integer.parseInt(hex.substring(i * digits, i * digits + digits), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return out;
	}

	public static String byteArrayToHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(byteToHex(data[i]));
		}
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		return String.format("%02x", b & 0xff);
	}

	/** Big-endian 4 bytes. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** Big-endian 2 bytes. */
	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	private static String cpuFeatures() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features")) return " " + line.substring(line.indexOf(':') + 1).trim() + " ";
			}
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		return "";
	}

	/** True when the CPU has ARM NEON ("neon" on 32-bit ARM, "asimd" on arm64, where it is always
	 * there), and on a machine that is no ARM at all, whose native libraries are built for its own
	 * CPU and load as the NEON set does. */
	public static boolean isNeonSupported() {
		String arch = System.getProperty("os.arch", "");
		return cpuFeatures().contains(" neon ") || cpuFeatures().contains(" asimd ")
				|| !(arch.startsWith("arm") || arch.startsWith("aarch"));
	}

	/** True when /proc/cpuinfo lists the ARM VFPv3-D16 feature. */
	public static boolean isVFPV3D16Supported() {
		return cpuFeatures().contains(" vfpv3d16 ");
	}

	private static boolean isModel(String... models) {
		String model = Build.MODEL == null ? "" : Build.MODEL;
		for (String m : models) {
			if (model.contains(m)) return true;
		}
		return false;
	}

	/** Galaxy S (GT-I9000, Korean SHW-M110S) or Galaxy K (SHW-M130K). */
	public static boolean isSamsungGalaxySorK() {
		return isModel("GT-I9000", "SHW-M110S", "SHW-M130K");
	}

	/** Galaxy S II (GT-I9100, Korean SHW-M250S/K/L). */
	public static boolean isSamsungGalaxyS2() {
		return isModel("GT-I9100", "SHW-M250");
	}

	/** Galaxy Note (GT-N7000, Korean SHV-E160S/K/L). */
	public static boolean isSamsungGalaxyNote() {
		return isModel("GT-N7000", "SHV-E160");
	}

	/** Galaxy Note II (GT-N7100, Korean SHV-E250S/K/L). */
	public static boolean isSamsungGalaxyNote2() {
		return isModel("GT-N7100", "SHV-E250");
	}

	public static boolean isSamsungDeivce() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static void setServiceBeginTime() {
		serviceBeginTime = System.currentTimeMillis();
	}

	/**
	 * Base64 "sps,pps" of the device encoder for a resolution. The per-resolution table of the
	 * original is not known, so no resolution has an entry: null, which the caller reports as an
	 * unsupported resolution.
	 */
	public static String getSpsPpsStr(int width, int height) {
		return null;
	}

	/** Class name of the caller of the method that calls this. */
	public static String getCallerClassName() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		return stack.length > 2 ? stack[2].getClassName() : null;
	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getExceptionTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * MAC address of the Wi-Fi interface (lowercase, colon separated), or null when it cannot be
	 * read. Android 6+ reports 02:00:00:00:00:00 through WifiManager, so wlan0 is asked then.
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			if (mac != null && !mac.equals("02:00:00:00:00:00")) return mac.toLowerCase();
		} catch (Exception e) {
			if (Logger.isWarnEnabled()) Logger.warn("Util", "getMacAddress : " + e);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!"wlan0".equalsIgnoreCase(ni.getName())) continue;
				byte[] hw = ni.getHardwareAddress();
				if (hw == null || hw.length == 0) return null;
				StringBuilder sb = new StringBuilder();
				for (byte b : hw) {
					if (sb.length() > 0) sb.append(':');
					sb.append(byteToHex(b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			if (Logger.isWarnEnabled()) Logger.warn("Util", "getMacAddress : " + e);
		}
		return null;
	}

	public static String getNetworkTypeName(Context context) {
		return NetworkTypeUtil.getInstance(context).getNetworkType();
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Shows a message box with an OK button.
	 * @param listener called on OK (may be null)
	 * @param iconId   drawable for the title, or -1 for none
	 * @param cancelable whether Back closes the box
	 */
	public static void showAlertbox(String title, String message, Activity activity,
			DialogInterface.OnClickListener listener, int iconId, boolean cancelable) {
		if (activity == null || activity.isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, listener);
		if (iconId > 0) builder.setIcon(iconId);
		builder.show();
	}
}
