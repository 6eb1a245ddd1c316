package com.zalmemex.tblockrtc2;

/**
 * TBlockRTC 관련 상수 값 정보
 */
public class TBlockRtcConst {
    /**
     * SDK 버전 정보<br>
     * SDK 버전 문자열. 부 버전 업데이트 정보 등
     *
     * */
    public static final String TBLOCK_RTC_VERSION = "2.0.6";
}
