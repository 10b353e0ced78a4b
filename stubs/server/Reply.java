// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The app's ClientResultInfo: result "10" or "99", type "0" data, "1" URL, "2" failure, detail. */
public class Reply {

	private static final Gson GSON = new Gson();

	public static JsonObject data(Object detail) {
		return reply("10", "0", detail instanceof JsonElement ? (JsonElement) detail : GSON.toJsonTree(detail));
	}

	public static JsonObject url(String url) {
		return reply("10", "1", GSON.toJsonTree(url));
	}

	public static JsonObject fail(String message) {
		return reply("99", "2", GSON.toJsonTree(message));
	}

	/** The usual answer to a call that needs a logged-in user and has none. */
	public static JsonObject notLoggedIn() {
		return fail("请先登录");
	}

	private static JsonObject reply(String result, String type, JsonElement detail) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", result);
		reply.addProperty("type", type);
		reply.add("detail", detail);
		return reply;
	}
}
