/*
 * Tests the attention and personal tabs against the test server through the AppTestBase helpers.
 * Setup loads the forum catalog, registers two members, posts topics in forums 11, 21 and 12, and
 * adds a reply by the first member to topic 2. Tests read the activities' private row lists
 * through the reflective field helper and use waitUntil for background loads. Pausing and resuming
 * one ActivityController mimics a member switch while a tab stays alive.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.view.XListView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The attention and personal tabs, which need a member. */
public class MemberTest extends AppTestBase {
	/**
	 * Each holds what registerAndLogin returns; the personal test uses index 0 as the SID, 1 as
	 * the uid and 2 as the third part of the stored user info.
	 */
	private String[] user, other;

	@Before
	public void postTopics() {
		loadCatalog();
		user = registerAndLogin("qianer", "pw");
		other = registerAndLogin("sunsan", "pw");
		post(user, 11, 0, "建造师考试", "考试安排如下");
		post(other, 21, 0, "造价问题", "请教一个造价问题");
		post(other, 12, 0, "二建经验", "分享二建经验");
		// Forum 0 with topic id 2 adds a reply to the second topic instead of a new topic, which
		// gives "造价问题" the latest reply.
		post(user, 0, 2, null, "我来回答");
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<TopicItem> rows(Object activity, String field) {
		return (ArrayList<TopicItem>) field(activity, field);
	}

	@Test
	public void attentionAsksLoggedOutUsersToLogIn() {
		// With no logInApp call the tab shows the login toast and turns its action button into a
		// login entry that opens LoginAct.
		AttentionAct attention = Robolectric.buildActivity(AttentionAct.class).setup().get();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		Button action = attention.findViewById(R.id.actionButton);
		assertEquals("登录", action.getText().toString());
		action.performClick();
		assertEquals(LoginAct.class.getName(),
				shadowOf(attention).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a new child view from the adapter for the given group and child on every call, so
	 * clicks go through the adapter's own listener and the check state is read fresh each time.
	 */
	private static CheckBox forumCheck(ExpandableListView choice, int board, int forum) {
		return choice.getExpandableListAdapter().getChildView(board, forum, false, null, choice)
				.findViewById(R.id.childCheck);
	}

	@Test
	public void chosenForumsAreStoredPerUserAndTheirTopicsListed() throws Exception {
		logInApp(user);
		ActivityController<AttentionAct> tab = Robolectric.buildActivity(AttentionAct.class).setup();
		AttentionAct attention = tab.get();
		ExpandableListView choice = attention.findViewById(R.id.attentionSetListView);
		assertEquals(View.VISIBLE, choice.getVisibility());
		// choose 二级建造师 (board 1) and 造价工程师 (board 2)
		forumCheck(choice, 0, 1).performClick();
		forumCheck(choice, 1, 0).performClick();
		attention.findViewById(R.id.actionButton).performClick();
		// The choice is stored per uid as one comma-joined string, here "12,21".
		assertEquals("12,21", DbHelper.getAttentionForumIds(user[1]));
		// Only topics from forums 12 and 21 count, so the forum-11 topic is left out and two rows
		// arrive.
		waitUntil(() -> rows(attention, "dataItems").size() == 2);
		// 造价问题 has the latest reply, so it comes first
		assertEquals("造价问题", rows(attention, "dataItems").get(0).getTopicTitle());

		XListView list = attention.findViewById(R.id.myAttentionListView);
		// Clicking position 2 of the topic list must open the article screen.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertEquals(ArticleAct.class.getName(),
				shadowOf(attention).getNextStartedActivity().getComponent().getClassName());

		// another member, logged in while the tab lives on, sees and stores only their own choice
		tab.pause();
		logInApp(other);
		tab.resume();
		assertEquals(View.VISIBLE, choice.getVisibility());
		assertFalse(forumCheck(choice, 0, 1).isChecked());
		forumCheck(choice, 1, 0).performClick();
		attention.findViewById(R.id.actionButton).performClick();
		// Each uid keeps its own string: the second member gets "21" while the first member's
		// "12,21" is unchanged.
		assertEquals("21", DbHelper.getAttentionForumIds(other[1]));
		assertEquals("12,21", DbHelper.getAttentionForumIds(user[1]));

		// the next visit of the first member lists the stored choice at once
		logInApp(user);
		// A new tab for a member who already has a stored choice shows the topic list straight
		// away, without the choice step.
		AttentionAct again = Robolectric.buildActivity(AttentionAct.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.myAttentionListView).getVisibility());
		waitUntil(() -> rows(again, "dataItems").size() == 2);
	}

	@Test
	public void theTabShownAgainAfterALoadMoreListsTheNewestPage() {
		// 22 more topics in forum 12 make 23 rows in all, so the first page holds 20 and one load
		// more fetches the other 3.
		for (int i = 1; i <= 22; i++) {
			post(user, 12, 0, "经验 " + i, "内容 " + i);
		}
		logInApp(user);
		ActivityController<AttentionAct> tab = Robolectric.buildActivity(AttentionAct.class).setup();
		AttentionAct attention = tab.get();
		forumCheck(attention.findViewById(R.id.attentionSetListView), 0, 1).performClick();
		attention.findViewById(R.id.actionButton).performClick();
		waitUntil(() -> rows(attention, "dataItems").size() == 20);
		attention.findViewById(R.id.xlistview_footer_content).performClick();
		waitUntil(() -> rows(attention, "dataItems").size() == 23);

		// After pause and resume the list reloads from the first page, dropping back to 20 rows
		// with the newest topic, "经验 22", on top.
		tab.pause().resume();
		waitUntil(() -> rows(attention, "dataItems").size() == 20);
		assertEquals("经验 22", rows(attention, "dataItems").get(0).getTopicTitle());
	}

	@Test
	public void personalListsMyTopicsRepliesAndFavouritesThenLogsOut() throws Exception {
		// The collect call goes straight to the service with a signed map, so topic 3 is already a
		// favourite when the screen opens.
		Map<String, String> m = signed();
		m.put("SID", user[0]);
		m.put("uid", user[1]);
		m.put("topicid", "3");
		com.obdera.jianshe.bbs.service.BbsService.getInstance().collect(m);
		logInApp(user);
		// Stores the user info as three comma-joined parts; logout must later reset it to the
		// empty string.
		Preference.getInstance().setUserInfo(user[0] + "," + user[1] + "," + user[2]);

		IndividualAct me = Robolectric.buildActivity(IndividualAct.class).setup().get();
		// The tab opens on the member's own topics. The reply view then lists the topic the member
		// replied to, and the collection view lists the favourite, each replacing the one-row
		// list.
		waitUntil(() -> rows0(me).size() == 1);
		assertEquals("建造师考试", rows0(me).get(0).getTopicTitle());
		me.findViewById(R.id.individual_tv_myReply).performClick();
		waitUntil(() -> rows0(me).size() == 1 && "造价问题".equals(rows0(me).get(0).getTopicTitle()));
		me.findViewById(R.id.individual_tv_myCollection).performClick();
		waitUntil(() -> rows0(me).size() == 1 && "二建经验".equals(rows0(me).get(0).getTopicTitle()));
		assertTrue(me.findViewById(R.id.individual_tv_myCollection).isSelected());

		Button action = me.findViewById(R.id.actionButton);
		assertEquals("退出", action.getText().toString());
		// The first click on "退出" logs out, clears the stored info and empties the list; once
		// logged out, the same button opens LoginAct.
		action.performClick();
		assertEquals("已退出", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getLogin());
		assertEquals("", Preference.getInstance().getUserInfo());
		assertTrue(rows0(me).isEmpty());
		action.performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The personal tab keeps its rows in a field named "data", not "dataItems".
	 */
	private static ArrayList<TopicItem> rows0(IndividualAct me) {
		return rows(me, "data");
	}
}
