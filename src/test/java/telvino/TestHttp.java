/*
 * Runs a JDK HttpServer on an ephemeral loopback port with fixed routes for the library tests.
 * Static fields carry data between the tests and the handlers. Tests set png before requesting it,
 * and the /file handler stores the last Range header in lastRange for later checks. Each instance
 * is its own server, found through url and closed with stop.
 */
package telvino;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on 127.0.0.1 for the library tests. /echo answers with the method, the query,
 * the X-Test header and the body; /file serves {@link #FILE} (honouring Range); /png serves a PNG.
 */
public class TestHttp {

	/**
	 * 5000 bytes where byte i is i * 7 truncated to a byte, so content served from a wrong offset
	 * does not match.
	 */
	public static final byte[] FILE = new byte[5000];
	public static byte[] png;
	public static String lastRange;
	private final HttpServer server;

	static {
		for (int i = 0; i < FILE.length; i++) {
			FILE[i] = (byte) (i * 7);
		}
	}

	public TestHttp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
			reply(ex, 200, (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
					+ ex.getRequestHeaders().getFirst("X-Test") + "|" + body).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/file", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			lastRange = range;
			// Reads the start offset from bytes=N-. The end of the range is ignored, so everything
			// from N to the end is sent, with status 206 for a ranged request.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			byte[] part = new byte[FILE.length - from];
			System.arraycopy(FILE, from, part, 0, part.length);
			ex.getResponseHeaders().add("Content-Length", "" + part.length);
			reply(ex, range == null ? 200 : 206, part);
		});
		server.createContext("/png", ex -> reply(ex, 200, png));
		server.createContext("/missing", ex -> reply(ex, 404, new byte[0]));
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		// HttpServer takes -1 as no body, so an empty reply such as the 404 is sent without
		// content.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
