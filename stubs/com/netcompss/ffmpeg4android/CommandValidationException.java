/*
 * Part of the stand-in for the ffmpeg4android library, which no registry serves: LoadJNI throws
 * this for a command that it can't run as given.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {
	public CommandValidationException(String message) {
		super(message);
	}
}
