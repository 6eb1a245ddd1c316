package com.zalmemex.tblockrtc2.util;

import android.content.Context;

import com.zalmemex.tblock.android.util.Util;

/**
 * Network helpers of the RTC library. The MAC address is the same one that tblock's licence client
 * sends, so both ask tblock.android.util.Util for it.
 */
public class NetWorkUtil {

    /**
     * The Wi-Fi MAC address in lower case, or null when the device does not tell it.
     */
    public static String getMacAddress(Context context) {
        return Util.getMacAddress(context);
    }
}
