// Part of the stand-in content server: the wallpaper jobs' actions (auto-change source lists, download counts).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class WallpaperArea extends Area {

	WallpaperArea(Catalog catalog) {
		super(catalog);
	}

	@Override
	Object api(String a, Map<String, String> q) {
		if ("auto_wallpaper".equals(a)) return autoWallpaper(q);
		if ("dlview".equals(a)) return dlview(q);
		return null;
	}

	/** more.auto_wallpaper: POST options = Api2Sources 只开一个来源; 回该来源的 Api2Item[] (新的在前) */
	private JSONArray autoWallpaper(Map<String, String> q) {
		JSONObject options = JSON.parseObject(q.get("options"));
		JSONArray r = new JSONArray();
		if (options == null) return r;
		// category: data 为分类 id; loved: data 为图片 id
		JSONObject category = options.getJSONObject("category"), loved = options.getJSONObject("loved");
		JSONArray cats = category != null ? category.getJSONArray("data") : null;
		JSONArray ids = loved != null ? loved.getJSONArray("data") : null;
		for (JSONObject im : catalog.sorted("date")) {
			if (cats != null && cats.contains(im.getInteger("category")) || ids != null && ids.contains(im.getInteger("id")))
				r.add(catalog.item(im));
		}
		return r;
	}

	/** item.dlview: 图片下载后调用, 下载数加一; 回 Api2Result */
	private JSONObject dlview(Map<String, String> q) {
		String key = String.valueOf(q.get("key"));
		JSONObject r = new JSONObject(true);
		for (JSONObject im : catalog.images.values()) {
			if (key.equals("wp" + im.getIntValue("id"))) {
				synchronized (im) {
					im.put("down", im.getIntValue("down") + 1);
					r.put("count", im.getIntValue("down"));
				}
			}
		}
		r.put("state", r.containsKey("count") ? 1 : 0);
		return r;
	}
}
