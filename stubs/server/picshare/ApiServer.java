/*
 * Stand-in for the picture-sharing API server, which can't be had.
 *
 * It answers the API calls the app makes (act=NAME on the api URL) on a free loopback port,
 * keeps all its data (users, boards, pictures, comments, likes, follows, uploads, sessions) in memory,
 * seeds that data when it starts, and computes every answer from that data and the request. It also
 * serves the images whose URLs it hands out (solid-colour PNGs for seeded pictures, avatars and the
 * background; the uploaded bytes for uploaded pictures) and the package file for the update download.
 */
package picshare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ApiServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final int PAGE_SIZE = 10;
	private static final int COMMENT_PAGE_SIZE = 20;
	private static final Pattern IMG_PART = Pattern.compile("(?i)(^|[;\\s])name=\"img\"");

	private static class User {
		int id;
		String email, password, nickname, city, intro;
		Set<Integer> follows = new TreeSet<Integer>();
	}

	private static class Board {
		int id, owner;
		String title;
	}

	private static class Picture {
		int id, owner, board, width, height;
		String description, siteUrl;
		byte[] bytes; // the uploaded bytes; null for seeded pictures
		List<Comment> comments = new ArrayList<Comment>(); // oldest first
		Set<Integer> likers = new TreeSet<Integer>();
	}

	private static class Comment {
		int user;
		String text;
	}

	private final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
	private final TreeMap<Integer, Board> boards = new TreeMap<Integer, Board>();
	private final TreeMap<Integer, Picture> pictures = new TreeMap<Integer, Picture>();
	private final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private int nextUploadId = 1;

	private final int versionCode;
	private final String versionName;
	private final File apk;
	private final HttpServer server;
	private final ExecutorService executor;

	public ApiServer(int versionCode, String versionName, File apk) throws IOException {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.apk = apk;
		seed();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String apiUrl() {
		return baseUrl() + "api";
	}

	public String apkUrl() {
		return baseUrl() + "download/android/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- seed data ----

	private void seed() {
		String[] nicknames = { "小明", "小红", "小刚" };
		for (int i = 1; i <= 12; i++) {
			User u = new User();
			u.id = i;
			u.email = "user" + i + "@example.com";
			u.password = "pass" + i;
			u.nickname = i <= 3 ? nicknames[i - 1] : "用户" + i;
			u.city = i == 1 ? "北京" : i == 2 ? "上海" : "";
			u.intro = i == 1 ? "爱拍照的人" : i == 3 ? "喜欢旅行" : "";
			users.put(i, u);
		}
		String[] titles = { "风景", "美食", "宠物", "服饰", "旅行", "收藏" };
		for (int i = 1; i <= 6; i++) {
			Board b = new Board();
			b.id = i;
			b.owner = (i + 1) / 2;
			b.title = titles[i - 1];
			boards.put(i, b);
		}
		int[][] sizes = { { 720, 480 }, { 300, 1500 }, { 200, 300 }, { 400, 400 }, { 100, 150 } };
		for (int i = 1; i <= 25; i++) {
			Picture p = new Picture();
			p.id = i;
			p.board = (i - 1) % 5 + 1;
			p.owner = boards.get(p.board).owner;
			p.description = "图片 " + i + (i % 4 == 0 ? " 猫咪" : "");
			p.siteUrl = i % 2 == 1 ? "" : "http://example.org/p/" + i;
			p.width = sizes[i % 5][0];
			p.height = sizes[i % 5][1];
			pictures.put(i, p);
		}
		for (int k = 1; k <= 25; k++) {
			addComment(pictures.get(25), 2 + (k - 1) % 11, "评论 " + k);
		}
		addComment(pictures.get(24), 2, "不错");
		addComment(pictures.get(24), 3, "好看");
		pictures.get(25).likers.add(2);
		pictures.get(24).likers.add(2);
		pictures.get(23).likers.add(2);
		pictures.get(25).likers.add(3);
		for (int i = 2; i <= 12; i++) {
			users.get(i).follows.add(1);
		}
		users.get(1).follows.add(2);
		users.get(1).follows.add(3);
	}

	private void addComment(Picture p, int user, String text) {
		Comment c = new Comment();
		c.user = user;
		c.text = text;
		p.comments.add(c);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/api")) {
				Object answer;
				synchronized (this) {
					answer = api(ex, parseQuery(ex.getRequestURI().getRawQuery()));
				}
				String type = answer instanceof JSONObject ? "application/json" : "text/plain";
				send(ex, 200, type + "; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/download/android")) {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			} else if (path.startsWith("/img/")) {
				byte[] image = image(path);
				if (image == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					boolean jpeg = image.length > 1 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
					send(ex, 200, jpeg ? "image/jpeg" : "image/png", image);
				}
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private int intParam(Map<String, String> q, String name, int fallback) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The user of the session named by the request's "Cookie: sessid=...;" header, or null. */
	private User sessionUser(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		int at = cookie.indexOf("sessid=");
		if (at < 0) {
			return null;
		}
		int end = cookie.indexOf(';', at);
		String token = cookie.substring(at + 7, end < 0 ? cookie.length() : end).trim();
		Integer id = sessions.get(token);
		return id == null ? null : users.get(id);
	}

	// ---- the API ----

	/** Answers one API call: a JSONObject is sent as JSON, a String as plain text. */
	private Object api(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
		User me = sessionUser(ex);
		String act = q.containsKey("act") ? q.get("act") : "";
		switch (act) {
		case "getNewPics":
			return picList(newestFirst(p -> true), q, me);
		case "search": {
			String text = q.containsKey("q") ? q.get("q") : "";
			return picList(newestFirst(p -> p.description.contains(text) || boards.get(p.board).title.contains(text)), q, me);
		}
		case "getRandomPics": {
			List<Picture> all = new ArrayList<Picture>(pictures.values());
			Collections.shuffle(all);
			JSONArray list = new JSONArray();
			for (Picture p : all.subList(0, Math.min(PAGE_SIZE, all.size()))) {
				list.put(picItem(p, me));
			}
			return listAnswer(list);
		}
		case "getPicsByUserId": {
			int uid = intParam(q, "user_id", -1);
			return picList(newestFirst(p -> p.owner == uid), q, me);
		}
		case "getLikesByUserId": {
			int uid = intParam(q, "user_id", -1);
			return picList(newestFirst(p -> p.likers.contains(uid)), q, me);
		}
		case "getPicsByBoardId": {
			int bid = intParam(q, "board_id", -1);
			return picList(newestFirst(p -> p.board == bid), q, me);
		}
		case "getPicComments":
			return comments(q);
		case "doComment":
			return doComment(q, me);
		case "doLike": {
			Picture p = pictures.get(intParam(q, "picId", -1));
			if (me == null || p == null) {
				return "failed";
			}
			if (!p.likers.remove(me.id)) {
				p.likers.add(me.id);
			}
			return "success";
		}
		case "getPeoples": {
			List<User> all = new ArrayList<User>(users.values());
			all.sort(Comparator.comparingInt((User u) -> -fans(u.id).size()).thenComparingInt(u -> u.id));
			return peopleList(all, q, me);
		}
		case "getFansByUserId":
			return peopleList(fans(intParam(q, "user_id", -1)), q, me);
		case "getFollowsByUserId": {
			User u = users.get(intParam(q, "user_id", -1));
			List<User> follows = new ArrayList<User>();
			if (u != null) {
				for (int id : u.follows) {
					follows.add(users.get(id));
				}
			}
			return peopleList(follows, q, me);
		}
		case "doFollow": {
			User u = users.get(intParam(q, "user_id", -1));
			if (me == null || u == null || u == me) {
				return "failed";
			}
			if (!me.follows.remove(u.id)) {
				me.follows.add(u.id);
			}
			return "success";
		}
		case "getUserInfo":
			return userInfo(users.get(intParam(q, "user_id", -1)), me);
		case "getBoardsByUserId": {
			int uid = intParam(q, "user_id", -1);
			JSONArray list = new JSONArray();
			for (Board b : boards.values()) {
				if (b.owner == uid) {
					list.put(new JSONObject().put("id", String.valueOf(b.id)).put("title", b.title)
							.put("count_pics", String.valueOf(newestFirst(p -> p.board == b.id).size())));
				}
			}
			return listAnswer(list);
		}
		case "fetchUserBoards": {
			int uid = intParam(q, "user_id", -1);
			JSONObject list = new JSONObject();
			for (Board b : boards.values()) {
				if (b.owner == uid) {
					list.put(String.valueOf(b.id), b.title);
				}
			}
			return new JSONObject().put("status", "success").put("list", list);
		}
		case "uploadPic":
			return uploadPic(ex, me);
		case "doShare":
			return doShare(q, me);
		case "checkVersion":
			return new JSONObject().put("version_code", String.valueOf(versionCode)).put("version_name", versionName)
					.put("changelog", "版本 " + versionName + " 更新说明");
		case "getVersion":
			return versionName;
		case "updateBackground":
			return baseUrl() + "img/bg.png";
		case "signin":
			return signin(q);
		default:
			return failed();
		}
	}

	private JSONObject failed() throws JSONException {
		return new JSONObject().put("status", "failed");
	}

	private JSONObject listAnswer(JSONArray list) throws JSONException {
		if (list.length() == 0) {
			return new JSONObject().put("status", "empty");
		}
		return new JSONObject().put("status", "success").put("list", list);
	}

	/** Items of the given 1-based page ("page" parameter, 1 when missing). */
	private <T> List<T> page(List<T> all, Map<String, String> q, int size) {
		int from = (intParam(q, "page", 1) - 1) * size;
		if (from < 0 || from >= all.size()) {
			return Collections.emptyList();
		}
		return all.subList(from, Math.min(from + size, all.size()));
	}

	private List<Picture> newestFirst(Predicate<Picture> filter) {
		return pictures.descendingMap().values().stream().filter(filter).collect(Collectors.toList());
	}

	/** The users following the given user, by id ascending. */
	private List<User> fans(int userId) {
		return users.values().stream().filter(u -> u.follows.contains(userId)).collect(Collectors.toList());
	}

	private String picUrl(Picture p) {
		return baseUrl() + "img/pic/" + p.id + ".png";
	}

	private String avatarUrl(User u) {
		return baseUrl() + "img/avatar/" + u.id + ".png";
	}

	private JSONObject picList(List<Picture> all, Map<String, String> q, User me) throws JSONException {
		JSONArray list = new JSONArray();
		for (Picture p : page(all, q, PAGE_SIZE)) {
			list.put(picItem(p, me));
		}
		return listAnswer(list);
	}

	private JSONObject picItem(Picture p, User me) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(p.id));
		o.put("user_id", String.valueOf(p.owner));
		o.put("user_nickname", users.get(p.owner).nickname);
		o.put("board_id", String.valueOf(p.board));
		o.put("board_title", boards.get(p.board).title);
		o.put("description", p.description);
		o.put("site_url", p.siteUrl);
		o.put("pic_store_width", String.valueOf(p.width));
		o.put("pic_store_height", String.valueOf(p.height));
		o.put("pic_store_nail_192_0", picUrl(p));
		o.put("pic_store_nail_600_0", picUrl(p));
		o.put("count_comments", String.valueOf(p.comments.size()));
		o.put("count_likes", String.valueOf(p.likers.size()));
		o.put("has_liked", String.valueOf(me != null && p.likers.contains(me.id)));
		return o;
	}

	private JSONObject peopleList(List<User> all, Map<String, String> q, User me) throws JSONException {
		JSONArray list = new JSONArray();
		for (User u : page(all, q, PAGE_SIZE)) {
			JSONObject o = new JSONObject();
			o.put("user_id", String.valueOf(u.id));
			o.put("nickname", u.nickname);
			o.put("avatar", avatarUrl(u));
			o.put("intro", u.intro);
			o.put("boardCount", String.valueOf(countBoards(u.id)));
			List<Picture> pics = newestFirst(p -> p.owner == u.id);
			o.put("picCount", String.valueOf(pics.size()));
			o.put("isFollow", String.valueOf(me != null && me.follows.contains(u.id)));
			for (int i = 0; i < pics.size() && i < 6; i++) {
				o.put("pic" + (i + 1), picUrl(pics.get(i)));
			}
			list.put(o);
		}
		return listAnswer(list);
	}

	private int countBoards(int userId) {
		return (int) boards.values().stream().filter(b -> b.owner == userId).count();
	}

	private JSONObject userInfo(User u, User me) throws JSONException {
		if (u == null) {
			return failed();
		}
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("nickname", u.nickname);
		o.put("avatar_100", avatarUrl(u));
		o.put("city", u.city);
		o.put("intro", u.intro);
		o.put("isFollow", String.valueOf(me != null && me.follows.contains(u.id)));
		o.put("count_fans", fans(u.id).size());
		o.put("count_follows", u.follows.size());
		o.put("count_boards", countBoards(u.id));
		o.put("count_pics", newestFirst(p -> p.owner == u.id).size());
		o.put("count_likes", newestFirst(p -> p.likers.contains(u.id)).size());
		return o;
	}

	private JSONObject comments(Map<String, String> q) throws JSONException {
		Picture p = pictures.get(intParam(q, "picId", -1));
		List<Comment> all = new ArrayList<Comment>();
		if (p != null) {
			all.addAll(p.comments);
			Collections.reverse(all);
		}
		JSONArray list = new JSONArray();
		for (Comment c : page(all, q, COMMENT_PAGE_SIZE)) {
			list.put(new JSONObject().put("user_id", String.valueOf(c.user))
					.put("avatar", avatarUrl(users.get(c.user))).put("text", c.text));
		}
		return listAnswer(list);
	}

	private String doComment(Map<String, String> q, User me) {
		Picture p = pictures.get(intParam(q, "picId", -1));
		String content = q.get("content");
		if (me == null || p == null || content == null || content.isEmpty()) {
			return "failed";
		}
		addComment(p, me.id, content);
		return "success";
	}

	private JSONObject signin(Map<String, String> q) throws JSONException {
		for (User u : users.values()) {
			if (u.email.equals(q.get("email")) && u.password.equals(q.get("password"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				sessions.put(token, u.id);
				return new JSONObject().put("status", "success").put("userid", String.valueOf(u.id))
						.put("session_id", token).put("nickname", u.nickname).put("email", u.email)
						.put("avatar_36", avatarUrl(u));
			}
		}
		return failed();
	}

	private JSONObject uploadPic(HttpExchange ex, User me) throws IOException, JSONException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (me == null) {
			return failed();
		}
		byte[] img = imgPart(body, ex.getRequestHeaders().getFirst("Content-Type"));
		if (img == null || img.length == 0) {
			return failed();
		}
		int id = nextUploadId++;
		uploads.put(id, img);
		return new JSONObject().put("status", "success").put("pic_store_id", id);
	}

	/** The bytes of the multipart part named "img", or null. */
	private byte[] imgPart(byte[] body, String contentType) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		String delimiter = "--" + boundary;
		// ISO-8859-1 maps each byte to one char, so string positions are byte positions
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int at = s.indexOf(delimiter);
		while (at >= 0) {
			int headStart = at + delimiter.length();
			if (s.startsWith("--", headStart)) {
				break;
			}
			if (s.startsWith("\r\n", headStart)) {
				headStart += 2;
			}
			int headEnd = s.indexOf("\r\n\r\n", headStart);
			if (headEnd < 0) {
				break;
			}
			int next = s.indexOf("\r\n" + delimiter, headEnd + 4);
			if (next < 0) {
				break;
			}
			Matcher m = IMG_PART.matcher(s.substring(headStart, headEnd));
			if (m.find()) {
				return Arrays.copyOfRange(body, headEnd + 4, next);
			}
			at = next + 2;
		}
		return null;
	}

	private String doShare(Map<String, String> q, User me) {
		byte[] bytes = uploads.get(intParam(q, "pic_store_id", -1));
		Board board = boards.get(intParam(q, "board_id", -1));
		if (me == null || bytes == null || board == null) {
			return "failed";
		}
		Picture p = new Picture();
		p.id = pictures.lastKey() + 1;
		p.owner = me.id;
		p.board = board.id;
		p.description = q.containsKey("desc") ? q.get("desc") : "";
		p.siteUrl = "";
		p.bytes = bytes;
		p.width = 100;
		p.height = 100;
		try {
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
			if (decoded != null) {
				p.width = decoded.getWidth();
				p.height = decoded.getHeight();
			}
		} catch (IOException e) {
			// not an image ImageIO can read: keep 100x100
		}
		pictures.put(p.id, p);
		return "success";
	}

	// ---- images ----

	/** The image at the given path (img/pic/ID.png, img/avatar/ID.png, img/bg.png), or null. */
	private byte[] image(String path) throws IOException {
		if (path.equals("/img/bg.png")) {
			return png(480, 800, new Color(90, 110, 140));
		}
		Matcher m = Pattern.compile("/img/(pic|avatar)/(\\d+)\\.png").matcher(path);
		if (!m.matches()) {
			return null;
		}
		int id = Integer.parseInt(m.group(2));
		int width, height;
		synchronized (this) {
			if (m.group(1).equals("avatar")) {
				if (!users.containsKey(id)) {
					return null;
				}
				width = 100;
				height = 100;
			} else {
				Picture p = pictures.get(id);
				if (p == null) {
					return null;
				}
				if (p.bytes != null) {
					return p.bytes;
				}
				width = p.width;
				height = p.height;
			}
		}
		float hue = (id * 0.137f + (m.group(1).equals("avatar") ? 0.5f : 0f)) % 1f;
		return png(width, height, Color.getHSBColor(hue, 0.55f, 0.85f));
	}

	private byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
