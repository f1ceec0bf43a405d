/*
 * Turns a server JSON object of per-field registration errors into a sorted list of RegError
 * values. parseErrors walks each key and maps it to a field code through getFieldCode. It reads
 * the error kind from the nested object's "error" string and picks a message resource from the
 * invalid, required or password tables, or a fixed string. Pairs that yield no message are
 * dropped. The remaining errors are then sorted by getErrorPriority so that lower-priority fields
 * come first.
 */
package ru.pelraro.my.remote.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.R;

public class RegErrorsParser {

	public static final String JSON_PASSWORD = "password";
	public static final String JSON_LOGIN = "login";
	public static final String JSON_LAST_NAME = "name.last";
	public static final String JSON_FIRST_NAME = "name.first";
	public static final String JSON_BIRTHDAY = "birthday";
	
	/**
	 * This is matched as a prefix, not a whole key: getFieldCode uses startsWith, so keys such as
	 * "phones[0]" and "phones[1]" both map to FIELD_PHONE.
	 */
	public static final String JSON_PHONES = "phones[";
	public static final String JSON_REG_TOKEN_CODE = "reg_token.value";
	
	
	/**
	 * Each field's value is an object whose "error" string holds one of the kinds below.
	 */
	public static final String JSON_ERROR = "error";
	public static final String JSON_ERROR_EXIST = "exists";
	public static final String JSON_ERROR_INVALID = "invalid";
	public static final String JSON_ERROR_REQUIRED = "required";
	public static final String JSON_ERROR_REACHED_ACCOUNTS = "reached_accounts";
	public static final String JSON_ERROR_REQUIRED_ANY = "required_any";
	
	public static final String JSON_ERROR_ONLY_DIGITS = "invalid_only_digits";
	public static final String JSON_ERROR_AS_USERNAME = "invalid_as_username";
	public static final String JSON_ERROR_AS_SECRET = "invalid_as_secret";
	public static final String JSON_ERROR_WEAK = "invalid_weak";
	public static final String JSON_ERROR_LIKE_USERNAME = "invalid_like_username";
	
	/**
	 * Returns null, not an empty list, when the object has no keys or no key yields a message, so
	 * callers must check for null.
	 */
	public List<RegError> parseErrors(JSONObject jsonObject) {
		
		List<RegError> errors = null;
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			try {
				String fieldName = iter.next();
				// A value that is not an object throws JSONException, which is logged and skips
				// only this key.
				JSONObject fieldErrObject = jsonObject.getJSONObject(fieldName);
				
				// A missing "error" becomes the empty string, which matches no kind; such a key
				// then yields a message only for the SMS code field.
				String error = fieldErrObject.optString(JSON_ERROR, "");
				int fieldCode = getFieldCode(fieldName);
				final int errorResId;
				// The order matters here: "invalid" and "required" are tested before the
				// field-specific branches, so a password with "invalid" gets the generic
				// invalid-password text rather than a getPasswordErrorMsg result.
				if (JSON_ERROR_INVALID.equals(error)) {
					errorResId = getInvalidErrorMsg(fieldCode);
				} else if (JSON_ERROR_REQUIRED.equals(error)
								|| JSON_ERROR_REQUIRED_ANY.equals(error)) {
					errorResId = getRequiredErrorMsg(fieldCode);
				} else if (fieldCode == RegError.FIELD_LOGIN
								&& JSON_ERROR_EXIST.equals(error)) {
					errorResId = R.string.reg_error_exists_login;
				} else if (fieldCode == RegError.FIELD_PHONE
								&& JSON_ERROR_REACHED_ACCOUNTS.equals(error)) {
					errorResId = R.string.reg_error_reached_accounts;
				} else if (fieldCode == RegError.FIELD_PASSWORD) {
					errorResId = getPasswordErrorMsg(error);
				} else if (fieldCode == RegError.FIELD_SMS_CODE) {
					errorResId = R.string.reg_error_invalid_code;
				} else {
					// Reached for field and kind pairs not handled above; nothing is added for
					// them.
					continue;
				}
				// Resource ids from the tables are positive, so 0 means "no message" and the error
				// is skipped.
				if (errorResId > 0) {
					if (errors == null) {
						errors = new ArrayList<RegError>();
					}
					errors.add(new RegError(fieldCode, errorResId));
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (errors != null) {
			sortErrorsByPriority(errors);
		}
		
		return errors;
	}

	private int getPasswordErrorMsg(String error) {
		if (JSON_ERROR_ONLY_DIGITS.equals(error)) {
			return R.string.reg_error_password_only_digits;
		} else if (JSON_ERROR_AS_USERNAME.equals(error)) {
			return R.string.reg_error_password_as_username;
		} else if (JSON_ERROR_AS_SECRET.equals(error)) {
			return R.string.reg_error_password_as_secret;
		} else if (JSON_ERROR_WEAK.equals(error)) {
			return R.string.reg_error_password_weak;
		} else if (JSON_ERROR_LIKE_USERNAME.equals(error)) {
			return R.string.reg_error_password_like_username;
		} else {
			return 0;
		}
	}

	/**
	 * Returns -1 for unrecognised keys; the message tables map -1 to 0, so such keys never produce
	 * an error.
	 */
	private int getFieldCode(String fieldName) {
		if (JSON_PASSWORD.equals(fieldName)) {
			return RegError.FIELD_PASSWORD;
		} else if (JSON_LOGIN.equals(fieldName)) {
			return RegError.FIELD_LOGIN;
		} else if (JSON_FIRST_NAME.equals(fieldName)) {
			return RegError.FIELD_FIRST_NAME;
		} else if (JSON_LAST_NAME.equals(fieldName)) {
			return RegError.FIELD_LAST_NAME;
		} else if (JSON_BIRTHDAY.equals(fieldName)) {
			return RegError.FIELD_BIRTHDAY;
		} else if (fieldName.startsWith(JSON_PHONES)) {
			return RegError.FIELD_PHONE;
		} else if (JSON_REG_TOKEN_CODE.equals(fieldName)) {
			return RegError.FIELD_SMS_CODE;
		} else {
			return -1;
		}
	}
	
	private void sortErrorsByPriority(List<RegError> errors) {
		if (errors != null) {
			Collections.sort(errors, new Comparator<RegError>() {

				@Override
				public int compare(RegError lhs, RegError rhs) {
					// Sorts in ascending priority, so lower numbers come first: a birthday error
					// (1) lands before a phone error (2), and an SMS code error (7) comes last.
					// The subtraction cannot overflow, since priorities range from 0 to 7.
					return getErrorPriority(lhs.fieldCode) - getErrorPriority(rhs.fieldCode);
				}
			});
		}
	}

	/*
	 * Чем выше приоритет - тем позже будет выведено сообщение об ошибке
	 */
	private int getErrorPriority(int fieldCode) {
		switch (fieldCode) {
		case RegError.FIELD_FIRST_NAME:
			return 4;
		case RegError.FIELD_LAST_NAME:
			return 3;
		case RegError.FIELD_BIRTHDAY:
			return 1;
		case RegError.FIELD_LOGIN:
			return 5;
		case RegError.FIELD_PASSWORD:
			return 6;
		case RegError.FIELD_PHONE:
			return 2;
		case RegError.FIELD_SMS_CODE:
			return 7;
		default:
			return 0;
		}
	}
	
	private int getInvalidErrorMsg(int fieldCode) {
		switch (fieldCode) {
		case RegError.FIELD_FIRST_NAME:
			return R.string.reg_error_invalid_first_name;
		case RegError.FIELD_LAST_NAME:
			return R.string.reg_error_invalid_last_name;
		case RegError.FIELD_BIRTHDAY:
			return R.string.reg_error_invalid_birthday;
		case RegError.FIELD_LOGIN:
			return R.string.reg_error_invalid_login;
		case RegError.FIELD_PASSWORD:
			return R.string.reg_error_invalid_password;
		case RegError.FIELD_PHONE:
			return R.string.reg_error_invalid_phone;
		case RegError.FIELD_SMS_CODE:
			return R.string.reg_error_invalid_code;
		default:
			return 0;
		}
	}

	private int getRequiredErrorMsg(int fieldCode) {
		switch (fieldCode) {
		case RegError.FIELD_FIRST_NAME:
			return R.string.reg_error_required_first_name;
		case RegError.FIELD_LAST_NAME:
			return R.string.reg_error_required_last_name;
		case RegError.FIELD_BIRTHDAY:
			return R.string.reg_error_required_birthday;
		case RegError.FIELD_LOGIN:
			return R.string.reg_error_required_login;
		case RegError.FIELD_PASSWORD:
			return R.string.reg_error_required_password;
		case RegError.FIELD_PHONE:
			return R.string.reg_error_required_phone;
		case RegError.FIELD_SMS_CODE:
			// A missing SMS code reuses the invalid-code text, the same message parseErrors gives
			// that field for its other error kinds.
			return R.string.reg_error_invalid_code;
		default:
			return 0;
		}
	}
}
