/*
 * Pairs a packet header with a map of message parameters, which starts empty.
 */
package com.zalmemex.tblock.poa.rtcp;

import java.util.HashMap;
import java.util.Map;

public class MessageParams {
    public PacketHeader header;
    public Map params;
    
    public final static String INITIAL_LOCK_TIMEOUT_KEY = "InitialLockTimeOut";
    public MessageParams(PacketHeader _header) {
        this.header = _header;
        params = new HashMap();
    }
}
