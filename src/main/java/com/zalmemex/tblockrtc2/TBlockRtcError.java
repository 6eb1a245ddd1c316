package com.zalmemex.tblockrtc2;

/**
 * These strings are the errorId values that TBlockRtcController passes to Observer.onError.
 * Applications compare against them, so changing a value changes what every caller receives.
 * Errors from onPeerConnectionError pass their own name through unchanged, so that path can
 * deliver an ID that is not listed here.
 */
public class TBlockRtcError {

    /**
     * SDK IS NOT INITIALIZED
     */
    public static final String NotInitialized = "ERTIM0001";  // Please check TBlockRtcController.isInitialized .

    /**
     * PEER CONNECTION FACTORY INITIALIZATION FAILED
     */
    public static final String PeerConnectionFactoryInitFailed = "ERTIM0101";

    /**
     * PEER CONNECTION CREATE FAILED
     */
    public static final String PeerConnectionCreateFailed = "ERTIM0102";

    /**
     * LOCAL MEDIA STREAM CREATE FAILED
     */
    public static final String LocalMediaStreamCreateFailed = "ERTIM0103"; // Please check TBlockRtcController.startLocalMedia wheter to return true or false.

    /**
     *  ICE CONNECTION FAILED
     */
    public static final String IceConnectionFailed = "ERTIM0201";

    /**
     *  STREAM CONNECTION FAILED
     */
    public static final String StreamConnectionFailed = "ERTIM0202";

    /**
     *  UNSUPPORTED DATA CHANNEL
     */
    public static final String UnsupportDataChannel = "ERTIM0203";

    /**
     * LOCAL SDP ALREADY SET
     */
    public static final String AlreadySetLocalSDP = "ERTIM0204";

    /**
     * CREATE OFFER OR ANSWER SDP FAILED
     */
    public static final String CreateOfferOrAnswerFailed = "ERTIM0205"; // Please check SDP message.

    /**
     * SET LOCAL OR REMOTE DESCRIPTION FAILED
     */
    public static final String SetLocalOrRemoteDescriptionFailed = "ERTIM0206"; // Please check SessionDescription.

    /**
     * PEER CONNECTION NOT FOUND
     */
    public static final String PeerConnectionNotFound = "ERTIM0207";

    /**
     * ICE CONNECTION DISCONNECTED
     */
    public static final String IceConnectionDisconnected = "ERTIM0208";

    /**
     * CAMERA OPEN FAILED
     */
    public static final String CameraOpenFailed = "ERTIM0301";

    /**
     * INVALID VIDEO RENDERER
     */
    public static final String VideoRendererNotFound = "ERTIM0302";

    /**
     * INVALID LICENSE
     */
    public static final String LicenseAuthFailed = "ERTIM0401";
}
