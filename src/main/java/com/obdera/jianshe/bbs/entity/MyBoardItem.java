/*
 * Adds a selected flag to a section so a list can show and change its checked state.
 */
package com.obdera.jianshe.bbs.entity;

/**
 * 可选中的分区, 用于设置关注和选择版块.
 */
public class MyBoardItem extends BoardItem {
	private boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
