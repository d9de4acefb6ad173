/*
 * Drives the guide screen and the tab screen with synthetic input and checks where each one leads.
 * The guide helper builds ExplanationActivity with the "first" extra. tap sends a down and up pair
 * at one point to onTouchEvent, and fling hands onFling a down and up event whose x values set the
 * direction. The tab test swaps in the RealTabShadows so the real TabHost builds its indicators,
 * then presses back and advances the main looper clock to test the double-back exit.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class GuideAndTabsTest extends AppTestBase {

	/**
	 * Each call builds a new activity through the full setup cycle, so a test that calls it twice
	 * gets two separate guides.
	 */
	private ExplanationActivity guide(boolean first) {
		Intent intent = new Intent(app, ExplanationActivity.class).putExtra("first", first);
		return Robolectric.buildActivity(ExplanationActivity.class, intent).setup().get();
	}

	private static void tap(ExplanationActivity guide) {
		// Both events sit at the same point ten milliseconds apart, so the guide gets no movement
		// to read as a swipe.
		guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
		guide.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 300, 0));
	}

	/**
	 * The y stays at 300 and only x changes, so fromX below toX is a rightward swipe and the
	 * reverse is leftward; both velocities are zero, and the tests ignore the return value.
	 */
	private static boolean fling(ExplanationActivity guide, float fromX, float toX) {
		return guide.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 300, 0), 0, 0);
	}

	@Test
	public void guidePagesForwardAndBackThenOpensTheTabsOnFirstRun() {
		ExplanationActivity guide = guide(true);
		ViewFlipper flipper = guide.findViewById(R.id.view_flipper);
		// Five taps step from page 0 to page 5, and the index there shows the flipper holds at
		// least six pages.
		for (int i = 0; i < 5; i++) {
			tap(guide);
		}
		assertEquals(5, flipper.getDisplayedChild());
		// A rightward swipe from x=100 to x=300 goes back one page (5 to 4), and the leftward one
		// at 52 returns to 5.
		fling(guide, 100, 300);
		assertEquals(4, flipper.getDisplayedChild());
		fling(guide, 300, 100);
		assertEquals(5, flipper.getDisplayedChild());
		// Reaching the last page starts nothing by itself; only the tap on that page opens the tab
		// screen and finishes the guide.
		assertNull(shadowOf(guide).getNextStartedActivity());

		tap(guide);
		assertEquals(MainFormTabAct.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guideFromSettingsClosesOnTapAndOpensSettingsOnFling() {
		// With first set to false, the sixth tap, the one made on the last page, closes the guide
		// without opening any other screen.
		ExplanationActivity guide = guide(false);
		for (int i = 0; i < 6; i++) {
			tap(guide);
		}
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		// A fresh guide is needed because the first one is finishing. Five leftward flings reach
		// the last page, and the sixth, made from there, opens the settings screen.
		guide = guide(false);
		for (int i = 0; i < 5; i++) {
			fling(guide, 300, 100);
		}
		fling(guide, 300, 100);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The swapped shadows apply to this test only, so getTabWidget returns real indicator views
	 * whose selected state can be checked.
	 */
	@Test
	@Config(shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
			RealTabShadows.RealTabSpec.class, RealTabShadows.TabContent.class })
	public void tabsHighlightTheCurrentOneAndBackTwiceWithinASecondExits() {
		MainFormTabAct main = Robolectric.buildActivity(MainFormTabAct.class).setup().get();
		TabHost host = main.getTabHost();
		TabWidget tabs = host.getTabWidget();
		assertEquals(3, tabs.getTabCount());
		// The first tab starts selected; setting tab 2 must move the selected state onto its
		// indicator and its tabImage child, and off tab 0.
		assertTrue(tabs.getChildAt(0).isSelected());

		host.setCurrentTab(2);
		assertTrue(tabs.getChildAt(2).isSelected());
		assertTrue(tabs.getChildAt(2).findViewById(R.id.tabImage).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back pressed on a tab other than the first only returns to tab 0 and keeps the activity
		// open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, host.getCurrentTab());
		assertFalse(main.isFinishing());

		// On tab 0 the first back shows the click_back_button toast. After 1100 ms of looper time
		// that window has passed, so the third press counts as a new first press and only the
		// fourth, inside the window, finishes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(text(R.string.click_back_button), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
