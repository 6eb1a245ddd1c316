package com.zalmemex.tblock.poa.codec;

/**
 * Frame mode and frame size lookups by sample rate.
 */
public class FrameModes {
	
	/**
	 * Gets the frame bits.
	 * 
	 * @param rate
	 *            the rate
	 * 
	 * @return the frame bits
	 */
	public static int getFrameBits(int rate) {
		// The result depends on overrideMode as well as the rate.
		return lookupFrameBits(rate, getMode(rate));
	}

	/**
	 * Gets the mode.
	 * 
	 * @param rate
	 *            the rate
	 * 
	 * @return the mode
	 */
	public static int getMode(int rate) {
		// A positive override applies to every rate.
		if (overrideMode > 0) {
			return overrideMode;
		}

		if (32000 == rate) {
			return 6;
		} else if (16000 == rate) {
			return 6;
		} else {
			// Every rate other than 32000 and 16000 gets mode 4.
			return 4;
		}
	}
	
	public static int getBytesPerFrame(int rate) {
		if (32000 == rate) {
			return 1280;
		} else if (16000 == rate) {
			return 640;
		} else {
			// Unlisted rates are treated like 8000, at 320 bytes.
			return 320;
		}
		
	}
	
	// a positive value replaces the rate-based mode
	public static int overrideMode = 0;


	/**
	 * Lookup frame bits.
	 * 
	 * @param rate
	 *            the rate
	 * @param mode
	 *            the mode
	 * 
	 * @return the int
	 */
	private static int lookupFrameBits(int rate, int mode) {
		if (32000 == rate) {
			if (10 == mode) {
				return 110;
			} else if (8 == mode) {
				return 74;
			} else if (6 == mode) {
				return 56;
			} else {
				return 37;
			}
		} else if (16000 == rate) {
			if (10 == mode) {
				return 106;
			} else if (8 == mode) {
				return 70;
			} else if (6 == mode) {
				return 52;
			} else {
				return 32;
			}
		} else if (8000 == rate) {
			if (10 == mode) {
				return 62;
			} else if (8 == mode) {
				return 38;
			} else if (6 == mode) {
				return 28;
			} else {
				return 20;
			}
		} else {
			// Unlisted rates give 20 whatever the mode.
			return 20;
		}
	}

}
