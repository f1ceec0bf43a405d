package ru.pelraro.my.util;

public class StringFilter {
	private final String mQuery;

	/**
	 * A null query becomes empty, which every string contains, so such a filter accepts
	 * everything. Matching is a case-insensitive substring test.
	 */
	public StringFilter(CharSequence query) {
		mQuery = (query == null ? "" : query).toString().toLowerCase();
	}

	@Override
	public String toString() {
		return mQuery;
	}

	public boolean filter(CharSequence string) {
		return (string == null ? "" : string).toString().toLowerCase().contains((mQuery));
	}
}
