/*
 * Supplies the 58 emoji faces to a grid. Position p maps to the drawable R.drawable.f001 + p and
 * to the text code "[fNNN]" with p + 1 padded to three digits. getView puts that code in the
 * image's tag for whoever inserts it.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdera.jianshe.bbs.R;

/**
 * 表情f001到f058. getItemId是表情的drawable id, 图片的tag是插入文字的表情代码.
 */
public class GridViewFaceAdapter extends BaseAdapter {
	private static final int COUNT = 58;
	private LayoutInflater factory;

	public GridViewFaceAdapter(Context context) {
		factory = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 gives "[f001]" and position 57 gives "[f058]", matching the COUNT of 58.
		return String.format("[f%03d]", position + 1);
	}

	@Override
	public long getItemId(int position) {
		// res/values/public.xml keeps f001..f058 on consecutive ids.
		return R.drawable.f001 + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated only when the grid has none to recycle; a reused row gets its
			// image and tag overwritten below.
			convertView = factory.inflate(R.layout.face_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.face_item_img);
		img.setImageResource((int) getItemId(position));
		img.setTag(getItem(position));
		return convertView;
	}
}
