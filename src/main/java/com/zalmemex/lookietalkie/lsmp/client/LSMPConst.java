/*
 * Holds the protocol's fixed codes, grouped by name prefix. Most entries pair an int code with its
 * text form, such as CHAT_TYPE_CODE_TEXT, 1, with text. Numbering starts over in each group, so
 * the same int or string means different things depending on which group a field belongs to. The
 * class holds only static final constants.
 */
package com.zalmemex.lookietalkie.lsmp.client;

public class LSMPConst {
	/**
	 * The basic types use 1 to 3, the VIDEO variants 10 to 12 and the AUDIO variants 20 to 22. The
	 * declarations are not in numeric order: 21 and 22 appear before 20.
	 */
	public final static int CHAT_TYPE_CODE_TEXT = 1;
	public final static String CHAT_TYPE_CODE_TEXT_STR = "text";
	public final static int CHAT_TYPE_CODE_AUDIO = 2;
	public final static String CHAT_TYPE_CODE_AUDIO_STR = "audio";
	public final static int CHAT_TYPE_CODE_VIDEO = 3;
	public final static String CHAT_TYPE_CODE_VIDEO_STR = "video";
	public final static int CHAT_TYPE_CODE_AUDIO_ONE2MANY = 21;
	public final static String CHAT_TYPE_CODE_AUDIO_ONE2MANY_STR = "audio_one2many";
	public final static int CHAT_TYPE_CODE_AUDIO_MANY2MANY = 22;
	public final static String CHAT_TYPE_CODE_AUDIO_MANY2MANY_STR = "audio_many2many";
	public final static int CHAT_TYPE_CODE_AUDIO_ONE2ONE = 20;
	public final static String CHAT_TYPE_CODE_AUDIO_ONE2ONE_STR = "audio_one2one";
	public final static int CHAT_TYPE_CODE_VIDEO_ONE2ONE = 10;
	public final static String CHAT_TYPE_CODE_VIDEO_ONE2ONE_STR = "video_one2one";
	public final static int CHAT_TYPE_CODE_VIDEO_ONE2MANY = 11;
	public final static String CHAT_TYPE_CODE_VIDEO_ONE2MANY_STR = "video_one2many";
	public final static int CHAT_TYPE_CODE_VIDEO_MANY2MANY = 12;
	public final static String CHAT_TYPE_CODE_VIDEO_MANY2MANY_STR = "video_many2many";
	
	/**
	 * The two disconnect reasons use camelCase strings, unlike the lowercase underscore style of
	 * most groups.
	 */
	public final static int DISCONNECTED_REASON_CODE_OTHER_DEVICE = 1;
	public final static String DISCONNECTED_REASON_CODE_OTHER_DEVICE_STR = "loggedInWithOtherDevice";
	public final static int DISCONNECTED_REASON_CODE_KILL_SESSION = 2;
	public final static String DISCONNECTED_REASON_CODE_KILL_SESSION_STR = "killSession";
	
	
	/**
	 * Codes 1 and 2 and the strings text and audio are the same as in CHAT_TYPE_CODE, so a value
	 * alone does not show its group; here 3 means file, not video.
	 */
	public final static int CHAT_MESSAGE_TYPE_CODE_TEXT = 1;
	public final static String CHAT_MESSAGE_TYPE_CODE_TEXT_STR = "text";
	public final static int CHAT_MESSAGE_TYPE_CODE_AUDIO = 2;
	public final static String CHAT_MESSAGE_TYPE_CODE_AUDIO_STR = "audio";
	public final static int CHAT_MESSAGE_TYPE_CODE_FILE = 3;
	public final static String CHAT_MESSAGE_TYPE_CODE_FILE_STR = "file";
	
	/**
	 * Send targets: 1 for toAll and 2 for toDesignated.
	 */
	public final static int SEND_TYPE_CODE_TOALL = 1;
	public final static String SEND_TYPE_CODE_TOALL_STR = "toAll";
	public final static int SEND_TYPE_CODE_TODESIGNATED = 2;
	public final static String SEND_TYPE_CODE_TODESIGNATED_STR = "toDesignated";
	
	/**
	 * offline is code 2 both here and among the contact status codes, but the groups differ at
	 * code 1: left here, online there.
	 */
	public final static int CHAT_LEAVE_REASON_CODE_LEFT = 1;
	public final static String CHAT_LEAVE_REASON_CODE_LEFT_STR = "left";
	public final static int CHAT_LEAVE_REASON_CODE_OFFLINE = 2;
	public final static String CHAT_LEAVE_REASON_CODE_OFFLINE_STR = "offline";
	
	
	/**
	 * wibro, lte and wimax have no int constant of their own; the int codes stop at 4,
	 * PEER_NETWORK_TYPE_CODE_4G.
	 */
	public final static int PEER_NETWORK_TYPE_CODE_FIXED = 1;
	public final static String PEER_NETWORK_TYPE_CODE_FIXED_STR = "fixed";
	public final static int PEER_NETWORK_TYPE_CODE_WIFI = 2;
	public final static String PEER_NETWORK_TYPE_CODE_WIFI_STR = "wifi";
	public final static int PEER_NETWORK_TYPE_CODE_3G = 3;
	public final static String PEER_NETWORK_TYPE_CODE_3G_STR = "3g";
	public final static String PEER_NETWORK_TYPE_CODE_WIBRO_STR = "wibro";
	public final static int PEER_NETWORK_TYPE_CODE_4G = 4;
	public final static String PEER_NETWORK_TYPE_CODE_LTE_STR = "lte";
	public final static String PEER_NETWORK_TYPE_CODE_WIMAX_STR = "wimax";
	
	/**
	 * Seven statuses numbered 1 to 7; multiword strings use underscores, for example be_right_back
	 * for 4.
	 */
	public final static int CONTACT_STATUS_CODE_ONLINE = 1;
	public final static String CONTACT_STATUS_CODE_ONLINE_STR = "online";
	public final static int CONTACT_STATUS_CODE_OFFLINE = 2;
	public final static String CONTACT_STATUS_CODE_OFFLINE_STR = "offline";
	public final static int CONTACT_STATUS_CODE_BUSY = 3;
	public final static String CONTACT_STATUS_CODE_BUSY_STR = "busy";
	public final static int CONTACT_STATUS_CODE_BE_RIGHT_BACK = 4;
	public final static String CONTACT_STATUS_CODE_BE_RIGHT_BACK_STR = "be_right_back";
	public final static int CONTACT_STATUS_CODE_ON_A_MEETING = 5;
	public final static String CONTACT_STATUS_CODE_ON_A_MEETING_STR = "on_a_meeting";
	public final static int CONTACT_STATUS_CODE_ON_THE_PHONE = 6;
	public final static String CONTACT_STATUS_CODE_ON_THE_PHONE_STR = "on_the_phone";
	public final static int CONTACT_STATUS_CODE_OUT_TO_LUNCH = 7;
	public final static String CONTACT_STATUS_CODE_OUT_TO_LUNCH_STR = "out_to_lunch";
	
	/**
	 * Reject reasons run 1 to 3; onChat is the only camelCase string in this group.
	 */
	public final static int CHAT_REJECT_REASON_CODE_DENIED = 1;
	public final static String CHAT_REJECT_REASON_CODE_DENIED_STR = "denied";
	public final static int CHAT_REJECT_REASON_CODE_ONCHAT = 2;
	public final static String CHAT_REJECT_REASON_CODE_ONCHAT_STR = "onChat";
	public final static int CHAT_REJECT_REASON_CODE_INVITING = 3;
	public final static String CHAT_REJECT_REASON_CODE_INVITING_STR = "inviting";
	
	/**
	 * Search types: 1 for all, 2 for userId and 3 for userName.
	 */
	public final static int SEARCH_TYPE_CODE_ALL = 1;
	public final static String SEARCH_TYPE_CODE_ALL_STR = "all";
	public final static int SEARCH_TYPE_CODE_USERID = 2;
	public final static String SEARCH_TYPE_CODE_USERID_STR = "userId";
	public final static int SEARCH_TYPE_CODE_USERNAME = 3;
	public final static String SEARCH_TYPE_CODE_USERNAME_STR = "userName";
	
	/**
	 * Unlike the other groups these are Strings only, while FileDeleter.deleteFile takes an int
	 * category, so callers convert first: Integer.parseInt(FILE_CATEGORY_ID_CHATFILE) gives 3.
	 */
	public final static String FILE_CATEGORY_ID_PROFILE_THUMB = "1";
	public final static String FILE_CATEGORY_ID_PROFILE_ORG = "2";
	public final static String FILE_CATEGORY_ID_CHATFILE = "3";
	public final static String FILE_CATEGORY_ID_NOTIFICATION_AUDIO = "4";
	
	/**
	 * Contact update operations; each string names the change, for example 3 with updateAlias.
	 */
	public final static int UPDATE_CONTACT_TYPE_CODE_ADD = 1;
	public final static String UPDATE_CONTACT_TYPE_CODE_ADD_STR = "addToGroup";
	public final static int UPDATE_CONTACT_TYPE_CODE_DEL = 2;
	public final static String UPDATE_CONTACT_TYPE_CODE_DEL_STR = "delFromGroup";
	public final static int UPDATE_CONTACT_TYPE_CODE_UPDATE_ALIAS = 3;
	public final static String UPDATE_CONTACT_TYPE_CODE_UPDATE_ALIAS_STR = "updateAlias";
	
	/**
	 * Same codes and strings as the first two CHAT_MESSAGE_TYPE_CODE entries, with no file entry.
	 */
	public final static int NOTIFICATION_MESSAGE_TYPE_CODE_TEXT = 1;
	public final static String NOTIFICATION_MESSAGE_TYPE_CODE_TEXT_STR = "text";
	public final static int NOTIFICATION_MESSAGE_TYPE_CODE_AUDIO = 2;
	public final static String NOTIFICATION_MESSAGE_TYPE_CODE_AUDIO_STR = "audio";
	
}
