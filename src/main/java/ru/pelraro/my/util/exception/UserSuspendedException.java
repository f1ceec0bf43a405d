/*
 * AuthException subtype; unlike its siblings, the no-argument constructor sets no detail message,
 * so getMessage() returns null.
 */
package ru.pelraro.my.util.exception;

public class UserSuspendedException extends AuthException {
	private static final long serialVersionUID = 5074465438766570006L;

	public UserSuspendedException() {
	}

	public UserSuspendedException(String detail) {
		super(detail);
	}
}
