/*
 * Mutable holder for one forum topic: its id and forum id, the author's ssouid, title, body text,
 * add time kept as a string, and integer verify, view and post counters. Each field is read and
 * written only through a plain getter and setter, with no checks or conversion.
 */
package com.obdera.jianshe.bbs.entity;

public class TopicContent {

	private int verify;

	private int views;

	private int topicId;

	private String ssouid;

	private String topicTitle;

	private String addTime;

	private int forumId;

	/**
	 * Starts as an empty string rather than null, so a topic whose body was never set still reads
	 * back as "".
	 */
	private String topicContent = "";

	private int postCount;

	public int getVerify() {
		return verify;
	}

	public void setVerify(int verify) {
		this.verify = verify;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public String getSsouid() {
		return ssouid;
	}

	public void setSsouid(String ssouid) {
		this.ssouid = ssouid;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public String getTopicContent() {
		return topicContent;
	}

	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}

	public int getPostCount() {
		return postCount;
	}

	public void setPostCount(int postCount) {
		this.postCount = postCount;
	}

}
