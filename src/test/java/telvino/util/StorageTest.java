/*
 * Robolectric tests for the app's storage helpers: JSON getters that fall back to defaults, the
 * SQLite wrapper and its lock, the picture cache table with its files, the image loader's network,
 * disk and memory tiers, and file storage with and without a mounted card. Before each test,
 * mount() marks external storage as mounted and fetches the application. The cache and image tests
 * write files through FileHandler and find their rows through CacheHandler. Native graphics mode
 * gives decoded bitmaps real pixels, so their colours and alpha can be checked.
 */
package telvino.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Date;

import telvino.NetTest;
import telvino.TestHttp;
import telvino.net.Cache;
import telvino.net.CacheHandler;
import telvino.net.JsonHelper;
import telvino.net.SQLiteHelper;
import telvino.tool.FileHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {

	Application app;

	@Before
	public void mount() {
		// This is set before every test because the last test switches storage to unmounted, and
		// FileHandler must see a mounted card in the others.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void jsonHelperFallsBackToDefaults() throws Exception {
		// "n" holds JSON null, so getLong falls back to 9 while getString gives the text "null".
		// "s" is neither a number nor a date, so getInt falls back to 9 and getDate gives null
		// even with a non-null default.
		JSONObject json = new JSONObject("{\"i\":3,\"s\":\"x\",\"n\":null,\"d\":\"2026-01-02 03:04:05\"}");
		assertEquals(3, JsonHelper.getInt(json, "i", 9));
		assertEquals(9, JsonHelper.getInt(json, "s", 9));
		assertEquals(9, JsonHelper.getInt(json, "missing", 9));
		assertEquals(9L, JsonHelper.getLong(json, "n", 9L));
		assertEquals("null", JsonHelper.getString(json, "n", "def"));
		assertEquals("def", JsonHelper.getString(json, "missing", "def"));
		assertEquals(StringHandler.getDate("2026-01-02 03:04:05"), JsonHelper.getDate(json, "d", null));
		assertNull(JsonHelper.getDate(json, "s", new Date()));
	}

	@Test
	public void sqliteHelperWritesAndReleasesItsLocks() {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(app, "t.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table t(id integer primary key, name text unique)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int o, int n) {
			}
		};
		ContentValues v = new ContentValues();
		v.put("name", "a");
		assertTrue(SQLiteHelper.insert(helper, "t", v) > 0);
		// The name column is unique, so inserting "a" a second time must fail and report -1 rather
		// than throw.
		assertEquals(-1, SQLiteHelper.insert(helper, "t", v));
		v.put("name", "b");
		assertTrue(SQLiteHelper.update(helper, "t", v, "name=?", "a"));
		v.put("name", "c");
		// No row is named "c" yet, so insertOrUpdate must insert one. The table then holds "b" and
		// "c", which gives the count of 2 below.
		assertTrue(SQLiteHelper.insertOrUpdate(helper, "t", v, "name=?", "c"));
		Cursor c = SQLiteHelper.query(helper, "t", new String[] { "name" }, null, null, null, null, "name");
		assertEquals(2, c.getCount());
		SQLiteHelper.closeQuery(c);
		assertTrue(SQLiteHelper.delete(helper, "t", "name=?", "b"));
		// This succeeds only if no helper call still holds rwl. It is unlocked at once so that
		// later calls can take it.
		assertTrue(SQLiteHelper.rwl.writeLock().tryLock());
		SQLiteHelper.rwl.writeLock().unlock();
		assertTrue(SQLiteHelper.dbs.isEmpty());
	}

	@Test
	public void cacheHandlerKeepsOneRowAndExpiresOldOnes() {
		FileHandler fh = new FileHandler(app);
		String local = fh.store("cache", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		assertNotNull(fh.getFileStream(local));
		CacheHandler ch = new CacheHandler(app);
		Cache cache = new Cache();
		cache.setPicture("http://p/1");
		cache.setLocal(local);
		ch.insert(cache);
		// Inserting the same picture twice must still leave one row.
		ch.insert(cache);
		Cursor c = SQLiteHelper.query(ch, "telvino_cache_1018", new String[] { "id" }, null, null, null, null, null);
		assertEquals(1, c.getCount());
		SQLiteHelper.closeQuery(c);

		ContentValues old = new ContentValues();
		// This backdates the row by 8 days (8 × 86400000 ms). The test expects that creating and
		// closing another CacheHandler removes such a row and its stored file, so both checks
		// below give null.
		old.put("update_time", StringHandler.formatDate(new Date(System.currentTimeMillis() - 8 * 86400000L)));
		SQLiteHelper.update(ch, "telvino_cache_1018", old, "picture=?", "http://p/1");
		new CacheHandler(app).close();
		assertNull(ch.queryByPicture("http://p/1"));
		assertNull(fh.getFileStream(local));

		String local2 = fh.store("cache", new ByteArrayInputStream(new byte[] { 4 }));
		cache.setLocal(local2);
		ch.insert(cache);
		Cache found = ch.queryByPicture("http://p/1");
		// Deleting a found entry must also remove its file, as the null stream checked below
		// shows.
		ch.delete(found);
		assertNull(ch.queryByPicture("http://p/1"));
		assertNull(fh.getFileStream(local2));
		ch.close();
	}

	@Test
	public void imageResourceDownloadsThenUsesDiskAndMemory() throws Exception {
		TestHttp http = new TestHttp();
		TestHttp.png = NetTest.png(8, 8);
		String url = http.url("/png");
		ImageView iv = new ImageView(app);
		ImageResource ir = ImageResource.instance();
		// The first call returns null because the download has not finished yet.
		assertNull(ir.getBitmap(iv, url, ImageResource.ROUND));
		// This polls up to 300 times at 20 ms each, about 6 s in all. Each pass runs pending
		// main-looper tasks so that a result posted from the background can reach the view.
		for (int i = 0; i < 300 && !(iv.getDrawable() != null && ir.isFinished()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		Bitmap round = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// With ROUND the corner must be fully transparent (alpha 0), while the centre keeps the
		// image's own colour.
		assertEquals(0, round.getPixel(0, 0) >>> 24);
		assertEquals(0xff336699, round.getPixel(4, 4));
		http.stop();

		// With memory cleared and the server stopped, the bitmap can only come from the file on
		// disk. It is returned at once and set on the view.
		ImageResource.lruCache.evictAll();
		ImageView iv2 = new ImageView(app);
		Bitmap fromDisk = ir.getBitmap(iv2, url, ImageResource.NORMAL);
		assertEquals(8, fromDisk.getWidth());
		assertSame(fromDisk, ((BitmapDrawable) iv2.getDrawable()).getBitmap());
		assertSame(fromDisk, ir.getBitmap(url));

		// a cached file that no longer decodes is dropped, not drawn
		String local = new CacheHandler(app).queryByPicture(url).getLocal();
		// This overwrites the cached file with three bytes that are not an image.
		java.nio.file.Files.write(java.nio.file.Paths.get(FileHandler.SDPATH + FileHandler.Path + local), new byte[] { 1, 2, 3 });
		ImageResource.lruCache.evictAll();
		assertNull(ir.getBitmap(new ImageView(app), url, ImageResource.NORMAL));
		assertNull(new CacheHandler(app).queryByPicture(url));
		// the memory cache counts kilobytes
		ImageResource.lruCache.put("big", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		// 64 × 64 pixels × 4 bytes = 16384 bytes, or 16 KB. The cache was emptied just before
		// this, and the broken file added nothing to it.
		assertEquals(16, ImageResource.lruCache.size());
	}

	@Test
	public void fileHandlerStoresANameWithoutTypeAndReportsNoCard() {
		FileHandler fh = new FileHandler(app);
		// A name with no dot must still be stored and readable.
		assertNotNull(fh.getFileStream(fh.storeWithExtension("d", new ByteArrayInputStream(new byte[] { 1 }), "noext")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the card unmounted, a new FileHandler must return null instead of a stored name.
		assertNull(new FileHandler(app).storeWithExtension("d", new ByteArrayInputStream(new byte[] { 1 }), "a.png"));
	}
}
