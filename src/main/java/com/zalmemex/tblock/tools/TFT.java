/*
 * Wraps a native transform tool from the "tft" library, chosen by the mode given at construction.
 * prepare loads the library once per process and frees any tool it already holds. It then creates
 * and initializes a new tool and, for the video and amplifier modes, configures it from a
 * parameter map. isPrepared reports whether every step succeeded. The transform methods hand the
 * stored native handle and caller buffers to native code, and release frees the handle and resets
 * the mode.
 */
package com.zalmemex.tblock.tools;

import com.zalmemex.tblock.android.util.Logger;

import java.nio.ByteBuffer;
import java.util.Map;

public class TFT {

	/**
	 * COLOR_SPACE_NV21 has the same value as MODE_AMPLIFIER.
	 */
	public static int COLOR_SPACE_NV21 = 4;
	public static int ERROR_BASE = 1001;
	public static int COLOR_SPACE_RGB565 = 1000;
	public static int COLOR_SPACE_NV12 = 5;
	public static int COLOR_SPACE_I420 = 1;

	/**
	 * Mode values passed to createTool; only MODE_VIDEO and MODE_AMPLIFIER get a configuration
	 * from buildParams.
	 */
	public static final int MODE_VIDEO = 1;	
	public static final int MODE_MIXER = 3;
	public static final int MODE_AMPLIFIER = 4;
	public static final int MODE_VAD = 6;
	    
	/**
	 * Static, so the first prepare in the process loads the library and later ones skip it.
	 */
	static boolean libraryLoaded = false;
	/**
	 * Native handle from createTool; 0 means no tool is held.
	 */
	private long toolPtr;
	private int mode = 0;
	/**
	 * Set only at the end of a fully successful prepare; cleared by release and whenever prepare
	 * replaces an existing tool.
	 */
	private boolean prepared = false;

	// Arrays handed to the native configure call
	class ConfigParams {
		public int[] values;
		public int[] options;
	}

	public TFT(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the native result unchanged; prepare must have run first so toolPtr holds a handle.
	 */
	public int transformByteBuffers(ByteBuffer input, int inputLength, ByteBuffer output, int outputLength) {
		return transform_with_bytebuffer(toolPtr, input, inputLength, output, outputLength);
	}

	public int transformBytes(byte[] input, int inputLength, byte[] output, int outputLength) {
		return transform(toolPtr, input, inputLength, output, outputLength);
	}

	/**
	 * Each plane array pairs with the stride at the same index, plus one height for input and one
	 * for output.
	 */
	public int transformPlanes(byte[][] inputPlanes, int[] inputStrides, int inputHeight, byte[][] outputPlanes, int[] outputStrides, int outputHeight) {
		return transform2(toolPtr, inputPlanes, inputStrides, inputHeight, outputPlanes, outputStrides, outputHeight);
	}

	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "release toolPtr : " + toolPtr);
		}
		// A nonzero mode frees the tool, uninitialize before releaseTool, and toolPtr is zeroed so
		// a later prepare does not free it again.
		if (0 != mode) {
			uninitialize(toolPtr);
			releaseTool(toolPtr);
			toolPtr = 0;
		}
		// With mode reset, a later prepare on this object calls createTool(0), and buildParams
		// returns null.
		mode = 0;
		prepared = false;
	}

	public void prepare(Map params) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare");
		}
		if (libraryLoaded == false) {
			System.loadLibrary("tft");
			libraryLoaded = true;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : createTool");
		}
		// Frees a tool left from an earlier prepare, so only one native handle is held at a time.
		if (0 != toolPtr) {
			uninitialize(toolPtr);
			releaseTool(toolPtr);
			toolPtr = 0;
			prepared = false;
		}
		long result = createTool(mode);
		// On -1, toolPtr stays 0 and prepared stays false, so isPrepared reports
		// the failure.
		if (-1 == result) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), "createTool failed :" + mode + ": result=" + result);
			}
			return;
		}
		toolPtr = result;

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : initialize toolPtr : " + toolPtr);
		}
		result = initialize(toolPtr);
		// Any positive result counts as failure; toolPtr keeps the handle but prepared stays
		// false.
		if (0 < result) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), "initialize failed :" + mode + ": result=" + result);
			}
			return;
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : configure");
		}
		// A null config, as for modes other than video and amplifier, skips configure entirely.
		ConfigParams conf = buildParams(params);
		if (conf != null) {
			result = configure(toolPtr, conf.values, conf.values.length, conf.options, conf.options.length);
			if (0 < result) {
				if (Logger.isErrorEnabled()) {
					Logger.error(getClass().getSimpleName(), "initialize failed :" + mode + ": result=" + result);
				}
				return;
			}
		}
		prepared = true;
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare end");
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	// Builds the native configuration for the current mode; null when the mode needs none
	private ConfigParams buildParams(Map params) {
		ConfigParams conf = null;
		switch (mode) {
		case MODE_VIDEO:
			// Width and height arrive as numeric strings ("640" becomes 640), while the color
			// spaces must already be Integer objects; a missing key or wrong type throws.
			int videoWidth = new Integer((String) params.get("videoWidth"));
            int videoHeight = new Integer((String) params.get("videoHeight"));
            int inColorSpace = (Integer) params.get("inColorSpace");
            int outColorSpace = (Integer) params.get("outColorSpace");
			conf = new ConfigParams();
			// values holds width, height and input color space at indexes 0 to 2; options holds
			// the output color space.
			conf.values = new int[4];
			conf.values[0] = videoWidth;
			conf.values[1] = videoHeight;
            conf.values[2] = inColorSpace;
            conf.options = new int[1];
            conf.options[0] = outColorSpace;
			break;
		case MODE_AMPLIFIER:
			// values[0] carries amplifierRate, and the single options slot stays 0.
			conf = new ConfigParams();
			conf.values = new int[1];
			int amplifierRate = ((Integer) params.get("amplifierRate")).intValue();
			conf.values[0] = amplifierRate;
			conf.options = new int[1];
			break;
		}
		return conf;
	}

	/**
	 * prepare treats -1 as failure and stores any other value as the handle.
	 */
	private native long createTool(int mode);

	private native int configure(long toolPtr, int[] values, int valuesLength, int[] options, int optionsLength);

	private native int initialize(long toolPtr);

	private native int transform(long toolPtr, byte[] input, int inputLength, byte[] output, int outputLength);

	private native int transform2(long toolPtr, byte[][] inputPlanes, int[] inputStrides, int inputHeight, byte[][] outputPlanes, int[] outputStrides, int outputHeight);

	private native int transform_with_bytebuffer(long toolPtr, ByteBuffer inputBuffer, int inputLength, ByteBuffer outputBuffer, int outputLength);

	private native int uninitialize(long toolPtr);

	private native int releaseTool(long toolPtr);
}
