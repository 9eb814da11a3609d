/*
 * Covers the helper library: resumable downloads with FileDownloadThread, the
 * download-then-install flow of InstallPackage, the event types and Android ID lookup, and the
 * StringHandler string, date and size rules. Network tests run against a TestHttp server on a
 * random local port and stop it when done. The install flow downloads off the main thread and
 * reports through toasts, dialogs and a started activity. The test therefore polls the main looper
 * until those appear.
 */
package telvino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import telvino.sector.Command;
import telvino.sector.Event;
import telvino.sector.Request;
import telvino.sector.Result;
import telvino.tool.FileDownloadThread;
import telvino.tool.FileHandler;
import telvino.tool.InstallPackage;
import telvino.tool.Phone;
import telvino.util.StringHandler;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void downloadIsWholeOrResumesFromThePartialFile() throws Exception {
		TestHttp http = new TestHttp();
		File file = File.createTempFile("download", ".bin");
		// run() is called on the test thread, so the download finishes before it returns.
		FileDownloadThread whole = new FileDownloadThread(http.url("/file"), file);
		whole.run();
		assertTrue(whole.isFinished());
		assertArrayEquals(TestHttp.FILE, Files.readAllBytes(file.toPath()));

		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Cutting the file to 3000 bytes leaves a partial download. A new thread for the same file
		// then sends a Range request and writes the rest.
		raf.setLength(3000);
		raf.close();
		FileDownloadThread resume = new FileDownloadThread(http.url("/file"), file);
		resume.run();
		assertEquals("bytes=1976-5000", TestHttp.lastRange);
		assertTrue(resume.isFinished());
		assertArrayEquals(TestHttp.FILE, Files.readAllBytes(file.toPath()));
		http.stop();
		// a bad address is reported
		assertEquals(3, new FileDownloadThread("nowhere", file).getFlag());
	}

	@Test
	public void installPackageDownloadsThenOpensTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHttp http = new TestHttp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InstallPackage ip = new InstallPackage(activity);
		// A null download address shows a toast and opens no dialog.
		ip.install(null, null, null, null, null);
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a download that fails is reported, not installed, and its progress poll ends
		ip.install(http.url("/missing"), "t", "m", "ok", "later");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking the positive button starts the download; poll for up to about six seconds for
		// the failure toast.
		for (int i = 0; i < 300 && !"服务器繁忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// A failed download starts no installer.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// One second of looper time later nothing is scheduled, so the progress poll has stopped.
		assertEquals(java.time.Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());

		ip.install(http.url("/file"), "t", "m", "ok", "later");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download runs in the background; poll until the installer activity is started.
		Intent started = null;
		for (int i = 0; i < 300 && started == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			started = shadowOf(activity).getNextStartedActivity();
		}
		// The installer intent carries the APK MIME type. It points at temp.apk under
		// FileHandler's folder, which holds the served bytes.
		assertEquals("application/vnd.android.package-archive", started.getType());
		File apk = new File(started.getData().getPath());
		assertArrayEquals(TestHttp.FILE, Files.readAllBytes(apk.toPath()));
		assertEquals(FileHandler.SDPATH + FileHandler.Path + "temp.apk", apk.getPath());
		http.stop();
	}

	@Test
	public void eventsCarryNameAndDataAndPhoneHasAnId() {
		for (Event e : Arrays.asList(new Command("c", 1), new Request("r", 2), new Result("s", 3))) {
			// Each event returns the data it was built with. The expected value is picked from the
			// first letter of the name.
			assertEquals(e.getName().charAt(0) == 'c' ? 1 : e.getName().charAt(0) == 'r' ? 2 : 3, e.getData());
		}
		// Sets the shadow secure setting so Phone.getAndroidID reads a known value; a null context
		// gives null.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertEquals("abc", Phone.getAndroidID(RuntimeEnvironment.getApplication()));
		assertNull(Phone.getAndroidID(null));
	}

	@Test
	public void stringHandlerRules() {
		assertTrue(StringHandler.isEmpty(null));
		assertTrue(StringHandler.isEmpty(" "));
		assertFalse(StringHandler.isEmpty("a"));
		assertTrue(StringHandler.testEmail("test0@mail.example"));
		assertFalse(StringHandler.testEmail("test0@mail"));
		assertFalse(StringHandler.testEmail("a b@mail.example"));
		String now = StringHandler.formatDate(null);
		// formatDate(null) formats the current time as yyyy-MM-dd HH:mm:ss, in the current year.
		assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), now.substring(0, 4));
		// getDate parses that format back, and text it cannot parse gives null.
		assertTrue(StringHandler.formatDate(StringHandler.getDate("2026-01-01 00:00:00")).compareTo("2026-01-01 00:00:00") == 0);
		assertNull(StringHandler.getDate("yesterday"));
		// getcode gives a different random code on each call.
		assertNotEquals(StringHandler.getcode(3), StringHandler.getcode(3));
		// getVolume shows sizes below 1024 with B and larger ones as KB or MB with two decimals:
		// 1536 / 1024 = 1.50KB.
		assertEquals("512B", StringHandler.getVolume(512));
		assertEquals("1.50KB", StringHandler.getVolume(1536));
		assertEquals("2.00MB", StringHandler.getVolume(2 * 1024 * 1024));
	}
}
