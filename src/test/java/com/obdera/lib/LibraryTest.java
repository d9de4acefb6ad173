/*
 * Calls com.obdera.lib the way a client app does, covering four areas: the update checker against
 * the test server, the database helper with its bundled database, preferences, and the static HTML
 * image, URL, date and escape helpers. A Handler on the main looper records the code of each
 * message the library sends, and tests wait on that list for asynchronous results such as
 * Updater.UPDATE_NO. Before each test the library's static singletons are cleared, so every init
 * runs as if it were the first. Tests that touch storage call initLibrary first, which mounts
 * external storage and creates the folders the helpers write into.
 */
package com.obdera.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.jianshe.bbs.AppTestBase;
import com.obdera.lib.crypto.Encoder;
import com.obdera.lib.help.DBHelper;
import com.obdera.lib.help.Preference;
import com.obdera.lib.update.Updater;
import com.obdera.lib.util.DateUtil;
import com.obdera.lib.util.ImageUtil;
import com.obdera.lib.util.UrlUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** com.obdera.lib called as an app that uses the library calls it. */
public class LibraryTest extends AppTestBase {
	/**
	 * Holds message codes in order of arrival and is never cleared during a test, so contains()
	 * matches any message received since the test began.
	 */
	private final List<Integer> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	/** A new process of the calling app has none of the library's statics set. */
	@Before
	public void freshLibrary() throws Exception {
		// These strings name private static fields of the library, and the compiler does not check
		// them, so renaming a field there must be repeated here.
		setStatic(Preference.class, "INSTANCE", null);
		setStatic(Preference.class, "sharedPreferences", null);
		setStatic(DBHelper.class, "db", null);
	}

	private void initLibrary() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These folder names match the directory arguments passed to DBHelper.init below, and
		// later assertions look for lib/libtest.txt and lib-log/bundled.db inside them.
		new File(Environment.getExternalStorageDirectory(), "lib").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "lib-log").mkdirs();
		Preference.init(app, "libtest");
		DBHelper.init(app, "lib", "bundled.db", "lib-log", "libtest");
	}

	@Test
	public void updaterChecksTheUpdateFileAndRefusesAnApkNotSignedLikeTheApp() throws Exception {
		Updater updater = new Updater(app, handler, "http://127.0.0.1:18090", "update", "lib-update.apk");
		updater.checkUpdate();
		// The first check runs against unchanged server settings and should see no newer version.
		// Raising update.verCode to 3 then turns the answer into UPDATE_YES.
		waitUntil(() -> messages.contains(Updater.UPDATE_NO));

		server.settings.setProperty("update.verCode", "3");
		updater.checkUpdate();
		waitUntil(() -> messages.contains(Updater.UPDATE_YES));
		assertEquals("3", updater.getUpdate().getCode());
		assertEquals("0", updater.getIsForce());

		// These bytes are not an APK at all, so they cannot carry the app's signature. The
		// download must therefore end in DOWNLOAD_FAULT and leave no file behind.
		Files.write(new File(server.filesDir, "bbs.apk").toPath(), "not an apk".getBytes());
		updater.downFile();
		waitUntil(() -> messages.contains(Updater.DOWNLOAD_FAULT));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "lib-update.apk").exists());
	}

	@Test
	public void bundledDatabaseIsCopiedOpenedUpdatedAndBackedUp() throws Exception {
		initLibrary();
		assertTrue(DBHelper.hasDB());
		assertTrue(DBHelper.getDBSize() > 0);
		try (Cursor c = DBHelper.openDB().rawQuery("select text from NOTE", null)) {
			c.moveToFirst();
			assertEquals("bundled", c.getString(0));
		}

		// Empty URL arguments suffice here because updateTable is expected to work on the local
		// database only, recording version 1 and setting the isUpdate preference.
		new Updater(app, handler, "", "", "").updateTable();
		try (Cursor c = DBHelper.openDB().rawQuery("select ver from UpdateTable", null)) {
			c.moveToFirst();
			assertEquals(1, c.getInt(0));
		}
		assertTrue(Preference.getInstance().readIsUpdate());

		Preference.getInstance().writeDownloadSql(6);
		// The database is closed before backing up so the copy is not taken while a connection is
		// open. The backup is also expected to reset the download counter, here from 6 to 0.
		DBHelper.closeDB();
		DBHelper.backupDBFile();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "lib-log/bundled.db").length() > 0);
		assertEquals(0, Preference.getInstance().readDownloadSql());
		DBHelper.backupSql("delete from NOTE");
		assertEquals("delete from NOTE;\r\n", new String(Files.readAllBytes(Paths.get(
				Environment.getExternalStorageDirectory().getPath(), "lib", "libtest.txt")), "UTF-8"));
	}

	@Test
	public void imagesInHtmlPointOnlineOrAtSavedFilesAndDownload() throws Exception {
		// a picture reached through "../" is hidden, one in "up/" is not
		String html = "<img src=\"pic/a.gif\"><img src=\"../common/b.jpg\"><img src=\"pic/a.gif\"><img src=\"up/photo.jpg\">";
		String hidden = "<img src=\"\"  style=\"display:none\">";
		// Each relative src gets the online root, the folder and kcjzjy prefixed, and loses its
		// quotes. A "../" picture becomes a hidden empty tag. For saved copies, a picture is named
		// after the index of its first tag: a.gif is tag 0 and so images0.gif, its repeat reuses
		// that name, and photo.jpg is tag 3, giving images3.gif. The map thus holds two pictures.
		assertEquals("<img src=http://res/c1/kcjzjy/pic/a.gif>" + hidden + "<img src=http://res/c1/kcjzjy/pic/a.gif>"
				+ "<img src=http://res/c1/kcjzjy/up/photo.jpg>", ImageUtil.replaceWithOnline(html, "/c1", "http://res"));
		HashMap<String, Object> saved = ImageUtil.replaceWithDownload(html, "/c1", "/sd/c1", "http://res");
		assertEquals("<img src=/sd/c1/images0.gif>" + hidden + "<img src=/sd/c1/images0.gif><img src=/sd/c1/images3.gif>",
				saved.get("html"));
		assertEquals("/sd/c1/images3.gif", ((HashMap<?, ?>) saved.get("map")).get("http://res/c1/kcjzjy/up/photo.jpg"));
		assertEquals(2, ((HashMap<?, ?>) saved.get("map")).size());
		assertEquals("<img src=/sd/c1/pic/a.gif>" + hidden + "<img src=/sd/c1/pic/a.gif><img src=/sd/c1/up/photo.jpg>",
				ImageUtil.replaceWithImport(html, "/sd/c1"));

		// The relative path resolves against the working directory, so this test must run from the
		// module root.
		Files.copy(Paths.get("src/main/res/drawable/dian.png"), new File(server.filesDir, "d.png").toPath());
		File target = new File(app.getCacheDir(), "d.png");
		assertTrue(ImageUtil.download("http://127.0.0.1:18090/files/d.png", target.getPath()));
		assertEquals(new File(server.filesDir, "d.png").length(), target.length());
		assertFalse(ImageUtil.download("http://127.0.0.1:18090/files/missing.png", target.getPath()));
		assertNotNull(ImageUtil.getHttpBitmap("http://127.0.0.1:18090/files/d.png"));
	}

	@Test
	public void mediaUrlsTurnBetweenDownloadAndOnlineForms() {
		// The online form swaps the download host for the rtsp host, and a bare path starting with
		// "/" gets that host too. The download form reverses this and supplies the missing "/" for
		// "v/1.mp4".
		assertEquals("rtsp://real.media.example/v/1.mp4", UrlUtil.getOnlineUrl("http://res.media.example/v/1.mp4"));
		assertEquals("rtsp://real.media.example/v/1.mp4", UrlUtil.getOnlineUrl("/v/1.mp4"));
		assertEquals("http://res.media.example/v/1.mp4", UrlUtil.getDownloadUrl("rtsp://real.media.example/v/1.mp4"));
		assertEquals("http://res.media.example/v/1.mp4", UrlUtil.getDownloadUrl("v/1.mp4"));
		assertTrue(UrlUtil.detectUrl("rtsp://x"));
		assertFalse(UrlUtil.detectUrl("ftp://x"));
	}

	@Test
	public void timeAgoCountsTheWholeSpanAcrossHourAndDayBoundaries() {
		long now = System.currentTimeMillis();
		// Spans are measured from now, so 59 minutes ago must read as minutes even if the clock
		// hour changed in between, and 23 hours ago as hours even across midnight.
		assertEquals("59分钟前", DateUtil.getCreateAt(new Date(now - 59 * 60 * 1000L)));
		assertEquals("23小时前", DateUtil.getCreateAt(new Date(now - 23 * 3600 * 1000L)));
	}

	@Test
	public void settingsStoreKeepsValuesUnderTheDomainAfterInit() {
		Preference.init(app, "libtest");
		Preference.getInstance().writeLastUID("42");
		assertEquals("42", app.getSharedPreferences("libtest", 0).getString("uid", ""));
	}

	@Test
	public void articleTextSurvivesTheJavaScriptEscapeRoundTrip() {
		String html = "说明: <b>50%</b> & 'quote'\n";
		String escaped = Encoder.escape(html);
		// Escaping works like JavaScript escape(): 说 becomes %u8BF4, ':' becomes %3A, a space %20,
		// '<' %3C, '%' %25, while '/' and letters stay as they are.
		assertTrue(escaped, escaped.matches("[A-Za-z0-9@*_+\\-./%]*"));
		assertTrue(escaped, escaped.startsWith("%u8BF4%u660E%3A%20%3Cb%3E50%25%3C/b%3E%20%26"));
		assertEquals(html, Encoder.unescape(escaped));
	}
}
