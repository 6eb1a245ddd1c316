package com.zalmemex.airptt.client;

/**
 * Constants shared by the airptt screens, service and core. Message codes are written as literals
 * where they are used, so none are kept here.
 */
public class wtConst {

	/** Log tag. */
	public static final String TAGS = "AirPTT";

	/** Folder under the storage root; also the stem of the "_DEBUG" and "_UUID" folders. */
	public static final String ROOT_DIRECT_NAME = "AirPTT";
	/** Per-channel custom lock sounds: ROOT_DIRECT_NAME/this/chId/ptt-*_fileId.wav */
	public static final String DEFAULT_CUSTOM_SOUND_FOLDER_NAME = "CustomSound";

	/** Logo files kept under PlayerService.DIR_UUID. */
	public static final String APP_LOGO_NAME = "app_logo.png";
	public static final String TITLE_LOGO_NAME = "title_logo.png";

	/** Gateway HTTP port given with the login address (the stand-in gateway's default port; a test points it at its own). */
	public static int GW_HTTP_PORT = 18080;

	/** Intent extra keys. */
	public static final String RESULT = "RESULT";
	public static final String BUNDLE = "BUNDLE";

	/** Bundle key of a popup's kind: an int for CommonPopup, a String for TwoButtonEditPopup. */
	public static final String POPUP_TYPE = "POPUP_TYPE";
	public static final String POPUP_TYPE_PASSWD = "POPUP_TYPE_PASSWD";
	public static final String POPUP_TYPE_CHANNEL_NUM = "POPUP_TYPE_CHANNEL_NUM";

	/** Service authType that fetches channels with ID and password (requestChannels). */
	public static final String AUTH_TYPE_9 = "9";

	public static final String WEBSITE_ADDRESS = "http://www.vendor.example";

	/** Languages the settings screen offers. */
	public static final String[] SUPPORTED_LANGUAGES = {"ko", "en", "ja", "zh", "es"};

	public enum AUDIO_STATE {
		innerSpeaker,
		speaker,
		earphone,
		bluetooth,
		bluetoothAndEarphone
	}
}
