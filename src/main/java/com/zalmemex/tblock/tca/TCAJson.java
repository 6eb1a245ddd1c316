/*
 * Builds outgoing signaling messages as JSON strings and parses incoming ones into EventJson or
 * TCAResponseJson. Every make method builds one envelope: a "request" object holding api and
 * requestId, and a "data" object holding that call's fields, serialized with toString. The two
 * public parse methods expect every top-level value to be an object. They merge the keys of all
 * those objects into one result: known keys go to setters and the rest go into a string map.
 * Failures are logged or swallowed rather than thrown, so callers can get a partly filled message
 * or result.
 */
package com.zalmemex.tblock.tca;

import com.zalmemex.tblock.android.util.Logger;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class TCAJson {
	private static String logTag = TCAJson.class.getSimpleName();
	
	/**
	 * Nests one ICE candidate inside the iceCandidate message; the candidate string is stored
	 * under "candidate". If a put fails, the object is returned with only the fields set before
	 * the failure.
	 */
	private static JSONObject candidateToJson(IceCandidate candidate) {
		JSONObject streamJSONObject = new JSONObject();
		try {
			streamJSONObject.put("sdpMid", candidate.sdpMid);
			streamJSONObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
			streamJSONObject.put("candidate", candidate.sdp);
		} catch (Exception e) {
			Logger.error(logTag, "candidateToJsonString exception", e);
		}

		return streamJSONObject;
	}

	/**
	 * The try sits inside the loop, so a key whose value getString rejects is logged and skipped,
	 * and the remaining keys are still read; key is held outside the try so the log can name it.
	 */
	private static void parseEventObject(JSONObject object, EventJson eventJson) {
		Iterator<?> keys = object.keys();
        String key = "";

        while (keys.hasNext()) {
			try {
		        key = (String)keys.next();
		        
				if (key.equals("api")) {
					eventJson.setApiName( object.getString(key));
				} else {
					eventJson.putData(key, object.getString(key));
				}
			} catch (JSONException e) {
				Logger.debug("TCAClient", "parseEventJson exception key : " + key);
			}
		}
	}

	/**
	 * Unlike parseEventObject, the try wraps the whole loop, so the first failing key stops this
	 * object and returns false. Keys already read stay set on tcaResponseJson, and
	 * parseResponseJson ignores the return value.
	 */
	private static boolean parseResponseObject(JSONObject object, TCAResponseJson tcaResponseJson) {
		String key = "";
		try {
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				key = (String)keys.next();
				
				if (key.equals("api")) {
					tcaResponseJson.setApiName( object.getString(key));
				} else if (key.equals("requestId")) {
					tcaResponseJson.setRequestID( object.getString(key));
				} else if (key.equals("errorCode")) {
					tcaResponseJson.setErrorCode( object.getString(key));
				} else if (key.equals("errorMessage")) {
					tcaResponseJson.setErrorMessage( object.getString(key));
				} else {
					tcaResponseJson.putDataValue(key, object.getString(key));
				}
			}

		} catch (JSONException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * sdpMid is read before the index so that the fallback below can use it. When sdpMLineIndex is
	 * absent, opt returns null and the index comes from sdpMid; for example
	 * {"sdpMid":"video","candidate":"..."} gives index 1, and any other mid gives 0. If sdpMid or
	 * candidate is missing, the exception is logged and a candidate is still built from the ""
	 * defaults.
	 */
	public static IceCandidate jsonToCandidate(JSONObject streamJSONObject) {
		int sdpMLineIndex = 0;
		String sdp = "";
		String sdpMid = "";
		try {
			sdpMid = streamJSONObject.getString("sdpMid");
			sdp = streamJSONObject.getString("candidate");

			if (streamJSONObject.opt("sdpMLineIndex") != null) {
				sdpMLineIndex = streamJSONObject.getInt("sdpMLineIndex");
			} else { // sdpMLineIndex : audio or video
				if ("audio".equalsIgnoreCase(sdpMid)) {
					sdpMLineIndex = 0;
				} else if ("video".equalsIgnoreCase(sdpMid)) {
					sdpMLineIndex = 1;
				} else {
					sdpMLineIndex = 0;
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "jsonToCandidate exception", e);
		}

		return new IceCandidate(sdpMid, sdpMLineIndex, sdp);
	}

	/**
	 * The int requestID is sent as a string. The candidate goes in as a nested object rather than
	 * as a flat string.
	 */
	public static String makeClientIceCandidateJson(int requestID, String serviceType, String contentType, String contentId, IceCandidate candidate, String userName) {
		JSONObject requestJSONObject = new JSONObject();
		try {
			// request
			JSONObject streamJSONObject = new JSONObject();
			streamJSONObject.put("api", "iceCandidate");
			streamJSONObject.put("requestId", String.valueOf(requestID));
			requestJSONObject.put("request", streamJSONObject);

			// data
			streamJSONObject = new JSONObject();
			streamJSONObject.put("serviceType", serviceType);
			streamJSONObject.put("contentId", contentId);
			streamJSONObject.put("contentType", contentType);
			streamJSONObject.put("userId", userName);
			streamJSONObject.put("candidate", candidateToJson(candidate));
			requestJSONObject.put("data", streamJSONObject);
		} catch (Exception e) {
			Logger.error(logTag, "clientSDP exception", e);
		}
		return requestJSONObject.toString();
	}

	/**
	 * orientationType and cameraType are added only when serviceType is "live" and contentType is
	 * "chat". A null serviceType throws a NullPointerException, which the catch logs, so the
	 * returned string then has "request" but no "data".
	 */
	public static String makeClientSDPJson(int requestID, String serviceType, String contentType, String contentId, String sdpType, String sdp, int orientation, int camera, String userName) {
		JSONObject requestJSONObject = new JSONObject();
		try {
			// request
			JSONObject streamJSONObject = new JSONObject();
			streamJSONObject.put("api", "sdp");
			streamJSONObject.put("requestId", String.valueOf(requestID));
			requestJSONObject.put("request", streamJSONObject);

			// data
			streamJSONObject = new JSONObject();
			streamJSONObject.put("userId", userName);
			streamJSONObject.put("serviceType", serviceType);
			streamJSONObject.put("browserType", "1");
			streamJSONObject.put("sdp", sdp);
			streamJSONObject.put("sdpType", sdpType);
			if (serviceType.equals("live") && contentType.equals("chat")) {
				streamJSONObject.put("orientationType", orientation);
				streamJSONObject.put("cameraType", camera);
			}
			streamJSONObject.put("contentId", contentId);
			streamJSONObject.put("contentType", contentType);
			requestJSONObject.put("data", streamJSONObject);
		} catch (Exception e) {
			Logger.error(logTag, "clientSDP exception", e);
		}
		return requestJSONObject.toString();
	}

	/**
	 * requestID is already a String here and is put as given. Any exception is swallowed without
	 * logging, and whatever was built so far is returned.
	 */
	public static String makeContentJson(String requestID, String api, String contentId, String serviceType, String contentType, String userName) {
		JSONObject requestJSONObject = new JSONObject();
		try {
			// request - streamJSONObject
			JSONObject streamJSONObject = new JSONObject();
			streamJSONObject.put("api", api);
			streamJSONObject.put("requestId", requestID);
			requestJSONObject.put("request", streamJSONObject);

			// data - streamJSONObject
			streamJSONObject = new JSONObject();
			streamJSONObject.put("contentId", contentId);
			streamJSONObject.put("serviceType", serviceType);
			streamJSONObject.put("contentType", contentType);
			streamJSONObject.put("userId", userName);
			requestJSONObject.put("data", streamJSONObject);
		} catch (Exception e) {
			
		}

		return requestJSONObject.toString();
	}

	/**
	 * Same envelope as the overload above, but data carries only contentId and contentType.
	 */
	public static String makeContentJson(String requestID, String api, String contentId, String contentType) {
		JSONObject requestJSONObject = new JSONObject();
		try {
			// request - streamJSONObject
			JSONObject streamJSONObject = new JSONObject();
			streamJSONObject.put("api", api);
			streamJSONObject.put("requestId", requestID);
			requestJSONObject.put("request", streamJSONObject);

			// data - streamJSONObject
			streamJSONObject = new JSONObject();
			streamJSONObject.put("contentId", contentId);
			streamJSONObject.put("contentType", contentType);
			requestJSONObject.put("data", streamJSONObject);
		} catch (Exception e) {
			
		}

		return requestJSONObject.toString();
	}

	/**
	 * Adds a long position to the data object; the other fields match the four-argument overload.
	 */
	public static String makeContentJson(String requestID, String api, String contentId, String contentType, long position) {
		JSONObject requestJSONObject = new JSONObject();
		try {
			// request - streamJSONObject
			JSONObject streamJSONObject = new JSONObject();
			streamJSONObject.put("api", api);
			streamJSONObject.put("requestId", requestID);
			requestJSONObject.put("request", streamJSONObject);

			// data - streamJSONObject
			streamJSONObject = new JSONObject();
			streamJSONObject.put("contentId", contentId);
			streamJSONObject.put("contentType", contentType);
			streamJSONObject.put("position", position);
			requestJSONObject.put("data", streamJSONObject);
		} catch (Exception e) {
			
		}

		return requestJSONObject.toString();
	}
	
	/**
	 * content is written as contentType and token as contentId. orientation and cameratype go in
	 * as numbers, while requestId is converted to a string.
	 */
	public static String makeRotateJson(int requestId, String content, String token, int orientation, int cameratype, String userId) {
		JSONObject requestJsonObject = new JSONObject();
		try {
			JSONObject requestObject = new JSONObject();
			requestObject.put("api", "rotate");
			requestObject.put("requestId", String.valueOf(requestId));
			requestJsonObject.put("request", requestObject);

			JSONObject dataObject = new JSONObject();
			dataObject.put("contentType", content);
			dataObject.put("contentId", token);
			dataObject.put("orientationType", orientation);
			dataObject.put("cameraType", cameratype);
			dataObject.put("userId", userId);
			requestJsonObject.put("data", dataObject);
		} catch (Exception e) {
			
		}
		
		return requestJsonObject.toString();
	}

	/**
	 * For {"a":{"api":"x","k":"v"}}, apiName becomes x and k=v is put as data. A parse error, or a
	 * top-level value that is not an object, ends the loop, and the keys gathered so far are kept.
	 */
	public static EventJson parseEventJson(String inputJson) {
		EventJson eventJson = new EventJson();
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			Iterator<?> keys = jsonObject.keys();
			
			while (keys.hasNext()) {
				JSONObject jo = jsonObject.getJSONObject((String)keys.next());
				parseEventObject(jo, eventJson);
			}
		} catch (JSONException e) {
		}

		return eventJson;
	}

	/**
	 * Keys from every top-level object land in one TCAResponseJson. A repeated key is set again by
	 * the later object, because both the setters and the HashMap put overwrite the earlier value.
	 */
	public static TCAResponseJson parseResponseJson(String inputJson) {
		TCAResponseJson tcaResponseJson = new TCAResponseJson();
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			Iterator<?> keys = jsonObject.keys();
			while (keys.hasNext()) {
				JSONObject jo = jsonObject.getJSONObject((String)keys.next());
				parseResponseObject( jo, tcaResponseJson);
			}
		} catch (JSONException e) {
		}

		return tcaResponseJson;
	}
}
