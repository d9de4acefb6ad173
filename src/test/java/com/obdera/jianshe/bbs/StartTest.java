/*
 * Launches the app's start screen twice. The first launch fetches the forum catalog and opens the
 * guide with first set, and the second goes straight to the tab screen. launch builds
 * SplashActivity from the package's launch intent, waits for the activity it starts and checks
 * that the splash finishes.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.jianshe.bbs.db.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	private Intent launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = waitForStarted(splash);
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void firstStartFetchesCatalogAndShowsGuideThenTabs() {
		Intent next = launch();
		assertEquals(ExplanationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first", false));
		assertTrue(DbHelper.isForumsHasInit());

		assertEquals(MainFormTabAct.class.getName(), launch().getComponent().getClassName());
	}
}
