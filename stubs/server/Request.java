// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.JsonObject;

import java.util.Map;

/** One form post to the stand-in server: its fields, and the user its token names. */
public class Request {

	private final Map<String, String> mFields;

	Request(Map<String, String> fields) {
		mFields = fields;
	}

	/** The field's value, or "" when it was not sent. */
	public String get(String key) {
		String value = mFields.get(key);
		return value == null ? "" : value;
	}

	public boolean has(String key) {
		return !get(key).isEmpty();
	}

	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The user whose token the field "tokening" carries, or null. */
	public JsonObject user() {
		return Store.userByToken(get("tokening"));
	}
}
