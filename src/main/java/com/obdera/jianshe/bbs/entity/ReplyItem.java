/*
 * Plain holder for one reply: its post, topic and user ids, two parent ids, the author's nickname,
 * the content and two time strings. Values are read through getters; only some fields also have
 * setters here.
 */
package com.obdera.jianshe.bbs.entity;

/**
 * 一条回帖.
 */
public class ReplyItem {
	private int postId;
	private int topicId;
	private int parentId;
	private int parentPostId;
	private int uid;
	private String nickName;
	private String replyContent;
	private String addTime;
	private String updateTime;

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getParentId() {
		return parentId;
	}

	public int getParentPostId() {
		return parentPostId;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}
