package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

/**
 * Error raised by an audio or video codec.
 */
public class CodecException extends PoaException {

	public CodecException(ErrorObject errorObject) {
		super(errorObject);
	}

	public CodecException(ErrorObject errorObject, Throwable cause) {
		super(errorObject, cause);
	}
}
