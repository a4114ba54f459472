/*
 * An immutable success-or-error value handed to JoypleResultCallback. The three factories are the
 * only way to build one, so a success always has code 0 and no message, and a failure never has
 * content.
 */
package com.galvano.platform;

/**
 * The outcome of an SDK call: success with an optional content, or an error code and message.
 */
public class JoypleResult<T> {
	private final boolean success;
	private final int errorCode;
	private final String errorMessage;
	private final T content;

	/**
	 * Private so that every instance comes from a factory and keeps those pairings.
	 */
	private JoypleResult(boolean success, int errorCode, String errorMessage, T content) {
		this.success = success;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.content = content;
	}

	public static <T> JoypleResult<T> getSuccessResult() {
		return new JoypleResult<T>(true, 0, null, null);
	}

	public static <T> JoypleResult<T> getSuccessResult(T content) {
		return new JoypleResult<T>(true, 0, null, content);
	}

	public static <T> JoypleResult<T> getFailResult(int errorCode, String errorMessage) {
		return new JoypleResult<T>(false, errorCode, errorMessage, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public T getContent() {
		return content;
	}
}
