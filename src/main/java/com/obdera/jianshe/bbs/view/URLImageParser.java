/*
 * Supplies images for HTML shown in a TextView. getDrawable returns an empty placeholder at once
 * and loads the bitmap on the shared pool. Back on the view's thread it fills the placeholder and
 * resets the same text so the layout makes room for the image.
 */
package com.obdera.jianshe.bbs.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.common.Manager;

/**
 * 回帖中的图片: 先返回空白, 从图片缓存(或下载)取得后重设TextView的文字以显示它.
 */
public class URLImageParser implements Html.ImageGetter {
	private final TextView textView;

	public URLImageParser(TextView textView) {
		this.textView = textView;
	}

	@Override
	public Drawable getDrawable(final String source) {
		// Starts with zero bounds and draws nothing, so the text lays out as if no image were
		// there.
		final URLDrawable drawable = new URLDrawable();
		Manager.threadPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = ImageHelper.getBitmap(textView.getContext(), source);
				// On a failed load the placeholder simply stays empty.
				if (bitmap != null) {
					textView.post(new Runnable() {
						public void run() {
							drawable.set(bitmap);
							// Setting the same text again makes the TextView lay out anew, which
							// picks up the placeholder's new size.
							textView.setText(textView.getText());
						}
					});
				}
			}
		});
		return drawable;
	}

	private class URLDrawable extends BitmapDrawable {
		private Drawable image;

		void set(Bitmap bitmap) {
			if (bitmap != null) {
				image = new BitmapDrawable(textView.getResources(), bitmap);
				image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// Copying the image's bounds makes the span reserve the bitmap's pixel size, for
				// example 200 by 150 for a 200x150 image.
				setBounds(image.getBounds());
			}
		}

		@Override
		public void draw(Canvas canvas) {
			if (image != null) {
				image.draw(canvas);
			}
		}
	}
}
