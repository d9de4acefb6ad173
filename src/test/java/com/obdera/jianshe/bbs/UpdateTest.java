/*
 * Tests the splash screen's update offer. offerUpdate sets server settings announcing version code
 * 2, starts SplashActivity and waits for the update dialog, and click presses one of the dialog's
 * buttons. Accepting should fetch the served APK, start an install view of exactly its bytes and
 * kill the process. Cancelling goes on to ExplanationActivity only when the offer is not forced; a
 * forced offer that is cancelled or fails to download ends the process with no next screen.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class UpdateTest extends AppTestBase {

	private SplashActivity offerUpdate(String force) {
		server.settings.setProperty("update.verCode", "2");
		server.settings.setProperty("update.force", force);
		server.settings.setProperty("update.info", "修复了回帖的问题");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// This only waits until some dialog exists, so a dialog left over from an earlier offer
		// would satisfy it at once.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return splash;
	}

	private static void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		// Dialog buttons pass the click to their listener through a message on the main looper, so
		// idling the looper runs the listener before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionDownloadsTheApkAndOpensTheInstaller() throws Exception {
		byte[] apk = "apk built by the server".getBytes("UTF-8");
		Files.write(new File(server.filesDir, "bbs.apk").toPath(), apk);
		SplashActivity splash = offerUpdate("0");
		assertEquals("修复了回帖的问题",
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_tv_info)).getText().toString());

		click(DialogInterface.BUTTON_POSITIVE);
		Intent install = waitForStarted(splash);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void cancelGoesOnUnlessTheUpdateIsForced() {
		SplashActivity splash = offerUpdate("0");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ExplanationActivity.class.getName(),
				waitForStarted(splash).getComponent().getClassName());

		// Without this reset, the next offerUpdate would find the first dialog and return before
		// the forced offer's own dialog is shown.
		ShadowAlertDialog.reset();
		splash = offerUpdate("1");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void failedDownloadOfAForcedUpdateQuits() {
		SplashActivity splash = offerUpdate("1");
		click(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
