/*
 * Tests HttpHandler, IForm and HttpAsyncTask against TestHttp, whose /echo route returns the
 * method, query, X-Test header and body joined by bars. HttpHandler adds a static Header map to
 * every request, so each test clears it and starts its own server. GET sends the form as a query
 * string. POST sends it as multipart, so its query is null and its body holds each part. The
 * upload and bitmap tests need real PNG bytes, so the class runs in native graphics mode.
 */
package telvino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import telvino.net.HttpAsyncTask;
import telvino.net.HttpHandler;
import telvino.net.IForm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetTest {

	TestHttp http;

	@Before
	public void start() throws Exception {
		http = new TestHttp();
		// The shared header map is static and outlives a test; clearing it keeps X-Test from
		// leaking into the next test.
		HttpHandler.Header.clear();
	}

	@After
	public void stop() {
		http.stop();
	}

	@Test
	public void getAndPostCarryTheFormAndSharedHeaders() throws Exception {
		HttpHandler.putIntoHeader("X-Test", "shared");
		IForm form = new IForm();
		form.put("a", "x y");
		// The space in the value is encoded as + in the query, and the body is empty.
		assertEquals("GET|a=x+y|shared|", HttpHandler.getForString(http.url("/echo"), form));
		assertEquals("GET|a=x+y|shared|", new String(HttpHandler.getForBytes(http.url("/echo"), form), StandardCharsets.UTF_8));

		File file = File.createTempFile("part", ".txt");
		java.nio.file.Files.write(file.toPath(), "file-content".getBytes(StandardCharsets.UTF_8));
		form.put("bytes", "byte-content".getBytes(StandardCharsets.UTF_8));
		form.put("file", file);
		form.put("zh", "血压");
		String posted = HttpHandler.postForString(http.url("/echo"), form);
		assertTrue(posted, posted.startsWith("POST|null|shared|"));
		for (String part : new String[] { "name=\"a\"", "x y", "byte-content", "file-content", "filename=\"" + file.getName() + "\"" }) {
			assertTrue(part, posted.contains(part));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		form.loadMultipartEntity().writeTo(body);
		assertTrue(body.toString("UTF-8").contains("血压"));
		assertTrue(new String(HttpHandler.postForBytes(http.url("/echo"), form), StandardCharsets.UTF_8).contains("byte-content"));
		// A 404 reply gives null.
		assertNull(HttpHandler.getForString(http.url("/missing"), null));
		IForm empty = new IForm();
		empty.put("n", (String) null);
		// A null value is sent as the text null.
		assertEquals("GET|n=null|shared|", HttpHandler.getForString(http.url("/echo"), empty));
	}

	@Test
	public void aPictureUploadedThroughAFormIsServedBackByteForByte() throws Exception {
		com.ew.mmad.server.StubServer server = com.ew.mmad.server.StubServer.start(0);
		try {
			String data = "{\"methodName\":\"upload\",\"account\":\"test0@mail.example\"}";
			IForm form = new IForm();
			byte[] picture = png(5, 5);
			form.put("file", picture);
			// Builds the signed dispatch URL by hand and posts the picture as the file part.
			String reply = HttpHandler.postForString(server.getBase() + "/medical/client/clientService!dispatchMethod?safeData="
					+ java.net.URLEncoder.encode(data, "UTF-8") + "&safeCheck=" + com.ew.rochttp.util.SafeCheck.getSendSafeCheck(data), form);
			assertTrue(reply, reply.contains("\"status\":1"));
			// The stored user's imgUrl must serve back the same bytes.
			assertArrayEquals(picture, HttpHandler.getForBytes(server.getStore().user("test0@mail.example").get("imgUrl").getAsString(), null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void downloadsFileAndBitmapAndPings() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("dl").toFile();
		// The missing sub directory is created for the download.
		File got = HttpHandler.postDownloadFile(http.url("/file"), null, dir.getPath() + "/sub/", "f.bin");
		assertArrayEquals(TestHttp.FILE, java.nio.file.Files.readAllBytes(got.toPath()));
		// A 404 returns null and leaves no directory behind.
		assertNull(HttpHandler.postDownloadFile(http.url("/missing"), null, dir.getPath() + "/none/", "f.bin"));
		assertFalse(new File(dir, "none").exists());

		TestHttp.png = png(6, 4);
		Bitmap bitmap = new HttpHandler().postForBitmap(http.url("/png"), null);
		assertEquals(6, bitmap.getWidth());
		assertEquals(4, bitmap.getHeight());

		// ping is true for a URL that answers, even with 404, and false for a bare address with no
		// scheme.
		assertTrue(HttpHandler.ping(http.url("/missing")));
		assertFalse(HttpHandler.ping("127.0.0.1"));
	}

	@Test
	public void asyncTaskDeliversOnTheMainThread() throws Exception {
		final String[] delivered = new String[1];
		final Thread[] thread = new Thread[1];
		// POST_FOR_STRING with no form posts an empty request. Only the String onFinish may be
		// called.
		new HttpAsyncTask(http.url("/echo"), null, HttpAsyncTask.POST_FOR_STRING) {
			@Override
			public void onFinish(byte[] bytes) {
				fail();
			}

			@Override
			public void onFinish(String got) {
				delivered[0] = got;
				thread[0] = Thread.currentThread();
			}
		}.start();
		for (int i = 0; i < 200 && delivered[0] == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// No shared header was set, so X-Test echoes as null, and the callback ran on the main
		// looper's thread.
		assertEquals("POST|null|null|", delivered[0]);
		assertSame(Looper.getMainLooper().getThread(), thread[0]);
	}

	/**
	 * Encodes a w by h bitmap filled with one opaque colour as PNG bytes.
	 */
	public static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
