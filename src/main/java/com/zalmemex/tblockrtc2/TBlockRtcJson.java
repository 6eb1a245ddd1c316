/*
 * Turns statistics objects into JSON for one peer connection. makeStatsJson stores the connection
 * ID under SessionID, then adds a sendStats entry, a recvStats array or both, depending on the
 * client type. The two private helpers build those entries as JSON text rather than nested
 * objects. Each method catches JSONException and returns whatever keys were put before the
 * failure.
 */
package com.zalmemex.tblockrtc2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBlockRtcJson {
    /**
     * The result is serialized text, so sendStats holds a string that readers must parse again.
     */
    private static String sendStatsJson(TBlockRtcStatsInfo statInfo) {
        JSONObject object = new JSONObject();
        try {
            object.put("VideoFrameWidthSent", statInfo.getVideoWidth());
            object.put("VideoFrameHeightSent", statInfo.getVideoHeight());
            object.put("VideoFrameRateSent", statInfo.getFrameRate());
            object.put("VideoBandwidthSent", statInfo.getBandWidth());
            object.put("AvailableSendBandWidth", statInfo.getAvliableBandwidth());
        } catch (JSONException e) {

        }
        return object.toString();
    }

    private static String recvStatsJson(TBlockRtcStatsInfo statInfo, String peerConnectionId) {
        JSONObject object = new JSONObject();
        try {
            object.put("ConnectionID", peerConnectionId);
            object.put("VideoFrameWidthReceived", statInfo.getVideoWidth());
            object.put("VideoFrameHeightReceived", statInfo.getVideoHeight());
            object.put("VideoFrameRateReceived", statInfo.getFrameRate());
            object.put("VideoBandwidthReceived", statInfo.getBandWidth());
            object.put("googAvailableReceiveBandwidth", statInfo.getAvliableBandwidth());
        } catch (JSONException e) {

        }
        return object.toString();
    }

    public static JSONObject makeStatsJson(TBlockRtcPeerConnection peerConnection, TBlockRtcPeer.ClientType clientType, TBlockRtcStatsInfo... statInfos) {
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            object.put("SessionID", peerConnection.getConnectionID());
            // A client type matching none of the three branches, including null, leaves only
            // SessionID.
            if (clientType == TBlockRtcPeer.ClientType.SEND_ONLY) {
                object.put("sendStats", sendStatsJson(statInfos[0]));
            } else if (clientType == TBlockRtcPeer.ClientType.RECV_ONLY) {
                // RECV_ONLY takes its receive figures from statInfos[0], and recvStats becomes an
                // array holding that single JSON string.
                String recv = recvStatsJson(statInfos[0], peerConnection.getConnectionID());

                arr.put(recv);
                object.put("recvStats", arr);
            } else if (clientType == TBlockRtcPeer.ClientType.SEND_RECV) {
                // SEND_RECV needs at least two statistics objects: index 0 supplies the sent
                // figures and index 1 the received ones.
                object.put("sendStats", sendStatsJson(statInfos[0]));

                String recv = recvStatsJson(statInfos[1], peerConnection.getConnectionID());

                arr.put(recv);
                object.put("recvStats", arr);
            }
        } catch (JSONException e) {

        }

        return object;
    }
}
