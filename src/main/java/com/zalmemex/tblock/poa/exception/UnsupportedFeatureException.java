package com.zalmemex.tblock.poa.exception;

/**
 * Thrown when a setting asks for a codec or channel layout the engine does not support.
 */
public class UnsupportedFeatureException extends RuntimeException {

	public UnsupportedFeatureException(String message) {
		super(message);
	}
}
