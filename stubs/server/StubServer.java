/*
 * Stand-in for the app's server, which can't be had here. One small program on the JDK's HTTP
 * server and Gson: it listens over TLS on 127.0.0.1:35158 (key and certificate in server.p12 beside
 * it; trust.jks holds the certificate for the app's side), answers the form posts the app's httpClient
 * classes send to /comm/appsub.php (the field "method" names the operation) with ClientResultInfo
 * JSON, and serves plain placeholder PNGs for the pictures its data names. Its data lives in
 * memory, seeded from the data file beside it (data.json).
 *
 * Run alone: java -cp <gson jar>:target/classes server.StubServer   (from the project root)
 * Tests and the start command call StubServer.start() in-process.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	public static final int PORT = 35158;
	/** The folder of the data file; the system property vinew.server.data overrides it. */
	public static final String DATA_DIR = System.getProperty("vinew.server.data", "stubs/server");

	/** One operation: reads the request, works on the store, returns the reply. */
	public interface Method {
		JsonObject handle(Request request);
	}

	private static final Map<String, Method> METHODS = new HashMap<>();
	static {
		AccountMethods.register(METHODS);
		ShopMethods.register(METHODS);
		VipMethods.register(METHODS);
	}
	private static final Gson GSON = new Gson();
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		reset();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/comm/appsub.php", StubServer::answer);
		server.createContext("/", StubServer::picture);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		sServer = server;
	}

	/** The TLS context of the key in server.p12, whose certificate names the app's four hosts. */
	private static SSLContext tls() throws IOException {
		char[] password = "vinewstub".toCharArray();
		try (InputStream in = Files.newInputStream(new File(DATA_DIR, "server.p12").toPath())) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Where the hosts file points the app's hosts: 127.0.0.1 unless it names another loopback address. */
	private static InetAddress address() {
		try {
			return InetAddress.getByName("appsub.example");
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	/** Drops every change: the store is seeded again from the data file. */
	public static synchronized void reset() throws IOException {
		File file = new File(DATA_DIR, "data.json");
		Store.load(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject());
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on https://" + address().getHostAddress() + ":" + PORT + "/comm/appsub.php");
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = new HashMap<>();
		parseForm(query, fields);
		parseForm(body, fields);
		send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(call(fields)).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the operation the field "method" names, one at a time, and returns its reply. */
	static JsonObject call(Map<String, String> fields) {
		Request request = new Request(fields);
		Method method = METHODS.get(request.get("method"));
		synchronized (Store.class) {
			try {
				return method == null ? Reply.fail("未知操作：" + request.get("method")) : method.handle(request);
			} catch (RuntimeException e) {
				e.printStackTrace();
				return Reply.fail("服务器错误：" + e);
			}
		}
	}

	/** Any picture the data names: an uploaded one, or a placeholder drawn for its name. */
	private static void picture(HttpExchange exchange) throws IOException {
		readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		byte[] uploaded = Store.upload(path);
		send(exchange, 200, "image/png", uploaded != null ? uploaded : Pictures.placeholder(path));
	}

	static void parseForm(String form, Map<String, String> fields) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// one request a connection: the app's client then never reuses one the server has dropped
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
