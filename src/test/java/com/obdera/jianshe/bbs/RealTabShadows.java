package com.obdera.jianshe.bbs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows keep tabs in a list and never build the indicators; these
 * shadows let the framework's real TabActivity and TabHost run, and start each tab's activity
 * through Robolectric, which has no ActivityThread for LocalActivityManager to use.
 */
public class RealTabShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabContent {
		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws Exception {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent
					.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).create().start().resume().get().getWindow();
		}
	}
}
