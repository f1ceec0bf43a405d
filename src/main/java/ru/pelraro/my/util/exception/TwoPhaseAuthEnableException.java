/*
 * AuthException subtype whose no-argument constructor supplies a fixed two-phase-auth detail
 * message.
 */
package ru.pelraro.my.util.exception;

public class TwoPhaseAuthEnableException extends AuthException {
	public TwoPhaseAuthEnableException() {
		super("Two phase auth enabled");
	}

	public TwoPhaseAuthEnableException(String detail) {
		super(detail);
	}
}
