/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): whether the device has a
 * hardware VP8 encoder, asked of Android's MediaCodecList as the real class does (software codecs
 * do not count).
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

    public static boolean isVp8HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/x-vnd.on2.vp8")) return true;
            }
        }
        return false;
    }
}
