/*
 * Wraps the forum's web interfaces: each method sends a GET or POST through the shared
 * Manager.client, then parses the XML reply with an anonymous SaxHandler subclass that fills a
 * ResponseMessage. Inside each handler, startElement empties the shared text buffer and creates
 * the container object when its opening tag arrives. endElement copies the buffered text into the
 * current object and passes the finished object to setObj at the container's closing tag. The
 * parsers therefore rely on element order, with containers opening before their children.
 * initForums instead writes boards and forums to DbHelper and reports only success, while every
 * other method returns the ResponseMessage or null.
 */
package com.obdera.jianshe.bbs.service;

import android.content.ContentValues;
import android.util.Log;

import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.BoardItem;
import com.obdera.jianshe.bbs.entity.ForumItem;
import com.obdera.jianshe.bbs.entity.ReplyItem;
import com.obdera.jianshe.bbs.entity.TopicContent;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.net.HttpClient;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.net.SaxHandler;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.update.Update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BbsService {
	/**
	 * The single shared instance, created by getInstance on its first call.
	 */
	private static BbsService instance;

	/**
	 * Callers share one BbsService, which keeps no request state of its own; all per-request state
	 * lives in the handler objects created inside each method.
	 */
	public static BbsService getInstance() {
		if (instance == null)
			instance = new BbsService();
		return instance;
	}

	// ------------------------------------------------------------------
	/**
	 * 登录获取sid
	 */
	public ResponseMessage login(String mid,String username, String password) {
		// The pkey is an MD5 digest of username, login domain, password, "android" and a fixed
		// salt string, joined in that order with no separators. Changing any piece or the order
		// changes the digest.
		String pkey = MD5.getMD5(username + Config.getLoginDomain() + password
				+ "android" + "YOUR_LOGIN_SALT");
		// Seven form fields are posted. The plain password travels alongside its digest, and
		// "android" is sent both inside the digest and as memberlevel.
		int statusCode = Manager.client.methodPost(
				Config.getLoginInterface(), new BasicNameValuePair("mid", mid),
				new BasicNameValuePair("username", username),
				new BasicNameValuePair("passwd", password),
				new BasicNameValuePair("pkey", pkey),
				new BasicNameValuePair("domain", Config.getLoginDomain()),
				new BasicNameValuePair("memberlevel", "android"),
				new BasicNameValuePair("memberkey", "YOUR_MEMBER_KEY")
				);
		ResponseMessage rm = new ResponseMessage(statusCode);
		// Unlike the other calls, login parses the reply without checking for status 200. A null
		// result comes only from a parse result other than SAX_OK.
		int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
			// Fields are stored into the ContentValues created by the most recent ret opening tag,
			// and that object is attached to the ResponseMessage at its closing tag.
			ContentValues cv = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// Emptying the buffer at every opening tag means the text read at a closing tag
				// holds only content that came after the last opening tag.
				text.delete(0, text.length());
				if (localName.equals("ret")) {
					cv = new ContentValues();
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if (localName.equals("code")) {
					// Integer.parseInt is used here instead of StringUtils.toInt, so a non-numeric
					// code throws NumberFormatException instead of falling back to a default.
					cv.put("code",
							Integer.parseInt(text.toString()));
				} else if (localName.equals("sid")) {
					cv.put("sid", text.toString());
				}else if(localName.equals("ret")){
					this.responseMessage.setObj(cv);
				}else if(localName.equals("ssouid")){
					cv.put("ssouid", text.toString());
				}

			}
		});
		// Any parse result other than SAX_OK discards the whole response and returns null.
		if (res != HttpClient.SAX_OK) {
			rm = null;
		}
		return rm;
	}

	// ------------------------------------------------------------------
	/**
	 * 获取用户是否注册信息
	 */
	public ResponseMessage getProfileStatus(final Map<String, String> map) {
		// The caller's map is passed straight to methodGet as the request parameters.
		int statusCode = Manager.client.methodGet(Config.getProfileUrl(), map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		// On any status other than NET_SUCCESS the method returns null, so the caller cannot see
		// which status code came back.
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				// This field hides the method's map parameter. It collects status, uid and
				// nickname as raw strings.
				HashMap<String, String> map;

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					text.delete(0, text.length());
					if (localName.equals("ret")) {
						map = new HashMap<String, String>();
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					if (localName.equals("status")) {
						map.put("status", text.toString());
					} else if (localName.equals("uid")) {
						map.put("uid", text.toString());
					} else if (localName.equals("nickname")) {
						map.put("nickname", text.toString());
					} else if (localName.equals("ret")) {
						this.responseMessage.setObj(map);
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}

	// ------------------------------------------------------------------
	/**
	 * 用户注册
	 */
	public ResponseMessage register(final Map<String, String> map) {
		// Each map entry is copied into a BasicNameValuePair array sized to map.size(), in the
		// map's iteration order. An empty map posts no fields.
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		BasicNameValuePair[] params = new BasicNameValuePair[map.size()];
		int count = 0;
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			BasicNameValuePair bvp = new BasicNameValuePair(entry.getKey(),
					entry.getValue());
			params[count] = bvp;
			count++;
		}
		int statusCode = Manager.client.methodPost(
				Config.getRegisterInterface(), params);
		ResponseMessage rm = new ResponseMessage(statusCode);
		// As in login, the reply is parsed whatever the HTTP status, and only the parse result
		// decides whether null is returned.
		int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
			ContentValues cv = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				text.delete(0, text.length());
				if (localName.equals("ret")) {
					cv = new ContentValues();
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if (localName.equals("code")) {
					// A non-numeric code throws NumberFormatException here as well, because
					// parseInt has no fallback.
					cv.put("code",
							Integer.parseInt(text.toString()));
				} else if (localName.equals("msg")) {
					cv.put("msg", text.toString());
				}else if(localName.equals("ret")){
					this.responseMessage.setObj(cv);
				}

			}
		});
		if (res != HttpClient.SAX_OK) {
			rm = null;
		}
		return rm;
	}

	// ------------------------------------------------------------------
	/**
	 * 获取帖子列表
	 */
	public ResponseMessage getPostList(final Map<String, String> map,
			final int type) {
		// The type argument is not sent to the server. It is only stamped onto each parsed
		// TopicItem as its tag, so callers can tell apart lists fetched for different purposes.
		int statusCode = Manager.client.methodGet(Config.getPostListUrl(), map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				// items is created at the topics opening tag and topicItem at each topic opening
				// tag. The handler's callbacks fill them until their closing tags.
				ArrayList<TopicItem> items;
				TopicItem topicItem;

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {

					if (localName.equals("topics")) {
						this.responseMessage.setObj(items);
					} else if (localName.equals("status")) {
						// Status is read with -1 as the fallback, while nums and the numeric topic
						// fields use 0.
						this.responseMessage.setStatus(StringUtils.toInt(
								text.toString(), -1));
					} else if (localName.equals("nums")) {
						this.responseMessage.setNums(StringUtils.toInt(
								text.toString(), 0));
					} else if (localName.equals("msg")) {
						this.responseMessage.setMessage(text.toString());
					} else if (localName.equals("topic")) {
						// The TopicItem is appended only at its closing tag, after all its child
						// elements have been written into it.
						items.add(topicItem);
					}else if(localName.equals("topicid")){
						topicItem.setTopicId(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("forumid")){
						topicItem.setForumId(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("uid")){
						topicItem.setUid(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("nickname")){
						topicItem.setNickName(text.toString());
					}else if(localName.equals("topictitle")){
						topicItem.setTopicTitle(text.toString());
					}else if(localName.equals("addtime")){
						topicItem.setAddTime(text.toString());
					}else if(localName.equals("lastuid")){
						topicItem.setLastUid(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("lastnickname")){
						topicItem.setLastNickName(text.toString());
					}else if(localName.equals("lasttime")){
						topicItem.setLastTime(text.toString());
					}else if(localName.equals("views")){
						topicItem.setViews(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("replies")){
						topicItem.setReplies(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("top")){
						topicItem.setTop(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("image_url")){
						topicItem.setImgUrl(text.toString());
					}
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// The buffer is cleared before the element checks, just as in the other
					// handlers.
					text.delete(0, text.length());
					if (localName.equals("topics")) {
						items = new ArrayList<TopicItem>();
					} else if (localName.equals("topic")) {
						topicItem = new TopicItem();
						// The tag is set when the item is created, so it is in place even if the
						// reply carries no other fields for that topic.
						topicItem.setTag(type);
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}
	
	

	// ------------------------------------------------------------------
	/**
	 * 获取帖子内容
	 */
	public ResponseMessage getTopicContent(final Map<String, String> map) {
		// The topic id comes from the request map rather than from the reply, because this handler
		// reads no topicid element. A missing or non-numeric value gives 0.
		int topicId=StringUtils.toInt(map.get("topicid"), 0);
		int statusCode = Manager.client.methodGet(Config.getTopicContentUrl(),
				map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				TopicContent topicContent;
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
					if(localName.equals("ret")){
						topicContent = new TopicContent();
						// Each TopicContent is created at the ret opening tag and given the
						// request's topic id straight away.
						topicContent.setTopicId(topicId);
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					// A missing or non-numeric status falls back to -1, and it is written to the
					// ResponseMessage rather than to the TopicContent.
					if (localName.equals("status")) {
						this.responseMessage.setStatus(StringUtils.toInt(
								text.toString(), -1));
					}else if(localName.equals("ret")){
						this.responseMessage.setObj(topicContent);
					}else if(localName.equals("content")){
						topicContent.setTopicContent(text.toString());
					}else if(localName.equals("addtime")){
						topicContent.setAddTime(text.toString());
					}else if(localName.equals("views")){
						topicContent.setViews(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("postcount")){
						topicContent.setPostCount(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("verify")){
						topicContent.setVerify(StringUtils.toInt(
								text.toString(), 0));
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}

	// ------------------------------------------------------------------
	/**
	 * 回复和发表帖子
	 */
	public ResponseMessage postTopic(final Map<String, String> map) {
		// This copies the map into form parameters in the same way as register.
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		BasicNameValuePair[] params = new BasicNameValuePair[map.size()];
		int count = 0;
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			BasicNameValuePair bvp = new BasicNameValuePair(entry.getKey(),
					entry.getValue());
			params[count] = bvp;
			count++;
		}
		// One call handles both replies and new topics. Whatever fields the caller put in the map
		// are posted unchanged.
		int statusCode = Manager.client.methodPost(Config.getPostUrl(), params);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				HashMap<String, String> map;

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
					if (localName.equals("ret")) {
						map = new HashMap<String, String>();
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					// Status, topicid, postid and postcount are kept as raw strings in the
					// handler's map, so callers must convert them. The msg element goes to the
					// ResponseMessage message instead.
					if (localName.equals("status")) {
						map.put("status", text.toString());
					} else if (localName.equals("topicid")) {
						map.put("topicid", text.toString());
					} else if (localName.equals("postid")) {
						map.put("postid", text.toString());
					} else if (localName.equals("postcount")) {
						map.put("postcount",
								text.toString());
					} else if (localName.equals("ret")) {
						this.responseMessage.setObj(map);
					}else if(localName.equals("msg")){
						this.responseMessage.setMessage(text.toString());
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}
	
	// ------------------------------------------------------------------
	/**
	 * Webatc客户反馈
	 */
	public ResponseMessage feedBack(final Map<String, String> map) {
		// This copies the map into form parameters in the same way as register.
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		BasicNameValuePair[] params = new BasicNameValuePair[map.size()];
		int count = 0;
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			BasicNameValuePair bvp = new BasicNameValuePair(entry.getKey(),
					entry.getValue());
			params[count] = bvp;
			count++;
		}
		int statusCode = Manager.client.methodPost(Config.getResponseUrl(), params);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					// Status falls back to 0 here, unlike the -1 used in getPostList and
					// getTopicContent.
					if (localName.equals("status")) {
						// The raw status and msg are written to the log at error level under the
						// tag "webatc".
						Log.e("webatc", "status="+text.toString());
						this.responseMessage.setStatus(StringUtils.toInt(
								text.toString(), 0));
					}else if(localName.equals("msg")){
						Log.e("webatc", "msg="+text.toString());
						this.responseMessage.setMessage(text.toString());
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}
	// ------------------------------------------------------------------
	/**
	 * 初始化forums
	 */
	public boolean initForums(final Map<String, String> map) {
		// The forum list is fetched with the caller's map as parameters. The parse stores rows as
		// a side effect rather than building a result object.
		int statusCode = Manager.client.methodGet(Config.getForumsUrl(), map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		boolean isInit = false;
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				BoardItem boardItem;
				ForumItem forumItem;
				// boardId carries the value of the most recent boardid element across callbacks.
				// For example, board 3 followed by forums 10 and 11 stores both forums with board
				// id 3.
				int boardId;

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					if (localName.equals("board")) {
						// Rows are inserted as each closing tag arrives, so a parse that fails
						// partway leaves the earlier rows stored while the method returns false.
						DbHelper.insertBoard(boardItem);
					} else if (localName.equals("forum")) {
						DbHelper.insertForums(forumItem);
					} else if (localName.equals("boardid")) {
						boardId = StringUtils.toInt(text.toString(), 0);
						boardItem.setId(boardId);
					} else if (localName.equals("boardtitle")) {
						boardItem.setTitle(text.toString());
					} else if (localName.equals("forumid")) {
						forumItem.setId(StringUtils.toInt(text.toString(), 0));
					} else if (localName.equals("forumtitle")) {
						forumItem.setTitle(text.toString());
					}
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
					if (localName.equals("board")) {
						boardItem = new BoardItem();
					} else if (localName.equals("forum")) {
						forumItem = new ForumItem();
						// The board id is copied when the forum opens, so the owning board's
						// boardid must close before its forums begin.
						forumItem.setBoardId(boardId);
					}
				}

			});
			// Success here means a 200 status and a parse result of SAX_OK. No ResponseMessage is
			// returned to the caller.
			if (res == HttpClient.SAX_OK) {
				isInit = true;
			}
		}
		return isInit;
	}

	// ------------------------------------------------------------------
	/**
	 * 获取回复列表
	 */
	public ResponseMessage getReplyListInfo(final Map<String, String> map) {
		// The topic id is taken from the request and stamped onto every ReplyItem, because the
		// reply's post elements are not read for a topic id. A missing or non-numeric value gives
		// 0.
		final int topicId = StringUtils.toInt(map.get("topicid"), 0);
		int statusCode = Manager.client.methodGet(Config.getRepleyListUrl(),
				map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				ArrayList<ReplyItem> items;
				ReplyItem item;

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
					if (localName.equals("posts")) {
						items = new ArrayList<ReplyItem>();
					} else if (localName.equals("post")) {
						// A new ReplyItem is created at each post opening tag and is added to
						// items at its closing tag.
						item = new ReplyItem();
						item.setTopicId(topicId);
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					// Status falls back to 0 here. Nums and msg are set on the ResponseMessage
					// itself, not on any item.
					if (localName.equals("status")) {
						responseMessage.setStatus(StringUtils.toInt(
								text.toString(), 0));
					} else if (localName.equals("nums")) {
						responseMessage.setNums(StringUtils.toInt(
								text.toString(), 0));
					} else if (localName.equals("msg")) {
						responseMessage.setMessage(text.toString());
					} else if (localName.equals("posts")) {
						responseMessage.setObj(items);
					} else if (localName.equals("post")) {
						items.add(item);
					}else if(localName.equals("postid")){
						item.setPostId(StringUtils.toInt(text.toString(), 0));
					}else if(localName.equals("uid")){
						item.setUid(StringUtils.toInt(text.toString(), 0));
					}else if(localName.equals("nickname")){
						item.setNickName(text.toString());
					}else if(localName.equals("content")){
						item.setReplyContent(text.toString());
					}else if(localName.equals("addtime")){
						item.setAddTime(text.toString());
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}

	// ------------------------------------------------------------------
	/**
	 * 收藏
	 */
	public ResponseMessage collect(final Map<String, String> map) {
		// Only status and msg are read from the reply, so the ResponseMessage object stays unset.
		int statusCode = Manager.client.methodGet(Config.getCollectUrl(), map);
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					if (localName.equals("status")) {
						responseMessage.setStatus(StringUtils.toInt(
								text.toString(), 0));
					} else if (localName.equals("msg")) {
						responseMessage.setMessage(text.toString());
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}
	
	// ------------------------------------------------------------------
	/**
	 * 检查更新
	 */
	public ResponseMessage checkUpdate() {
		// The update check sends no parameters.
		int statusCode = Manager.client.methodGet(Config.getUpdateUrl());
		ResponseMessage rm = new ResponseMessage(statusCode);
		if (statusCode == HttpClient.NET_SUCCESS) {
			int res = Manager.client.toSAXHandler(new SaxHandler(rm) {
				Update update;
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					text.delete(0, text.length());
					// The Update object is created at the res opening tag and attached at its
					// closing tag. The info element goes to the message, not the Update.
					if(localName.equals("res")){
						update = new Update();
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					if (localName.equals("apkPath")) {
						update.setPath(text.toString());
					}else if(localName.equals("forceUpdate")){
						// forceUpdate and verCode are passed on as strings without conversion.
						update.setIsForce(text.toString());
					}else if(localName.equals("verName")){
						update.setName(text.toString());
					}else if(localName.equals("verCode")){
						update.setCode(text.toString());
					}else if(localName.equals("info")){
						responseMessage.setMessage(text.toString());
					}else if(localName.equals("res")){
						responseMessage.setObj(update);
					}
				}
			});
			if (res != HttpClient.SAX_OK) {
				rm = null;
			}
		} else {
			rm = null;
		}
		return rm;
	}
}
