// Stands in for the wallpaper server's data: reads stubs/server/data/catalog.json and builds the API answers (model.Api2*) from it.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Catalog {

	// Common.mainHost
	static final String HOST = "wallpaper-app.example";

	final JSONObject data;
	final Map<Integer, JSONObject> images, tags, categories, subjects;
	// 基础地址, 端口不是 80 时带上端口
	final String api, img, www;
	private final Map<String, Long> devices = new HashMap<String, Long>();
	// 登录用户的会话 sid (AccountArea 登记); 本线程在回答的请求的 Cookie (ContentServer 放入), 条目按它给出收藏状态
	final Map<String, AccountArea.User> sessions = new ConcurrentHashMap<String, AccountArea.User>();
	final ThreadLocal<String> cookie = new ThreadLocal<String>();

	Catalog(File file, int port) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		images = byId("images");
		tags = byId("tags");
		categories = byId("categories");
		subjects = byId("subjects");
		String p = port == 80 ? "" : ":" + port;
		api = "http://api." + HOST + p + "/android_v3.php";
		img = "http://" + data.getString("image_host") + p;
		www = "http://www." + HOST + p;
	}

	private Map<Integer, JSONObject> byId(String name) {
		Map<Integer, JSONObject> map = new LinkedHashMap<Integer, JSONObject>();
		for (Object o : data.getJSONArray(name)) {
			map.put(((JSONObject) o).getInteger("id"), (JSONObject) o);
		}
		return map;
	}

	/** 会话 Cookie 的登录用户, 没有时 null */
	AccountArea.User user(String cookie) {
		String sid = AccountArea.sid(cookie);
		return sid != null ? sessions.get(sid) : null;
	}

	/** api("home", "page", 2) = http://api.wallpaper-app.example/android_v3.php?a=home&page=2 */
	String api(String a, Object... kv) {
		StringBuilder u = new StringBuilder(api).append("?a=").append(a);
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				u.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return u.toString();
	}

	/** 图片尺寸: small 为原图的 1/4, big 为 1/2 */
	int[] size(int id, String kind) {
		JSONObject im = images.get(id);
		int d = "small".equals(kind) ? 4 : "big".equals(kind) ? 2 : 1;
		return new int[] { im.getIntValue("width") / d, im.getIntValue("height") / d };
	}

	String imageUrl(int id, String kind) {
		return img + "/" + id + "/" + kind + ".jpg";
	}

	/** Api2Init: 新设备按 uuid 分配 device_id, 壁纸尺寸取请求里的 api_ 或 bizhi_ 尺寸 */
	synchronized JSONObject initparam(Map<String, String> q) {
		long id = num(q, "device_id");
		if (id <= 0) {
			String uuid = String.valueOf(q.get("uuid"));
			if (!devices.containsKey(uuid)) devices.put(uuid, 10001L + devices.size());
			id = devices.get(uuid);
		}
		long w = num(q, "api_width"), h = num(q, "api_height");
		if (w <= 0 || h <= 0) {
			w = num(q, "bizhi_width");
			h = num(q, "bizhi_height");
		}
		if (w <= 0 || h <= 0) {
			w = num(q, "screen_width") * 2;
			h = num(q, "screen_height");
		}
		JSONObject r = new JSONObject(true);
		r.put("device_id", id);
		r.put("expires", 3600);
		r.put("mode_id", 0);
		r.put("model_id", 0);
		r.put("bizhi_width", w);
		r.put("bizhi_height", h);
		r.put("samsung_mode", 0);
		r.put("rotate", 0);
		return r;
	}

	/** Api2Index: 所有地址都指回本服务 */
	JSONObject index() {
		JSONObject r = new JSONObject(true);
		r.put("home", api("home"));
		Set<String> days = new LinkedHashSet<String>();
		for (JSONObject im : images.values()) days.add(im.getString("date"));
		JSONArray browse = new JSONArray();
		browse.add(browse("category", "分类", categories.size(), api("category"), images.keySet().iterator().next()));
		browse.add(browse("everyday", "每日壁纸", days.size(), api("everyday"), sorted("date").get(0).getIntValue("id")));
		browse.add(browse("special", "专题", subjects.size(), api("special"), subjects.values().iterator().next().getJSONArray("images").getIntValue(0)));
		browse.add(browse("download_ranking", "下载排行", images.size(), api("ranking", "by", "down"), sorted("down").get(0).getIntValue("id")));
		browse.add(browse("love_ranking", "喜欢排行", images.size(), api("ranking", "by", "loved"), sorted("loved").get(0).getIntValue("id")));
		browse.add(browse("stroll", "应用推荐", 0, api("stroll"), 0));
		browse.add(browse("user_share", "网友分享", 0, api("user_share"), 0));
		browse.add(browse("user_upload_ranking", "上传达人", 0, api("user_upload_ranking"), 0));
		r.put("browse", browse);
		JSONObject tag = new JSONObject(true);
		tag.put("search", api("search"));
		tag.put("image", api("tag") + "&kw={kw}");
		tag.put("ir_search", api("ir_search"));
		tag.put("cloud", api("tag_cloud"));
		tag.put("image2", api("search") + "&kw={kw}");
		r.put("tag", tag);
		JSONObject more = urls("", "advert_welcome", "exception", "showinfo", "phone_studio", "version", "number_download", "auto_wallpaper",
				"loadimage", "image_text", "message", "notification", "imagehelp", "feedback", "feedback_close", "diy_info", "exchange_apps");
		more.put("showinfo", api("detail") + "&key={key}");
		more.put("number_download", api("number") + "&id={id}");
		r.put("more", more);
		r.put("filter", false);
		r.put("filter_recommend", false);
		r.put("wandoujia", false);
		r.put("app_recommend_startup_sdk", 0);
		r.put("app_recommend_list_sdk", 0);
		r.put("app_recommend_detail_sdk", 0);
		r.put("tryluck", api("tryluck"));
		JSONObject ring = new JSONObject(true);
		ring.put("is_open", true);
		ring.put("name", "铃声");
		ring.put("site", www + "/ring/");
		r.put("ring", ring);
		JSONObject game = new JSONObject(true);
		JSONObject puzzle = urls("puzzle_", "get_score", "set_score");
		puzzle.put("event", urls("puzzle_event_", "user", "home", "hot", "get_score", "set_score"));
		game.put("puzzle", puzzle);
		game.put("flipcard", urls("flipcard_", "images", "list", "get_score", "set_score", "ranking"));
		r.put("game", game);
		r.put("feedback", browse("feedback", "意见反馈", 0, api("feedback_list"), 0));
		r.put("imagehelp", browse("imagehelp", "求壁纸", 0, api("imagehelp_list"), 0));
		JSONObject user = urls("user_", "register", "login", "account", "sync", "smart", "sdk_oauth", "share", "puzzle", "favorites", "counter",
				"remove_download", "download", "sync_state", "goods", "init", "auto_wallpaper_options", "tag_image");
		// 我的分享 (网友分享是 browse 的 user_share)
		user.put("share", api("user_shares"));
		user.put("bgimage", imageUrl(6, "small"));
		// 登录和注册是网页 (OAuthActivity), 见 AccountArea
		user.put("login", www + "/user/login");
		user.put("register", www + "/user/register");
		JSONObject follow = new JSONObject(true);
		follow.put("user", urls("follow_user_", "create", "list", "remove"));
		follow.put("fans", api("follow_fans"));
		follow.put("tag", urls("follow_tag_", "create", "list", "remove"));
		user.put("follow", follow);
		JSONObject cloud = new JSONObject(true);
		cloud.put("album", album("cloud_"));
		user.put("cloud", cloud);
		user.put("album", album("album_"));
		user.put("face", urls("user_face_", "upload"));
		r.put("user", user);
		return r;
	}

	// Api2Browse; cover 为封面图片 id, 0 = 无封面
	private JSONObject browse(String id, String name, int count, String url, int cover) {
		JSONObject b = new JSONObject(true);
		b.put("id", id);
		b.put("name", name);
		b.put("description", name);
		b.put("image", cover > 0 ? imageUrl(cover, "small") : "");
		b.put("api", url);
		b.put("count", count);
		b.put("new_reply", false);
		return b;
	}

	// { name: api(prefix + name), ... }
	private JSONObject urls(String prefix, String... names) {
		JSONObject o = new JSONObject(true);
		for (String n : names) o.put(n, api(prefix + n));
		return o;
	}

	// Api2Album; allow_list 为图库里出现的尺寸
	private JSONObject album(String prefix) {
		JSONObject a = urls(prefix, "create", "remove", "list");
		a.put("upload", urls(prefix + "upload_", "image", "verify", "remove"));
		Map<String, JSONObject> sizes = new LinkedHashMap<String, JSONObject>();
		for (JSONObject im : images.values()) {
			JSONObject s = new JSONObject(true);
			s.put("width", im.getIntValue("width"));
			s.put("height", im.getIntValue("height"));
			sizes.put(s.toJSONString(), s);
		}
		a.put("allow_list", new ArrayList<JSONObject>(sizes.values()));
		return a;
	}

	/** Api2Home: 按日期从新到旧分页; 第一页带轮播 (专题和有奖拼图) 和图文 */
	JSONObject home(Map<String, String> q) {
		JSONObject r = new JSONObject(true);
		if (num(q, "page") <= 1) {
			JSONArray slider = new JSONArray();
			for (JSONObject s : subjects.values()) {
				JSONObject t = new JSONObject(true);
				t.put("id", s.getIntValue("id"));
				t.put("name", s.getString("name"));
				t.put("type", "special");
				t.put("image", imageUrl(s.getJSONArray("images").getIntValue(0), "big"));
				t.put("detail", api("subject", "id", s.getIntValue("id")));
				slider.add(t);
			}
			// 有奖拼图活动 (GameArea), 封面是拼得最多的图
			JSONObject game = new JSONObject(true);
			game.put("name", "有奖拼图");
			game.put("type", "puzzle_event");
			game.put("image", imageUrl(sorted("puzzle").get(0).getIntValue("id"), "big"));
			slider.add(game);
			r.put("slider", slider);
			JSONObject it = data.getJSONObject("image_text");
			JSONObject text = new JSONObject(true);
			text.put("start_date", it.getString("date"));
			text.put("image", imageUrl(it.getIntValue("image"), "big"));
			text.put("urls", it.getJSONArray("urls"));
			text.put("info_text", it.getString("info_text"));
			JSONObject item = item(images.get(it.getIntValue("image")));
			item.put("image_text", text);
			r.put("image_text", item);
		}
		return paged(r, sorted("date"), q, "home");
	}

	/** 按字段 (date, down, loved...) 从大到小排序的全部图片, 相同时新 id 在前 */
	List<JSONObject> sorted(final String by) {
		List<JSONObject> all = new ArrayList<JSONObject>(images.values());
		Collections.sort(all, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				Object x = a.get(by), y = b.get(by);
				int c = x instanceof Number ? Long.compare(((Number) y).longValue(), ((Number) x).longValue()) : String.valueOf(y).compareTo(String.valueOf(x));
				return c != 0 ? c : b.getIntValue("id") - a.getIntValue("id");
			}
		});
		return all;
	}

	/** 列表的第 page 页: data 和 link (没有上一页或下一页时为 "") 放进 r */
	JSONObject paged(JSONObject r, List<JSONObject> list, Map<String, String> q, String a, Object... kv) {
		int size = data.getIntValue("page_size"), page = (int) Math.max(1, num(q, "page"));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) items.add(item(list.get(i)));
		r.put("data", items);
		String self = api(a, kv) + "&page=";
		JSONObject link = new JSONObject(true);
		link.put("self", self + page);
		link.put("prev", page > 1 ? self + (page - 1) : "");
		link.put("next", page * size < list.size() ? self + (page + 1) : "");
		r.put("link", link);
		return r;
	}

	/** Api2Item */
	JSONObject item(JSONObject im) {
		int id = im.getIntValue("id");
		String key = "wp" + id;
		JSONObject r = new JSONObject(true);
		r.put("image_id", id);
		r.put("group_id", id);
		r.put("name", im.getString("name"));
		r.put("key", key);
		r.put("number", String.valueOf(id));
		JSONObject image = new JSONObject(true);
		for (String kind : new String[] { "original", "big", "small" }) image.put(kind, imageUrl(id, kind));
		image.put("width", im.getIntValue("width"));
		image.put("height", im.getIntValue("height"));
		r.put("image", image);
		r.put("detail", api("detail", "key", key));
		r.put("dlview", api("dlview", "key", key));
		JSONObject counts = new JSONObject(true);
		for (String c : new String[] { "share", "loved", "puzzle", "down" }) counts.put(c, String.valueOf(im.getIntValue(c)));
		r.put("counts", counts);
		JSONArray ts = new JSONArray();
		for (Object t : im.getJSONArray("tags")) ts.add(tag(tags.get(t)));
		r.put("tags", ts);
		JSONObject love = new JSONObject(true);
		love.put("create", api("love_create", "key", key));
		love.put("remove", api("love_remove", "key", key));
		AccountArea.User u = user(cookie.get());
		love.put("status", u != null && u.favs.contains(id));
		JSONObject user = new JSONObject(true);
		user.put("love", love);
		user.put("addtag", api("addtag", "key", key));
		r.put("user", user);
		JSONObject share = new JSONObject(true);
		share.put("content", "分享壁纸「" + im.getString("name") + "」");
		share.put("pic", imageUrl(id, "big"));
		share.put("url", www + "/wallpaper/" + id + ".html");
		share.put("api", api("share", "key", key));
		r.put("share", share);
		r.put("status", 1);
		r.put("allow_diy", im.getBooleanValue("diy"));
		try {
			r.put("lastModified", new SimpleDateFormat("yyyy-MM-dd").parse(im.getString("date")).getTime());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		return r;
	}

	/** Api2Tag: 标签的列表地址按名称查 */
	JSONObject tag(JSONObject t) {
		JSONObject r = new JSONObject(true);
		r.put("id", t.getIntValue("id"));
		r.put("tid", t.getIntValue("id"));
		r.put("name", t.getString("name"));
		r.put("url", api("tag", "kw", t.getString("name")));
		return r;
	}

	static long num(Map<String, String> q, String name) {
		try {
			return Long.parseLong(q.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
