/*
 * Checked exception signalling that requested content is absent; its four constructors pass
 * message and cause straight to Exception.
 */
package ru.pelraro.my.cache;

public class ContentNotFoundException extends Exception {

	/**
	 * A fixed serial number keeps serialized instances compatible with this class.
	 */
	private static final long serialVersionUID = 1497937217541492120L;

	public ContentNotFoundException() {
	}

	public ContentNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ContentNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public ContentNotFoundException(Throwable throwable) {
		super(throwable);
	}
}
