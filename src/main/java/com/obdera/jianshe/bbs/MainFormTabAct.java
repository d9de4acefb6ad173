/*
 * Builds a three-tab home screen whose tabs host the plate, attention and individual activities,
 * with each tab indicator inflated by createView. The index of the highlighted tab is kept in
 * currentTabId so the tab-change listener can move the selected state from the old indicator and
 * its image to the new one. The back key on the first tab closes the database and goes through a
 * press-twice exit, while on any other tab a key press returns to the first tab.
 */
package com.obdera.jianshe.bbs;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.lib.view.MyToast;

public class MainFormTabAct extends TabActivity {
	private Exit exit;
	private static TabHost tabHost;
	/**
	 * Starts at 0, the first tab added, whose image createView already marks as selected.
	 */
	private int currentTabId = 0;
	private TabWidget tabwidges;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		exit = new Exit();
		int[] imageResId = { R.drawable.tab_forum_selector,
				R.drawable.tab_attention_selector, R.drawable.tab_member_selector };

		tabHost = getTabHost();

		tabHost.addTab(tabHost
				.newTabSpec("t1")
				.setIndicator(createView(imageResId[0], getString(R.string.tab_section)))
				.setContent(new Intent(this, PlateActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("t2")
				.setIndicator(createView(imageResId[1], getString(R.string.tab_attention)))
				.setContent(new Intent(this, AttentionAct.class)));
		tabHost.addTab(tabHost
				.newTabSpec("t3")
				.setIndicator(createView(imageResId[2], getString(R.string.tab_individual)))
				.setContent(new Intent(this, IndividualAct.class)));

		tabwidges = tabHost.getTabWidget();
		View view = tabwidges.getChildAt(currentTabId);
		// Only the indicator view is selected here; its image was already selected in createView.
		view.setSelected(true);
		
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// currentTabId still holds the previous index at this point, so the old indicator
				// and its image are deselected before the new index is read.
				View view = tabwidges.getChildAt(currentTabId);
				view.setSelected(false);
				view.findViewById(R.id.tabImage).setSelected(false);
				currentTabId = tabHost.getCurrentTab();
				view = tabwidges.getChildAt(currentTabId);
				view.setSelected(true);
				view.findViewById(R.id.tabImage).setSelected(true);
			}
		});
	}

	public View createView(int img, String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
		ImageView im = (ImageView) view.findViewById(R.id.tabImage);
		TextView tx = (TextView) view.findViewById(R.id.tabTv);
		im.setBackgroundResource(img);
		tx.setText(text);
		// Only the forum tab's image starts selected, so the first tab looks active before any tab
		// change happens.
		if (img == R.drawable.tab_forum_selector) {
			im.setSelected(true);
		}
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed: back on "t1" leads to the exit path, while any other key, or any
		// key on another tab, switches to "t1".
		if (keyCode == KeyEvent.KEYCODE_BACK && tabHost.getCurrentTabTag().equals("t1")) {
			// The database is closed on every back press on "t1", including the first one that
			// only shows the hint.
			DbHelper.closeDataBase();
			pressAgainExit();
		} else {
			tabHost.setCurrentTabByTag("t1");
		}
		return true;
	}

	/**
	 * 二次点击返回按钮退出功能
	 */
	private void pressAgainExit() {
		// A back press while exit reports isExit finishes the activity and kills the whole
		// process; otherwise a hint toast is shown and doExitInOneSecond is called.
		if (exit.isExit()) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			MyToast.show(getApplicationContext(), R.string.click_back_button);
			exit.doExitInOneSecond();
		}
	}
}
