/*
 * Stand-in for the app's backend (the real server can't be had here). It answers every method the
 * app sends to clientService!dispatchMethod from state it holds in memory, seeded from seed.json
 * beside it; it also serves the uploaded pictures, the apk and the web pages the app opens.
 * Run it on its own with: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.ew.mmad.server.StubServer -Dexec.arguments=8080
 */
package com.ew.mmad.server;

import com.ew.rochttp.util.SafeCheck;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {

	static final long DAY = 86400000L;
	private final HttpServer http;
	private final Store store;
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		store = new Store(this);
		http.createContext("/medical/client/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			if (path.endsWith("clientService!dispatchMethod") || path.endsWith("clientService%21dispatchMethod")) {
				dispatch(ex);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		});
		http.createContext("/medical/img/", ex -> {
			byte[] picture = pictures.get(ex.getRequestURI().getPath());
			send(ex, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
		});
		http.createContext("/medical/apk/mmad.apk", ex -> send(ex, 200, "application/vnd.android.package-archive", resource("mmad.apk")));
		http.createContext("/medical/ordinary/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/medical/ordinary/".length());
			byte[] page = name.equals("problem.html") || name.equals("news.html") ? resource(name) : resource("about.html");
			send(ex, 200, "text/html; charset=utf-8", page);
		});
		http.start();
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port (see getPort). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The base URL the app's mmad.server setting takes. */
	public String getBase() {
		return "http://127.0.0.1:" + getPort();
	}

	public Store getStore() {
		return store;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server on " + server.getBase() + "; start the app with -Dmmad.server=" + server.getBase());
	}

	String storePicture(byte[] bytes) {
		String path = "/medical/img/" + System.nanoTime() + ".png";
		pictures.put(path, bytes);
		return getBase() + path;
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		String safeData = query.get("safeData");
		JsonObject reply;
		if (safeData == null || !checkOk(safeData, query.get("safeCheck"))) {
			reply = Store.fail("安全校验失败：服务器可能忙或者你的本地时间不准");
		} else {
			JsonObject request = JsonParser.parseString(safeData).getAsJsonObject();
			synchronized (store) {
				reply = store.call(request, filePart(ex.getRequestHeaders().getFirst("Content-Type"), body));
			}
		}
		send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/** The receiver's window of the app's own SafeCheck: the previous, current or next minute. */
	static boolean checkOk(String safeData, String check) {
		return check != null && SafeCheck.getReceiveSafeCheck(safeData).contains(check.toLowerCase(Locale.ROOT));
	}

	/** The content of the multipart part named "file", or null. */
	static byte[] filePart(String contentType, byte[] body) {
		if (contentType == null || !contentType.startsWith("multipart/") || !contentType.contains("boundary=")) {
			return null;
		}
		// the boundary runs to the next parameter, e.g. "; charset=US-ASCII" from httpmime
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
				String content = part.substring(headerEnd + 4, part.length() - 2);
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream(name)) {
			return read(in);
		}
	}

	static JsonObject seed() throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (code == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
			int from = Math.min(body.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
			byte[] part = new byte[body.length - from];
			System.arraycopy(body, from, part, 0, part.length);
			body = part;
			code = 206;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Epoch ms from epoch digits, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; else now. */
	static long parseDate(String s) {
		if (s == null) {
			return System.currentTimeMillis();
		}
		if (s.matches("\\d{9,}")) {
			return Long.parseLong(s);
		}
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
				format.setLenient(false);
				return format.parse(s).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return System.currentTimeMillis();
	}

	static String day(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(millis));
	}

	static List<JsonObject> objects(JsonElement array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (array != null && array.isJsonArray()) {
			for (JsonElement e : (JsonArray) array) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}
}
