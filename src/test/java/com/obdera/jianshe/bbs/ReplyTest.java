/*
 * Tests the reply list of topic 1, which setup fills with 25 replies after posting the topic. open
 * builds ReplyAct for that topic. Tests read its data list directly and use waitUntil for
 * background loads. The footer view loads more, and actionButton flips the sort order.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.view.XListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReplyTest extends AppTestBase {
	private String[] user;

	@Before
	public void postReplies() {
		loadCatalog();
		user = registerAndLogin("wangwu", "secret3");
		post(user, 11, 0, "讨论", "大家来回复");
		// 25 replies make one full page of 20 and a second page of 5.
		for (int i = 1; i <= 25; i++) {
			post(user, 0, 1, null, "reply " + i);
		}
	}

	private ReplyAct open() {
		Intent intent = new Intent(app, ReplyAct.class).putExtra("topicid", 1).putExtra("topictitle", "讨论");
		return Robolectric.buildActivity(ReplyAct.class, intent).setup().get();
	}

	@Test
	public void pagesRepliesNewestFirstAndFlipsTheOrder() {
		ReplyAct replies = open();
		waitUntil(() -> replies.data.size() == 20);
		assertEquals("reply 25", replies.data.get(0).getReplyContent());
		XListView list = replies.findViewById(R.id.replyListView);
		View footer = list.findViewById(R.id.xlistview_footer_content);
		// The second page appends replies 5 down to 1, so index 24 holds the oldest; with all 25
		// loaded, another click only shows the toast.
		footer.performClick();
		waitUntil(() -> replies.data.size() == 25);
		assertEquals("reply 1", replies.data.get(24).getReplyContent());
		footer.performClick();
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());

		// Flipping the order reloads from the first page, so data drops to 20 rows starting with
		// the oldest; the changed button label marks the load as done.
		replies.findViewById(R.id.actionButton).performClick();
		waitUntil(() -> "倒序".equals(((Button) replies.findViewById(R.id.actionButton)).getText().toString()));
		assertEquals(20, replies.data.size());
		assertEquals("reply 1", replies.data.get(0).getReplyContent());
		footer.performClick();
		waitUntil(() -> replies.data.size() == 25);
		assertEquals("reply 25", replies.data.get(24).getReplyContent());
	}

	@Test
	public void replyRefreshesTheListAndReturnsTheCountToTheArticle() {
		ReplyAct replies = open();
		waitUntil(() -> replies.data.size() == 20);
		// Clicking reply while logged out opens LoginAct.
		replies.findViewById(R.id.replyBtn).performClick();
		assertEquals(LoginAct.class.getName(),
				shadowOf(replies).getNextStartedActivity().getComponent().getClassName());

		logInApp(user);
		// After login, reply_footer_img is clicked before the first attempt, and an empty edit box
		// then gives the empty-content toast.
		replies.findViewById(R.id.reply_footer_img).performClick();
		replies.findViewById(R.id.replyBtn).performClick();
		assertEquals("内容不能为空，请重新输入", ShadowToast.getTextOfLatestToast());
		((EditText) replies.findViewById(R.id.reply_edit_content)).setText("我也来说两句");
		replies.findViewById(R.id.replyBtn).performClick();
		waitForToast("回复成功");
		// The list reloads after posting, so the new reply comes first.
		waitUntil(() -> "我也来说两句".equals(replies.data.get(0).getReplyContent()));

		replies.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On back the result code carries the reply count: 25 plus the new one gives 26.
		assertEquals(26, shadowOf(replies).getResultCode());
		assertTrue(replies.isFinishing());
	}

	@Test
	public void picturesInRepliesAreLoadedIntoTheCache() throws Exception {
		// Puts an image in the server's files folder and posts a reply whose img tag points at it;
		// building a row view must then fill the file cache.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), new File(server.filesDir, "r.png").toPath());
		post(user, 0, 1, null, "看图 <img src=\"http://127.0.0.1:18090/files/r.png\" />");
		ReplyAct replies = open();
		waitUntil(() -> replies.data.size() == 20);
		XListView list = replies.findViewById(R.id.replyListView);
		list.getAdapter().getView(1, null, list);
		waitUntil(() -> ImageHelper.getFileCacheSize(app) > 0);
	}
}
