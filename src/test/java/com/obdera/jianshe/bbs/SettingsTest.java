/*
 * Tests the settings screen and the feedback form. The first test seeds both caches: topic rows
 * stored by opening forum 11's topic list, and a 2048-byte image file. It then checks the size
 * label, the three reading preferences, the clear-cache dialog, and the guide and about buttons.
 * The feedback helper builds a new form for each attempt, fills in content and mail and submits,
 * and the server's recorded feedback list shows what was sent.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void readingSettingsAreStoredAndTheCacheCleared() throws Exception {
		loadCatalog();
		String[] user = registerAndLogin("liyi", "pw");
		post(user, 11, 0, "缓存的帖子", "会被清掉的内容");
		TopicAct topics = Robolectric.buildActivity(TopicAct.class,
				new android.content.Intent(app, TopicAct.class).putExtra("forumid", 11)).setup().get();
		// Opening the topic list stores the forum's topic in the local database, and waiting on
		// the count makes sure it is there before clearing.
		waitUntil(() -> DbHelper.getCountByForum(11, 0) == 1);
		// A 2048-byte cache file, after which the size label reads "2.00K".
		Files.write(ImageHelper.getCacheFile(app, "http://pictures/a.png").toPath(), new byte[2048]);

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("2.00K", ((TextView) settings.findViewById(R.id.cacheSizeText)).getText().toString());
		// Each click stores its preference at once: big font stores 2, and the two check boxes set
		// bright mode and full screen to true.
		settings.findViewById(R.id.big_font_size).performClick();
		assertEquals(2, Preference.getInstance().readQuestionTextSize());
		settings.findViewById(R.id.mode_checkbox).performClick();
		assertTrue(Preference.getInstance().readBrightMode());
		settings.findViewById(R.id.full_checkbox).performClick();
		assertTrue(Preference.getInstance().readFullScreen());

		settings.findViewById(R.id.clear_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForToast("清理缓存成功");
		// Clearing empties both the image files and the forum's stored topics, so the label drops
		// to "0B"; a second clear finds nothing and shows the no-cache toast.
		assertEquals(0, ImageHelper.getFileCacheSize(app));
		assertEquals(0, DbHelper.getCountByForum(11, 0));
		assertEquals("0B", ((TextView) settings.findViewById(R.id.cacheSizeText)).getText().toString());
		settings.findViewById(R.id.clear_button).performClick();
		assertEquals("没有缓存数据", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.guide_button).performClick();
		assertEquals(ExplanationActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.about_button).performClick();
		assertEquals(Setting_Feedback.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The open topic screen keeps its in-memory row even though the database cache was
		// cleared.
		assertTrue(topics.data.size() == 1);
	}

	/**
	 * Each call builds a fresh form, so text and messages from one attempt cannot carry into the
	 * next.
	 */
	private static Setting_Feedback feedback(String content, String mail) {
		Setting_Feedback feedback = Robolectric.buildActivity(Setting_Feedback.class).setup().get();
		((EditText) feedback.findViewById(R.id.backuo_content)).setText(content);
		((EditText) feedback.findViewById(R.id.backuo_email)).setText(mail);
		feedback.findViewById(R.id.backup_button).performClick();
		return feedback;
	}

	@Test
	public void feedbackChecksItsFieldsAndNeedsALogin() {
		// One rule trips per attempt: two characters is too short, 301 is too long, "not-a-mail"
		// is rejected, and valid fields while logged out open LoginAct with nothing reaching the
		// server.
		feedback("太短", "a@b.cn");
		assertEquals(text(R.string.bbs_backup_input_content_min), ShadowToast.getTextOfLatestToast());
		feedback(new String(new char[301]).replace('\0', '长'), "a@b.cn");
		assertEquals(text(R.string.bbs_backup_input_code), ShadowToast.getTextOfLatestToast());
		feedback("客户端很好用，谢谢", "not-a-mail");
		assertEquals(text(R.string.bbs_backup_input_email), ShadowToast.getTextOfLatestToast());
		Setting_Feedback loggedOut = feedback("客户端很好用，谢谢", "a@b.cn");
		assertEquals(LoginAct.class.getName(),
				shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.feedback.isEmpty());

		logInApp(registerAndLogin("chener", "pw"));
		Setting_Feedback sent = feedback("客户端很好用，谢谢", "a@b.cn");
		waitForToast("意见提交成功");
		assertTrue(sent.isFinishing());
		assertEquals(1, server.feedback.size());
		// The stored entry is "|"-joined, starting with the account and the mail and ending with
		// the content.
		assertTrue(server.feedback.get(0).startsWith("chener@jianshe99|a@b.cn|"));
		assertTrue(server.feedback.get(0).endsWith("|客户端很好用，谢谢"));
		assertFalse(((TextView) sent.findViewById(R.id.Surplus_word)).getText().toString().isEmpty());
	}
}
