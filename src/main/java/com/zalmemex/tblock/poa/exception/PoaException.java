package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

/**
 * Unchecked error of the player/recorder engine; errorObject holds its code and message.
 */
public class PoaException extends RuntimeException {

	public ErrorObject errorObject;

	public PoaException(ErrorObject errorObject) {
		super(errorObject == null ? null : errorObject.toString());
		this.errorObject = errorObject;
	}

	public PoaException(ErrorObject errorObject, Throwable cause) {
		super(errorObject == null ? null : errorObject.toString(), cause);
		this.errorObject = errorObject;
	}
}
