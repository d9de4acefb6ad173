/*
 * Plain id and title of a forum section. MyPlateAdapter uses the id as a stable group id and the
 * title as the row text.
 */
package com.obdera.jianshe.bbs.entity;

/**
 * 论坛分区.
 */
public class BoardItem {
	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
