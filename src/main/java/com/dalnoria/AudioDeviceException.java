package com.dalnoria;

/**
 * Thrown by setAndroidContext when the AudioManager or the recorder cannot be had.
 */
public class AudioDeviceException extends Exception {
	
	public AudioDeviceException(String message) {
		super(message);
	}
}
