/*
 * Holds one audio stream's format fields with a readable dump, and turns an SDP codec string into
 * a codec-info block with a 4-byte header.
 */
package com.zalmemex.tblock.media.core;

import android.util.Base64;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.nio.ByteBuffer;

public class AudioInfo {

    public int codec = 0;
    public int channels = 0;
    public int sampleRate = 0;
    public int bitPerSample = 0;
    public byte[] codecInfo = null;
    public int codecInfoLen = 0;

    public AudioInfo() {

    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("codec : ");
        sb.append(codec);

        sb.append(" channels : ");
        sb.append(channels);

        sb.append(" sampleRate : ");
        sb.append(sampleRate);

        sb.append(" bitPerSample : ");
        sb.append(bitPerSample);

        sb.append(" codecInfoLen : ");
        sb.append(codecInfoLen);

        sb.append(" codecInfo : ");
        if (this.codecInfo != null) {
            // Base64 flag 0 is Base64.DEFAULT, which adds line breaks to the encoded text.
            sb.append(new String(Base64.encodeToString(this.codecInfo, 0)));
        }

        return sb.toString();
    }

    /**
     * Builds the block from the bytes Util.hexStrToByteArray returns: 01, 00, the byte count, 00,
     * then the bytes themselves. Three decoded bytes give 01 00 03 00 followed by those bytes, 7
     * in all. Null input returns null.
     */
    public static byte[] changeSDPCodecInfoToCCFTCodecInfo(String codecInfo) {
        byte[] ccftInfo = null;
        Logger.debug("AudioInfo", "audioCodecInfo : " + codecInfo);
        if (codecInfo == null) return ccftInfo;
        byte[] SDPInfo = Util.hexStrToByteArray(codecInfo);
        ByteBuffer cInfo = ByteBuffer.allocate(4 + SDPInfo.length);
        cInfo.put((byte) 0x01);
        cInfo.put((byte) 0x00);
        // Only the low 8 bits of the length are kept, so a 300-byte payload is recorded as 44.
        cInfo.put((byte) (SDPInfo.length & 0xff));
        cInfo.put((byte) 0x00);
        cInfo.put(SDPInfo);
        ccftInfo = cInfo.array();
        return ccftInfo;
    }

};
