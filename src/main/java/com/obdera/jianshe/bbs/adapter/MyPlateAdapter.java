/*
 * Feeds an expandable list with sections as groups and their forums as children. group and child
 * are parallel lists: child.get(i) must hold the forums of group.get(i), and every lookup indexes
 * both. Ids come from the entities' getId, and views are recycled from convertView when the list
 * offers one.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.entity.BoardItem;
import com.obdera.jianshe.bbs.entity.ForumItem;

import java.util.List;

/**
 * 论坛分区(组)和版块(子项)的列表.
 */
public class MyPlateAdapter extends BaseExpandableListAdapter {
	private LayoutInflater factory;
	private List<? extends BoardItem> group;
	/**
	 * Must have at least as many inner lists as group has entries, or getChildrenCount and
	 * getChild throw for the later groups.
	 */
	private List<? extends List<? extends ForumItem>> child;

	public MyPlateAdapter(Context context, List<? extends BoardItem> group,
			List<? extends List<? extends ForumItem>> child) {
		this.factory = LayoutInflater.from(context);
		this.group = group;
		this.child = child;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The int entity id widens to long. hasStableIds below relies on these ids being unique
		// among groups and unchanged for the same item.
		return group.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group rows are reused across positions, so the title and arrow are always reset below.
		if (convertView == null) {
			convertView = factory.inflate(R.layout.plate_group_item, null);
		}
		((TextView) convertView.findViewById(R.id.groupTitleTextView))
				.setText(group.get(groupPosition).getTitle());
		((ImageView) convertView.findViewById(R.id.down_icon))
				.setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = factory.inflate(R.layout.plate_child_item, null);
		}
		((TextView) convertView.findViewById(R.id.childTitleTextView))
				.setText(child.get(groupPosition).get(childPosition).getTitle());
		// Only the title is set; child rows carry no arrow or selection state.
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets the list deliver child clicks, which the picker and forum list
		// depend on.
		return true;
	}
}
