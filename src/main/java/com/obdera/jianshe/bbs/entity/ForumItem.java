/*
 * Adds the owning section's id to the id and title inherited from BoardItem.
 */
package com.obdera.jianshe.bbs.entity;

/**
 * 分区下的版块.
 */
public class ForumItem extends BoardItem {
	private int boardId;

	public int getBoardId() {
		return boardId;
	}

	public void setBoardId(int boardId) {
		this.boardId = boardId;
	}
}
