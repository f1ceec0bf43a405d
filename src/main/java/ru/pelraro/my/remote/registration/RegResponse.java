/*
 * Holds the outcome of a registration call: a success flag, a typed result and the field errors,
 * each returned exactly as passed to the constructor.
 */
package ru.pelraro.my.remote.registration;

import java.util.List;

public class RegResponse<Result> {

	private final List<RegError> errors;
	private final boolean isSuccess;
	private final Result result;
	
	public RegResponse(boolean isSuccess, Result result, List<RegError> errors) {
		this.isSuccess = isSuccess;
		this.result = result;
		this.errors = errors;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public Result getResult() {
		return result;
	}

	public List<RegError> getErrors() {
		return errors;
	}
	
}
