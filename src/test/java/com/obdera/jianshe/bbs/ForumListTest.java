/*
 * Checks the forum catalog screen. After the catalog loads, the expandable list shows three
 * boards, and expanding one collapses the other. Tapping a forum starts TopicAct with its id and
 * title, and a board holding one forum of its own name opens that forum instead of expanding. The
 * action button opens the settings screen.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForumListTest extends AppTestBase {

	@Test
	public void boardsOpenOneAtATimeAndForumsOpenTheirTopics() {
		loadCatalog();
		PlateActivity plate = Robolectric.buildActivity(PlateActivity.class).setup().get();
		ExpandableListView list = plate.findViewById(R.id.Plate_exp);
		// The adapter is set asynchronously, so the test waits for it before counting boards.
		waitUntil(() -> list.getExpandableListAdapter() != null);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());

		list.expandGroup(0);
		list.expandGroup(1);
		// Only one board stays expanded at a time.
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));

		// A bare View is passed as the clicked row, and the target is chosen by flat list
		// position.
		View row = new View(plate);
		// Group 1, child 1 is the forum with id 22.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		Intent topics = shadowOf(plate).getNextStartedActivity();
		assertEquals(TopicAct.class.getName(), topics.getComponent().getClassName());
		assertEquals(22, topics.getIntExtra("forumid", 0));
		assertEquals("造价员", topics.getStringExtra("forumtitle"));

		// A board holding one forum of its own name opens that forum directly.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
		topics = shadowOf(plate).getNextStartedActivity();
		assertEquals(31, topics.getIntExtra("forumid", 0));
		// The board is not expanded when it opens its forum directly.
		assertFalse(list.isGroupExpanded(2));

		plate.findViewById(R.id.actionButton).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(plate).getNextStartedActivity().getComponent().getClassName());
	}
}
