/*
 * Holds the LSMP client's shared constants: byte codes for packet types and commands, error code
 * strings, Message what codes for file transfer and errors, and connection settings and limits.
 * Every field is a static final primitive or string constant, so the compiler copies its value
 * into each place that reads it. FileUploadTask writes the same upload values as literals (300000
 * to 300004 and E93003), so changing a value here does not change it there.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

public class LSMPClientConst
{
  /**
   * These are the packet type bytes; TYPE_ERROR is negative because byte is signed, and -103 has
   * the same bits as unsigned 0x99.
   */
  public static final byte TYPE_REQUEST = 1;
  public static final byte TYPE_RESPONSE = 2;
  public static final byte TYPE_EVENT = 3;
  public static final byte TYPE_ERROR = -103;
  /**
   * COMMAND_NULL shares the value 0 with COMMAND_EVENT_FILE_DOWNLOAD_REQUEST_RECEIVED, so one
   * switch on the command byte cannot have both as case labels.
   */
  public static final byte COMMAND_NULL = 0;
  public static final byte COMMAND_CONNECT = 1;
  public static final byte COMMAND_AUTH = 2;
  public static final byte COMMAND_AUTH_EXPIRE = 3;
  public static final byte COMMAND_DISCONNECT = 4;
  public static final byte COMMAND_AUTH_ONLY = 5;
  public static final byte COMMAND_SEARCH_USER_LIST = 25;

  /**
   * Contact commands use 17 to 24, but they are declared out of numeric order: SELECT_CONTACT_LIST
   * is 21 while INSERT_CONTACT_GROUP is 18.
   */
  public static final byte COMMAND_SELECT_CONTACT_GROUP_LIST = 17;
  public static final byte COMMAND_SELECT_CONTACT_LIST = 21;
  public static final byte COMMAND_INSERT_CONTACT_GROUP = 18;
  public static final byte COMMAND_UPDATE_CONTACT_GROUP = 19;
  public static final byte COMMAND_DELETE_CONTACT_GROUP = 20;
  public static final byte COMMAND_INSERT_CONTACT = 22;
  public static final byte COMMAND_UPDATE_CONTACT = 23;
  public static final byte COMMAND_DELETE_CONTACT = 24;

  /**
   * Negative values in this group, such as -95 and -12, are bytes of 0xA1 and 0xF4 when read as
   * unsigned.
   */
  public static final byte COMMAND_INVITE = 49;
  public static final byte COMMAND_REJECT = 50;
  public static final byte COMMAND_ACCEPT = 51;
  public static final byte COMMAND_CANCEL = 54;
  public static final byte COMMAND_RING = 56;
  public static final byte COMMAND_GET_MEMBER_LIST = 52;
  public static final byte COMMAND_SEND_NOTIFICATION_MESSAGE = 81;
  public static final byte COMMAND_ACKNOTIFICATIONMESSAGE = 82;
  public static final byte COMMAND_CONTACT_STATUS = -95;
  public static final byte COMMAND_SEND_MESSAGE = 55;
  public static final byte COMMAND_LEAVE = 53;
  public static final byte COMMAND_SEND_CUSTOMMESSAGE = -12;

  public static final byte COMMAND_KEEP_ALIVE = -15;
  public static final byte COMMAND_CUSTOM_STRING_DATA = 98;

  /**
   * A negative byte constant such as -63 equals the unsigned int 193 only after & 0xFF, so
   * comparing it with an int read from a stream needs one side converted.
   */
  public static final byte COMMAND_EVENT_FILE_DOWNLOAD_REQUEST_RECEIVED = 0;
  public static final byte COMMAND_EVENT_UPLOAD_FILE_COMPLETED = -63;
  public static final byte COMMAND_EVENT_ACCEPTED = -125;
  public static final byte COMMAND_EVENT_CANCELED = -123;
  public static final byte COMMAND_EVENT_CUSTOMMESSAGE = -11;
  public static final byte COMMAND_EVENT_REJECTED = -124;
  public static final byte COMMAND_EVENT_INVITED = -127;
  public static final byte COMMAND_EVENT_KEEPALIVE = 115;
  public static final byte COMMAND_EVENT_LEAVED = -121;
  public static final byte COMMAND_EVENT_REMOVED = -120;
  public static final byte COMMAND_EVENT_MEMBER_ONLINED = -119;
  public static final byte COMMAND_EVENT_RINGED = -126;
  public static final byte COMMAND_EVENT_MESSAGE_RECEIVED = -122;
  public static final byte COMMAND_EVENT_NOTIFICATION_MESSAGE_RECEIVED = -111;
  public static final byte COMMAND_EVENT_MESSAGE_RECEIVED_COMPLETED = -112;
  public static final byte COMMAND_EVENT_MESSAGE_READ_COMPLETED = -109;
  public static final byte COMMAND_EVENT_DISCONNECTED = -79;
  public static final byte COMMAND_EVENT_CONTACT_STATUS = -94;
  public static final byte COMMAND_EVENT_C2SCUSTOMMESSAGE = -13;
  public static final byte COMMAND_SEND_C2SCUSTOMMESSAGE = -14;
  public static final byte COMMAND_EVENT_USER_PROFILE_UPDTAED = 112;
  public static final byte COMMAND_GETFILETRANSFERINFO = 114;
  public static final byte COMMAND_UPLOAD_FILE_COMPLETE = 113;
  public static final byte COMMAND_GET_USER_PROFILE = 70;
  public static final byte COMMAND_UPDATE_USER_PROFILE = 71;
  public static final byte COMMAND_USER_PROPERTIES = 69;
  public static final byte COMMAND_MESSAGE_RECEIVED_COMPLETE = 33;
  public static final byte COMMAND_MESSAGE_READ_COMPLETE = 34;
  public static final byte COMMAND_GET_CHATSESSION_LIST = 97;
  public static final byte COMMAND_SET_PUSH_TOKEN = 32;
  public static final byte COMMAND_ENTER_CHAT_ROOM = 65;
  public static final byte COMMAND_INVITEADD = 64;

  public static final int PACKET_HEADER_LENGTH = 8;
  /**
   * Error strings are grouped by their third digit to match the name groups: 0 connection, 1 send,
   * 2 receive, 3 file transfer, 4 file delete.
   */
  public static final String ERROR_CLIENT_CONNECTION_FAIL = "E90001";
  public static final String ERROR_CLIENT_CONNECTION_CLOSED = "E90002";
  public static final String ERROR_CLIENT_SEND_PACKETIZE = "E91001";
  public static final String ERROR_CLIENT_RECV_PARSE = "E92001";
  public static final String ERROR_CLIENT_NOTFOUND_COMMAND = "E92002";
  /**
   * Upload and download codes are interleaved: E93001 and E93003 are for upload, E93002 and E93004
   * for download.
   */
  public static final String ERROR_CLIENT_FILE_UPLOAD_INIT_FAIL = "E93001";
  public static final String ERROR_CLIENT_FILE_UPLOAD_UPLOADING_FAIL = "E93003";
  public static final String ERROR_CLIENT_FILE_DOWNLOAD_INIT_FAIL = "E93002";
  public static final String ERROR_CLIENT_FILE_DOWNLOAD_DOWNLOADING_FAIL = "E93004";
  public static final String ERROR_CLIENT_FILE_DELETE_FAIL = "E94001";
  /**
   * Handler what codes: uploads use 300000 to 300004, downloads 300010 to 300014, delete 300015
   * and 300016, and general errors start at 900001.
   */
  public static final int MSG_FILE_UPLOAD_STARTED = 300000;
  public static final int MSG_FILE_UPLOADING_STATUS = 300001;
  public static final int MSG_FILE_UPLOAD_COMPLETE = 300002;
  public static final int MSG_FILE_UPLOADING_FAIL = 300003;
  public static final int MSG_FILE_UPLOADING_CANCEL = 300004;
  public static final int MSG_FILE_DOWNLOAD_STARTED = 300010;
  public static final int MSG_FILE_DOWNLOADING_STATUS = 300011;
  public static final int MSG_FILE_DOWNLOAD_COMPLETE = 300012;
  public static final int MSG_FILE_DOWNLOADING_FAIL = 300013;
  public static final int MSG_FILE_DOWNLOADING_CANCEL = 300014;
  public static final int MSG_FILE_DELETE_COMPLETE = 300015;
  public static final int MSG_FILE_DELETE_FAIL = 300016;
  public static final int MSG_ERROR = 900001;
  public static final int MSG_ERROR_CONNECTION_FAIL = 900101;
  public static final int MSG_ERROR_CONNECTION_CLOSED = 900102;
  public static final int MSG_ERROR_SEND_PACKETIZE = 900201;
  public static final int MSG_ERROR_RECV_PARSER = 900301;
  public static final int MSG_ERROR_NOTFOUND_COMMAND = 900401;
  /**
   * These ids, 300 to 302, are ints because they do not fit in the byte range used by the command
   * codes above.
   */
  public static final int COMMAND_FILE_UPLOAD_FAIL = 300;
  public static final int COMMAND_FILE_DOWNLOAD_FAIL = 301;
  public static final int COMMAND_FILE_DELETE_FAIL = 302;
  /**
   * This is 3000, while FileUploadTask sets its own connect timeout of 5000.
   */
  public static final int CONNECTION_TIME_OUT = 3000;
  /**
   * Connection states are numbered 0 to 3 in the order they are listed.
   */
  public static final int CONNECT_STATUS_DISCONNECTED = 0;
  public static final int CONNECT_STATUS_CONNECTING = 1;
  public static final int CONNECT_STATUS_CONNECTED = 2;
  public static final int CONNECT_STATUS_AUTHENTICATED = 3;
  public static final int KEEP_ALIVE_INTERVAL_DEFAULT = 60000;
  public static final int SOCKET_SO_TIIME = 60000;
  public static final boolean SOCKET_TLS = false;
  public static final int SENDING_FAIL_RECONNECT_CNT = 1;
  public static final int CONNECT_FAIL_RECONNECT_CNT = 1;
  /**
   * 10,000,000 is a decimal count, about 9.54 binary megabytes if it counts bytes.
   */
  public static final int MAX_UPLOAD_FILE_SIZE_DEFAULT = 10000000;
}
