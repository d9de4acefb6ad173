/*
 * Shows the image whose address arrives in the "imgUrl" extra. onCreate fetches it through
 * ImageHelper on the shared pool, then returns to the UI thread to show the bitmap, or a
 * network-error toast when it is null. The cancel button just finishes the activity.
 */
package com.obdera.jianshe.bbs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.lib.view.MyToast;

/**
 * 看帖时点开的图片 (extra "imgUrl"), 下载到图片缓存后显示.
 */
public class ImageAct extends BaseAct {
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageact);
		image = (ImageView) findViewById(R.id.image);
		findViewById(R.id.cancelImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		final String url = getIntent().getStringExtra("imgUrl");
		// The fetch may download over the network, so it runs off the main thread; the ImageView
		// is touched only inside runOnUiThread.
		Manager.threadPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = ImageHelper.getBitmap(ImageAct.this, url);
				runOnUiThread(new Runnable() {
					public void run() {
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						} else {
							MyToast.show(ImageAct.this, R.string.bbs_net_error);
						}
					}
				});
			}
		});
	}
}
