package ru.pelraro.android.mytarget.core.parsers.rb;

public class ParseException extends Exception {
	/**
	 * Field being read when parsing failed; null when no single field applies.
	 */
	public final String field;

	public final String customMessage;

	public ParseException(final String field, final String message) {
		super(message);
		this.field = field;
		this.customMessage = null;
	}

	public ParseException(final String field, final String message, final String customMessage) {
		super(message);
		this.field = field;
		this.customMessage = customMessage;
	}
}
