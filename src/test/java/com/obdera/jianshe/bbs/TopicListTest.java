/*
 * Tests forum 11's topic list, seeded with 25 topics: paging by the footer, pull to refresh,
 * tapping a row, the post button, and the cached list shown when the server is stopped. pull feeds
 * the list a down, two moves and an up along the y axis.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.view.XListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TopicListTest extends AppTestBase {
	private String[] user;

	@Before
	public void postTopics() {
		loadCatalog();
		user = registerAndLogin("zhangsan", "secret1");
		for (int i = 1; i <= 25; i++) {
			post(user, 11, 0, "topic " + i, "content of topic " + i);
		}
	}

	private TopicAct open() {
		Intent intent = new Intent(app, TopicAct.class).putExtra("forumid", 11).putExtra("forumtitle", "一级建造师");
		return Robolectric.buildActivity(TopicAct.class, intent).setup().get();
	}

	private static void pull(XListView list, float from, float to) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
		// The halfway move splits the drag into two steps; going from 150 to 550 drags 400 pixels
		// downward.
		list.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 10, (from + to) / 2, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_UP, 10, to, 0));
	}

	@Test
	public void firstPageThenMoreByLasttimeThenRefresh() {
		TopicAct topics = open();
		XListView list = topics.findViewById(R.id.topicListView);
		View footer = list.findViewById(R.id.xlistview_footer_content);
		waitUntil(() -> topics.data.size() == 20);
		assertEquals("topic 25", topics.data.get(0).getTopicTitle());
		assertEquals(View.VISIBLE, footer.getVisibility());

		footer.performClick();
		waitUntil(() -> topics.data.size() == 25);
		assertEquals("topic 1", topics.data.get(24).getTopicTitle());

		// load more once all are loaded asks nothing and hides the footer
		footer.performClick();
		assertEquals("没有更多了", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// With all 25 loaded, the footer is hidden as well as the toast shown.
		assertEquals(View.GONE, footer.getVisibility());

		// a pull that starts on a row refreshes and opens nothing; a tap on a row opens it
		post(user, 11, 0, "topic 26", "the newest one");
		pull(list, 150, 550);
		waitUntil(() -> "topic 26".equals(topics.data.get(0).getTopicTitle()));
		// The refresh reloads only the first page, so data is back to 20 rows with topic 26 on
		// top.
		assertEquals(20, topics.data.size());
		// Advancing one second lets any delayed work from the pull run, and none of it may start
		// an activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(topics).getNextStartedActivity());
		// Down and up at the same spot 50 ms apart make a tap on a row, which opens ArticleAct;
		// the header time text was set by the earlier refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 150, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 150, 0));
		assertEquals(ArticleAct.class.getName(), waitForStarted(topics).getComponent().getClassName());
		assertTrue(((android.widget.TextView) list.findViewById(R.id.xlistview_header_time)).getText().length() > 0);

		topics.findViewById(R.id.actionButton).performClick();
		Intent post = shadowOf(topics).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(11, post.getIntExtra("forumid", 0));
	}

	@Test
	public void cachedTopicsAreShownWhenTheServerIsDown() {
		TopicAct topics = open();
		waitUntil(() -> topics.data.size() == 20);
		// The first page is saved to the local database before the server stops, and the offline
		// screen then shows those 20 rows along with the network-error toast.
		waitUntil(() -> DbHelper.getCountByForum(11, 0) == 20);
		server.stop();

		TopicAct offline = open();
		waitUntil(() -> offline.data.size() == 20);
		waitForToast(text(R.string.bbs_net_error));
		assertEquals("topic 25", offline.data.get(0).getTopicTitle());
	}
}
