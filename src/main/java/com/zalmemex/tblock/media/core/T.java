/*
 * Passes input and output byte arrays with their dimensions and an angle to a native method,
 * loading the native library once per process.
 */
package com.zalmemex.tblock.media.core;

public class T {

	private native void process(byte[] input, byte[] output, int inputWidth, int inputHeight, int outputWidth,	int outputHeight, int angle);

	static boolean libraryLoaded;

	public void loadNativeLibrary() {
		if (!libraryLoaded) {
			System.loadLibrary("resizng");
			libraryLoaded = true;
		}
	}

	/**
	 * Needs loadNativeLibrary called first (by any instance), or the native call fails with
	 * UnsatisfiedLinkError.
	 */
	public void resize (byte[] input, byte[] output, int inputWidth, int inputHeight, int outputWidth, int outputHeight, int angle ){
		process(input, output, inputWidth, inputHeight, outputWidth, outputHeight, angle);
	}

}
