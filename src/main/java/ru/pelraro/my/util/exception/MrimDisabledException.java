/*
 * AuthException subtype whose no-argument constructor supplies the fixed detail message "Mrim
 * disabled".
 */
package ru.pelraro.my.util.exception;

public class MrimDisabledException extends AuthException {
	private static final long serialVersionUID = -1407305563854900891L;

	public MrimDisabledException() {
		super("Mrim disabled");
	}

	public MrimDisabledException(String detail) {
		super(detail);
	}
}
