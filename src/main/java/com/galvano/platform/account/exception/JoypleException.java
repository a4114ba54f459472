/*
 * Carries an error code beside its message; Joyple builds these from failed Responses in
 * toException.
 */
package com.galvano.platform.account.exception;

public class JoypleException extends Exception {
	private final int errorCode;

	public JoypleException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
