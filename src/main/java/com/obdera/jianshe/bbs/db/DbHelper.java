/*
 * Keeps a local SQLite copy of forum data (boards, forums, topics, replies, people, and per-user
 * records of started, replied and favorite topics) and serves paged lists and counts from it.
 * Static insert and push methods write server results in, mostly checking for an existing row
 * first so repeated syncs do not duplicate. Read methods join topics or replies with PERSON to
 * attach nicknames. Every static method goes through one cached SQLiteDatabase opened from a
 * single shared BbsDb helper, so a DbHelper must be constructed once before any static call.
 * closeDataBase drops the cached handle, and the next access reopens it.
 */
package com.obdera.jianshe.bbs.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.jianshe.bbs.entity.BoardItem;
import com.obdera.jianshe.bbs.entity.ForumItem;
import com.obdera.jianshe.bbs.entity.MyBoardItem;
import com.obdera.jianshe.bbs.entity.MyForumItem;
import com.obdera.jianshe.bbs.entity.ReplyItem;
import com.obdera.jianshe.bbs.entity.TopicContent;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.lib.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DbHelper {

	/**
	 * 存储论坛和帖子数据库类
	 * 
	 */

	private class BbsDb extends SQLiteOpenHelper {
		/**
		 * Schema constants used by onCreate and by clearDataBase, while most other queries below
		 * spell the same table names out literally.
		 */
		private static final String DATABASE_NAME = "jsBbs.db";// 定义数据库名称
		/**
		 * onUpgrade is empty, so a schema change made in onCreate only takes effect in a database
		 * file created fresh.
		 */
		private static final int DATABASE_VERSION = 1;// 定义版本号

		private static final String BOARD_TABLE = "BOARD";
		private static final String FORUMS_TABLE = "FORUMS";
		private static final String TOPICS_TABLE = "TOPICS";
		private static final String POSTS_TABLE = "POSTS";
		private static final String UPDATE_TABLE = "UPDATE_TABLE";
		private static final String MEMBER_BOARDS_TABLE = "MEMBER_BOARDS";
		private static final String MEMBER_FORUMS_TABLE = "MEMBER_FORUMS";
		private static final String USER_TABLE = "USER";
		private static final String PERSON_TABLE = "PERSON";
		private static final String MEMBER_TOPIC_TABLE = "MEMBER_TOPIC";
		private static final String MEMBER_POST_TABLE = "MEMBER_POST";
		private static final String MEMBER_FAVORITE_TABLE = "MEMBER_FAVORITE";

		/**
		 * The file is created and onCreate runs lazily, on the first getReadableDatabase or
		 * getWritableDatabase call on this helper, not here.
		 */
		BbsDb(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, when the database file is first created, and builds every table. Most tables
		 * use an autoincrement _id as the row key, so server ids such as topicid, postid and
		 * forumid are plain columns with no uniqueness constraint. Avoiding duplicates is left to
		 * the existence checks in the insert methods. USER is keyed on id, and PERSON on an
		 * INTEGER PRIMARY KEY that insertPerson never sets.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 增加更新数据版本表
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(UPDATE_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("version NUMERIC)");
			db.execSQL(sql.toString());

			// 增加回复贴
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(POSTS_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("addtime DATETIME, content TEXT, parentid NUMERIC, ");
			sql.append("parentpostid NUMERIC, postid NUMERIC, ");
			sql.append("topicid NUMERIC, personid NUMERIC, updatetime NUMERIC)");
			db.execSQL(sql.toString());

			// 增加论坛表
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(FORUMS_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("forumid NUMERIC, boardid NUMERIC, forumtitle VARCHAR(64))");
			db.execSQL(sql.toString());

			// 帖子表
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TOPICS_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("addtime DATETIME,forumid NUMERIC,lasttime NUMERIC,lastuid NUMERIC,");
			sql.append("replies NUMERIC,title VARCHAR(120),content TEXT,topicid NUMERIC,");
			sql.append("personid NUMERIC,views NUMERIC,imgurl TEXT,hottag NUMERIC)");
			db.execSQL(sql.toString());

			// 用户表
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(USER_TABLE);
			sql.append("(id INTEGER PRIMARY KEY, ");
			sql.append("lastlogintime DATETIME, name VARCHAR(64), psw VARCHAR(20))");
			db.execSQL(sql.toString());

			// 人员表
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(PERSON_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY,");
			sql.append("personid INTEGER, nickname VARCHAR(64))");
			db.execSQL(sql.toString());

			// 我的板块
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(MEMBER_BOARDS_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("boardid NUMERIC, userid NUMERIC)");
			db.execSQL(sql.toString());

			// 我的论坛
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(MEMBER_FORUMS_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("boardid NUMERIC, forumid NUMERIC, userid NUMERIC)");
			db.execSQL(sql.toString());

			// 所发表的帖子
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(MEMBER_TOPIC_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("forumid NUMERIC, topicid NUMERIC, userid NUMERIC)");
			db.execSQL(sql.toString());

			// 所发表的回帖
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(MEMBER_POST_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("forumid NUMERIC, topicid NUMERIC, userid NUMERIC)");
			db.execSQL(sql.toString());

			// 我的收藏
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(MEMBER_FAVORITE_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("forumid NUMERIC, topicid NUMERIC, userid NUMERIC)");
			db.execSQL(sql.toString());

			// 论坛总标题
			sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(BOARD_TABLE);
			sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("boardid NUMERIC, boardtitle VARCHAR(64))");
			db.execSQL(sql.toString());
		}

		/**
		 * Left empty, so a version change keeps every existing table and row as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	private Context context;
	/**
	 * Shared by every DbHelper instance and by all static methods. It stays null until the first
	 * constructor call, and the static getters dereference it, so any static call made before a
	 * DbHelper exists throws a NullPointerException.
	 */
	private static BbsDb bbsDb;

	public DbHelper(Context cxt) {
		this.context = cxt;
		init(cxt);
	}

	/**
	 * 初始化数据库
	 */
	private void init(Context context) {
		// Only the first construction creates the helper; later contexts are ignored, so the
		// helper keeps whichever Context was passed first.
		if (bbsDb == null)
			bbsDb = new BbsDb(context);
	}

	/**
	 * The one cached handle behind both private getters. Whichever getter runs first fills it, and
	 * both then return that same object until closeDataBase sets it back to null.
	 */
	private static SQLiteDatabase db = null;

	/**
	 * 清空数据
	 */
	public static void clearDataBase() {
		// Empties the user, person, membership, topic and reply tables. BOARD, FORUMS and
		// UPDATE_TABLE are left alone; deleteForum clears BOARD and FORUMS. Each statement runs on
		// its own with no transaction, so a failure partway leaves the earlier tables already
		// emptied.
		String sql = "delete from " + BbsDb.USER_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.PERSON_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.MEMBER_BOARDS_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.MEMBER_FORUMS_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.MEMBER_TOPIC_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.MEMBER_POST_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.MEMBER_FAVORITE_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.TOPICS_TABLE;
		getWritableDatabase().execSQL(sql);
		sql = "delete from " + BbsDb.POSTS_TABLE;
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * 处理用户信息,新用户添加到数据库,老用户更新数据
	 * 
	 * @param useid
	 * @param userName
	 * @param password
	 */
	public static void handleUser(String useid, String userName, String password) {
		// An unknown id is inserted with name, password and the current time. A known id only gets
		// lastlogintime refreshed, so a changed name or password for an existing id is not stored.
		// The update path takes its handle straight from the helper rather than from the cached
		// db.
		if (!isUserExist(getReadableDatabase(), useid))
			insertUser(getWritableDatabase(), useid, userName, password);
		else
			updateUserLoginDate(bbsDb.getWritableDatabase(), useid);
	}

	/**
	 * 判断用户是否存在
	 * 
	 * @param db
	 * @param useid
	 */
	private static boolean isUserExist(SQLiteDatabase db, String useid) {
		// Existence is judged by row count alone, with the id bound as a parameter.
		String sql = "select id from " + BbsDb.USER_TABLE + " where id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(useid) });
		boolean flag = false;
		if (cursor != null && cursor.getCount() > 0) {
			flag = true;
			cursor.close();
		} else
			cursor.close();

		return flag;
	}

	/**
	 * 老用户更新登录时间
	 * 
	 * @param db
	 * @param useid
	 */
	private static void updateUserLoginDate(SQLiteDatabase db, String useid) {
		// Stores the time as the DateUtil.getString text, the same form insertUser writes, which
		// is what getUserAccount sorts on.
		String sql = "update USER set lastlogintime=? where id=?";
		db.execSQL(sql, new Object[] { DateUtil.getString(new Date()), useid });
	}

	/**
	 * 用户插入数据库
	 */
	private static void insertUser(SQLiteDatabase db, String useid,
			String userName, String psd) {
		String lastloginTime = DateUtil.getString(new Date());
		String args[] = { useid, lastloginTime, userName, psd };
		String sql = "insert into USER (id,lastlogintime,name,psw) values (?,?,?,?)";
		db.execSQL(sql, args);
	}

	/**
	 * 用户名提示
	 * 
	 * @return
	 */
	public static ArrayList<String> getUserAccount() {
		// Returns at most 10 names, most recent login first, sorted on lastlogintime as stored
		// text. When USER has no rows the method returns null rather than an empty list, so
		// callers must handle null.
		String sql = "select name from USER order by lastlogintime desc limit 10";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					ArrayList<String> list = new ArrayList<String>();
					while (cur.moveToNext()) {
						list.add(cur.getString(cur.getColumnIndex("name")));
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}
		cur.close();
		return null;
	}

	/**
	 * 插入人员表
	 * 
	 * @param mid
	 * @param personName
	 */
	public static void insertPerson(int mid, String personName) {
		// Skips the insert when this personid already has a row, so the first nickname seen for an
		// id is kept and later nicknames are ignored.
		if (!isPersonExist(mid)) {
			String args[] = { String.valueOf(mid), personName };
			String sql = "insert into PERSON (personid,nickname) values (?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 判断人员是否存在
	 * 
	 * @param mid
	 * @return
	 */
	private static boolean isPersonExist(int mid) {
		// mid is an int, so concatenating it yields a plain numeric literal in the SQL.
		String sql = "select * from PERSON where personid=" + mid;
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		boolean flag = false;
		if (cur != null && cur.getCount() > 0) {
			flag = true;
			cur.close();
		} else {
			cur.close();
		}
		return flag;
	}

	/**
	 * 给我的论坛表添加数据
	 * 
	 * @param forumId
	 * @param uid
	 */
	public static void insertMemberTopicForum(int forumId, int uid) {
		// Writes only forumid and userid, leaving boardid null, and checks for no existing row, so
		// two calls store two identical rows.
		String args[] = { String.valueOf(forumId), String.valueOf(uid) };
		String sql = "insert into MEMBER_FORUMS (forumid,userid) values (?,?)";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 插入该用户发表的帖子
	 * 
	 * @param topicId
	 * @param forumId
	 * @param uid
	 */
	public static void insertMemberPosts(int topicId, int forumId, int uid) {
		// Records a topic the user started in MEMBER_TOPIC, which readMemberTopics and
		// getMemberCountByTag read with tag 0. The check is on topicid and userid only, so a
		// repeat with a different forumId is still skipped.
		if (!isMemberPostHasExist(topicId, uid)) {
			String args[] = { String.valueOf(topicId), String.valueOf(forumId),
					String.valueOf(uid) };
			String sql = "insert into MEMBER_TOPIC (topicid,forumid,userid) values (?,?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 插入该用户发表的帖子,重复不添加
	 * 
	 * @param topicId
	 * @param userId
	 * @return
	 */
	private static boolean isMemberPostHasExist(int topicId, int userId) {
		// Any matching row makes this true; the MEMBER_POST and MEMBER_FAVORITE checks below
		// follow the same pattern.
		String sql = "select * from MEMBER_TOPIC where topicid=? and userid=?";
		Cursor cur = getReadableDatabase().rawQuery(
				sql,
				new String[] { String.valueOf(topicId),
						String.valueOf(userId) });
		boolean flag = false;
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else {
			cur.close();
		}
		return flag;

	}

	/**
	 * 插入该用户发表的回帖
	 * 
	 * @param topicId
	 * @param forumId
	 * @param uid
	 */
	public static void insertMemberReplies(int topicId, int forumId, int uid) {
		// Records in MEMBER_POST a topic the user replied to, read back with tag 1. There is one
		// row per topic and user, however many replies were made.
		if (!isMemberRepliesHasExist(topicId, uid)) {
			String args[] = { String.valueOf(topicId), String.valueOf(forumId),
					String.valueOf(uid) };
			String sql = "insert into MEMBER_POST (topicid,forumid,userid) values (?,?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 插入我的回帖,重复不添加
	 * 
	 * @param topicId
	 * @param userId
	 * @return
	 */
	private static boolean isMemberRepliesHasExist(int topicId, int userId) {
		String sql = "select * from MEMBER_POST where topicid=? and userid=?";
		Cursor cur = getReadableDatabase().rawQuery(
				sql,
				new String[] { String.valueOf(topicId),
						String.valueOf(userId) });
		boolean flag = false;
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else {
			cur.close();
		}
		return flag;

	}

	/**
	 * 插入我的收藏
	 * 
	 * @param topicId
	 * @param forumId
	 * @param uid
	 */
	public static void insertMemberInterests(int topicId, int forumId, int uid) {
		// Records a favorite in MEMBER_FAVORITE, read back with any tag other than 0 or 1. Repeats
		// for the same topic and user are skipped.
		if (!isMemberInterestHasExist(topicId, uid)) {
			String args[] = { String.valueOf(topicId), String.valueOf(forumId),
					String.valueOf(uid) };
			String sql = "insert into MEMBER_FAVORITE (topicid,forumid,userid) values (?,?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 插入我的收藏,重复不添加
	 * 
	 * @param topicId
	 * @param userId
	 * @return
	 */
	private static boolean isMemberInterestHasExist(int topicId, int userId) {
		String sql = "select * from MEMBER_FAVORITE where topicid=? and userid=?";
		Cursor cur = getReadableDatabase().rawQuery(
				sql,
				new String[] { String.valueOf(topicId),
						String.valueOf(userId) });
		boolean flag = false;
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else {
			cur.close();
		}
		return flag;

	}

	/**
	 * 讲论坛总标题插入数据库
	 * 
	 * @param item
	 */
	public static void insertBoard(BoardItem item) {
		// There is no duplicate check. Syncing boards again without calling deleteForum first
		// stores the same boardid twice, and readForumsFromDataBase then lists that board twice.
		String args[] = { String.valueOf(item.getId()), item.getTitle() };
		String sql = "insert into BOARD (boardid,boardtitle) values (?,?)";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 讲论坛模块具体标题插入数据库
	 * 
	 * @param item
	 */
	public static void insertForums(ForumItem item) {
		// Stores the forum under its board id, which readForumsFromDataBase and
		// initAttentionForums use to group forums under boards. Like insertBoard, it does not
		// check for duplicates.
		String args[] = { String.valueOf(item.getId()), item.getTitle(),
				String.valueOf(item.getBoardId()) };
		String sql = "insert into FORUMS (forumid,forumtitle,boardid) values (?,?,?)";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 讲帖子插入数据库
	 * 
	 * @param item
	 */
	public static void insertTopics(TopicItem item) {
		// Acts as an upsert keyed on topicid. The quoted literal still matches the NUMERIC column
		// because SQLite applies the column's numeric affinity to the text before comparing.
		String sql = "select * from TOPICS where topicid='" + item.getTopicId()
				+ "'";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			// An existing topic only gets its reply count, views and last-reply fields refreshed.
			// Title, content, imgurl and hottag keep their first stored values, so a topic first
			// saved with hottag 0 stays under tag 0 even if it later arrives with another tag.
			updateTopic(item);
			cur.close();
		} else {
			cur.close();
			// New rows get an empty content string, which readContent treats as not yet loaded, so
			// the body appears only after updateTopicContent fills it in. The argument order
			// follows the column list of the insert below.
			String args[] = { String.valueOf(item.getTopicId()),
					String.valueOf(item.getForumId()), item.getTopicTitle(),
					"", String.valueOf(item.getUid()),
					String.valueOf(item.getReplies()),
					String.valueOf(item.getViews()),
					String.valueOf(item.getLastUid()), item.getLastTime(),
					item.getAddTime(), item.getImgUrl(),
					String.valueOf(item.getTag()) };

			sql = "insert into TOPICS (topicid,forumid,title,content,personid,replies,views,"
					+ "lastuid,lasttime,addtime,imgurl,hottag) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 更新贴子
	 * 
	 * @param item
	 */
	private static void updateTopic(TopicItem item) {
		// Rewrites the counters and last-reply fields of every row with this topicid. It is
		// reached only from insertTopics, for topics already present.
		String sql = "update TOPICS set replies=?,views=?,lasttime=?,lastuid=? where topicid=?";
		getWritableDatabase().execSQL(
				sql,
				new String[] { String.valueOf(item.getReplies()),
						String.valueOf(item.getViews()), item.getLastTime(),
						String.valueOf(item.getLastUid()),
						String.valueOf(item.getTopicId()) });
	}

	/**
	 * 更新帖子内容
	 * 
	 * @param content
	 */
	public static void updateTopicContent(TopicContent content) {
		// Fills the body that insertTopics left empty. A topicid with no row makes this a no-op.
		String args[] = { content.getTopicContent(),
				String.valueOf(content.getTopicId()) };
		String sql = "update TOPICS set content=? where topicid=?";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 从数据库中读取主贴内容
	 * 
	 * @param topicid
	 * @return
	 */
	public static TopicContent readContent(int topicid) {
		// Returns null both when the topic is absent and when its content is null or empty, for
		// example a topic stored by a list sync but never opened. Otherwise it builds a
		// TopicContent from the first matching row, mapping replies to the post count.
		TopicContent item = null;
		String sql = "select content,addtime,views,replies from TOPICS where topicid="
				+ topicid;
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			String str = cur.getString(cur.getColumnIndex("content"));
			if (str != null && !str.equals("")) {
				item = new TopicContent();
				item.setTopicId(topicid);
				item.setTopicContent(cur.getString(cur.getColumnIndex("content")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setViews(cur.getInt(cur.getColumnIndex("views")));
				item.setPostCount(cur.getInt(cur.getColumnIndex("replies")));
				cur.close();
			} else
				cur.close();
		} else {
			cur.close();
		}
		return item;
	}

	/**
	 * 将反馈信息插入数据库
	 * 
	 * @param item
	 */
	public static void insertPosts(ReplyItem item) {
		// Replies are deduplicated on postid, so fetching the same page of replies again adds
		// nothing.
		if (!isPostHasExist(item.getPostId())) {
			String args[] = { String.valueOf(item.getPostId()),
					String.valueOf(item.getParentId()),
					String.valueOf(item.getParentPostId()),
					String.valueOf(item.getTopicId()),
					String.valueOf(item.getUid()), item.getReplyContent(),
					item.getUpdateTime(), item.getAddTime() };
			String sql = "insert into POSTS (postid,parentid,parentpostid,topicid,personid,"
					+ "content,updatetime,addtime) values (?,?,?,?,?,?,?,?)";
			getWritableDatabase().execSQL(sql, args);
		}
	}

	/**
	 * 是否已经插入该回复记录
	 * 
	 * @param postid
	 * @return
	 */
	private static boolean isPostHasExist(int postid) {
		boolean flag = false;
		String sql = "select topicid from POSTS where postid=?";
		Cursor cur = getReadableDatabase().rawQuery(sql,
				new String[] { String.valueOf(postid) });
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else {
			cur.close();
		}
		return flag;
	}

	/**
	 * 更新帖子回复数
	 * 
	 * @param topicid
	 * @param postCount
	 */
	public static void updatePostCount(int topicid, int postCount) {
		// Overwrites the stored reply count, which readContent then returns as the post count.
		String sql = "update TOPICS set replies=? where topicid=?";
		getWritableDatabase().execSQL(
				sql,
				new String[] { String.valueOf(postCount),
						String.valueOf(topicid) });
	}

	/**
	 * 讲帖子从数据库中读取出来,分页显示,通过tag来查询最新的帖子(包括最新跟最热)
	 * 
	 * @param tag
	 * @param afterTime
	 * @return
	 */
	public static ArrayList<TopicItem> readTopicFromDataBase(int tag,
			String afterTime) {
		ArrayList<TopicItem> items = new ArrayList<TopicItem>();
		String sql = null;
		String args[] = null;
		// A null or empty afterTime loads the first page, newest lasttime first, 20 rows. Any
		// other value acts as a page cursor: only topics with lasttime strictly earlier than it
		// are returned. For example, passing the lasttime T of the last shown topic returns the
		// next 20 older ones, and topics sharing exactly T are not returned.
		if (afterTime != null && !afterTime.equals("")) {
			// The inner join on personid drops any topic whose author has no PERSON row, which is
			// why pushTopicsToDatabase adds the author with each topic. This query does not select
			// lasttime, so the returned items leave it unset.
			sql = "select a.topicid,a.forumid,a.title,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where a.hottag=? and "
					+ "a.lasttime <? order by a.lasttime desc limit 20";
			args = new String[] { String.valueOf(tag), afterTime };
		} else {
			sql = "select a.topicid,a.forumid,a.title,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where a.hottag=?"
					+ " order by a.lasttime desc limit 0,20";
			args = new String[] { String.valueOf(tag) };
		}

		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				TopicItem item = new TopicItem();
				item.setTopicId(cur.getInt(cur.getColumnIndex("topicid")));
				item.setForumId(cur.getInt(cur.getColumnIndex("forumid")));
				item.setTopicTitle(cur.getString(cur.getColumnIndex("title")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setNickName(cur.getString(cur.getColumnIndex("nickname")));
				items.add(item);
			}
		}
		cur.close();
		return items;
	}

	/**
	 * 讲帖子面的图片从数据库中读取出来,通过tag来查询最新的帖子(包括最新跟最热)
	 * 
	 * @param tag
	 * @return
	 */
	public static ArrayList<TopicItem> readTopicImgsFromDataBase(int tag) {
		ArrayList<TopicItem> items = new ArrayList<TopicItem>();
		String sql = null;
		String args[] = null;
		// Unlike the paged list, this reads every topic for the tag with no limit and adds imgurl.
		// The same personid join applies.
		sql = "select a.topicid,a.forumid,a.title,a.addtime,a.imgurl,b.nickname from TOPICS as a join PERSON"
				+ " as b on a.personid=b.personid where a.hottag=? order by a.lasttime desc";
		args = new String[] { String.valueOf(tag) };
		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				TopicItem item = new TopicItem();
				item.setTopicId(cur.getInt(cur.getColumnIndex("topicid")));
				item.setForumId(cur.getInt(cur.getColumnIndex("forumid")));
				item.setTopicTitle(cur.getString(cur.getColumnIndex("title")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setImgUrl(cur.getString(cur.getColumnIndex("imgurl")));
				item.setNickName(cur.getString(cur.getColumnIndex("nickname")));
				items.add(item);
			}
		}
		cur.close();
		return items;
	}

	/**
	 * 讲总数量读出来,通过tag来查询(包括最新跟最热)
	 * 
	 * @param tag
	 * @return
	 */
	public static long getCountByTag(int tag) {
		String sql = null;
		// Counts all stored topics with this hottag without the PERSON join, so it can exceed the
		// number of rows the joined list queries can return.
		sql = "select count(*) from TOPICS where hottag=?";
		Cursor cur = getReadableDatabase()
				.rawQuery(sql,
						new String[] { String.valueOf(tag) });
		long count = 0;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			count = cur.getLong(0);
			cur.close();
		} else {
			cur.close();
		}
		return count;
	}

	/**
	 * 讲关注的贴子从数据库中读取出来,分页显示,通过tag来查询最新的帖子(包括最新跟最热)
	 * 
	 * @param forumIds
	 * @param tag
	 * @param afterTime
	 * @return
	 */
	public static ArrayList<TopicItem> readTopicFromDataBase(String forumIds,
			int tag, String afterTime) {
		// forumIds is a comma-separated list like the one getAttentionForumIds builds, and each id
		// gets its own placeholder. "3,7,9" gives array {"3","7","9"} and inClause "?,?,?", and
		// the split strings become the bound arguments. An empty string splits into one empty
		// element, giving one placeholder bound to "". A null forumIds throws here.
		String array[] = forumIds.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append("?").append(",");
		}
		// lastIndexOf drops the trailing comma the loop leaves behind.
		String inClause = sb.substring(0, sb.lastIndexOf(","));
		ArrayList<TopicItem> items = new ArrayList<TopicItem>();
		String sql = null;
		String args[] = array;
		// tag is an int concatenated straight into the SQL; only the ids and afterTime are bound.
		// Paging follows readTopicFromDataBase: empty afterTime gives the newest 20, otherwise the
		// 20 before that lasttime. Here lasttime is selected, so the last item's value can be
		// passed back.
		if (afterTime != null && !afterTime.equals("")) {
			sql = "select a.topicid,a.forumid,a.title,a.lasttime,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where forumid in("
					+ inClause
					+ ") and hottag="
					+ tag
					+ " and a.lasttime <?"
					+ " order by a.lasttime desc limit 20";
			// The arguments are the ids followed by afterTime, matching the placeholder order in
			// the SQL, e.g. {"3","7","9",T}.
			args = new String[array.length + 1];
			System.arraycopy(array, 0, args, 0, array.length);
			args[array.length] = afterTime;
		} else {
			sql = "select a.topicid,a.forumid,a.title,a.lasttime,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where forumid in("
					+ inClause
					+ ") and hottag="
					+ tag
					+ " order by a.lasttime desc limit 0,20";
		}
		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				TopicItem item = new TopicItem();
				item.setTopicId(cur.getInt(cur.getColumnIndex("topicid")));
				item.setForumId(cur.getInt(cur.getColumnIndex("forumid")));
				item.setTopicTitle(cur.getString(cur.getColumnIndex("title")));
				item.setLastTime(cur.getString(cur.getColumnIndex("lasttime")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setNickName(cur.getString(cur.getColumnIndex("nickname")));
				items.add(item);
			}
		}
		cur.close();
		return items;
	}

	/**
	 * 通过关注的论坛ids以及tag来访问数据库,获得总数
	 * 
	 * @param forumIds
	 * @param tag
	 * @return
	 */
	public static long getAttentionCount(String forumIds, int tag) {
		// Builds the same placeholder list as the followed-forum read above ("3,7" binds two
		// arguments to "?,?") and counts matching topics without the PERSON join.
		String array[] = forumIds.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append("?").append(",");
		}
		String inClause = sb.substring(0, sb.lastIndexOf(","));
		String sql = null;
		sql = "select count(*) from TOPICS where forumid in(" + inClause
				+ ") and hottag=" + tag;
		Cursor cur = getReadableDatabase().rawQuery(sql, array);
		long count = 0;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			count = cur.getLong(0);
			cur.close();
		} else {
			cur.close();
		}
		return count;
	}

	/**
	 * 读取论坛名称
	 * 
	 * @param forumid
	 * @return
	 */
	public static String getForumTitle(int forumid) {
		// When no FORUMS row has this id, the fixed fallback title at the end is returned instead
		// of null.
		String sql = "select forumtitle from FORUMS where forumid='" + forumid
				+ "'";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				String title = cur.getString(cur.getColumnIndex("forumtitle"));
				cur.close();
				return title;
			} else
				cur.close();
		}
		return "其他";
	}

	/**
	 * 论坛标题从数据库中读取出来
	 * 
	 * @return
	 */
	public static HashMap<String, ?> readForumsFromDataBase() {
		// Builds expandable-list data: "parent" holds the boards and "child" a list of forum
		// lists. "parent" is put only when BOARD has rows, so on an empty table map.get("parent")
		// is null while "child" is an empty list.
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<BoardItem> boardItems = new ArrayList<BoardItem>();
		String sql = "select * from BOARD";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				BoardItem item = new BoardItem();
				item.setId(cur.getInt(cur.getColumnIndex("boardid")));
				item.setTitle(cur.getString(cur.getColumnIndex("boardtitle")));
				boardItems.add(item);
			}
			map.put("parent", boardItems);
		}
		cur.close();
		// A board with no forums adds no inner list, so child index i lines up with parent index i
		// only while every earlier board has at least one forum.
		ArrayList<ArrayList<ForumItem>> childItems = new ArrayList<ArrayList<ForumItem>>();
		for (BoardItem item : boardItems) {
			sql = "select * from FORUMS where boardid=?";
			cur = getReadableDatabase().rawQuery(
					sql,
					new String[] { String.valueOf(item.getId()) });
			if (cur.getCount() > 0) {
				ArrayList<ForumItem> items = new ArrayList<ForumItem>();
				while (cur.moveToNext()) {
					ForumItem forumItem = new ForumItem();
					forumItem.setId(cur.getInt(cur.getColumnIndex("forumid")));
					forumItem.setTitle(cur.getString(cur
							.getColumnIndex("forumtitle")));
					items.add(forumItem);
				}
				childItems.add(items);
			}
			cur.close();
		}
		map.put("child", childItems);
		return map;
	}

	/**
	 * 论坛标题从数据库中读取出来
	 * 
	 * @return
	 */
	public static HashMap<String, ?> getForumsFromDataBase() {
		// Same as readForumsFromDataBase, but builds MyBoardItem and MyForumItem objects without
		// setting any selection. initAttentionForums is the variant that marks followed items.
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<MyBoardItem> boardItems = new ArrayList<MyBoardItem>();
		String sql = "select * from BOARD";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				MyBoardItem item = new MyBoardItem();
				item.setId(cur.getInt(cur.getColumnIndex("boardid")));
				item.setTitle(cur.getString(cur.getColumnIndex("boardtitle")));
				boardItems.add(item);
			}
			map.put("parent", boardItems);
		}
		cur.close();
		ArrayList<ArrayList<MyForumItem>> childItems = new ArrayList<ArrayList<MyForumItem>>();
		for (MyBoardItem item : boardItems) {
			sql = "select * from FORUMS where boardid=?";
			cur = getReadableDatabase().rawQuery(
					sql,
					new String[] { String.valueOf(item.getId()) });
			if (cur.getCount() > 0) {
				ArrayList<MyForumItem> items = new ArrayList<MyForumItem>();
				while (cur.moveToNext()) {
					MyForumItem forumItem = new MyForumItem();
					forumItem.setId(cur.getInt(cur.getColumnIndex("forumid")));
					forumItem.setTitle(cur.getString(cur
							.getColumnIndex("forumtitle")));
					items.add(forumItem);
				}
				childItems.add(items);
			}
			cur.close();
		}
		map.put("child", childItems);
		return map;
	}

	/*
	 * 通过论坛的id获取帖子内容
	 */
	public static ArrayList<TopicItem> readForumById(int forumid, int tag,
			String afterTime) {
		ArrayList<TopicItem> items = new ArrayList<TopicItem>();
		String sql = null;
		String args[] = null;
		// Pages one forum's topics for a tag. A null or empty afterTime gives the newest 20;
		// otherwise it gives the 20 whose lasttime is strictly earlier. lasttime is selected, so
		// the last item's value can be fed back as the next afterTime.
		if (afterTime != null && !afterTime.equals("")) {
			sql = "select a.topicid,a.forumid,a.title,a.lasttime,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where a.forumid=? and "
					+ "hottag=? and a.lasttime <? order by a.lasttime desc limit 20";
			args = new String[] { String.valueOf(forumid), String.valueOf(tag),
					afterTime };
		} else {
			sql = "select a.topicid,a.forumid,a.title,a.lasttime,a.addtime,b.nickname from TOPICS as a join PERSON "
					+ "as b on a.personid=b.personid where a.forumid=?"
					+ " and hottag=? order by a.lasttime desc limit 0,20";
			args = new String[] { String.valueOf(forumid), String.valueOf(tag) };
		}
		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				TopicItem item = new TopicItem();
				item.setTopicId(cur.getInt(cur.getColumnIndex("topicid")));
				item.setForumId(cur.getInt(cur.getColumnIndex("forumid")));
				item.setTopicTitle(cur.getString(cur.getColumnIndex("title")));
				item.setLastTime(cur.getString(cur.getColumnIndex("lasttime")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setNickName(cur.getString(cur.getColumnIndex("nickname")));
				items.add(item);
			}
		}
		cur.close();
		return items;
	}

	/**
	 * 通过论坛的id来查询数据库,获得总数
	 * 
	 * @param forumId
	 * @param tag
	 * @return
	 */
	public static long getCountByForum(int forumId, int tag) {
		// Counts without the PERSON join and logs the result at error level under the tag
		// dbhelper.
		String sql = "select count(*) from TOPICS where forumid=? and hottag=?";
		Cursor cur = getReadableDatabase()
				.rawQuery(
						sql,
						new String[] { String.valueOf(forumId),
								String.valueOf(tag) });
		long count = 0;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			count = cur.getLong(0);
			cur.close();
			Log.e("dbhelper", "count=" + count);
		} else {
			cur.close();
		}
		return count;
	}

	/**
	 * 通过Tag获得用户的帖子数,,包括发帖,关注,回帖
	 * 
	 * @param tag
	 * @param uid
	 * @return
	 */
	public static long getMemberCountByTag(int tag, String uid) {
		// tag picks the table through getMemberType: 0 for topics started, 1 for replies, anything
		// else for favorites. The table name is concatenated and uid is bound.
		String sql = "select count(*) from " + getMemberType(tag)
				+ " where userid=?";
		Cursor cur = getReadableDatabase().rawQuery(sql,
				new String[] { String.valueOf(uid) });
		long count = 0;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			count = cur.getLong(0);
			cur.close();
		} else
			cur.close();
		return count;
	}

	/**
	 * 通过Tag获得用户的帖子,,包括发帖,关注,回帖
	 * 
	 * @param tag
	 * @param uid
	 * @param offect
	 * @return
	 */
	public static ArrayList<TopicItem> readMemberTopics(int tag, String uid,
			int offect) {
		ArrayList<TopicItem> topicItems = new ArrayList<TopicItem>();
		// Pages membership rows by offset, 20 at a time; offect 20 gives rows 21 to 40. There is
		// no ORDER BY, so the order is whatever SQLite returns for the table.
		String sql = "select topicid from " + getMemberType(tag)
				+ " where userid=? limit ?,20";
		Cursor cur = getReadableDatabase().rawQuery(sql,
				new String[] { uid, String.valueOf(offect) });
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = String.valueOf(cur.getInt(cur
						.getColumnIndex("topicid")));
				// Each membership row triggers a second query for its topic. The join is on
				// lastuid, not personid, so the nickname is the last replier's and goes into
				// setLastNickName. A topic missing from TOPICS, or whose last replier has no
				// PERSON row, is skipped, so a page can hold fewer than 20 items even when more
				// rows remain.
				sql = "select a.topicid,a.forumid,a.title,a.lasttime,b.nickname "
						+ "from TOPICS as a join PERSON as b on a.lastuid=b.personid "
						+ "where a.topicid=?";
				Cursor memCur = getReadableDatabase().rawQuery(
						sql,
						new String[] { id });
				if (memCur != null && memCur.getCount() > 0) {
					memCur.moveToFirst();
					TopicItem item = new TopicItem();
					item.setTopicId(memCur.getInt(memCur
							.getColumnIndex("topicid")));
					item.setForumId(memCur.getInt(memCur
							.getColumnIndex("forumid")));
					item.setTopicTitle(memCur.getString(memCur
							.getColumnIndex("title")));
					item.setLastTime(memCur.getString(memCur
							.getColumnIndex("lasttime")));
					item.setLastNickName(memCur.getString(memCur
							.getColumnIndex("nickname")));
					topicItems.add(item);
				}
				memCur.close();
			}
		}
		cur.close();
		return topicItems;
	}

	/**
	 * 获取贴子内容,分页显示
	 * 
	 * @param parendId
	 * @param offect
	 * @param order
	 */
	public static ArrayList<ReplyItem> readReplyByTopicId(int parendId,
			int offect, int order) {
		ArrayList<ReplyItem> items = new ArrayList<ReplyItem>();
		// order 1 sorts replies oldest first by addtime as stored; any other value sorts newest
		// first.
		String orderBy = "desc";
		if (order == 1) {// 正序
			orderBy = "asc";
		}
		String sql = null;
		String[] args = null;
		// A positive offset is bound into the limit, so 40 returns replies 41 to 60; zero or a
		// negative offset gives the first 20. The join drops replies whose author has no PERSON
		// row, which is why pushPostsToDatabase inserts the person before the reply.
		if (offect > 0) {
			sql = "select a.topicid,a.postid,a.content,a.addtime,b.nickname from POSTS as a join PERSON "
					+ "as b on a.personid=b.personid where a.topicid=? order by a.addtime "
					+ orderBy + " limit ?,20";
			args = new String[] { String.valueOf(parendId),
					String.valueOf(offect) };
		} else {
			sql = "select a.topicid,a.postid,a.content,a.addtime,b.nickname from POSTS as a join PERSON "
					+ "as b on a.personid=b.personid where a.topicid=? order by a.addtime "
					+ orderBy + " limit 0,20";
			args = new String[] { String.valueOf(parendId) };
		}
		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				ReplyItem item = new ReplyItem();
				item.setTopicId(cur.getInt(cur.getColumnIndex("topicid")));
				item.setPostId(cur.getInt(cur.getColumnIndex("postid")));
				item.setReplyContent(cur.getString(cur.getColumnIndex("content")));
				item.setAddTime(cur.getString(cur.getColumnIndex("addtime")));
				item.setNickName(cur.getString(cur.getColumnIndex("nickname")));
				items.add(item);
			}
		}
		cur.close();
		return items;
	}

	/**
	 * 获取回复帖子的总数
	 * 
	 * @param parentId
	 * @return
	 */
	public static long getReplyCount(int parentId) {
		// Counts every stored reply for the topic; parentId is an int, so concatenation yields a
		// numeric literal.
		String sql = "select count(*) from POSTS where topicid=" + parentId;
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		long count = 0;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			count = cur.getLong(0);
			cur.close();
		} else
			cur.close();
		return count;
	}

	/**
	 * 判断论坛信息是否已经初始化
	 * 
	 * @return
	 */
	public static boolean isForumsHasInit() {
		// Any BOARD row counts as initialized; FORUMS is not checked.
		String sql = "select * from BOARD";
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		boolean boo = false;
		if (cur != null && cur.getCount() > 0) {
			boo = true;
		}
		cur.close();
		return boo;
	}

	/**
	 * 清除论坛以及其子类
	 */
	public static void deleteForum() {
		// Clears boards and forums together so a fresh sync can reinsert them through insertBoard
		// and insertForums, which do not check for duplicates. Rows in MEMBER_BOARDS and
		// MEMBER_FORUMS are kept.
		String sql = "delete from BOARD";
		getWritableDatabase().execSQL(sql);
		sql = "delete from FORUMS";
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * 我的板块中插入数据
	 * 
	 * @param boardid
	 * @param userId
	 */
	public static void insertMyBoard(int boardid, String userId) {
		// A second identical row is not prevented. deleteMyBoard removes every matching row, so
		// one delete clears duplicates too.
		String args[] = { String.valueOf(boardid), userId };
		String sql = "insert into MEMBER_BOARDS (boardid,userid) values (?,?)";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 我的论坛模块中插入数据
	 * 
	 * @param boardid
	 * @param formId
	 * @param userId
	 */
	public static void insertMyForum(int boardid, int formId, String userId) {
		// There is no duplicate check here either. A duplicate makes getAttentionForumIds list
		// that id twice, which only repeats a value inside the IN clause.
		String args[] = { String.valueOf(boardid), String.valueOf(formId),
				userId };
		String sql = "insert into MEMBER_FORUMS(boardid,forumid,userid) values "
				+ "(?,?,?)";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 删除我关注的论坛
	 * 
	 * @param formId
	 * @param userId
	 */
	public static void deleteMyForum(int formId, String userId) {
		// Deletes every row for this forum and this user, and no other user's rows.
		String args[] = { String.valueOf(formId), userId };
		String sql = "delete from MEMBER_FORUMS where forumid=? and userid=?";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 删除我关注的板块
	 * 
	 * @param boardid
	 * @param userId
	 */
	public static void deleteMyBoard(int boardid, String userId) {
		String args[] = { String.valueOf(boardid), userId };
		String sql = "delete from MEMBER_BOARDS where boardid=? and userid=?";
		getWritableDatabase().execSQL(sql, args);
	}

	/**
	 * 判断论坛是否已经关注
	 * 
	 * @param fId
	 * @param uid
	 * @return
	 */
	public static boolean isForumAttention(int fId, String uid) {
		// True when at least one MEMBER_FORUMS row links this forum to uid.
		boolean flag = false;
		String args[] = { String.valueOf(fId), uid };
		String sql = "select * from MEMBER_FORUMS where forumid=? and userid=?";
		Cursor cur = getReadableDatabase().rawQuery(sql, args);
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else
			cur.close();
		return flag;
	}

	/**
	 * 判断板块是否关注
	 * 
	 * @param bId
	 * @param uid
	 * @return
	 */
	public static boolean isBoardAttention(int bId, String uid) {
		boolean flag = false;
		String sql = "select * from MEMBER_BOARDS where boardid=? and userid=?";
		Cursor cur = getReadableDatabase().rawQuery(
				sql,
				new String[] { String.valueOf(bId), uid });
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			flag = true;
		} else
			cur.close();
		return flag;
	}

	/**
	 * 判断是否有关注的论坛
	 * 
	 * @param uid
	 * @return
	 */
	public static boolean hasAttention(String uid) {
		// True when uid follows at least one forum; the isClosed check keeps the cursor from being
		// closed twice after the true branch.
		boolean flag = false;
		String sql = "select * from MEMBER_FORUMS where userid=?";
		Cursor cur = getReadableDatabase().rawQuery(sql, new String[] { uid });
		if (cur != null && cur.getCount() > 0) {
			flag = true;
			cur.close();
		}
		if (!cur.isClosed())
			cur.close();
		return flag;
	}

	/**
	 * 通过用户id来获取关注论坛的Ids
	 * 
	 * @param uid
	 * @return
	 */
	public static String getAttentionForumIds(String uid) {
		// Joins the followed forum ids with commas and strips the trailing one, so forums 3 and 7
		// give "3,7". With none followed it returns "", which the IN-clause readers turn into a
		// single empty placeholder argument.
		StringBuffer sb = new StringBuffer();
		String sql = "select forumid from MEMBER_FORUMS where userid=?";
		Cursor cur = getReadableDatabase().rawQuery(sql, new String[] { uid });
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				sb.append(cur.getInt(cur.getColumnIndex("forumid"))).append(
						",");
			}
		}
		cur.close();
		String ids = sb.toString();
		if (!ids.equals("")) {
			ids = ids.substring(0, ids.lastIndexOf(","));
		} else
			ids = "";
		return ids;
	}

	/**
	 * 用户关注论坛初始化状态
	 * 
	 * @param uid
	 * @return
	 */
	public static HashMap<String, ?> initAttentionForums(String uid) {
		// Builds the same parent/child map as readForumsFromDataBase, marking each board and forum
		// selected when uid follows it. Each mark runs a per-row query while the outer cursor is
		// still open on the same handle.
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<MyBoardItem> boardItems = new ArrayList<MyBoardItem>();
		String sql = "select * from BOARD";
		// Assigns the cached handle back to the static db, which getReadableDatabase has already
		// set, so this is the same object.
		db = getReadableDatabase();
		Cursor cur = db.rawQuery(sql, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				MyBoardItem item = new MyBoardItem();
				int boardId = cur.getInt(cur.getColumnIndex("boardid"));
				// Returns the same parent/child map as readForumsFromDataBase, but each
				// MyBoardItem and MyForumItem carries a selected flag taken from MEMBER_BOARDS or
				// MEMBER_FORUMS for uid.
				if (isBoardAttention(boardId, uid)) {
					item.setSelected(true);
				} else
					item.setSelected(false);
				item.setId(boardId);
				item.setTitle(cur.getString(cur.getColumnIndex("boardtitle")));
				boardItems.add(item);
			}
			map.put("parent", boardItems);
		}
		cur.close();
		ArrayList<ArrayList<MyForumItem>> childItems = new ArrayList<ArrayList<MyForumItem>>();
		for (MyBoardItem item : boardItems) {
			sql = "select * from FORUMS where boardid=?";
			cur = db.rawQuery(sql,
					new String[] { String.valueOf(item.getId()) });
			if (cur.getCount() > 0) {
				ArrayList<MyForumItem> items = new ArrayList<MyForumItem>();
				while (cur.moveToNext()) {
					MyForumItem forumItem = new MyForumItem();
					int forumId = cur.getInt(cur.getColumnIndex("forumid"));
					if (isForumAttention(forumId, uid)) {
						forumItem.setSelected(true);
					} else
						forumItem.setSelected(false);
					forumItem.setId(forumId);
					forumItem.setTitle(cur.getString(cur
							.getColumnIndex("forumtitle")));
					items.add(forumItem);
				}
				childItems.add(items);
			}
			cur.close();
		}
		map.put("child", childItems);
		return map;
	}

	/**
	 * 将帖子推送到数据库
	 * 
	 * @param items
	 */
	public static void pushTopicsToDatabase(ArrayList<TopicItem> items) {
		// For each topic: upsert it, then record both the last replier and the author in PERSON so
		// the list joins can find nicknames. insertPerson skips ids already present.
		for (TopicItem item : items) {
			DbHelper.insertTopics(item);
			DbHelper.insertPerson(item.getLastUid(), item.getLastNickName());
			DbHelper.insertPerson(item.getUid(), item.getNickName());
		}
	}

	/**
	 * 将发表的贴子推送到数据库
	 * 
	 * @param items
	 * @param uid
	 */
	public static void pushMyPostsToDatabase(ArrayList<TopicItem> items, int uid) {
		// Only the last replier is added to PERSON here, which is enough for readMemberTopics
		// because it joins on lastuid. The topic is then recorded in MEMBER_TOPIC for uid.
		for (TopicItem item : items) {
			DbHelper.insertTopics(item);
			DbHelper.insertPerson(item.getLastUid(), item.getLastNickName());
			DbHelper.insertMemberPosts(item.getTopicId(), item.getForumId(),
					uid);
		}
	}

	/**
	 * 将我的回复推送到数据库
	 * 
	 * @param items
	 * @param uid
	 */
	public static void pushMyRepliesToDatabase(ArrayList<TopicItem> items,
			int uid) {
		// Like pushTopicsToDatabase, plus a MEMBER_POST row so the topic shows under tag 1 of
		// readMemberTopics.
		for (TopicItem item : items) {
			DbHelper.insertTopics(item);
			DbHelper.insertPerson(item.getLastUid(), item.getLastNickName());
			DbHelper.insertPerson(item.getUid(), item.getNickName());
			DbHelper.insertMemberReplies(item.getTopicId(), item.getForumId(),
					uid);
		}
	}

	/**
	 * 将我的收藏推送到数据库
	 * 
	 * @param items
	 * @param uid
	 */
	public static void pushMyInterestsToDatabase(ArrayList<TopicItem> items,
			int uid) {
		// Like pushTopicsToDatabase, plus a MEMBER_FAVORITE row so the topic shows under any tag
		// other than 0 or 1.
		for (TopicItem item : items) {
			DbHelper.insertTopics(item);
			DbHelper.insertPerson(item.getLastUid(), item.getLastNickName());
			DbHelper.insertPerson(item.getUid(), item.getNickName());
			DbHelper.insertMemberInterests(item.getTopicId(),
					item.getForumId(), uid);
		}
	}

	/**
	 * 将反馈记录插入数据库
	 */
	public static void pushPostsToDatabase(ArrayList<ReplyItem> items) {
		// The person goes in before the reply so the join in readReplyByTopicId finds the
		// nickname. People and replies already stored are skipped.
		for (ReplyItem item : items) {
			DbHelper.insertPerson(item.getUid(), item.getNickName());
			DbHelper.insertPosts(item);
		}
	}

	/**
	 * 查询用户数据类型
	 * 
	 * @param option
	 * @return
	 */
	private static String getMemberType(int option) {
		// Maps the tag to a membership table: 0 gives MEMBER_TOPIC, 1 gives MEMBER_POST, and any
		// other value, negatives included, gives MEMBER_FAVORITE. The result is concatenated into
		// SQL, so it must stay one of these fixed names.
		String type = "MEMBER_TOPIC";
		if (option == 0)
			type = "MEMBER_TOPIC";
		else if (option == 1)
			type = "MEMBER_POST";
		else
			type = "MEMBER_FAVORITE";
		return type;
	}

	/**
	 * 关闭数据库
	 */
	public static void closeDataBase() {
		// Closes the cached handle and resets it, so the next getter opens a new one through the
		// helper. A handle taken directly from bbsDb, as in handleUser, is not tracked here.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}

	/**
	 * 获得可写的数据库
	 * 
	 * @return
	 */
	private static SQLiteDatabase getWritableDatabase() {
		// Once db is set, this returns it even if getReadableDatabase opened it, since both
		// getters share one handle.
		if (db == null) {
			db = bbsDb.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 获得可读的数据库
	 * 
	 * @return
	 */
	private static SQLiteDatabase getReadableDatabase() {
		// Opens through the helper's readable getter only when nothing is cached yet; otherwise it
		// returns the shared handle.
		if (db == null) {
			db = bbsDb.getReadableDatabase();
		}
		return db;
	}

}
