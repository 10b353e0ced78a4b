// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's data, in memory: named lists of JSON objects seeded from the data file,
 * the tokens handed out at login, and pictures the app uploaded. Methods run one at a time.
 */
public class Store {

	/** Where the pictures the data names are served; names are appended. */
	public static final String IMAGE_BASE = "https://www.vendor.example:" + StubServer.PORT + "/img/";

	private static JsonObject sData = new JsonObject();
	private static final Map<String, String> TOKENS = new HashMap<>();
	private static final Map<String, byte[]> UPLOADS = new HashMap<>();
	private static int sNextId = 1;

	static synchronized void load(JsonObject data) {
		sData = data;
		TOKENS.clear();
		UPLOADS.clear();
		sNextId = 1;
	}

	/** The named list; an absent one is created empty. */
	public static JsonArray list(String name) {
		if (!sData.has(name)) {
			sData.add(name, new JsonArray());
		}
		return sData.getAsJsonArray(name);
	}

	/** The named object of the data, such as settings; an absent one is created empty. */
	public static JsonObject object(String name) {
		if (!sData.has(name)) {
			sData.add(name, new JsonObject());
		}
		return sData.getAsJsonObject(name);
	}

	/** The first item of the list whose key has the value, or null. */
	public static JsonObject find(String list, String key, String value) {
		for (JsonElement e : list(list)) {
			if (value != null && value.equals(text(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The items of the list whose key has the value. */
	public static JsonArray filter(String list, String key, String value) {
		JsonArray out = new JsonArray();
		for (JsonElement e : list(list)) {
			if (value != null && value.equals(text(e.getAsJsonObject(), key))) {
				out.add(e);
			}
		}
		return out;
	}

	/** Items start to start + limit - 1 of the list; a limit of 0 or less means all that follow. */
	public static JsonArray page(JsonArray items, int start, int limit) {
		JsonArray out = new JsonArray();
		int end = limit <= 0 ? items.size() : Math.min(items.size(), start + limit);
		for (int i = Math.max(start, 0); i < end; i++) {
			out.add(items.get(i));
		}
		return out;
	}

	/** The items of a JSON array of objects, as a list; a null array gives an empty list. */
	public static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> out = new ArrayList<>();
		if (array != null) {
			for (JsonElement e : array) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** A JSON array of the items. */
	public static JsonArray array(List<JsonObject> items) {
		JsonArray out = new JsonArray();
		for (JsonObject item : items) {
			out.add(item);
		}
		return out;
	}

	/** The key's value as text, "" when absent or null. */
	public static String text(JsonObject item, String key) {
		JsonElement e = item.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** A copy of the item with only the given keys, as a bean of the app expects them. */
	public static JsonObject pick(JsonObject item, String... keys) {
		JsonObject out = new JsonObject();
		for (String key : keys) {
			if (item.has(key)) {
				out.add(key, item.get(key).deepCopy());
			}
		}
		return out;
	}

	/** A new id, unique in this run, with the given prefix. */
	public static synchronized String newId(String prefix) {
		return prefix + (9000 + sNextId++);
	}

	/** Hands out a new token for the user (by its "ucode"). */
	public static synchronized String login(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.values().remove(text(user, "ucode"));
		TOKENS.put(token, text(user, "ucode"));
		return token;
	}

	public static synchronized void logout(String token) {
		TOKENS.remove(token);
	}

	public static synchronized JsonObject userByToken(String token) {
		String ucode = token == null ? null : TOKENS.get(token);
		return ucode == null ? null : find("users", "ucode", ucode);
	}

	/** Keeps an uploaded picture and returns the URL it is served at. */
	public static synchronized String saveUpload(byte[] png) {
		String name = "upload" + (UPLOADS.size() + 1) + ".png";
		UPLOADS.put("/img/" + name, png);
		return IMAGE_BASE + name;
	}

	static synchronized byte[] upload(String path) {
		return UPLOADS.get(path);
	}
}
