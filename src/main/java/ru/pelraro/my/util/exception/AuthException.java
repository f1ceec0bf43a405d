/*
 * Checked exception for a failed authentication, optionally carrying a detail message.
 */
package ru.pelraro.my.util.exception;

public class AuthException extends Exception {
	private static final long serialVersionUID = -1832359571331657574L;

	public AuthException() {
	}

	public AuthException(String detail) {
		super(detail);
	}
}
