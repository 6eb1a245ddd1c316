package com.zalmemex.airptt.client;

/**
 * Colours of the chat system lines of context A and B (ARGB).
 */
public class wtUIConst {

	public static final int CHAT_SYSTEM_MSG_A = 0xFF2E7D32;
	public static final int CHAT_SYSTEM_MSG_B = 0xFF1565C0;
}
