/*
 * Stand-in for the forum server, which can't be had here: a small working replacement that answers
 * the requests the app's BbsService, HttpUtil, ApkDownloader and UploadImageTask send, from its own
 * state in memory (accounts, sessions, topics, replies, favourites, feedback, uploaded pictures).
 * Boards and forums come from forums.txt, settings from server.properties, both beside this folder.
 * JDK only. Start it with: java stubs/server/forumserver/ForumServer.java
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class ForumServer {

	static class User {
		int uid;
		String name, password;
		Set<String> devices = new HashSet<>();
		Set<Integer> favourites = new HashSet<>();
	}

	static class Topic {
		int id, forumId, uid, lastUid, views, replies;
		String nickname, title, content, addTime, lastNickname, lastTime, imageUrl = "";
	}

	static class Post {
		int id, topicId, uid;
		String nickname, content, addTime;
	}

	public final Properties settings;
	public final File filesDir;
	/** feedback received, as "ssouid|mail|deviceID|content" */
	public final List<String> feedback = new ArrayList<>();
	private final Map<Integer, String> boards = new LinkedHashMap<>();
	private final Map<Integer, List<String[]>> forums = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final List<Post> posts = new ArrayList<>();
	private final HttpServer http;
	private long clock;

	public ForumServer(Properties settings, File forumsFile, File filesDir) throws IOException {
		this.settings = settings;
		this.filesDir = filesDir;
		filesDir.mkdirs();
		for (String line : Files.readAllLines(forumsFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split(":", 2);
			String[] board = parts[0].trim().split(" ", 2);
			int boardId = Integer.parseInt(board[0]);
			boards.put(boardId, board[1]);
			List<String[]> list = new ArrayList<>();
			for (String forum : parts[1].split(",")) {
				list.add(forum.trim().split(" ", 2));
			}
			forums.put(boardId, list);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(settings.getProperty("port"))), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/server");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "server.properties"))) {
			p.load(in);
		}
		File files = new File(args.length > 1 ? args[1] : "target/forum-files");
		new ForumServer(p, new File(dir, "forums.txt"), files);
		System.out.println("forum server on http://127.0.0.1:" + p.getProperty("port")
				+ ", files in " + files.getAbsolutePath());
	}

	// ------------------------------------------------------------------ requests

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		Map<String, byte[]> parts = new HashMap<>();
		if (type != null && type.startsWith("multipart/form-data")) {
			parts = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
			for (Map.Entry<String, byte[]> e : parts.entrySet()) {
				q.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
			}
		} else if (body.length > 0) {
			q.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		}
		try {
			if (q.containsKey("key") && !q.get("key").equals(md5(settings.getProperty("pkey")
					+ q.getOrDefault("applytime", "")))) {
				reply(ex, 403, "text/plain", "key error");
				return;
			}
			switch (path) {
			case "/login": reply(ex, 200, "text/xml", login(q)); break;
			case "/profile": reply(ex, 200, "text/xml", profile(q)); break;
			case "/register": reply(ex, 200, "text/xml", register(q)); break;
			case "/forums": reply(ex, 200, "text/xml", forums()); break;
			case "/topics": reply(ex, 200, "text/xml", topicList(q)); break;
			case "/content": reply(ex, 200, "text/xml", content(q)); break;
			case "/post": reply(ex, 200, "text/xml", post(q)); break;
			case "/replies": reply(ex, 200, "text/xml", replies(q)); break;
			case "/collect": reply(ex, 200, "text/xml", collect(q)); break;
			case "/feedback": reply(ex, 200, "text/xml", feedback(q)); break;
			case "/update": reply(ex, 200, "text/xml", update(ex)); break;
			case "/time": reply(ex, 200, "text/plain", format(System.currentTimeMillis())); break;
			case "/upload": upload(ex, q, parts.get("file")); break;
			default:
				File f = new File(filesDir, path.replaceFirst("^/files/", ""));
				if (path.startsWith("/files/") && f.isFile() && !path.contains("..")) {
					reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				} else {
					reply(ex, 404, "text/plain", "not found");
				}
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", "bad request: " + e);
		}
	}

	private String login(Map<String, String> q) {
		String name = q.get("username"), password = q.get("passwd");
		User u = users.get(name);
		int code;
		String sid = "";
		if (u == null || !u.password.equals(password) || !q.get("pkey").equals(md5(name
				+ q.get("domain") + password + q.get("memberlevel") + settings.getProperty("login.salt")))) {
			code = -1;
		} else if (!u.devices.contains(q.get("mid"))
				&& u.devices.size() >= Integer.parseInt(settings.getProperty("login.devices"))) {
			code = -12;
		} else {
			u.devices.add(q.get("mid"));
			sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, u);
			code = 0;
		}
		return "<ret><code>" + code + "</code><sid>" + sid + "</sid><ssouid>"
				+ (code == 0 ? esc(name + q.get("domain")) : "") + "</ssouid></ret>";
	}

	private String profile(Map<String, String> q) {
		String ssouid = q.getOrDefault("ssouid", "");
		User u = users.get(ssouid.contains("@") ? ssouid.substring(0, ssouid.lastIndexOf('@')) : ssouid);
		if (u == null) {
			return "<ret><status>0</status></ret>";
		}
		return "<ret><status>1</status><uid>" + u.uid + "</uid><nickname>" + esc(u.name)
				+ "</nickname></ret>";
	}

	private String register(Map<String, String> q) {
		String name = q.getOrDefault("username", ""), password = q.getOrDefault("passwd", "");
		int code;
		String msg;
		if (!q.getOrDefault("pkey", "").equals(md5(name + q.get("domain") + password
				+ q.get("memberlevel") + settings.getProperty("register.salt")))) {
			code = -1;
			msg = "签名错误";
		} else if (!name.matches("[\\w\\u4e00-\\u9fa5]{2,20}") || password.length() < 1) {
			code = -1;
			msg = "用户名非法";
		} else if (users.containsKey(name)) {
			code = -2;
			msg = "用户名已存在";
		} else {
			User u = new User();
			u.uid = 1000 + users.size() + 1;
			u.name = name;
			u.password = password;
			users.put(name, u);
			code = 0;
			msg = "注册成功";
		}
		return "<ret><code>" + code + "</code><msg>" + msg + "</msg></ret>";
	}

	private String forums() {
		StringBuilder sb = new StringBuilder("<boards>");
		for (Map.Entry<Integer, String> b : boards.entrySet()) {
			sb.append("<board><boardid>").append(b.getKey()).append("</boardid><boardtitle>")
					.append(esc(b.getValue())).append("</boardtitle>");
			for (String[] f : forums.get(b.getKey())) {
				sb.append("<forum><forumid>").append(f[0]).append("</forumid><forumtitle>")
						.append(esc(f[1])).append("</forumtitle></forum>");
			}
			sb.append("</board>");
		}
		return sb.append("</boards>").toString();
	}

	private String topicList(Map<String, String> q) {
		String from = q.getOrDefault("from", "forum");
		Set<String> forumIds = new HashSet<>(Arrays.asList(q.getOrDefault("forumid", "").split(",")));
		User me = userById(q.get("uid"));
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values()) {
			boolean in;
			switch (from) {
			case "mytopics": in = me != null && t.uid == me.uid; break;
			case "myposts": in = me != null && repliedBy(t.id, me.uid); break;
			case "myinterests": in = me != null && me.favourites.contains(t.id); break;
			default: in = !q.containsKey("forumid") || forumIds.contains(String.valueOf(t.forumId));
			}
			if (in) {
				list.add(t);
			}
		}
		list.sort(Comparator.comparing((Topic t) -> t.lastTime).reversed());
		int total = list.size();
		String time = q.get("time");
		if (time != null) {
			list.removeIf(t -> t.lastTime.compareTo(time) >= 0);
		}
		StringBuilder sb = new StringBuilder("<ret><status>1</status><nums>" + total
				+ "</nums><msg>ok</msg><topics>");
		for (Topic t : page(list, q)) {
			sb.append("<topic><topicid>").append(t.id).append("</topicid><forumid>").append(t.forumId)
					.append("</forumid><uid>").append(t.uid).append("</uid><nickname>").append(esc(t.nickname))
					.append("</nickname><topictitle>").append(esc(t.title)).append("</topictitle><addtime>")
					.append(t.addTime).append("</addtime><lastuid>").append(t.lastUid)
					.append("</lastuid><lastnickname>").append(esc(t.lastNickname))
					.append("</lastnickname><lasttime>").append(t.lastTime).append("</lasttime><views>")
					.append(t.views).append("</views><replies>").append(t.replies).append("</replies><top>0</top>")
					.append("<image_url>").append(esc(t.imageUrl)).append("</image_url></topic>");
		}
		return sb.append("</topics></ret>").toString();
	}

	private String content(Map<String, String> q) {
		Topic t = topics.get(toInt(q.get("topicid")));
		if (t == null) {
			return "<ret><status>0</status><msg>帖子不存在</msg></ret>";
		}
		t.views++;
		return "<ret><status>1</status><content>" + esc(t.content) + "</content><addtime>" + t.addTime
				+ "</addtime><views>" + t.views + "</views><postcount>" + t.replies
				+ "</postcount><verify>1</verify></ret>";
	}

	private String post(Map<String, String> q) {
		User u = sessions.get(q.getOrDefault("SID", ""));
		String content = q.getOrDefault("content", "");
		if (u == null || u.uid != toInt(q.get("uid"))) {
			return "<ret><status>0</status><msg>请先登录</msg></ret>";
		}
		if (content.trim().isEmpty()) {
			return "<ret><status>0</status><msg>内容不能为空</msg></ret>";
		}
		String now = tick();
		Topic t;
		int postId = 0;
		if ("createtopic".equals(q.get("act"))) {
			int forumId = toInt(q.get("forumid"));
			if (!forumExists(forumId) || q.getOrDefault("subject", "").trim().isEmpty()) {
				return "<ret><status>0</status><msg>请选择版块并填写标题</msg></ret>";
			}
			t = new Topic();
			t.id = topics.size() + 1;
			t.forumId = forumId;
			t.uid = u.uid;
			t.nickname = u.name;
			t.title = q.get("subject");
			t.content = content;
			t.addTime = now;
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<img src=\"([^\"]+)\"").matcher(content);
			if (m.find()) {
				t.imageUrl = m.group(1);
			}
			topics.put(t.id, t);
		} else if ("createpost".equals(q.get("act")) && topics.containsKey(toInt(q.get("topicid")))) {
			t = topics.get(toInt(q.get("topicid")));
			Post p = new Post();
			p.id = posts.size() + 1;
			p.topicId = t.id;
			p.uid = u.uid;
			p.nickname = u.name;
			p.content = content;
			p.addTime = now;
			posts.add(p);
			postId = p.id;
			t.replies++;
		} else {
			return "<ret><status>0</status><msg>帖子不存在</msg></ret>";
		}
		t.lastUid = u.uid;
		t.lastNickname = u.name;
		t.lastTime = now;
		return "<ret><status>1</status><topicid>" + t.id + "</topicid><postid>" + postId
				+ "</postid><postcount>" + t.replies + "</postcount><msg>发表成功</msg></ret>";
	}

	private String replies(Map<String, String> q) {
		int topicId = toInt(q.get("topicid"));
		List<Post> list = new ArrayList<>();
		for (Post p : posts) {
			if (p.topicId == topicId) {
				list.add(p);
			}
		}
		if (!"1".equals(q.get("order"))) {
			java.util.Collections.reverse(list);
		}
		StringBuilder sb = new StringBuilder("<ret><status>1</status><nums>" + list.size()
				+ "</nums><msg>ok</msg><posts>");
		for (Post p : page(list, q)) {
			sb.append("<post><postid>").append(p.id).append("</postid><uid>").append(p.uid)
					.append("</uid><nickname>").append(esc(p.nickname)).append("</nickname><content>")
					.append(esc(p.content)).append("</content><addtime>").append(p.addTime)
					.append("</addtime></post>");
		}
		return sb.append("</posts></ret>").toString();
	}

	private String collect(Map<String, String> q) {
		User u = sessions.get(q.getOrDefault("SID", ""));
		int topicId = toInt(q.get("topicid"));
		int status;
		if (u == null || u.uid != toInt(q.get("uid")) || !topics.containsKey(topicId)) {
			status = 0;
		} else {
			status = u.favourites.add(topicId) ? 1 : 2;
		}
		return "<ret><status>" + status + "</status><msg></msg></ret>";
	}

	private String feedback(Map<String, String> q) {
		User u = sessions.get(q.getOrDefault("SID", ""));
		if (u == null || q.getOrDefault("content", "").isEmpty()) {
			return "<ret><status>0</status><msg>提交失败</msg></ret>";
		}
		feedback.add(q.get("ssouid") + "|" + q.get("mail") + "|" + q.get("deviceID") + "|" + q.get("content"));
		return "<ret><status>1</status><msg>谢谢您的意见</msg></ret>";
	}

	private String update(HttpExchange ex) {
		return "<res><verName>" + esc(settings.getProperty("update.verName")) + "</verName><verCode>"
				+ settings.getProperty("update.verCode") + "</verCode><apkPath>" + base(ex) + "/files/"
				+ settings.getProperty("update.apk") + "</apkPath><forceUpdate>"
				+ settings.getProperty("update.force") + "</forceUpdate><info>"
				+ esc(settings.getProperty("update.info")) + "</info></res>";
	}

	private void upload(HttpExchange ex, Map<String, String> q, byte[] file) throws IOException {
		String time = q.getOrDefault("time", "");
		if (file == null || file.length == 0) {
			reply(ex, 400, "text/plain", "没有图片");
		} else if (!md5("1813FAQ" + time).substring(8, 24).equals(q.get("securecode"))) {
			reply(ex, 403, "text/plain", "校验失败");
		} else {
			String name = "img" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
			Files.write(new File(filesDir, name).toPath(), file);
			reply(ex, 200, "text/plain", base(ex) + "/files/" + name);
		}
	}

	// ------------------------------------------------------------------ helpers

	private boolean forumExists(int forumId) {
		for (List<String[]> list : forums.values()) {
			for (String[] f : list) {
				if (f[0].equals(String.valueOf(forumId))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean repliedBy(int topicId, int uid) {
		for (Post p : posts) {
			if (p.topicId == topicId && p.uid == uid) {
				return true;
			}
		}
		return false;
	}

	private User userById(String uid) {
		for (User u : users.values()) {
			if (String.valueOf(u.uid).equals(uid)) {
				return u;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int from = Math.min(list.size(), Math.max(0, toInt(q.get("offset"))));
		int num = q.containsKey("num") ? toInt(q.get("num")) : 20;
		return list.subList(from, Math.min(list.size(), from + Math.max(0, num)));
	}

	/** Server time of an event; later events always get a later second, so lasttime cursors page cleanly. */
	private String tick() {
		clock = Math.max(System.currentTimeMillis() / 1000 * 1000, clock + 1000);
		return format(clock);
	}

	private static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int headStart = pos + sep.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = indexOf(body, sep, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		reply(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
