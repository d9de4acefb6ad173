package com.obdera.jianshe.bbs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 帖子列表里的一项, 随列表经Intent交给ArticleAct.
 */
public class TopicItem implements Parcelable {
	private int topicId;
	private int forumId;
	private int uid;
	private String nickName;
	private String topicTitle;
	private String addTime;
	private int lastUid;
	private String lastNickName;
	private String lastTime;
	private int views;
	private int replies;
	private int top;
	private String imgUrl;
	private int tag;

	public TopicItem() {
	}

	/**
	 * Must read fields in exactly the order and types writeToParcel writes them; a mismatch shifts
	 * every later field.
	 */
	private TopicItem(Parcel in) {
		topicId = in.readInt();
		forumId = in.readInt();
		uid = in.readInt();
		nickName = in.readString();
		topicTitle = in.readString();
		addTime = in.readString();
		lastUid = in.readInt();
		lastNickName = in.readString();
		lastTime = in.readString();
		views = in.readInt();
		replies = in.readInt();
		top = in.readInt();
		imgUrl = in.readString();
		tag = in.readInt();
	}

	/**
	 * Writes every field, ints and strings interleaved. writeString accepts null, so a missing
	 * imgUrl or nickname survives the trip as null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(topicId);
		out.writeInt(forumId);
		out.writeInt(uid);
		out.writeString(nickName);
		out.writeString(topicTitle);
		out.writeString(addTime);
		out.writeInt(lastUid);
		out.writeString(lastNickName);
		out.writeString(lastTime);
		out.writeInt(views);
		out.writeInt(replies);
		out.writeInt(top);
		out.writeString(imgUrl);
		out.writeInt(tag);
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this static field; the framework uses it to rebuild items when an Intent
	 * delivers them.
	 */
	public static final Parcelable.Creator<TopicItem> CREATOR = new Parcelable.Creator<TopicItem>() {
		public TopicItem createFromParcel(Parcel in) {
			return new TopicItem(in);
		}

		// Used when a whole array of topics is read back from a parcel.
		public TopicItem[] newArray(int size) {
			return new TopicItem[size];
		}
	};

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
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

	public int getLastUid() {
		return lastUid;
	}

	public void setLastUid(int lastUid) {
		this.lastUid = lastUid;
	}

	public String getLastNickName() {
		return lastNickName;
	}

	public void setLastNickName(String lastNickName) {
		this.lastNickName = lastNickName;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
