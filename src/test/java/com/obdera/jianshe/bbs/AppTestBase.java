package com.obdera.jianshe.bbs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obdera.jianshe.bbs.common.CatalogHelper;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.crypto.MD5;

import forumserver.ForumServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stub forum server with fresh state and restarts the app's globals for each test:
 * on a device each start is a new process, here the static fields of the last test are still set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;
	protected ModelApplication app;

	@Before
	public void startServerAndApp() throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/server/server.properties")) {
			settings.load(in);
		}
		server = new ForumServer(settings, new File("stubs/server/forums.txt"),
				Files.createTempDirectory("forum-files").toFile());
		app = (ModelApplication) RuntimeEnvironment.getApplication();
		restartApp();
	}

	@After
	public void stopServer() {
		try {
			server.stop();
		} catch (IllegalStateException alreadyStopped) {
		}
		Manager.singleThread.shutdownNow();
		Manager.threadPool.shutdownNow();
	}

	/** What a new process does: fresh statics, then ModelApplication.onCreate. */
	protected void restartApp() throws Exception {
		if (Manager.singleThread != null) {
			Manager.singleThread.shutdownNow();
			Manager.threadPool.shutdownNow();
		}
		DbHelper.closeDataBase();
		setStatic(DbHelper.class, "bbsDb", null);
		setStatic(Preference.class, "INSTANCE", null);
		setStatic(Preference.class, "sharedPreferences", null);
		setStatic(BbsService.class, "instance", null);
		for (String name : new String[] { "uid", "sid", "name" }) {
			Field f = ModelApplication.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(app, "");
		}
		app.setLogin(false);
		app.onCreate();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A private field of o or of its superclasses. */
	protected static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Runs the main looper until cond holds, while the app's worker threads and the server work;
	 * its clock moves on as the real one does, so delayed messages come due.
	 */
	protected static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static Intent waitForStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Fills the forum catalog as the splash screen does on a first start. */
	protected void loadCatalog() {
		CatalogHelper.init(app);
	}

	/** A member registered and logged in on the server, through the app's service. */
	protected String[] registerAndLogin(String name, String password) {
		Map<String, String> reg = new HashMap<>();
		reg.put("username", name);
		reg.put("passwd", password);
		reg.put("domain", Config.getLoginDomain());
		reg.put("memberlevel", "android");
		reg.put("memberkey", "YOUR_MEMBER_KEY");
		reg.put("pkey", MD5.getMD5(name + Config.getLoginDomain() + password + "android" + "YOUR_PKEY_SALT"));
		BbsService.getInstance().register(reg);
		ResponseMessage rm = BbsService.getInstance().login("device-1", name, password);
		String sid = ((android.content.ContentValues) rm.getObj()).getAsString("sid");
		Map<String, String> m = signed();
		m.put("ssouid", name + Config.getLoginDomain());
		String uid = ((Map<?, ?>) BbsService.getInstance().getProfileStatus(m).getObj()).get("uid").toString();
		return new String[] { sid, uid, name };
	}

	/** Logs the app in as the user, the way LoginAct leaves it. */
	protected void logInApp(String[] user) {
		app.setSid(user[0]);
		app.setUid(user[1]);
		app.setName(user[2]);
		app.setLogin(true);
	}

	protected Map<String, String> signed() {
		Map<String, String> m = new HashMap<>();
		String applytime = Config.getDate(new Date());
		m.put("key", MD5.getMD5(Config.getPkey() + applytime));
		m.put("applytime", applytime);
		return m;
	}

	/** Posts a topic (topicId 0) or a reply through the app's service; returns the reply map. */
	@SuppressWarnings("unchecked")
	protected Map<String, String> post(String[] user, int forumId, int topicId, String title, String content) {
		Map<String, String> m = signed();
		m.put("SID", user[0]);
		m.put("uid", user[1]);
		m.put("ssouid", user[2] + Config.getLoginDomain());
		m.put("content", content);
		if (topicId == 0) {
			m.put("act", "createtopic");
			m.put("forumid", String.valueOf(forumId));
			m.put("subject", title);
		} else {
			m.put("act", "createpost");
			m.put("topicid", String.valueOf(topicId));
		}
		return (Map<String, String>) BbsService.getInstance().postTopic(m).getObj();
	}
}
