/*
 * Collects request parameters in one map through chained calls, and build() hands out that same
 * map. The offset, limit, uid and uid2 setters add nothing when the value is not positive or is
 * empty, so the server gets no key instead of a zero or a blank.
 */
package ru.pelraro.my.remote.volley;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ParamsBuilder {

	private Map<String, String> params = new HashMap<>();

	/**
	 * Returns the map field itself, so any chained call made after build() still changes the map
	 * the caller already holds.
	 */
	public Map<String, String> build() {
		return params;
	}

	public ParamsBuilder param(String name, String value) {
		params.put(name, value);
		return this;
	}

	public ParamsBuilder withFiledUrl() {
		params.put("with_filed_url", "1");
		return this;
	}

	public ParamsBuilder offset(int offset) {
		if (offset > 0) {
			params.put("offset", String.valueOf(offset));
		}
		return this;
	}

	public ParamsBuilder limit(int limit) {
		if (limit > 0) {
			params.put("limit", String.valueOf(limit));
		}
		return this;
	}

	public ParamsBuilder uid(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			params.put("uid", uid);
		}

		return this;
	}

	public ParamsBuilder uid2(String uid2) {
		if (!TextUtils.isEmpty(uid2)) {
			params.put("uid2", uid2);
		}

		return this;
	}

	public ParamsBuilder threadId(String threadId) {
		params.put("thread_id", threadId);
		return this;
	}
}
