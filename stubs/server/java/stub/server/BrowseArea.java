// Part of the stand-in content server: browsing (categories, lists, daily, subjects, rankings, try-luck, smart picks, detail, search), from the catalog.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

class BrowseArea extends Area {

	// 列表筛选参数, 依次带进翻页和排序地址
	private static final String[] FILTERS = { "cid", "kw", "date", "color" };
	// 颜色筛选的名称 (Common.getSelectionColors), quanse = 不筛选
	private static final String ALL = "quanse";

	private final Random random = new Random();

	BrowseArea(Catalog catalog) {
		super(catalog);
	}

	@Override
	Object api(String a, Map<String, String> q) {
		if ("category".equals(a)) return categories();
		if ("tag".equals(a)) return list(q);
		if ("everyday".equals(a)) return everyday();
		if ("special".equals(a)) return specials(q);
		if ("subject".equals(a)) return subject(q);
		if ("ranking".equals(a)) return catalog.paged(named(q.get("by").equals("down") ? "下载排行" : "喜欢排行"), catalog.sorted(q.get("by")), q, "ranking", "by", q.get("by"));
		if ("tryluck".equals(a)) return tryluck();
		if ("user_smart".equals(a)) return smart(q);
		if ("detail".equals(a)) return detail(q.get("key"));
		if ("image_text".equals(a)) return imageText(q);
		if ("tag_cloud".equals(a)) return cloud();
		if ("search".equals(a)) return search(q);
		if ("number".equals(a)) return number(q);
		if ("ir_search".equals(a)) return irSearch(q);
		return null;
	}

	private static JSONObject named(String name) {
		JSONObject r = new JSONObject(true);
		r.put("name", name);
		return r;
	}

	/** Api2Category[]: 图标为分类里最新的图片 */
	private JSONArray categories() {
		JSONArray r = new JSONArray();
		for (JSONObject c : catalog.categories.values()) {
			JSONObject o = new JSONObject(true);
			o.put("name", c.getString("name"));
			o.put("icon", catalog.imageUrl(filter(catalog.sorted("date"), c.getString("id"), null, null, null).get(0).getIntValue("id"), "small"));
			o.put("url", catalog.api("tag", "cid", c.getIntValue("id")));
			o.put("tid", c.getIntValue("id"));
			r.add(o);
		}
		return r;
	}

	/** 按分类 cid, 标签或名称 kw, 日期 date, 颜色 color 筛选 */
	private List<JSONObject> filter(List<JSONObject> all, String cid, String kw, String date, String color) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject im : all) {
			if (cid != null && !cid.equals(im.getString("category"))) continue;
			if (kw != null && !matches(im, kw)) continue;
			if (date != null && !date.equals(im.getString("date"))) continue;
			if (color != null && !ALL.equals(color) && !color.equals(colorName(im.getString("color")))) continue;
			r.add(im);
		}
		return r;
	}

	// 名称含 kw, 或有名为 kw 的标签
	private boolean matches(JSONObject im, String kw) {
		if (im.getString("name").contains(kw)) return true;
		for (Object t : im.getJSONArray("tags")) {
			if (catalog.tags.get(t).getString("name").equals(kw)) return true;
		}
		return false;
	}

	/** 颜色的色系名: 低饱和度按明暗分黑白灰, 其余按色相, 暗的橙色为棕色 */
	static String colorName(String hex) {
		int rgb = Integer.parseInt(hex, 16);
		float[] hsv = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
		float h = hsv[0] * 360, s = hsv[1], v = hsv[2];
		if (s < 0.15f) return v > 0.85f ? "baise" : v < 0.3f ? "heise" : "heibai";
		if (v < 0.2f) return "heise";
		if (h < 15 || h >= 345) return "hongse";
		if (h < 45) return v < 0.6f ? "zongse" : "chengse";
		if (h < 70) return "huangse";
		if (h < 160) return "lvse";
		if (h < 200) return "qingse";
		if (h < 255) return "lanse";
		if (h < 290) return "zise";
		return "fense";
	}

	/**
	 * Api2List: 筛选后的图片按 order (newest 日期, hot 下载, recommend 喜欢) 排序分页; type 为 order, 有颜色筛选时为 color。
	 * 分类列表带子分类 (标签) 和颜色列表; 标签列表的 tid 为标签 id。
	 */
	private JSONObject list(Map<String, String> q) {
		String cid = q.get("cid"), kw = q.get("kw"), color = q.containsKey("color") ? q.get("color") : ALL;
		String order = q.containsKey("order") ? q.get("order") : "newest";
		List<JSONObject> all = filter(catalog.sorted("newest".equals(order) ? "date" : "hot".equals(order) ? "down" : "loved"), cid, kw, q.get("date"), null);
		JSONObject r = new JSONObject(true);
		r.put("name", cid != null ? catalog.categories.get(Integer.valueOf(cid)).getString("name") : kw != null ? kw : q.get("date"));
		if (cid != null) r.put("description", catalog.categories.get(Integer.valueOf(cid)).getString("description"));
		for (JSONObject t : catalog.tags.values()) {
			if (kw != null && cid == null && t.getString("name").equals(kw)) r.put("tid", t.getIntValue("id"));
		}
		if (!all.isEmpty()) r.put("image", catalog.imageUrl(all.get(0).getIntValue("id"), "big"));
		JSONObject url = new JSONObject(true);
		for (String o : new String[] { "recommend", "newest", "hot" }) url.put(o, catalog.api("tag", params(q, "order", o)));
		r.put("url", url);
		// 子分类: 分类里出现的标签, 封面为其中最新的图片
		if (cid != null && kw == null) {
			Map<Integer, List<JSONObject>> sub = new LinkedHashMap<Integer, List<JSONObject>>();
			for (JSONObject im : filter(catalog.sorted("date"), cid, null, null, null)) {
				for (Object t : im.getJSONArray("tags")) {
					if (!sub.containsKey(t)) sub.put((Integer) t, new ArrayList<JSONObject>());
					sub.get(t).add(im);
				}
			}
			JSONArray tags = new JSONArray();
			for (Map.Entry<Integer, List<JSONObject>> e : sub.entrySet()) {
				JSONObject t = catalog.tag(catalog.tags.get(e.getKey()));
				t.put("url", catalog.api("tag", "cid", cid, "kw", t.getString("name")));
				t.put("image", catalog.imageUrl(e.getValue().get(0).getIntValue("id"), "small"));
				t.put("total", e.getValue().size());
				tags.add(t);
			}
			r.put("tags", tags);
		}
		// 颜色列表: 未筛选的图片中出现的颜色, 加上全色
		JSONArray colors = new JSONArray();
		List<String> names = new ArrayList<String>();
		names.add(ALL);
		for (JSONObject im : all) {
			if (!names.contains(colorName(im.getString("color")))) names.add(colorName(im.getString("color")));
		}
		for (String n : names) {
			JSONObject c = new JSONObject(true);
			c.put("id", names.indexOf(n));
			c.put("name", n);
			c.put("url", catalog.api("tag", params(q, "color", n, "order", "newest")));
			colors.add(c);
		}
		r.put("colorlist", colors);
		r.put("color", color);
		r.put("type", ALL.equals(color) ? order : "color");
		return catalog.paged(r, filter(all, null, null, null, color), q, "tag", params(q));
	}

	// 请求里的筛选参数, 再换上 kv 给出的
	private static Object[] params(Map<String, String> q, Object... kv) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		for (String f : FILTERS) {
			if (q.get(f) != null) p.put(f, q.get(f));
		}
		if (q.get("order") != null) p.put("order", q.get("order"));
		for (int i = 0; i + 1 < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
		List<Object> r = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : p.entrySet()) {
			r.add(e.getKey());
			r.add(e.getValue());
		}
		return r.toArray();
	}

	// 第 page 页的 from..to
	private int[] slice(int size, Map<String, String> q) {
		int n = catalog.data.getIntValue("page_size"), page = (int) Math.max(1, Catalog.num(q, "page"));
		return new int[] { Math.min(size, (page - 1) * n), Math.min(size, page * n), page };
	}

	/** Api2Every[]: 每天一组, 从新到旧, 一次全部 (DailyActivity 只取一次) */
	private JSONArray everyday() {
		Map<String, List<JSONObject>> days = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject im : catalog.sorted("date")) {
			if (!days.containsKey(im.getString("date"))) days.put(im.getString("date"), new ArrayList<JSONObject>());
			days.get(im.getString("date")).add(im);
		}
		JSONArray r = new JSONArray();
		for (String d : days.keySet()) {
			List<JSONObject> ims = days.get(d);
			JSONObject e = new JSONObject(true);
			e.put("name", d.substring(5));
			JSONArray small = new JSONArray();
			for (JSONObject im : ims) small.add(catalog.imageUrl(im.getIntValue("id"), "small"));
			e.put("data", small);
			e.put("image", catalog.imageUrl(ims.get(0).getIntValue("id"), "big"));
			e.put("url", catalog.api("tag", "date", d));
			e.put("date", d);
			e.put("total", ims.size());
			r.add(e);
		}
		return r;
	}

	/** Api2Specials: 专题分页 */
	private JSONObject specials(Map<String, String> q) {
		List<JSONObject> all = new ArrayList<JSONObject>(catalog.subjects.values());
		int[] s = slice(all.size(), q);
		JSONArray data = new JSONArray();
		for (JSONObject sub : all.subList(s[0], s[1])) {
			JSONObject o = new JSONObject(true);
			o.put("name", sub.getString("name"));
			o.put("image", catalog.imageUrl(sub.getJSONArray("images").getIntValue(0), "small"));
			o.put("detail", catalog.api("subject", "id", sub.getIntValue("id")));
			o.put("description", sub.getString("description"));
			data.add(o);
		}
		JSONObject r = new JSONObject(true);
		r.put("data", data);
		JSONObject link = new JSONObject(true);
		String self = catalog.api("special") + "&page=";
		link.put("self", self + s[2]);
		link.put("prev", s[2] > 1 ? self + (s[2] - 1) : "");
		link.put("next", s[1] < all.size() ? self + (s[2] + 1) : "");
		r.put("link", link);
		return r;
	}

	/** Api2List: 专题的图片 */
	private JSONObject subject(Map<String, String> q) {
		JSONObject sub = catalog.subjects.get((int) Catalog.num(q, "id"));
		if (sub == null) return null;
		List<JSONObject> ims = new ArrayList<JSONObject>();
		for (Object id : sub.getJSONArray("images")) ims.add(catalog.images.get(id));
		JSONObject r = named(sub.getString("name"));
		r.put("description", sub.getString("description"));
		r.put("image", catalog.imageUrl(sub.getJSONArray("images").getIntValue(0), "big"));
		return catalog.paged(r, ims, q, "subject", "id", sub.getIntValue("id"));
	}

	/** Api2List: 随机一页, 没有下一页 (再试一次重新请求) */
	private JSONObject tryluck() {
		List<JSONObject> all = new ArrayList<JSONObject>(catalog.images.values());
		Collections.shuffle(all, random);
		JSONObject r = catalog.paged(named("试试手气"), all, new LinkedHashMap<String, String>(), "tryluck");
		r.getJSONObject("link").put("next", "");
		return r;
	}

	/**
	 * Api2List: 登录用户 (会话 Cookie) 的猜你喜欢: 与他收藏或加过标签的图片同分类或有同样标签的其他图片, 相同处多的在前,
	 * 再按喜欢数; 还没有收藏和标签时为喜欢数最多的; 未登录时为 error
	 */
	private JSONObject smart(Map<String, String> q) {
		AccountArea.User u = catalog.user(q.get("Cookie"));
		if (u == null) {
			JSONObject r = named("猜你喜欢");
			r.put("error", "请先登录");
			return r;
		}
		List<Integer> mine = new ArrayList<Integer>(u.favs);
		mine.addAll(u.tagged);
		Set<Object> tags = new HashSet<Object>(), cats = new HashSet<Object>();
		for (Integer id : mine) {
			if (!catalog.images.containsKey(id)) continue;
			tags.addAll(catalog.images.get(id).getJSONArray("tags"));
			cats.add(catalog.images.get(id).get("category"));
		}
		// 图片 id -> 相同的分类和标签数
		final Map<Integer, Integer> same = new HashMap<Integer, Integer>();
		List<JSONObject> picks = new ArrayList<JSONObject>();
		for (JSONObject im : catalog.sorted("loved")) {
			int n = cats.contains(im.get("category")) ? 1 : 0;
			for (Object t : im.getJSONArray("tags")) if (tags.contains(t)) n++;
			if (mine.contains(im.getInteger("id")) || n == 0 && !mine.isEmpty()) continue;
			same.put(im.getInteger("id"), n);
			picks.add(im);
		}
		picks.sort(Comparator.comparingInt((JSONObject im) -> -same.get(im.getInteger("id"))));
		return catalog.paged(named("猜你喜欢"), picks, q, "user_smart");
	}

	/** Api2Item: 图片的标签加上同分类图片的其他标签 */
	private JSONObject detail(String key) {
		JSONObject im = key != null && key.startsWith("wp") ? catalog.images.get(Integer.valueOf(key.substring(2))) : null;
		if (im == null) return null;
		JSONObject r = catalog.item(im);
		JSONArray tags = r.getJSONArray("tags");
		List<Object> ids = new ArrayList<Object>(im.getJSONArray("tags"));
		for (JSONObject o : filter(catalog.sorted("date"), im.getString("category"), null, null, null)) {
			for (Object t : o.getJSONArray("tags")) {
				if (!ids.contains(t)) {
					ids.add(t);
					tags.add(catalog.tag(catalog.tags.get(t)));
				}
			}
		}
		return r;
	}

	/** Api2List: 图文 (catalog 的 image_text) */
	private JSONObject imageText(Map<String, String> q) {
		JSONObject home = catalog.home(new LinkedHashMap<String, String>());
		List<JSONObject> ims = new ArrayList<JSONObject>();
		ims.add(catalog.images.get(catalog.data.getJSONObject("image_text").getIntValue("image")));
		JSONObject r = catalog.paged(named("图文"), ims, q, "image_text");
		r.getJSONArray("data").set(0, home.get("image_text"));
		return r;
	}

	/** Api2Tag[]: 随机顺序的标签, 带图片数 */
	private JSONArray cloud() {
		List<JSONObject> all = new ArrayList<JSONObject>(catalog.tags.values());
		Collections.shuffle(all, random);
		JSONArray r = new JSONArray();
		for (JSONObject t : all) {
			JSONObject o = catalog.tag(t);
			o.put("total", filter(catalog.sorted("date"), null, t.getString("name"), null, null).size());
			r.add(o);
		}
		return r;
	}

	/** Api2List: 名称含 kw 的标签 (带图片数), 和名称或标签匹配的图片 */
	private JSONObject search(Map<String, String> q) {
		String kw = q.get("kw") != null ? q.get("kw") : "";
		JSONArray tags = new JSONArray();
		for (JSONObject t : catalog.tags.values()) {
			if (t.getString("name").contains(kw)) {
				JSONObject o = catalog.tag(t);
				o.put("total", filter(catalog.sorted("date"), null, t.getString("name"), null, null).size());
				tags.add(o);
			}
		}
		JSONObject r = named(kw);
		r.put("tags", tags);
		return catalog.paged(r, filter(catalog.sorted("date"), null, kw, null, null), q, "search", "kw", kw);
	}

	/** Api2List: 编号以 id 开头的图片; 只有一张时 type 为 item, 否则为 list */
	private JSONObject number(Map<String, String> q) {
		String id = q.get("id") != null ? q.get("id") : "";
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject im : catalog.images.values()) {
			if (im.getString("id").startsWith(id)) found.add(im);
		}
		JSONObject r = catalog.paged(named(id), found, q, "number", "id", id);
		r.put("type", found.size() == 1 ? "item" : "list");
		return r;
	}

	/** Api2List: 上传图片 (multipart 的 image, 客户端传来的是灰度图) 的平均颜色, 图库中亮度最近的图片在前; 翻页按 rgb 参数 */
	private JSONObject irSearch(Map<String, String> q) {
		String rgb = q.get("rgb");
		if (rgb == null) {
			BufferedImage image = upload(q);
			if (image == null) return null;
			long r = 0, g = 0, b = 0;
			int n = image.getWidth() * image.getHeight();
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					int c = image.getRGB(x, y);
					r += c >> 16 & 255;
					g += c >> 8 & 255;
					b += c & 255;
				}
			}
			rgb = String.format("%02X%02X%02X", r / n, g / n, b / n);
		}
		final int c = Integer.parseInt(rgb, 16);
		List<JSONObject> all = catalog.sorted("date");
		Collections.sort(all, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return distance(c, a.getString("color")) - distance(c, b.getString("color"));
			}
		});
		return catalog.paged(named("以图识图"), all, q, "ir_search", "rgb", rgb);
	}

	// 亮度 (Rec. 601) 之差
	private static int distance(int c, String hex) {
		return Math.abs(luma(c) - luma(Integer.parseInt(hex, 16)));
	}

	private static int luma(int c) {
		return (299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255)) / 1000;
	}

	// multipart 请求体里名为 image 的文件
	private static BufferedImage upload(Map<String, String> q) {
		String type = q.get("Content-Type"), body = q.get("multipart");
		if (type == null || body == null || !type.contains("boundary=")) return null;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"image\"")) {
				byte[] bytes = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				try {
					return ImageIO.read(new ByteArrayInputStream(bytes));
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}
}
