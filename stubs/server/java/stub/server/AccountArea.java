// Part of the stand-in content server: accounts and the community (sign-in pages, favourites, follows, tags, albums and uploads, feedback, request board, messages, goods and an unpaid payment page).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Users sign in on web pages (OAuthActivity) that set the cookie "sid" for the main host's domain and hand the user JSON
 * to the page's LoveWallpaper.login(json); the API knows the user by that cookie. Everything is kept in memory.
 */
class AccountArea extends Area {

	// 上传的图片和它的条目 group_id 从这里编号, 与图库的 id 分开
	private static final int UPLOADED = 100000;
	// 要登录的接口 (另有 album_*, cloud_*)
	private static final Set<String> SIGNED_IN = new HashSet<String>(Arrays.asList("user_counter", "user_favorites", "user_sync_state", "user_download",
			"user_remove_download", "user_shares", "user_auto_wallpaper_options",
			"love_create", "love_remove", "addtag", "user_tag_image", "share", "follow_tag_create", "follow_tag_remove", "follow_tag_list", "follow_user_create",
			"follow_user_remove", "follow_user_list", "follow_fans", "imagehelp", "imagehelp_top", "feedback_list", "feedback_posts", "feedback_reply", "feedback_close"));
	// multipart 上传的接口
	private static final Set<String> UPLOADS = new HashSet<String>(Arrays.asList("user_face_upload", "album_upload_image", "cloud_upload_image"));

	/**
	 * Parsed account.json. The code below reads its users, oauth sources, goods, loved_limit,
	 * support name and feedback_reply template from it.
	 */
	private final JSONObject data;
	// 拼图的记录 (我玩过的拼图数)
	private final GameArea games;
	/**
	 * Users keyed by id. The LinkedHashMap keeps registration order, which is the order of the
	 * name lookup at sign-in, the follow lists and the ranking ties.
	 */
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/**
	 * Albums keyed by id. A new album's id is the map size plus one at creation.
	 */
	private final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
	/**
	 * Keyed by upload id, not by group id. Upload 3 shows up to the client as group 100003 with
	 * key "up3".
	 */
	private final Map<Integer, Upload> uploads = new LinkedHashMap<Integer, Upload>();
	/**
	 * Feedback threads keyed by id. A new thread's id is the map size plus one.
	 */
	private final Map<Integer, Topic> feedbacks = new LinkedHashMap<Integer, Topic>();
	/**
	 * Request-board threads keyed by id, numbered the same way as feedback.
	 */
	private final Map<Integer, Topic> requests = new LinkedHashMap<Integer, Topic>();
	// 网友给图片加的标签: group_id -> 标签
	private final Map<Integer, Set<String>> added = new HashMap<Integer, Set<String>>();
	// 用户上传的头像
	private final Map<Integer, byte[]> faces = new HashMap<Integer, byte[]>();
	/**
	 * Start time in seconds. notifications() sends it as show_time.
	 */
	private final long started = System.currentTimeMillis() / 1000;

	/**
	 * One account. Only register() creates users, and nothing here removes them, so a user id
	 * looked up from an upload or a topic always resolves.
	 */
	static class User {
		int id;
		String name, password, face;
		boolean vip;
		/**
		 * Maps each sign-in source to the token the /oauth page handed out. userJson() reports it
		 * and bound() searches it.
		 */
		final Map<String, String> tokens = new LinkedHashMap<String, String>();
		// 收藏和加过标签的图片, 别的区 (Catalog, BrowseArea) 不加锁也读
		final Set<Integer> favs = Collections.synchronizedSet(new LinkedHashSet<Integer>()), tagged = Collections.synchronizedSet(new LinkedHashSet<Integer>());
		/**
		 * tags holds followed catalog tag ids and follows holds ids of users this user follows.
		 * Fans are not stored; follows() finds them by scanning everyone else's follows.
		 */
		final Set<Integer> tags = new LinkedHashSet<Integer>(), follows = new LinkedHashSet<Integer>();
		/**
		 * Group ids in insertion order. dlview removes an id and then re-adds it, so the most
		 * recent download is last.
		 */
		final Set<Integer> shares = new LinkedHashSet<Integer>(), downloads = new LinkedHashSet<Integer>();
		// 上传的壁纸来源 (Api2Sources 的 JSON)
		String sources;
		/**
		 * Every word this user has tagged any image with. tagging() shows all of them, not only
		 * the ones for the current image.
		 */
		final Set<String> words = new LinkedHashSet<String>();
		/**
		 * Newest first, because message() inserts at index 0.
		 */
		final List<JSONObject> messages = new ArrayList<JSONObject>();
	}

	/**
	 * An album owned by one user. priv marks the private library reached through cloud_ endpoints.
	 * uploads holds upload ids in the order added, and the last one is the cover.
	 */
	static class Album {
		int id, user;
		String name;
		boolean priv;
		final List<Integer> uploads = new ArrayList<Integer>();
	}

	/**
	 * One uploaded image. uid is the MD5+SHA-1 hex of the bytes, which upload_verify compares to
	 * spot a repeat upload. name is the first tag, or the album name when there are no tags.
	 */
	static class Upload {
		int id, user, width, height;
		String name, uid;
		byte[] bytes;
		final List<String> tags = new ArrayList<String>();
	}

	// 一条反馈或求壁纸: 第一条是用户的话, 其后为回复
	static class Topic {
		/**
		 * user is 0 for anonymous feedback. status 0 is open, and feedback_close can store any
		 * other value. Status 2 hides the thread from feedbackList.
		 */
		int id, user, status;
		/**
		 * Set when the automatic support reply is added. It is cleared when the owner opens the
		 * thread.
		 */
		boolean newReply;
		final List<JSONObject> posts = new ArrayList<JSONObject>();
		/**
		 * Ids of the users who supported the request. Because it is a set, each user counts once.
		 */
		final Set<Integer> votes = new LinkedHashSet<Integer>();
	}

	/**
	 * Loads account.json from the directory in the system property stub.data, or stubs/server/data
	 * by default. Users in the file are registered in file order, so they get ids 1001, 1002 and
	 * so on, each with a welcome message.
	 */
	AccountArea(Catalog catalog, GameArea games) {
		super(catalog);
		this.games = games;
		try {
			data = JSON.parseObject(new String(Files.readAllBytes(new File(System.getProperty("stub.data", "stubs/server/data"), "account.json").toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Rethrown unchecked, so a missing or unreadable data file stops construction.
			throw new UncheckedIOException(e);
		}
		// 数据里已有的用户和他们的收藏
		for (Object o : data.getJSONArray("users")) {
			JSONObject x = (JSONObject) o;
			// The file's favourites go straight into the set and are not checked against
			// loved_limit.
			register(x.getString("name"), x.getString("password")).favs.addAll(x.getJSONArray("favs").toJavaList(Integer.class));
		}
	}

	/**
	 * Dispatches one API call by name. Public calls are answered first and need no session. dlview
	 * only records and then falls through. The gate at the signed-in check then refuses calls
	 * without a session, and null comes back for names this area does not serve.
	 */
	@Override
	synchronized Object api(String a, Map<String, String> q) {
		// Resolves the Cookie header through Catalog's session table; the result is null when
		// there is no valid session.
		User u = user(q.get("Cookie"));
		// 不认识的会话: user_id -1 让客户端退出; 没有会话: 0, 客户端保持原样
		if ("user_init".equals(a)) return u != null ? userJson(u) : JSON.parseObject("{\"user_id\":" + (sid(q.get("Cookie")) != null ? -1 : 0) + "}");
		if ("user_goods".equals(a)) return goods();
		if ("message".equals(a)) return messages(u);
		if ("notification".equals(a)) return notifications();
		if ("feedback".equals(a)) return feedback(u, q);
		if ("imagehelp_list".equals(a)) return requestList(q);
		// Unknown request ids give null through requestThread.
		if ("imagehelp_posts".equals(a)) return requestThread(requests.get((int) Catalog.num(q, "id")));
		if ("user_info".equals(a)) return info(users.get((int) Catalog.num(q, "user_id")), u);
		if ("user_upload_ranking".equals(a)) return ranking(u);
		if ("user_share".equals(a)) return list(uploadsOf(0), true, q, a);
		if ("user_uploads".equals(a)) return list(uploadsOf((int) Catalog.num(q, "user_id")), true, q, a, "user_id", q.get("user_id"));
		if ("album_images".equals(a)) return albumImages(albums.get((int) Catalog.num(q, "album_id")), q);
		// After recording, dlview still falls through to the gate below, which returns null for
		// it.
		if ("dlview".equals(a) && u != null) {
			// 下载后客户端调 dlview (下载数由 WallpaperArea 计): 登录用户的下载记下, 最近的在后
			u.downloads.remove(group(q.get("key")));
			u.downloads.add(group(q.get("key")));
		}
		// Only the names in SIGNED_IN or UPLOADS and the album_ / cloud_ prefixes pass this point.
		// Everything else ends as null.
		if (!SIGNED_IN.contains(a) && !UPLOADS.contains(a) && !a.startsWith("album_") && !a.startsWith("cloud_")) return null;
		if (u == null) return state(-1, "请先登录");
		// Checked before the generic UPLOADS branch because user_face_upload is also in UPLOADS.
		if ("user_face_upload".equals(a)) return face(u, (byte[]) multipart(q).get("face"));
		// cloud_upload_image targets a private album and album_upload_image a public one.
		if (UPLOADS.contains(a)) return upload(u, a.startsWith("cloud_"), multipart(q));
		// For love, addtag and share. "up7" gives 100007, "345" gives 345, and an absent key gives
		// 0.
		int group = group(q.get("key"));
		if ("user_counter".equals(a)) return counter(u);
		if ("user_favorites".equals(a)) return list(new ArrayList<Integer>(u.favs), false, q, a);
		if ("user_sync_state".equals(a)) return sync(u);
		if ("user_download".equals(a)) return list(new ArrayList<Integer>(u.downloads), true, q, a);
		// Matches by the group_id parameter, not by key. Here state 0 means removed, while love
		// and share report success as state 1.
		if ("user_remove_download".equals(a)) return u.downloads.remove((int) Catalog.num(q, "group_id")) ? state(0, null) : state(1, "没有这条下载记录");
		if ("user_shares".equals(a)) return list(new ArrayList<Integer>(u.shares), true, q, a);
		if ("user_auto_wallpaper_options".equals(a)) return sources(u, q.get("options"));
		if ("love_create".equals(a) || "love_remove".equals(a)) return love(u, group, "love_create".equals(a));
		// A word parameter adds a tag. Without one, the call returns the tagging view.
		if ("addtag".equals(a)) return q.containsKey("word") ? addTag(u, group, q.get("word").trim()) : tagging(u, group);
		if ("user_tag_image".equals(a)) return list(new ArrayList<Integer>(u.tagged), false, q, a);
		if ("share".equals(a)) {
			// Sharing again adds no second entry to the list, but the image's share count below
			// still rises on each call.
			u.shares.add(group);
			// 图片的分享数 (Api2Counts.share) 随之增加
			JSONObject im = catalog.images.get(group);
			// Increments the count on the catalog's own JSON object, so later items built from it
			// show the new number. Groups that are not in catalog.images only change the user's
			// share list.
			if (im != null) im.put("share", im.getIntValue("share") + 1);
			return state(1, null);
		}
		// ok(1) means state 0 with data 1, i.e. the tag is now followed. Removal answers data 0.
		if ("follow_tag_create".equals(a)) return u.tags.add((int) Catalog.num(q, "tag_id")) ? ok(1) : state(1, "已经关注了");
		if ("follow_tag_remove".equals(a)) return u.tags.remove((int) Catalog.num(q, "tag_id")) ? ok(0) : state(1, "没有关注");
		if ("follow_tag_list".equals(a)) return followTags(u);
		// An unknown user_id gives null here, and followUser refuses it.
		if ("follow_user_create".equals(a) || "follow_user_remove".equals(a)) return followUser(u, users.get((int) Catalog.num(q, "user_id")), "follow_user_create".equals(a));
		if ("follow_user_list".equals(a)) return follows(u, true, q);
		if ("follow_fans".equals(a)) return follows(u, false, q);
		// The op is what follows the first underscore: "album_list" gives "list" and
		// "cloud_upload_verify" gives "upload_verify". Uploads were already handled above.
		if (a.startsWith("album_") || a.startsWith("cloud_")) return album(u, a.startsWith("cloud_"), a.substring(a.indexOf('_') + 1), q);
		if ("imagehelp".equals(a)) return request(u, q.get("content"));
		// With a content parameter this is a reply; without one it is a support vote.
		if ("imagehelp_top".equals(a)) return requestPost(u, requests.get((int) Catalog.num(q, "id")), q);
		if ("feedback_list".equals(a)) return feedbackList(u);
		if ("feedback_posts".equals(a)) return feedbackThread(u, feedbacks.get((int) Catalog.num(q, "feedback")));
		if ("feedback_reply".equals(a)) return feedbackReply(u, feedbacks.get((int) Catalog.num(q, "feedback")), q.get("content"));
		if ("feedback_close".equals(a)) return feedbackClose(u, feedbacks.get((int) Catalog.num(q, "feedback")), (int) Catalog.num(q, "status"));
		return null;
	}

	/**
	 * Serves the web pages and images. Each result is {bytes, content type}, and null means this
	 * area has no such page.
	 */
	@Override
	synchronized Object[] page(String path, Map<String, String> q, HttpExchange ex) {
		User u = user(ex.getRequestHeaders().getFirst("Cookie"));
		boolean post = "POST".equals(ex.getRequestMethod());
		// GET shows the form. POST validates it and, on success, starts a session.
		if (path.equals("/user/login") || path.equals("/user/register")) {
			boolean register = path.equals("/user/register");
			if (!post) return html(form(register ? "注册" : "登录", path, "<input name=name><input name=password type=password>", register ? "" : "<a href=/user/register>注册新用户</a>"));
			// String.valueOf turns a missing field into the text "null", so an absent name is not
			// empty and passes the empty check.
			String name = String.valueOf(q.get("name")).trim(), password = String.valueOf(q.get("password"));
			User found = null;
			// Scans every user, and the last one with this name wins.
			for (User x : users.values()) if (x.name.equals(name)) found = x;
			// Registration is refused when the name is taken, the name is empty, or the password
			// is under 6 characters.
			if (register && (found != null || name.isEmpty() || password.length() < 6)) return html(form("注册", path, "<input name=name><input name=password type=password>",
					found != null ? "用户名已被使用" : "用户名不能为空, 密码至少 6 位"));
			// Sign-in is refused when the name is unknown or the password does not equal the
			// stored one.
			if (!register && (found == null || !found.password.equals(password))) return html(form("登录", path, "<input name=name><input name=password type=password>", "用户名或密码错误"));
			if (register) found = register(name, password);
			// Each sign-in makes a new random session id. Earlier sessions of the same user stay
			// in catalog.sessions.
			String sid = UUID.randomUUID().toString();
			catalog.sessions.put(sid, found);
			// The cookie is scoped to the main host's domain with a leading dot, so API requests
			// to its subdomains carry it too.
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Domain=." + Catalog.HOST + "; Path=/");
			return html(login(found));
		}
		// Only for a signed-in user. Without a session the path falls through to null.
		if (path.startsWith("/oauth/") && u != null) {
			// 第三方授权页的替身: 绑定后用户 JSON 带上此来源的 token
			String source = path.substring(7);
			if (!post) return html(form("授权" + source, path, "", "允许本应用使用你的帐号分享"));
			// A 32-character hex token that replaces any earlier one for this source. bound()
			// later finds the user by it.
			u.tokens.put(source, UUID.randomUUID().toString().replace("-", ""));
			return html(login(u));
		}
		// The goods id comes from the query. An unknown id or no session gives null.
		if (path.equals("/pay") && u != null) {
			JSONObject g = goods(Catalog.num(q, "goods"));
			if (g == null) return null;
			// The form posts back to the same /pay URL, and the price is shown as the note.
			if (!post) return html(form(g.getString("title"), "/pay?goods=" + g.getIntValue("id"), "", g.getString("price")));
			// 支付服务的替身: 回答未支付, 用户保持原样
			return html("<p>支付未完成</p>" + login(u));
		}
		// "/upload/<upload id>.jpg" serves an upload's bytes and "/face/<user id>.jpg" an uploaded
		// avatar. An unknown id gives null.
		Matcher m = Pattern.compile("/(upload|face)/(\\d+)\\.jpg").matcher(path);
		if (m.matches()) {
			int id = Integer.parseInt(m.group(2));
			byte[] b = m.group(1).equals("upload") ? (uploads.containsKey(id) ? uploads.get(id).bytes : null) : faces.get(id);
			return b != null ? new Object[] { b, "image/jpeg" } : null;
		}
		return null;
	}

	// ---- 用户

	private User user(String cookie) {
		return catalog.user(cookie);
	}

	/**
	 * Splits the Cookie header on ';' and trims each piece. "a=1; sid=abc" gives "abc", and the
	 * result is null when there is no header or no sid entry.
	 */
	static String sid(String cookie) {
		if (cookie != null) for (String c : cookie.split(";")) {
			if (c.trim().startsWith("sid=")) return c.trim().substring(4);
		}
		return null;
	}

	// 微博替身 (WeiboServer) 问: 此来源的 token 是 /oauth 页发给哪位用户的, 没有则 null
	synchronized User bound(String source, String token) {
		// A linear scan over all users. A null token never matches.
		for (User u : users.values()) if (token != null && token.equals(u.tokens.get(source))) return u;
		return null;
	}

	/**
	 * Ids are 1001 plus the current count, so the third user gets 1003. The face URL is only
	 * reported once an avatar has been uploaded.
	 */
	private User register(String name, String password) {
		User u = new User();
		u.id = 1001 + users.size();
		u.name = name;
		u.password = password;
		u.face = catalog.www + "/face/" + u.id + ".jpg";
		users.put(u.id, u);
		// The welcome note is the user's first message.
		message(u, "欢迎加入", "你好, " + name + "! 收藏、关注标签、上传壁纸都可以在「我的」里找到。");
		return u;
	}

	/** oauth.UserData */
	private JSONObject userJson(User u) {
		JSONObject r = new JSONObject(true);
		r.put("user_id", u.id);
		r.put("name", u.name);
		// Without an uploaded avatar, the face is the small image of the first key in
		// catalog.images.
		r.put("face", faces.containsKey(u.id) ? u.face : catalog.imageUrl(catalog.images.keySet().iterator().next(), "small"));
		r.put("is_vip", u.vip);
		JSONArray oauth = new JSONArray();
		// One entry per source in account.json. access_token and openid stay empty until the
		// /oauth page binds that source, and openid is then the user id.
		for (Object o : data.getJSONArray("oauth")) {
			JSONObject s = (JSONObject) o, x = new JSONObject(true);
			String source = s.getString("source");
			x.put("source", source);
			x.put("oauth_url", catalog.www + "/oauth/" + source);
			x.put("access_token", u.tokens.containsKey(source) ? u.tokens.get(source) : "");
			x.put("openid", u.tokens.containsKey(source) ? String.valueOf(u.id) : "");
			x.put("share", s.getJSONArray("share"));
			oauth.add(x);
		}
		r.put("oauth", oauth);
		return r;
	}

	// 网页把用户交给客户端 (OAuthActivity 的 LoveWallpaper.login)
	private String login(User u) {
		// Serialised twice: the object becomes JSON text, and that text becomes a quoted JS string
		// literal. login() therefore receives a string, not an object.
		return "<script>window.LoveWallpaper.login(" + JSON.toJSONString(userJson(u).toJSONString()) + ")</script>";
	}

	/**
	 * The note paragraph follows the form; it carries errors, links or a price.
	 */
	private static String form(String title, String action, String fields, String note) {
		return "<h3>" + title + "</h3><form method=post action=\"" + action + "\">" + fields + "<input type=submit value=\"确定\"></form><p>" + note + "</p>";
	}

	/**
	 * Wraps a body in a UTF-8 HTML document and returns the {bytes, content type} pair that page()
	 * uses.
	 */
	private static Object[] html(String body) {
		return new Object[] { ("<!DOCTYPE html><html><head><meta charset=utf-8></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8" };
	}

	/** Api2Result */
	private static JSONObject state(int state, String info) {
		// info is left out when null.
		JSONObject r = new JSONObject(true);
		r.put("state", state);
		if (info != null) r.put("info", info);
		return r;
	}

	/** Api2User.Api2UserResult: state 0, data */
	private static JSONObject ok(int data) {
		JSONObject r = state(0, null);
		r.put("data", data);
		return r;
	}

	/**
	 * Accepts only bytes that ImageIO can decode, and replaces any earlier avatar.
	 */
	private Object face(User u, byte[] face) {
		if (face == null || !isImage(face)) return state(1, "不是图片");
		faces.put(u.id, face);
		return state(0, null);
	}

	// ---- 收藏、标签、分享

	private static int group(String key) {
		return key == null ? 0 : Integer.parseInt(key.replaceAll("\\D", "")) + (key.startsWith("up") ? UPLOADED : 0);
	}

	/**
	 * A limit of 0 means no limit, which is what vip users get.
	 */
	private int limit(User u) {
		return u.vip ? 0 : data.getIntValue("loved_limit");
	}

	/**
	 * The catalog's own loved count, for catalog groups only, plus the users holding the group in
	 * favs. For example, loved 40 and 2 users give 42.
	 */
	private int loved(int group) {
		int n = 0;
		for (User x : users.values()) if (x.favs.contains(group)) n++;
		return (group < UPLOADED && catalog.images.containsKey(group) ? catalog.images.get(group).getIntValue("loved") : 0) + n;
	}

	/**
	 * Reports state 1 with the new count on success. A missing item or a full list gives state 0
	 * with a message. Removing a group that was not favourited still succeeds.
	 */
	private Object love(User u, int group, boolean create) {
		if (item(group) == null) return state(0, "壁纸不存在");
		// Full means the size has reached the limit: with a limit of 50, the 51st favourite is
		// refused.
		if (create && limit(u) > 0 && u.favs.size() >= limit(u)) return state(0, "收藏已满 " + limit(u) + " 张");
		if (create) u.favs.add(group);
		else u.favs.remove(group);
		JSONObject r = state(1, null);
		r.put("count", loved(group));
		return r;
	}

	/** Api2Item of a wallpaper or an upload, with the user's love status */
	private JSONObject item(int group) {
		// Group ids at or above UPLOADED name uploads and lower ones name catalog images. Null
		// means neither exists.
		if (group >= UPLOADED) return uploads.containsKey(group - UPLOADED) ? uploadItem(uploads.get(group - UPLOADED)) : null;
		return catalog.images.containsKey(group) ? catalog.item(catalog.images.get(group)) : null;
	}

	/**
	 * Builds an upload's item in the catalog item shape. One URL serves all three sizes, and the
	 * key "up"+id makes later love and addtag calls come back through group().
	 */
	private JSONObject uploadItem(Upload up) {
		JSONObject r = new JSONObject(true);
		String key = "up" + up.id, url = catalog.www + "/upload/" + up.id + ".jpg";
		r.put("image_id", UPLOADED + up.id);
		r.put("group_id", UPLOADED + up.id);
		r.put("name", up.name);
		r.put("key", key);
		JSONObject image = new JSONObject(true);
		for (String kind : new String[] { "original", "big", "small" }) image.put(kind, url);
		image.put("width", up.width);
		image.put("height", up.height);
		r.put("image", image);
		User by = users.get(up.user);
		JSONObject author = new JSONObject(true);
		author.put("name", by.name);
		author.put("face", userJson(by).getString("face"));
		author.put("info", catalog.api("user_info", "user_id", by.id));
		author.put("is_vip", by.vip);
		r.put("author", author);
		JSONArray tags = new JSONArray();
		// Upload tags carry id 0, so they link only by name.
		for (String t : up.tags) tags.add(tagJson(0, t));
		r.put("tags", tags);
		JSONObject love = new JSONObject(true);
		love.put("create", catalog.api("love_create", "key", key));
		love.put("remove", catalog.api("love_remove", "key", key));
		JSONObject user = new JSONObject(true);
		user.put("love", love);
		user.put("addtag", catalog.api("addtag", "key", key));
		r.put("user", user);
		r.put("status", 1);
		return r;
	}

	/**
	 * id and tid are the same value. url searches the tag by name.
	 */
	private JSONObject tagJson(int id, String name) {
		JSONObject t = new JSONObject(true);
		t.put("id", id);
		t.put("tid", id);
		t.put("name", name);
		t.put("url", catalog.api("tag", "kw", name));
		return t;
	}

	/** Api2List of items by group_id, newest first; love.status for the favourites list */
	private JSONObject list(List<Integer> groups, boolean newestFirst, Map<String, String> q, String a, Object... kv) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Integer g : groups) {
			JSONObject it = item(g);
			if (it == null) continue;
			// Every item in the favourites list is favourited by this user, so love.status is
			// forced true only there.
			if ("user_favorites".equals(a)) it.getJSONObject("user").getJSONObject("love").put("status", true);
			items.add(it);
		}
		if (newestFirst || "user_favorites".equals(a)) Collections.reverse(items);
		// 条目已做好 (Catalog.paged 会再从图库数据做一遍), 这里只分页
		int size = catalog.data.getIntValue("page_size"), page = (int) Math.max(1, Catalog.num(q, "page"));
		JSONObject r = new JSONObject(true);
		r.put("data", items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size)));
		// The links repeat the endpoint with the extra key/value pairs, for example user_id, so
		// each page keeps its filter.
		String self = catalog.api(a, kv) + "&page=";
		JSONObject link = new JSONObject(true);
		link.put("self", self + page);
		link.put("prev", page > 1 ? self + (page - 1) : "");
		// next appears only while items remain past this page: 45 items, size 20 and page 2 give
		// 40 < 45, so there is a page 3.
		link.put("next", page * size < items.size() ? self + (page + 1) : "");
		r.put("link", link);
		return r;
	}

	/**
	 * sync is true exactly when the user has favourites.
	 */
	private JSONObject sync(User u) {
		JSONObject r = new JSONObject(true);
		r.put("sync", !u.favs.isEmpty());
		r.put("info", u.favs.isEmpty() ? "收藏为空" : "共 " + u.favs.size() + " 张");
		return r;
	}

	/** POST options: 存下用户的壁纸来源, 回 Api2Result; GET: 存下的 Api2Sources */
	private Object sources(User u, String options) {
		if (options != null) {
			u.sources = options;
			return state(0, null);
		}
		return u.sources != null ? JSON.parseObject(u.sources) : state(1, "还没有上传过壁纸来源");
	}

	/**
	 * A count/limit pair, where limit 0 means unlimited.
	 */
	private JSONObject fav(int count, int limit) {
		JSONObject f = new JSONObject(true);
		f.put("count", count);
		f.put("limit", limit);
		return f;
	}

	/** the counts of Api2List (user.counter) and Api2UserInfo.counter */
	private JSONObject counter(User u) {
		JSONObject r = new JSONObject(true);
		r.put("loved", fav(u.favs.size(), limit(u)));
		r.put("download", fav(u.downloads.size(), 0));
		r.put("share", fav(u.shares.size(), 0));
		r.put("puzzle", fav(games.puzzles(u.name).size(), 0));
		r.put("upload", fav(uploadsOf(u.id).size(), 0));
		return r;
	}

	/** Api2Taging: the image's tags and the words this user tagged with */
	private JSONObject tagging(User u, int group) {
		JSONObject item = item(group);
		if (item == null) return null;
		JSONArray image = new JSONArray();
		for (Object t : item.getJSONArray("tags")) image.add(t);
		if (added.containsKey(group)) for (String w : added.get(group)) image.add(tagJson(0, w));
		JSONArray mine = new JSONArray();
		for (String w : u.words) mine.add(tagJson(0, w));
		JSONObject r = new JSONObject(true);
		r.put("image", image);
		r.put("user", mine);
		return r;
	}

	/**
	 * Refuses empty words, a word already among the item's tags, and a word anyone already added
	 * to this group. Only a new word is recorded for the user.
	 */
	private JSONObject addTag(User u, int group, String word) {
		JSONObject item = item(group);
		if (item == null || word.isEmpty()) return state(1, "标签无效");
		for (Object t : item.getJSONArray("tags")) if (word.equals(((JSONObject) t).getString("name"))) return state(1, "已有此标签");
		// Creates the group's set on its first word. A false result from add means the word is a
		// duplicate.
		if (!added.computeIfAbsent(group, k -> new LinkedHashSet<String>()).add(word)) return state(1, "已有此标签");
		u.words.add(word);
		u.tagged.add(group);
		return state(0, null);
	}

	// ---- 关注

	private JSONObject followTags(User u) {
		JSONObject r = new JSONObject(true);
		JSONArray list = new JSONArray();
		for (Integer id : u.tags) if (catalog.tags.containsKey(id)) list.add(tagJson(id, catalog.tags.get(id).getString("name")));
		r.put("data", list);
		r.put("api", catalog.api("follow_tag_list", "user_id", u.id));
		return r;
	}

	// 0 未关注, 1 已关注, 2 相互关注
	private static int followed(User me, User other) {
		if (me == null || !me.follows.contains(other.id)) return 0;
		return other.follows.contains(me.id) ? 2 : 1;
	}

	/**
	 * Refuses an unknown user or the user themselves. Each follow call messages the other user,
	 * even when they were already followed. The reply is the status after the change, so 0 after
	 * an unfollow.
	 */
	private Object followUser(User u, User other, boolean create) {
		if (other == null || other == u) return state(1, "不能关注");
		if (create) u.follows.add(other.id);
		else u.follows.remove(other.id);
		if (create) message(other, "新粉丝", u.name + " 关注了你");
		return ok(followed(u, other));
	}

	/** Api2UserFollowInfo */
	private JSONObject person(User x, User me) {
		JSONObject r = new JSONObject(true);
		r.put("user_id", x.id);
		r.put("name", x.name);
		r.put("face", userJson(x).getString("face"));
		r.put("info_url", catalog.api("user_info", "user_id", x.id));
		r.put("followed", followed(me, x));
		r.put("counter", counter(x));
		r.put("loved_limit", limit(x));
		return r;
	}

	/** Api2UserFollow: whom u follows, or u's fans */
	private JSONObject follows(User u, boolean following, Map<String, String> q) {
		User who = q.containsKey("user_id") ? users.get((int) Catalog.num(q, "user_id")) : u;
		JSONObject r = new JSONObject(true);
		JSONArray list = new JSONArray();
		for (User x : users.values()) if (following ? who.follows.contains(x.id) : x.follows.contains(who.id)) list.add(person(x, u));
		r.put("data", list);
		r.put("api", catalog.api(following ? "follow_user_list" : "follow_fans", "user_id", who.id));
		return r;
	}

	/**
	 * Users with at least one upload, most uploads first. List.sort is stable, so ties keep
	 * registration order.
	 */
	private JSONObject ranking(User me) {
		List<User> list = new ArrayList<User>();
		for (User x : users.values()) if (!uploadsOf(x.id).isEmpty()) list.add(x);
		list.sort((x, y) -> uploadsOf(y.id).size() - uploadsOf(x.id).size());
		JSONArray data = new JSONArray();
		for (User x : list) data.add(person(x, me));
		JSONObject r = new JSONObject(true);
		r.put("data", data);
		return r;
	}

	/** Api2UserInfo */
	private Object info(User x, User me) {
		if (x == null) return null;
		JSONObject r = new JSONObject(true);
		r.put("user_id", x.id);
		r.put("name", x.name);
		r.put("face", userJson(x).getString("face"));
		r.put("is_vip", x.vip);
		r.put("counter", counter(x));
		JSONObject up = new JSONObject(true);
		Map<String, String> first = new HashMap<String, String>();
		up.put("api", catalog.api("user_uploads", "user_id", x.id));
		// first is still empty here, so this is page 1 of x's uploads, newest first. Only data is
		// kept and the list's links are dropped.
		up.put("data", list(uploadsOf(x.id), true, first, "user_uploads").get("data"));
		r.put("upload", up);
		JSONObject follow = new JSONObject(true);
		// Set after the upload list, so follows() looks at x's follows and fans while still
		// judging followed from me.
		first.put("user_id", String.valueOf(x.id));
		follow.put("user", follows(me, true, first));
		follow.put("fans", follows(me, false, first));
		follow.put("tag", followTags(x));
		r.put("follow", follow);
		r.put("followed", me == null ? 0 : followed(me, x));
		r.put("loved_limit", limit(x));
		return r;
	}

	// ---- 专辑和上传

	// 用户上传的图片的 group_id; user 0 为所有用户的
	private List<Integer> uploadsOf(int user) {
		List<Integer> r = new ArrayList<Integer>();
		for (Upload up : uploads.values()) if (user == 0 || up.user == user) r.add(UPLOADED + up.id);
		return r;
	}

	/** Api2AlbumItem */
	private JSONObject albumJson(Album al) {
		JSONObject r = new JSONObject(true);
		r.put("$private", al.priv);
		r.put("album_id", al.id);
		r.put("name", al.name);
		r.put("detail", catalog.api("album_images", "album_id", al.id));
		r.put("cover", al.uploads.isEmpty() ? "" : catalog.www + "/upload/" + al.uploads.get(al.uploads.size() - 1) + ".jpg");
		r.put("count", al.uploads.size());
		r.put("tid", al.id);
		return r;
	}

	/**
	 * Private (cloud_) albums need vip. The ops are list, create, remove and upload_verify; any
	 * other op gives null.
	 */
	private Object album(User u, boolean priv, String op, Map<String, String> q) {
		if (priv && !u.vip) return state(1, "私有库只对会员开放");
		if ("list".equals(op)) {
			JSONArray list = new JSONArray();
			for (Album al : albums.values()) if (al.user == u.id && al.priv == priv) list.add(albumJson(al));
			JSONObject r = new JSONObject(true);
			r.put("data", list);
			return r;
		}
		if ("create".equals(op)) {
			String name = String.valueOf(q.get("name")).trim();
			// Album names are unique per user and per kind.
			for (Album al : albums.values()) if (al.user == u.id && al.priv == priv && al.name.equals(name)) return state(1, "专辑已存在");
			Album al = new Album();
			al.id = albums.size() + 1;
			al.user = u.id;
			al.name = name;
			al.priv = priv;
			albums.put(al.id, al);
			return state(0, null);
		}
		if ("remove".equals(op)) {
			Album al = albums.get((int) Catalog.num(q, "album_id"));
			if (al == null || al.user != u.id) return state(1, "专辑不存在");
			albums.remove(al.id);
			// Removing an album also removes its uploads, so they drop out of every list because
			// item() no longer finds them.
			for (Integer id : al.uploads) uploads.remove(id);
			return state(0, null);
		}
		// Pre-check before an upload. A file_uid equal to one of this user's uploads is refused.
		// Public albums also need a width and height that exist in the catalog.
		if ("upload_verify".equals(op)) {
			for (Upload up : uploads.values()) if (up.user == u.id && up.uid.equals(q.get("file_uid"))) return state(1, "这张图片已经上传过了");
			if (!priv && !allowed((int) Catalog.num(q, "width"), (int) Catalog.num(q, "height"))) return state(1, "图片尺寸不符合要求");
			return state(0, null);
		}
		return null;
	}

	/**
	 * True only for the exact width and height of some catalog image; 1080x1920 passes only if the
	 * catalog has an image that size.
	 */
	private boolean allowed(int w, int h) {
		for (JSONObject im : catalog.images.values()) if (im.getIntValue("width") == w && im.getIntValue("height") == h) return true;
		return false;
	}

	/**
	 * Private uploads name the album in album_id and public ones in album_tag_id. A missing field
	 * becomes "0", which matches no album because ids start at 1. A non-numeric value makes
	 * parseInt throw.
	 */
	private Object upload(User u, boolean priv, Map<String, Object> parts) {
		byte[] bytes = (byte[]) parts.get("image");
		int albumId = Integer.parseInt(String.valueOf(parts.getOrDefault(priv ? "album_id" : "album_tag_id", "0")));
		Album al = albums.get(albumId);
		if (al == null || al.user != u.id) return state(1, "专辑不存在");
		// Decoding is needed for the size check and for the stored width and height.
		BufferedImage img = read(bytes);
		if (img == null) return state(1, "不是图片");
		if (!priv && !allowed(img.getWidth(), img.getHeight())) return state(1, "图片尺寸不符合要求");
		Upload up = new Upload();
		up.id = uploads.size() + 1;
		up.user = u.id;
		up.bytes = bytes;
		up.width = img.getWidth();
		up.height = img.getHeight();
		up.uid = uid(bytes);
		@SuppressWarnings("unchecked")
		List<String> tags = (List<String>) parts.get("tags[]");
		if (tags != null) up.tags.addAll(tags);
		up.name = up.tags.isEmpty() ? al.name : up.tags.get(0);
		uploads.put(up.id, up);
		al.uploads.add(up.id);
		return state(0, null);
	}

	/**
	 * The album's uploads as a paged list, newest first, with the album name added. An unknown
	 * album gives null.
	 */
	private JSONObject albumImages(Album al, Map<String, String> q) {
		if (al == null) return null;
		List<Integer> groups = new ArrayList<Integer>();
		for (Integer id : al.uploads) groups.add(UPLOADED + id);
		JSONObject r = list(groups, true, q, "album_images", "album_id", al.id);
		r.put("name", al.name);
		return r;
	}

	/**
	 * Null for null bytes, for bytes ImageIO has no reader for, and for read errors.
	 */
	private static BufferedImage read(byte[] bytes) {
		try {
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isImage(byte[] bytes) {
		return read(bytes) != null;
	}

	// 文件 id: 与客户端一样, MD5 和 SHA-1 的十六进制相接
	private static String uid(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (String alg : new String[] { "MD5", "SHA-1" })
				for (byte x : MessageDigest.getInstance(alg).digest(b)) s.append(String.format("%02x", x));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** multipart/form-data: text parts as String (array names name[] or name[i] as one list under name[]), file parts as bytes */
	private static Map<String, Object> multipart(Map<String, String> q) {
		Map<String, Object> parts = new HashMap<String, Object>();
		String type = q.get("Content-Type"), body = q.get("multipart");
		if (type == null || body == null || !type.contains("boundary=")) return parts;
		// "multipart/form-data; boundary=abc" gives "--abc"; quotes are removed and anything after
		// ';' is cut.
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		// 请求体为 ISO-8859-1, 一个字节一个字符
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			// The preamble and the closing "--" piece have no blank line, so they are skipped.
			if (head < 0) continue;
			Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part.substring(0, head));
			if (!m.find()) continue;
			// ISO-8859-1 maps each character back to one byte, so file bytes come back unchanged.
			byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (m.group(2) != null) {
				parts.put(m.group(1), value);
			} else if (m.group(1).endsWith("]")) {
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) parts.computeIfAbsent(m.group(1).replaceAll("\\[\\d*\\]$", "[]"), k -> new ArrayList<String>());
				list.add(new String(value, StandardCharsets.UTF_8));
			} else {
				parts.put(m.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	// ---- 反馈和求壁纸

	private String now() {
		// Month/day and hour:minute in the server's default time zone.
		return new SimpleDateFormat("MM/dd HH:mm").format(new Date());
	}

	/**
	 * A null user means support staff: user_id 0, the support name from account.json and an empty
	 * face.
	 */
	private JSONObject post(User u, String content) {
		JSONObject p = new JSONObject(true);
		p.put("user_id", u != null ? u.id : 0);
		p.put("nick_name", u != null ? u.name : data.getString("support"));
		p.put("face", u != null ? userJson(u).getString("face") : "");
		p.put("content", content);
		p.put("created", now());
		return p;
	}

	// FeedingActivity 的回答里有 "0" 即为成功
	private Object feedback(User u, Map<String, String> q) {
		String content = String.valueOf(q.get("content")).trim();
		if (content.isEmpty() || "null".equals(content)) return state(1, "内容不能为空");
		Topic t = new Topic();
		t.id = feedbacks.size() + 1;
		t.user = u != null ? u.id : 0;
		t.posts.add(post(u, content));
		// 客服的自动回复
		t.posts.add(post(null, String.format(data.getString("feedback_reply"), content)));
		t.newReply = true;
		feedbacks.put(t.id, t);
		if (u != null) message(u, "反馈有新回复", data.getString("support") + "回复了你的反馈「" + content + "」");
		JSONObject r = state(0, null);
		r.put("feedback", t.id);
		return r;
	}

	/** Api2Feedback[] of the user's threads, newest first */
	private Object feedbackList(User u) {
		JSONArray list = new JSONArray();
		for (Topic t : feedbacks.values()) {
			if (t.user != u.id || t.status == 2) continue;
			JSONObject f = new JSONObject(true);
			f.put("user_id", t.user);
			f.put("feedback", t.id);
			f.put("content", t.posts.get(0).getString("content"));
			f.put("posts", catalog.api("feedback_posts", "feedback", t.id));
			f.put("created", t.posts.get(0).getString("created"));
			f.put("status", t.status);
			f.put("new_reply", t.newReply);
			list.add(0, f);
		}
		return list;
	}

	/** Api2FeedChat; reading it clears new_reply */
	private Object feedbackThread(User u, Topic t) {
		// Only the owner may read a thread; any other user gets state 1.
		if (t == null || t.user != u.id) return state(1, "没有这条反馈");
		t.newReply = false;
		JSONObject r = new JSONObject(true);
		r.put("feedback", t.id);
		r.put("data", t.posts);
		r.put("api", catalog.api("feedback_reply", "feedback", t.id));
		return r;
	}

	/**
	 * Replies are accepted only while the status is 0, and no support reply follows them.
	 */
	private Object feedbackReply(User u, Topic t, String content) {
		if (t == null || t.user != u.id) return state(1, "没有这条反馈");
		if (t.status != 0) return state(1, "反馈已关闭");
		t.posts.add(post(u, content));
		return state(0, null);
	}

	// status: FeedChatActivity 的 STATUS_CLOSE / STATUS_REMOVE; 删除的不再列出
	private Object feedbackClose(User u, Topic t, int status) {
		if (t == null || t.user != u.id) return state(1, "没有这条反馈");
		t.status = status;
		return state(0, null);
	}

	/** Api2RequestImage of a request thread */
	private JSONObject requestJson(Topic t) {
		JSONObject r = new JSONObject(true);
		r.putAll(t.posts.get(0));
		r.put("top", catalog.api("imagehelp_top", "id", t.id));
		r.put("top_hits", t.votes.size());
		r.put("is_top", 0);
		r.put("posts", catalog.api("imagehelp_posts", "id", t.id));
		r.put("reply_num", t.posts.size() - 1);
		return r;
	}

	// 求壁纸: 成功时 state > 0
	private Object request(User u, String content) {
		// Content is trimmed, and a new request's id is the current count plus one.
		if (content == null || content.trim().isEmpty()) return state(0, "内容不能为空");
		Topic t = new Topic();
		t.id = requests.size() + 1;
		t.user = u.id;
		t.posts.add(post(u, content.trim()));
		requests.put(t.id, t);
		return state(1, null);
	}

	/** Api2RequestImages, newest first */
	private Object requestList(Map<String, String> q) {
		List<Topic> all = new ArrayList<Topic>(requests.values());
		Collections.reverse(all);
		int size = catalog.data.getIntValue("page_size"), page = (int) Math.max(1, Catalog.num(q, "page"));
		JSONArray list = new JSONArray();
		for (Topic t : all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size))) list.add(requestJson(t));
		JSONObject r = new JSONObject(true);
		r.put("data", list);
		JSONObject link = new JSONObject(true);
		link.put("next", page * size < all.size() ? catalog.api("imagehelp_list", "page", page + 1) : "");
		r.put("link", link);
		return r;
	}

	/** Api2RequestImageChat: the request, then the replies; tops = who supported it */
	private Object requestThread(Topic t) {
		if (t == null) return null;
		JSONArray list = new JSONArray();
		list.add(requestJson(t));
		list.addAll(t.posts.subList(1, t.posts.size()));
		JSONArray tops = new JSONArray();
		for (Integer id : t.votes) tops.add(post(users.get(id), ""));
		JSONObject r = new JSONObject(true);
		r.put("data", list);
		r.put("tops", tops);
		r.put("link", new JSONObject());
		r.put("api", catalog.api("imagehelp_top", "id", t.id));
		return r;
	}

	// top=1 为支持 (每人一次), 否则为回复; 成功时 state 0, count 为支持数
	private Object requestPost(User u, Topic t, Map<String, String> q) {
		if (t == null) return state(1, "没有这条求助");
		if (q.containsKey("content")) {
			t.posts.add(post(u, q.get("content").trim()));
			if (t.user != u.id) message(users.get(t.user), "求壁纸有新回复", u.name + ": " + q.get("content").trim());
		} else if (!t.votes.add(u.id)) {
			return state(1, "已经支持过了");
		}
		JSONObject r = state(0, null);
		r.put("count", t.votes.size());
		return r;
	}

	// ---- 消息、通知、商品

	private void message(User u, String title, String content) {
		JSONObject m = new JSONObject(true);
		m.put("id", u.messages.size() + 1);
		m.put("title", title);
		m.put("content", content);
		m.put("show_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		u.messages.add(0, m);
	}

	/** Api2Tag[]: the signed-in user's messages, newest first */
	private Object messages(User u) {
		return u != null ? u.messages : new JSONArray();
	}

	/** Api2Notifies: the newest wallpaper of the catalog, shown from the server's start */
	private Object notifications() {
		JSONObject im = catalog.sorted("date").get(0), n = new JSONObject(true);
		n.put("id", im.getIntValue("id"));
		n.put("content", "今日壁纸: " + im.getString("name"));
		n.put("show_time", started);
		n.put("end_time", 0);
		JSONArray list = new JSONArray();
		list.add(n);
		JSONObject r = new JSONObject(true);
		r.put("data", list);
		r.put("expires", 3600);
		return r;
	}

	/**
	 * Null for an unknown id, which makes /pay return null.
	 */
	private JSONObject goods(long id) {
		for (Object o : data.getJSONArray("goods")) if (((JSONObject) o).getIntValue("id") == id) return (JSONObject) o;
		return null;
	}

	/** Api2Tag[]: title, price, link = the payment page */
	private Object goods() {
		JSONArray list = new JSONArray();
		for (Object o : data.getJSONArray("goods")) {
			JSONObject g = (JSONObject) o, t = new JSONObject(true);
			t.put("id", g.getIntValue("id"));
			t.put("title", g.getString("title"));
			t.put("price", g.getString("price"));
			t.put("link", catalog.www + "/pay?goods=" + g.getIntValue("id"));
			list.add(t);
		}
		return list;
	}
}
