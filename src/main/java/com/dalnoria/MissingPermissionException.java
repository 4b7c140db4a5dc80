package com.dalnoria;

/**
 * Thrown by setAndroidContext; the message is the name of the first missing permission.
 */
public class MissingPermissionException extends Exception {
	
	public MissingPermissionException(String permission) {
		super(permission);
	}
}
