/*
 * Subtype of PoaException for RTSP/RTP session failures, so callers can catch them apart from
 * codec errors.
 */
package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

/**
 * Error raised by the RTSP/RTP session.
 */
public class RtspException extends PoaException {

	public RtspException(ErrorObject errorObject) {
		super(errorObject);
	}

	public RtspException(ErrorObject errorObject, Throwable cause) {
		super(errorObject, cause);
	}
}
