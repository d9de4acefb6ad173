/*
 * Lets the user draw over a photo loaded from the "path" extra, then writes the result back to
 * that same path as a JPEG. The activity stacks a PaintView under an inflated button bar.
 * PaintView scales the photo to fit the display and keeps it as bgImage. It paints the photo and
 * each finished stroke into an off-screen bitmap and draws the stroke in progress live on top. Cut
 * mode records a selection rectangle from touches, which the save button crops and writes; the
 * export button writes the whole view instead, and both set RESULT_OK with the path before
 * finishing.
 */
package com.obdera.jianshe.bbs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DrawActivity extends Activity implements View.OnClickListener {
	protected Dialog dialog;
	protected View layout;
	protected int progress;
	protected float stroke = 3;
	/**
	 * 截图的路径，原来图片的路径，画板画出的图片路径
	 */
	private String fPath;
	/**
	 * Photo decoded from fPath, shrunk in the PaintView constructor when it exceeds the display;
	 * it becomes PaintView's background in onSizeChanged and is recycled in onDestroy.
	 */
	private Bitmap bitmap;
	private PaintView pv;
	private Button save;
	private Button clear;
	private Button cut;
	private Button cope;
	private Button out;
	private FrameLayout frame;
	private ViewFlipper viewFliper;
	/**
	 * true,截图模式
	 */
	private boolean cutState;
	private DrawActivity context;
	/**
	 * true,长方形画图
	 */
	private boolean rectAble;
	/**
	 * true,圆形画图
	 */
	private boolean circleAble;
	/**
	 * Set by the save button; once true, PaintView ignores every touch and stops drawing bgImage
	 * separately, and the shown code never resets it, even when newFile returns early.
	 */
	private boolean done;
	
	/**
	 * Opposite corner of the selection or rectangle, held on the outer class while the start
	 * corner lives in PaintView; initData zeroes both and calculation normalises them.
	 */
	private float endX;
	private float endY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = DrawActivity.this;
		// Must be read before PaintView is created, because its constructor decodes this file and
		// calls getWidth on the result.
		fPath = getIntent().getStringExtra("path");
		super.onCreate(savedInstanceState);
		pv = new PaintView(DrawActivity.this);
		addView();
		setContentView(frame);
		// Result code 6 is what the caller receives when the activity finishes without writing,
		// for example through the clear button or back.
		setResult(6);
	}

	private void addView() {
		// The frame stacks two full-size layers: the centred drawing view underneath and the
		// inflated button bar, pinned to the bottom, on top.
		frame = new FrameLayout(this);
		frame.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		LinearLayout llayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llayout.addView(pv);
		llayout.setGravity(Gravity.CENTER);
		frame.addView(llayout, params);
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
				R.layout.faq_draw, null);
		findViews(ll);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		ll.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		frame.addView(ll, params);
	}

	private void findViews(LinearLayout ll) {
		viewFliper = (ViewFlipper) ll.findViewById(R.id.viewFliperDraw);
		save = (Button) ll.findViewById(R.id.faq_draw_save);
		cut = (Button) ll.findViewById(R.id.faq_draw_cut);
		clear = (Button) ll.findViewById(R.id.faq_draw_clear);
		out = (Button) ll.findViewById(R.id.faq_draw_out);
		cope = (Button) ll.findViewById(R.id.faq_draw_cut_cope);
		save.setOnClickListener(this);
		cut.setOnClickListener(this);
		clear.setOnClickListener(this);
		out.setOnClickListener(this);
		cope.setOnClickListener(this);
		// Starts with the cut button visible; cut presses and touches swap it for cope, and
		// releasing a cut drag swaps it back.
		cut.setVisibility(View.VISIBLE);
		cope.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// The same object serves as PaintView's background after onSizeChanged, so it is released
		// only when the activity is destroyed.
		if (bitmap != null) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait after any configuration change that reaches this method.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖向
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 保存
		case R.id.faq_draw_save:
			// Blocks further touches before cropping so the selection can no longer change;
			// newFile(false) then crops to the selection and writes the file.
			done = true;
			viewFliper.setDisplayedChild(1);
			newFile(false);
			break;
		// 截图
		case R.id.faq_draw_cut:
		case R.id.faq_draw_cut_cope:
			cut.setVisibility(View.GONE);
			cope.setVisibility(View.VISIBLE);
			// Cut mode is entered only once: this zeroes the selection corners and turns off
			// circle mode, while a cut already in progress keeps its corners.
			if (!cutState) {
				pv.initData();
				cutState = true;
				if (circleAble) {
					circleAble = false;
				}
			}
			break;
		// 清空
		case R.id.faq_draw_clear:
			// Leaves without writing anything, so the caller gets the result code 6 set in
			// onCreate.
			finish();
			break;
		// 导出
		case R.id.faq_draw_out:
			// Writes the whole visible view, strokes included, rather than a selection, then
			// returns the path to the caller.
			saveToFile();
			Intent data = new Intent(DrawActivity.this, DrawActivity.class);
			data.putExtra("path", fPath);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void saveToFile() {

		OutputStream fOut = null;
		File file = new File(fPath);
		// A failing createNewFile is ignored because opening the stream below also creates the
		// file, and that is the step whose failure aborts.
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (Exception e) {
		}
		try {
			fOut = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Enabling the cache and invalidating lets getDrawingCache render the view's current
		// content, which is then written as a JPEG at quality 98.
		pv.setDrawingCacheEnabled(true);
		pv.invalidate();
		pv.getDrawingCache();
		pv.getDrawingCache()
				.compress(Bitmap.CompressFormat.JPEG, 98, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
		}
		// Asks the media scanner to index the written image.
		new SingleMediaScanner(getApplicationContext(), file);

	}

	/**
	 * Called only with false in the shown code: that branch crops the view to the cut selection,
	 * makes the crop the new background, writes it over fPath and finishes with RESULT_OK. The
	 * true branch only takes the view's drawing cache as the background, without writing.
	 */
	private void newFile(boolean done) {
		if (done) {
			pv.setDrawingCacheEnabled(true);
			pv.invalidate();

			if (pv.getDrawingCache() != null) {
				pv.bgImage = pv.getDrawingCache();
			}
			bitmap = pv.bgImage;
			pv.invalidate();
		} else {
			try {
				// A zero-size selection yields null and ends here without writing; the crop is
				// then computed a second time for the assignment.
				if (pv.getCutBitmap() == null) {
					return;
				}
				pv.bgImage = pv.getCutBitmap();
			} catch (Exception e) {
				// createBitmap throws when the crop rectangle falls outside the cached bitmap,
				// which is reported to the user as the crop exceeding the frame.
				e.printStackTrace();
				Toast.makeText(context, "裁剪超出边框", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Repaints the off-screen bitmap white with the crop at its top-left corner,
			// discarding the strokes drawn so far.
			pv.clear();
			pv.invalidate();

			OutputStream fOut = null;
			File file = new File(fPath);
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
				fOut = new FileOutputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Only the cropped background is written here, not the view's drawing cache.
			if (pv.getDrawingCache() != null) {
				pv.bgImage.compress(
						Bitmap.CompressFormat.JPEG, 98, fOut);
			}
			try {
				fOut.flush();
				fOut.close();
				Intent data = new Intent(DrawActivity.this,
						DrawActivity.class);
				data.putExtra("path", fPath);
				setResult(RESULT_OK, data);
				finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drawing surface sized exactly to the scaled photo; onMeasure reports windowX by windowY
	 * whatever the parent offers.
	 */
	private class PaintView extends View {
		private Bitmap bgImage;
		/**
		 * Off-screen layer holding the background and every finished stroke or shape; canvas draws
		 * into it.
		 */
		private Bitmap bmp;
		private int colour;
		private Canvas canvas;
		private Paint bmpPaint;
		private Path path;
		private Paint paint;
		private float mX, mY, radius;
		/**
		 * Minimum movement in pixels, on either axis, before a new curve segment is added.
		 */
		private static final float TOUCH_TOLERANCE = 0.8f;
		private int windowX;
		private int windowY;
		@SuppressWarnings("unused")
		private Context context;
		/**
		 * Start corner of the selection or rectangle, and the circle centre.
		 */
		private float startX;
		private float startY;

		private PaintView(Context c) {
			super(c);
			setDrawingCacheEnabled(true); // 启用cache
			context = c;
			colour = Color.RED;
			path = new Path();
			bmpPaint = new Paint();
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(colour);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);

			Display display = ((Activity) c).getWindowManager()
					.getDefaultDisplay();
			bitmap = BitmapFactory.decodeFile(fPath);
			int dw = display.getWidth();
			int dh = display.getHeight();
			int bdw = bitmap.getWidth();
			int bdh = bitmap.getHeight();
			float heightRatio = (float) bdh / (float) dh;
			float widthRatio = (float) bdw / (float) dw;
			// When both sides are smaller than the display, the photo keeps its size; otherwise it
			// is divided by the larger ratio so it just fits. A 2000×1000 photo on a 1000×1600
			// display gives ratios 2.0 and 0.625, so it becomes 1000×500.
			if (heightRatio < 1 && widthRatio < 1) {
				windowX = bdw;
				windowY = bdh;
			} else {
				float ratio = heightRatio > widthRatio ? heightRatio
						: widthRatio;
				windowX = (int) (bdw * (1 / ratio));
				windowY = (int) (bdh * (1 / ratio));
				bitmap = Bitmap.createScaledBitmap(bitmap, windowX, windowY,
						true);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The size passed by the system is ignored; both bitmaps use windowX by windowY,
			// matching onMeasure.
			super.onSizeChanged(windowX, windowY, oldw, oldh);
			bgImage = Bitmap.createBitmap(windowX, windowY,
					Bitmap.Config.ARGB_8888);
			bmp = Bitmap.createBitmap(windowX, windowY,
					Bitmap.Config.ARGB_8888);
			// 画图的画板

			canvas = new Canvas(bmp);
			// The blank bitmap just created is replaced by the scaled photo, which clear then
			// paints into bmp.
			bgImage = bitmap;
			clear();
			invalidate();
		}

		/**
		 * Resets the selection to a zero-size rectangle at the origin, so saving without any drag
		 * makes getCutBitmap return null.
		 */
		private void initData() {
			startX = 0;
			// 截图区域的左上角的Y坐标
			startY = 0;

			endX = 0;
			// 截图区域的右下角的Y坐标
			endY = 0;
		}

		private void touchStart(float x, float y) {
			path.reset();
			path.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touchUp() {
			// Ends the smoothed curve at the last point and commits it into bmp so it survives,
			// then clears the live path.
			path.lineTo(mX, mY);
			canvas.drawPath(path, paint);
			path.reset();
		}

		private void touchMove(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Each segment curves through the previous point to the midpoint of the previous
				// and new points, which smooths the stroke; from (0,0) to (10,4) the segment ends
				// at (5,2).
				path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();

			if (done) {
				return true;
			}
			switch (e.getAction()) {

			// 按下
			case MotionEvent.ACTION_DOWN:
				cut.setVisibility(View.GONE);
				cope.setVisibility(View.VISIBLE);
				if (!cutState && !rectAble && !circleAble) {
					touchStart(x, y);
					// Moving by exactly the tolerance right after the press adds a segment, so a
					// tap without movement still leaves a dot.
					touchMove(x + TOUCH_TOLERANCE, y + TOUCH_TOLERANCE);
				} else {
					startX = e.getX();
					startY = e.getY();
					// A rectangle starts with zero size, so the live outline does not stretch from
					// an old corner.
					if (rectAble) {
						endX = startX;
						endY = startY;
					}
				}
				invalidate();
				break;

			// 移动
			case MotionEvent.ACTION_MOVE:
				if (!cutState && !rectAble && !circleAble) {
					touchMove(x, y);
				} else {
					endX = e.getX();
					endY = e.getY();
					if (circleAble) {
						// Radius is the distance from the press point; a drag from (0,0) to (3,4)
						// gives 5.
						radius = (float) Math.sqrt(Math.abs(startX - endX)
								* Math.abs(startX - endX)
								+ Math.abs(endY - startY)
								* Math.abs(endY - startY));
					}
				}
				invalidate();
				break;

			// 抬起
			case MotionEvent.ACTION_UP:
				if (!cutState && !rectAble && !circleAble) {
					touchUp();
				} else {
					endX = e.getX();
					endY = e.getY();
					if (cutState) {
						cut.setVisibility(View.VISIBLE);
						cope.setVisibility(View.GONE);
						cut.setBackgroundResource(R.drawable.btn_normal);
					}
					if (rectAble) {
						// Shapes are committed into bmp only on release; until then onDraw shows
						// them as a live outline.
						canvas.drawRect(startX, startY, endX, endY, paint);
					}
					if (circleAble) {
						canvas.drawCircle(startX, startY, radius, paint);
						radius = 0;
					}
				}
				invalidate();
				break;
			default:
				break;
			}
			return true;
		}

		protected void clear() {
			path = new Path();
			// Wipes bmp to white and redraws the background, dropping earlier strokes; the path is
			// replaced so no partial stroke remains.
			canvas.drawColor(Color.WHITE);
			if (bgImage != null) {
				canvas.drawBitmap(bgImage, 0, 0, null);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			// After save the background is no longer drawn separately, since bmp already contains
			// it.
			if (!done) {
				canvas.drawBitmap(bgImage, 0, 0, bmpPaint);
			}
			canvas.drawBitmap(bmp, 0, 0, bmpPaint); // draw an
														// image(bitmap),
			canvas.drawPath(path, paint);
			// The selection or rectangle in progress is drawn with the stroke paint onto the
			// screen only, never into bmp.
			if (cutState || rectAble) {
				canvas.drawRect(startX, startY, endX, endY, paint);
			}
			if (circleAble) {
				canvas.drawCircle(startX, startY, radius, paint);
			}
		}

		/**
		 * Leaves cut mode and normalises the selection, then crops the drawing cache when both
		 * sides exceed 10 pixels. A zero-size selection returns null; any other small one shows a
		 * toast and returns the uncropped cache.
		 */
		public Bitmap getCutBitmap() throws Exception {
			setDrawingCacheEnabled(true);
			invalidate();
			Bitmap b = getDrawingCache();
			cutState = false;
			calculation();
			if ((Math.abs((int) (endX - startX)) > 10 && Math
					.abs((int) (endY - startY)) > 10)) {
				// A selection from (100,50) to (400,250) on a 480×640 cache gives width 300 and
				// height 200.
				int width = jisuan(b.getWidth(), startX, endX);
				int heith = jisuan(b.getHeight(), startY, endY);
				b = Bitmap.createBitmap(b, (int) startX, (int) startY,
						width, heith);
			} else if (startX - endX == 0 && startY - endY == 0) {
				b = null;
			} else {
				Toast.makeText(DrawActivity.this, "区域太小,请重新选择",
						Toast.LENGTH_SHORT).show();
			}
			return b;
		}

		/**
		 * Returns the selection span, or the distance from the start to the bitmap edge when the
		 * span exceeds the bitmap size; b = 480, start 100, end 400 gives 300.
		 */
		private int jisuan(int b, float startX, float endX) {
			return Math.abs((int) (startX - endX)) > b ? Math
					.abs((int) (b - startX)) : Math
					.abs((int) (startX - endX));
		}

		/**
		 * Swaps corners so start is top-left and end is bottom-right, then clamps end to the view
		 * size; a drag from (300,200) to (50,900) on a 480×640 view becomes (50,200) to (300,640).
		 */
		private void calculation() {
			if (endX < startX) {
				float x = endX;
				endX = startX;
				startX = x;
			}
			if (endY < startY) {
				float y = endY;
				endY = startY;
				startY = y;
			}
			endX = endX > windowX ? windowX : endX;
			endY = endY > windowY ? windowY : endY;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(windowX, windowY);
		}
	}

	/**
	 * 
	 * 通知媒体库扫描保存的图片
	 * 
	 */
	private class SingleMediaScanner implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		/**
		 * Connects on construction; the scan starts once the connection is up, and the connection
		 * closes when the scan completes.
		 */
		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}
	}

}
