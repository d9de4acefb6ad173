/*
 * Robolectric tests of DrawActivity, opened on a copy of a bundled PNG whose path goes in the path
 * extra. Drags on the inner paint view draw a stroke or, after a cut button, choose a region. Save
 * crops the picture to that region, and export writes the drawing over the picture; both return
 * RESULT_OK with the path. The tests also check the clear button's result code and that an
 * unwritable path keeps the screen open.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make bitmaps really decode and draw, which the size and pixel checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest extends AppTestBase {

	/**
	 * The target file must not exist yet, since Files.copy without options fails on an existing
	 * file.
	 */
	private DrawActivity open(File picture) throws Exception {
		Files.copy(Paths.get("src/main/res/drawable/setting_button_up.png"), picture.toPath());
		Intent intent = new Intent(app, DrawActivity.class).putExtra("path", picture.getAbsolutePath());
		return Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
	}

	private static View paintView(DrawActivity draw) {
		// Walks from the content root to the first FrameLayout, then to its first child group and
		// that group's first child, the view that takes touches. This depends on the layout's
		// child order.
		FrameLayout frame = (FrameLayout) ((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0);
		return ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
	}

	private static void drag(View view, float x1, float y1, float x2, float y2) {
		// One straight segment: down at time 0, move at 5, up at 10.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Enters cut mode with the given button and selects the 60x25 region from (5,5). */
	private static void chooseRegion(DrawActivity draw, int button) {
		draw.findViewById(button).performClick();
		// Drags from (5,5) to (65,30), which makes the region 65-5 = 60 wide and 30-5 = 25 high.
		drag(paintView(draw), 5, 5, 65, 30);
	}

	@Test
	public void cropsTheChosenRegionAndHandsBackThePath() throws Exception {
		File picture = new File(app.getCacheDir(), "crop.png");
		DrawActivity draw = open(picture);
		chooseRegion(draw, R.id.faq_draw_cut);
		draw.findViewById(R.id.faq_draw_save).performClick();

		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		assertEquals(picture.getAbsolutePath(), shadowOf(draw).getResultIntent().getStringExtra("path"));
		android.graphics.Bitmap cropped = android.graphics.BitmapFactory.decodeFile(picture.getAbsolutePath());
		assertEquals(60, cropped.getWidth());
		assertEquals(25, cropped.getHeight());
	}

	@Test
	public void drawingIsExportedOverThePictureAndCancelReturnsNothing() throws Exception {
		File picture = new File(app.getCacheDir(), "draw.png");
		DrawActivity draw = open(picture);
		drag(paintView(draw), 10, 10, 80, 30);
		draw.findViewById(R.id.faq_draw_out).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		// pixels along the stroke from (10,10) to (80,30) take its colour, red (JPEG softens it)
		android.graphics.Bitmap exported = android.graphics.BitmapFactory.decodeFile(picture.getAbsolutePath());
		// The stroke's slope is 20/70 = 2/7, so at x the line sits near y = 10 + (x-10)*2/7. For x
		// = 42 that is 10 + 64/7 in integer math = 19, and rows 17 to 21 are searched. x runs 20,
		// 31, 42, 53, 64, 75.
		for (int x = 20; x <= 75; x += 11) {
			boolean red = false;
			for (int y = 8 + (x - 10) * 2 / 7; y <= 12 + (x - 10) * 2 / 7; y++) {
				int c = exported.getPixel(x, y);
				red |= Color.red(c) > 140 && Color.green(c) < 80 && Color.blue(c) < 100;
			}
			assertTrue("no stroke at x " + x, red);
		}

		// A second screen on a fresh file, closed with the clear button.
		DrawActivity cancelled = open(new File(app.getCacheDir(), "other.png"));
		cancelled.findViewById(R.id.faq_draw_clear).performClick();
		assertTrue(cancelled.isFinishing());
		// Clear finishes with result code 6, not RESULT_OK or RESULT_CANCELED.
		assertEquals(6, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void afterAStrokeTheRegionButtonStillEntersCutMode() throws Exception {
		File picture = new File(app.getCacheDir(), "stroke-crop.png");
		DrawActivity draw = open(picture);
		drag(paintView(draw), 10, 10, 80, 30);
		// After a stroke, the cut_cope button is the one shown for entering cut mode.
		assertEquals(View.VISIBLE, draw.findViewById(R.id.faq_draw_cut_cope).getVisibility());
		chooseRegion(draw, R.id.faq_draw_cut_cope);
		draw.findViewById(R.id.faq_draw_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		assertEquals(60, android.graphics.BitmapFactory.decodeFile(picture.getAbsolutePath()).getWidth());
	}

	@Test
	public void aPictureThatCannotBeWrittenLeavesTheScreenOpen() throws Exception {
		File picture = new File(app.getCacheDir(), "gone.png");
		DrawActivity draw = open(picture);
		chooseRegion(draw, R.id.faq_draw_cut);
		// a folder now stands where the picture was, so neither save nor export can open it
		assertTrue(picture.delete() && picture.mkdir());
		draw.findViewById(R.id.faq_draw_save).performClick();
		// A failed save keeps the screen open.
		assertFalse(draw.isFinishing());
		draw.findViewById(R.id.faq_draw_out).performClick();
		// Export does not replace the folder with a file.
		assertTrue(picture.isDirectory());
	}
}
