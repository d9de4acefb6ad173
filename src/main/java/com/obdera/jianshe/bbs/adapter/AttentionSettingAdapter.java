/*
 * Backs an expandable settings list in which each group row is a board and its child rows are that
 * board's forums, each with a checkbox. Checkbox listeners call setGroupSelectData and
 * setChildSelectData, which change the selected flags on the shared MyBoardItem and MyForumItem
 * objects and then refresh the list. A per-group select-all flag decides whether checking or
 * unchecking a group is pushed down to its forums. getAttentionForums later reads those flags,
 * writes the differences to DbHelper for the current uid, and returns the chosen forum ids.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.obdera.jianshe.bbs.ModelApplication;
import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.MyBoardItem;
import com.obdera.jianshe.bbs.entity.MyForumItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 爱好设置Adapter
 */
public class AttentionSettingAdapter extends BaseExpandableListAdapter {

	/**
	 * Keyed by group position; true means the group's checkbox still controls all its forums. Only
	 * positions 0 to size-1 of the group list at construction have an entry, so callers must pass
	 * group positions in that range.
	 */
	private HashMap<Integer, Boolean> isSelectAll = new HashMap<Integer, Boolean>();
	private ArrayList<MyBoardItem> group;// 版块
	/**
	 * Parallel to group: child.get(i) holds the forums of group.get(i), so both lists must keep
	 * the same length and order.
	 */
	private ArrayList<ArrayList<MyForumItem>> child;// 论坛
	private Context context;
	private ItemView item;
	private String uid;

	public AttentionSettingAdapter(Context context,
			ArrayList<MyBoardItem> group, ArrayList<ArrayList<MyForumItem>> child) {
		this.context = context;
		this.group = group;
		this.child = child;
		this.uid = ((ModelApplication) context.getApplicationContext())
				.getUid();
		// Every group starts in select-all mode, so the first check or uncheck of a group spreads
		// to its forums.
		this.initSelectAll(group.size());
	}

	/**
	 * 初始化全选框
	 */
	private void initSelectAll(int size) {
		for (int x = 0; x < size; x++) {
			isSelectAll.put(x, true);
		}
	}

	/**
	 * 获取选中的论坛
	 */
	public String getAttentionForums() {
		// 存临时版块
		for (MyBoardItem item : group) {
			// Boards are synced first. A selected board is inserted only if it is not already
			// stored, and an unselected one is deleted only if it is stored, so repeated calls
			// leave the tables unchanged.
			if (item.isSelected()) {
				if (!DbHelper.isBoardAttention(item.getId(), uid)) {
					DbHelper.insertMyBoard(item.getId(), uid);
				}
			} else {
				if (DbHelper.isBoardAttention(item.getId(), uid)) {
					DbHelper.deleteMyBoard(item.getId(), uid);
				}
			}
		}
		// 存临时论坛
		StringBuffer sb = new StringBuffer();
		for (ArrayList<MyForumItem> items : child) {
			for (MyForumItem item : items) {
				if (item.isSelected()) {
					// Every selected forum adds its id and a comma, whether or not it was already
					// stored.
					sb.append(item.getId()).append(",");
					if (!DbHelper.isForumAttention(item.getId(), uid)) {
						DbHelper.insertMyForum(item.getBoardId(),
								item.getId(), uid);
					}
				} else {
					if (DbHelper.isForumAttention(item.getId(), uid)) {
						DbHelper.deleteMyForum(item.getId(), uid);
					}
				}
			}
		}
		String forumIds = sb.toString();
		if (!forumIds.equals("")) {
			// Strips the trailing comma: ids 3 and 7 build "3,7,", which becomes "3,7". With
			// nothing selected the result is the empty string.
			forumIds = forumIds.substring(0, forumIds.lastIndexOf(","));
		} else {
			forumIds = "";
		}
		return forumIds;
	}

	/**
	 * 设置子项是否选中数据
	 */
	public void setChildSelectData(int groupPosition, int childPosition,
			boolean isChecked) {
		child.get(groupPosition).get(childPosition).setSelected(isChecked);
		// 如果父项全选的话就设置成不全选,否则操作第一个子项时就全选了
		if (isSelectAll.get(groupPosition)) {
			isSelectAll.put(groupPosition, false);
			// After this the group shows as unchecked while its other forums keep their own state.
			group.get(groupPosition).setSelected(false);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 设置父项是否选中数据
	 */
	public void setGroupSelectData(int groupPosition, boolean isChecked) {
		group.get(groupPosition).setSelected(isChecked);
		// Checking a group always sets every forum in it and turns select-all back on. Unchecking
		// clears the forums only while select-all is still true.
		if (isChecked || isSelectAll.get(groupPosition)) {
			List<MyForumItem> myForumItems = child.get(groupPosition);
			for (MyForumItem item : myForumItems) {
				item.setSelected(isChecked);
			}
			if (isChecked) {
				isSelectAll.put(groupPosition, true);
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (null != child) {
			return child.get(groupPosition).get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so each bind starts
		// with no listener attached.
		convertView = factory.inflate(R.layout.setting_attention_child, null);
		item = new ItemView();

		// 标题
		item.titleTextView = (TextView) convertView
				.findViewById(R.id.childTitleTextView);
		// 选择框
		item.selectCheckBox = (CheckBox) convertView
				.findViewById(R.id.childCheck);

		// 得到子项对应的数据
		MyForumItem forum = child.get(groupPosition).get(childPosition);

		item.titleTextView.setText(forum.getTitle());
		// The state is set before the listener is attached, so binding the row does not call
		// setChildSelectData.
		item.selectCheckBox.setChecked(forum.isSelected());
		item.selectCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setChildSelectData(groupPosition, childPosition,
								isChecked);
					}
				});
		return convertView;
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
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return group.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {

		// 得到父项对应的数据
		MyBoardItem board = group.get(groupPosition);

		convertView = LayoutInflater.from(context).inflate(
				R.layout.setting_attention_group, null);

		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.groupTitleTextView);
		CheckBox selectCheckBox = (CheckBox) convertView
				.findViewById(R.id.groupCheck);

		titleTextView.setText(board.getTitle());
		// Group rows are also inflated fresh, and the check state is applied before the listener,
		// so binding fires no callback.
		selectCheckBox.setChecked(board.isSelected());

		selectCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setGroupSelectData(groupPosition, isChecked);
					}
				});
		return convertView;
	}

	public class ItemView {
		public TextView titleTextView;
		public CheckBox selectCheckBox;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
