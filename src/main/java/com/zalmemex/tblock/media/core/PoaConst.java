package com.zalmemex.tblock.media.core;

/**
 * Settings shared by the media engine.
 */
public class PoaConst {
	/**
	 * Writable directory for the recorder's temporary files (ProxyMediaRecorder) and their cleanup
	 * (Controller.deleteTempFiles). Defaults to the process temp directory, which on Android is the
	 * app's cache directory; the app may point it elsewhere.
	 */
	public static String FILE_SAVE_PATH = System.getProperty("java.io.tmpdir");
}
