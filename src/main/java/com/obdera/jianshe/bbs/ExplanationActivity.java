/*
 * Shows guide pages in a ViewFlipper and moves through them by tap or horizontal fling, tracking
 * the visible page in count from 1 to pages. Going past the last page leaves the guide. When the
 * intent carries the "first" flag it opens MainFormTabAct; otherwise it finishes after a tap or
 * opens SettingActivity after a fling.
 */
package com.obdera.jianshe.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

public class ExplanationActivity extends BaseAct implements GestureDetector.OnGestureListener {
	/**
	 * Position of the last press, compared exactly with the release to detect a tap.
	 */
	float x, y;
	/**
	 * 1-based index of the visible page; it stays in step with the flipper only because every
	 * showNext and showPrevious call also updates it.
	 */
	int count = 1;
	int pages = 6;
	private ViewFlipper flipper;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_explanation);

		init();

	}

	private void init() {
		flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// Receives every touch event passed on by onTouchEvent; only onFling acts on them.
		detector = new GestureDetector(this);
	}

	/* 滑动效果 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release at exactly the press coordinates counts as a tap and advances like a left
		// fling; any movement at all, even one pixel, is not a tap.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() == x
				&& event.getY() == y) {
			flipper.setInAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_left_out));
			if (count < pages) {
				flipper.showNext();
				count++;
			} else {
				if (getIntent().getBooleanExtra("first", false)) {
					Intent intent = new Intent(this,
							MainFormTabAct.class);
					startActivity(intent);
				} else {
					finish();
				}
				overridePendingTransition(R.anim.enter,
						R.anim.exit);
				finish();
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x = event.getX();
			y = event.getY();
		}
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onBackPressed() {
		// On first launch, back opens the main screen instead of only returning to whatever
		// started the guide.
		if (getIntent().getBooleanExtra("first", false)) {
			Intent intent = new Intent(this,
					MainFormTabAct.class);
			startActivity(intent);
			finish();
		}
		overridePendingTransition(R.anim.enter,
				R.anim.exit);
		super.onBackPressed();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d("eXP", "onFling");
		// More than 5 pixels leftward shows the next page; from x=300 to x=200 the difference is
		// 100.
		if (e1.getX() - e2.getX() > 5) { // 起始X坐标减当前X坐标大于5的时候向←滑动
			flipper.setInAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_left_out));
			if (count < pages) {
				flipper.showNext();
				count++;
			} else {
				if (getIntent().getBooleanExtra("first", false)) {
					Intent intent = new Intent(this,
							MainFormTabAct.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,
							SettingActivity.class);
					startActivity(intent);
				}
				overridePendingTransition(R.anim.enter,
						R.anim.exit);
				finish();
			}
		} else if (e1.getX() - e2.getX() < -5) { // 起始X坐标减当前X坐标小于-5的时候向→滑动
			flipper.setInAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils
					.loadAnimation(this,
							R.anim.push_right_out));
			// A right fling stops at the first page and does nothing there.
			if (count > 1) {
				flipper.showPrevious();
				count--;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
