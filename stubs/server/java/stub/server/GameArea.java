// Part of the stand-in content server: the games of the index's game block (puzzle scores and rankings, puzzle events and prizes, flip-card).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GameArea extends Area {

	// 拼图玩法 (PuzzleSwap/PuzzleCube/PuzzleBlock.TYPE) 与排行里的分组
	static final String[] GROUPS = { "", "swap", "magic", "road" };
	static final String[] NAMES = { "", "交换式", "魔方式", "华容道式" };
	// 只记录 4x4 的成绩 (Main.LEVEL_DEFAULT)
	static final int SIDE = 4, TILES = SIDE * SIDE;
	static final String GUEST = "游客";

	private final Map<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
	private final LocalDate today = LocalDate.now(ZoneOffset.UTC);
	// 成绩: "key/玩法" -> 记录 {name, time, step, replay}; 翻牌: 记录 {name, time, click, type, day}
	private final Map<String, List<JSONObject>> boards = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> flips = new ArrayList<JSONObject>();

	GameArea(Catalog catalog) throws IOException {
		super(catalog);
		File file = new File(System.getProperty("stub.data", "stubs/server/data"), "games.json");
		for (Object o : JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("events")) {
			JSONObject e = (JSONObject) o;
			events.put(e.getInteger("id"), e);
			// 数据里的排行 (已结束活动的最终排行): 每种玩法的记录 {name, time, step, replay}
			JSONObject ranking = e.getJSONObject("ranking");
			for (int t = 1; ranking != null && t <= 3; t++) {
				if (ranking.containsKey(GROUPS[t])) boards.put("ev" + e.getIntValue("id") + "/" + t, ranking.getJSONArray(GROUPS[t]).toJavaList(JSONObject.class));
			}
		}
	}

	@Override
	Object api(String a, Map<String, String> q) {
		if (a == null || !a.startsWith("puzzle_") && !a.startsWith("flipcard_") && !"user_puzzle".equals(a)) return null;
		String name = player(q.get("Cookie"));
		synchronized (this) {
			if ("puzzle_get_score".equals(a) || "puzzle_event_get_score".equals(a)) return best(q.get("image_id"), (int) Catalog.num(q, "play_type"));
			if ("puzzle_set_score".equals(a)) return submit(q.get("play"), false, name);
			if ("puzzle_event_set_score".equals(a)) return submit(q.get("play"), true, name);
			if ("puzzle_event_home".equals(a)) return home();
			if ("puzzle_event".equals(a)) return event(events.get((int) Catalog.num(q, "id")));
			if ("puzzle_event_hot".equals(a)) return hot();
			if ("puzzle_list".equals(a)) return list(q);
			if ("user_puzzle".equals(a)) return played(q, name);
			if ("puzzle_event_user".equals(a)) return prizes(name);
			if ("puzzle_event_redeem".equals(a)) return redeem(name, q.get("id"));
			if ("flipcard_images".equals(a)) return flipImages();
			if ("flipcard_set_score".equals(a)) return flipSubmit(q, name);
			if ("flipcard_ranking".equals(a)) return flipRanking();
			return null;
		}
	}

	// 玩家: 带会话 Cookie 的是登录用户, 名字向本服务的 user_init 要 (在锁外, 账号由别的区管); 否则是游客
	String player(String cookie) {
		if (cookie != null && cookie.contains("sid=")) {
			try {
				URLConnection c = new URL(catalog.api("user_init")).openConnection();
				c.setRequestProperty("Cookie", cookie);
				try (InputStream in = c.getInputStream()) {
					JSONObject u = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					if (u != null && u.getIntValue("user_id") > 0) return u.getString("name");
				}
			} catch (IOException | RuntimeException e) {
				// 问不到就当游客
			}
		}
		return GUEST;
	}

	/** 一张图 (或一个活动) 某种玩法的排行: 用时少在前, 相同时步数少在前, 每个玩家只留最好的一条 */
	List<JSONObject> board(String key, int type) {
		List<JSONObject> list = boards.get(key + "/" + type);
		return list != null ? list : new ArrayList<JSONObject>();
	}

	/** Api2Game: 参与人数和第一名 */
	JSONObject best(String key, int type) {
		List<JSONObject> list = board(key, type);
		JSONObject r = new JSONObject(true);
		r.put("headcount", list.size());
		if (!list.isEmpty()) {
			r.put("nickname", list.get(0).getString("name"));
			r.put("best_time", list.get(0).getIntValue("time") + "秒");
			r.put("best_step", String.valueOf(list.get(0).getIntValue("step")));
		}
		return r;
	}

	/** 提交拼图成绩 (PuzzleBase.score() 的 JSON): 按规则重放 replay, 对不上的不记 */
	JSONObject submit(String play, boolean event, String name) {
		JSONObject p;
		try {
			p = JSON.parseObject(play);
		} catch (RuntimeException e) {
			p = null;
		}
		String key = p == null ? null : p.getString("image_id");
		boolean known = key != null && (event ? eventByKey(key) != null && !expired(eventByKey(key)) : image(key) != null);
		String error = p == null ? "成绩格式不对" : !known ? "没有这张拼图或活动已结束" : check(p);
		if (error != null) {
			JSONObject r = new JSONObject(true);
			r.put("headcount", 0);
			r.put("echo_message", echo("成绩无效：" + error));
			return r;
		}
		int type = p.getIntValue("play_type");
		JSONObject rec = new JSONObject(true);
		rec.put("name", name);
		rec.put("time", p.getIntValue("time_score"));
		rec.put("step", p.getIntValue("step_score"));
		rec.put("replay", p.getString("replay"));
		List<JSONObject> list = board(key, type);
		boards.put(key + "/" + type, list);
		JSONObject old = null;
		for (JSONObject o : list) if (o.getString("name").equals(rec.getString("name"))) old = o;
		Comparator<JSONObject> order = Comparator.<JSONObject>comparingInt(o -> o.getIntValue("time")).thenComparingInt(o -> o.getIntValue("step"));
		if (old == null || order.compare(rec, old) < 0) {
			list.remove(old);
			list.add(rec);
			list.sort(order);
		}
		JSONObject r = best(key, type);
		r.put("rank", String.valueOf(list.indexOf(list.contains(rec) ? rec : old) + 1));
		if (event) r.put("notice", "活动结束后前" + eventByKey(key).getJSONObject("award").getIntValue("top") + "名获奖");
		return r;
	}

	/**
	 * 检查成绩: replay 是 16 格的起始顺序 (每格一字节) 加每步 6 字节 (record 的两个值, 再是毫秒数, 小端),
	 * 步数要等于记录的步数, 时间不倒退且与 time_score 相符, 每步合乎玩法, 最后拼好。返回 null 为通过。
	 */
	static String check(JSONObject p) {
		int type = p.getIntValue("play_type"), steps = p.getIntValue("step_score"), time = p.getIntValue("time_score");
		if (type < 1 || type > 3) return "玩法不对";
		byte[] b;
		try {
			b = Base64.getDecoder().decode(String.valueOf(p.getString("replay")));
		} catch (IllegalArgumentException e) {
			return "回放不是 Base64";
		}
		if (b.length < TILES || (b.length - TILES) % 6 != 0) return "回放长度不对";
		int[] board = new int[TILES];
		boolean[] seen = new boolean[TILES];
		for (int i = 0; i < TILES; i++) {
			board[i] = b[i] & 0xFF;
			if (board[i] >= TILES || seen[board[i]]) return "起始顺序不对";
			seen[board[i]] = true;
		}
		int moves = (b.length - TILES) / 6;
		if (moves == 0 || moves != steps) return "步数对不上";
		long last = 0;
		for (int m = 0; m < moves; m++) {
			int o = TILES + m * 6, x = b[o] & 0xFF, y = b[o + 1] & 0xFF;
			long ms = (b[o + 2] & 0xFFL) | (b[o + 3] & 0xFFL) << 8 | (b[o + 4] & 0xFFL) << 16 | (b[o + 5] & 0xFFL) << 24;
			if (ms < last) return "时间倒退";
			last = ms;
			if (!move(board, type, x, y)) return "第" + (m + 1) + "步不合规则";
		}
		for (int i = 0; i < TILES; i++) if (board[i] != i) return "没有拼好";
		if (time < last / 1000 || time > last / 1000 + 1) return "用时对不上";
		return null;
	}

	// 一步: 交换式换两格; 魔方式 x 为格, y 为方向 (0 左 1 上 2 右 3 下) 转一行或一列; 华容道式 x 移到空格 y (空格是第 16 块)
	static boolean move(int[] board, int type, int x, int y) {
		if (x >= TILES) return false;
		if (type == 2) {
			if (y > 3) return false;
			int[] line = new int[SIDE];
			for (int k = 0; k < SIDE; k++) line[k] = y % 2 == 0 ? x / SIDE * SIDE + k : k * SIDE + x % SIDE;
			int first = board[line[0]], end = board[line[SIDE - 1]];
			if (y < 2) {
				for (int k = 0; k < SIDE - 1; k++) board[line[k]] = board[line[k + 1]];
				board[line[SIDE - 1]] = first;
			} else {
				for (int k = SIDE - 1; k > 0; k--) board[line[k]] = board[line[k - 1]];
				board[line[0]] = end;
			}
			return true;
		}
		if (y >= TILES || x == y) return false;
		if (type == 3 && (board[y] != TILES - 1 || Math.abs(x / SIDE - y / SIDE) + Math.abs(x % SIDE - y % SIDE) != 1)) return false;
		int t = board[x];
		board[x] = board[y];
		board[y] = t;
		return true;
	}

	JSONObject image(String key) {
		for (JSONObject im : catalog.images.values()) if (("wp" + im.getIntValue("id")).equals(key)) return im;
		return null;
	}

	JSONObject eventByKey(String key) {
		for (JSONObject e : events.values()) if (("ev" + e.getIntValue("id")).equals(key)) return e;
		return null;
	}

	LocalDate day(JSONObject e, int i) {
		return today.plusDays(e.getJSONArray("days").getIntValue(i));
	}

	boolean expired(JSONObject e) {
		return today.isAfter(day(e, 1));
	}

	static JSONObject echo(String text) {
		JSONObject echo = new JSONObject(true);
		echo.put("type", 1);
		echo.put("data", text);
		return echo;
	}

	/** Api2GamePrizeList: 进行中的活动在前; notice 为进行中的第一个活动 */
	JSONObject home() {
		JSONObject r = new JSONObject(true);
		JSONArray data = new JSONArray();
		for (JSONObject e : events.values()) {
			JSONObject it = eventItem(e);
			if (expired(e)) data.add(it);
			else data.add(0, it);
			if (!expired(e) && !r.containsKey("notice") && !e.getString("notice").isEmpty()) {
				JSONObject n = new JSONObject(true);
				n.put("start_time", day(e, 0).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
				n.put("end_time", day(e, 1).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 1);
				n.put("show_text", e.getString("notice"));
				r.put("notice", n);
			}
		}
		r.put("data", data);
		return r;
	}

	// Api2GamePrizeItem 的列表部分
	JSONObject eventItem(JSONObject e) {
		int img = e.getIntValue("image");
		JSONObject r = new JSONObject(true);
		r.put("key", "ev" + e.getIntValue("id"));
		r.put("name", e.getString("name"));
		r.put("number", String.valueOf(e.getIntValue("id")));
		r.put("prize", e.getString("prize"));
		r.put("puzzle", catalog.imageUrl(img, "big"));
		r.put("icon", catalog.imageUrl(img, "small"));
		r.put("start_date", day(e, 0).toString());
		r.put("end_date", day(e, 1).toString());
		r.put("expired", expired(e));
		r.put("api", catalog.api("puzzle_event", "id", e.getIntValue("id")));
		r.put("sponsor_title", e.getString("sponsor_title"));
		r.put("sponsor_link", catalog.www);
		return r;
	}

	/** Api2GamePrizeItem: 活动详情和三种玩法的排行 (带回放) */
	JSONObject event(JSONObject e) {
		if (e == null) return null;
		JSONObject r = eventItem(e);
		r.put("info", e.getString("info"));
		JSONObject ranking = new JSONObject(true);
		int count = 0;
		for (int t = 1; t <= 3; t++) {
			JSONArray records = new JSONArray();
			List<JSONObject> list = board(r.getString("key"), t);
			for (int i = 0; i < list.size(); i++) records.add(record(list.get(i), i + 1, t));
			count += list.size();
			ranking.put(GROUPS[t], records);
		}
		r.put("ranking", ranking);
		r.put("headcount", String.valueOf(count));
		return r;
	}

	// Api2GamePrizeItem.Ranking.Record
	JSONObject record(JSONObject rec, int rank, int type) {
		JSONObject r = new JSONObject(true);
		r.put("rank", rank);
		r.put("type", GUEST.equals(rec.getString("name")) ? 1 : 0);
		JSONObject user = new JSONObject(true);
		user.put("name", rec.getString("name"));
		r.put("user", user);
		r.put("time", rec.getIntValue("time"));
		r.put("step", rec.getIntValue("step"));
		r.put("replay", rec.getString("replay"));
		return r;
	}

	// 按练习次数 (本服务记下的加上图库里的) 从多到少的图片
	List<JSONObject> popular(final int type) {
		List<JSONObject> all = catalog.sorted("puzzle");
		all.sort(Comparator.comparingInt((JSONObject im) -> -board("wp" + im.getIntValue("id"), type).size()));
		return all;
	}

	// Api2Item 加上 puzzle (该玩法的最好成绩)
	JSONObject puzzleItem(JSONObject it, int type) {
		List<JSONObject> list = board(it.getString("key"), type);
		JSONObject pz = new JSONObject(true);
		pz.put("type", type);
		pz.put("group_id", it.getIntValue("group_id"));
		if (!list.isEmpty()) {
			pz.put("time", list.get(0).getIntValue("time"));
			pz.put("step", list.get(0).getIntValue("step"));
			pz.put("rank", 1);
			JSONObject user = new JSONObject(true);
			user.put("name", list.get(0).getString("name"));
			pz.put("user", user);
		}
		it.put("puzzle", pz);
		return it;
	}

	/** Api2GamePrize: 每种玩法最热的三张, 和各自的全部列表地址 */
	JSONObject hot() {
		JSONObject r = new JSONObject(true);
		JSONObject urls = new JSONObject(true);
		for (int t = 1; t <= 3; t++) {
			JSONArray items = new JSONArray();
			for (JSONObject im : popular(t).subList(0, 3)) items.add(puzzleItem(catalog.item(im), t));
			r.put(GROUPS[t], items);
			urls.put(GROUPS[t], catalog.api("puzzle_list", "type", t));
		}
		r.put("urls", urls);
		return r;
	}

	/** Api2List: 一种玩法的全部拼图图片 */
	JSONObject list(Map<String, String> q) {
		int type = (int) Math.min(3, Math.max(1, Catalog.num(q, "type")));
		JSONObject r = new JSONObject(true);
		r.put("name", NAMES[type]);
		catalog.paged(r, popular(type), q, "puzzle_list", "type", type);
		for (Object it : r.getJSONArray("data")) puzzleItem((JSONObject) it, type);
		return r;
	}

	/** Api2List: 玩过的拼图, 按图库顺序 */
	JSONObject played(Map<String, String> q, String name) {
		JSONObject r = new JSONObject(true);
		r.put("name", "我的拼图");
		return catalog.paged(r, puzzles(name), q, "user_puzzle");
	}

	/** 玩家玩过的拼图: 练习成绩里有的图片 */
	synchronized List<JSONObject> puzzles(String name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject im : catalog.images.values()) {
			for (int t = 1; t <= 3; t++) {
				if (has(board("wp" + im.getIntValue("id"), t), name)) {
					list.add(im);
					break;
				}
			}
		}
		return list;
	}

	static boolean has(List<JSONObject> list, String name) {
		for (JSONObject o : list) if (o.getString("name").equals(name)) return true;
		return false;
	}

	/** Api2GamePrizeMineItem[]: 已结束的活动里名次在获奖名额内的成绩 */
	JSONArray prizes(String name) {
		JSONArray r = new JSONArray();
		for (JSONObject e : events.values()) {
			if (!expired(e)) continue;
			JSONObject award = e.getJSONObject("award");
			for (int t = 1; t <= 3; t++) {
				List<JSONObject> list = board("ev" + e.getIntValue("id"), t);
				for (int i = 0; i < Math.min(award.getIntValue("top"), list.size()); i++) {
					if (!list.get(i).getString("name").equals(name)) continue;
					int id = e.getIntValue("id") * 10 + t;
					JSONObject it = new JSONObject(true);
					it.put("id", id);
					it.put("api", catalog.api("puzzle_event_redeem", "id", id));
					it.put("name", e.getString("name"));
					it.put("prize", award.getString("name"));
					it.put("event_id", e.getIntValue("id"));
					it.put("play_type", t);
					it.put("play_name", NAMES[t]);
					it.put("show_date", day(e, 1).toString());
					it.put("expire_date", day(e, 1).plusDays(30).toString());
					it.put("time", list.get(i).getIntValue("time"));
					it.put("step", list.get(i).getIntValue("step"));
					r.add(it);
				}
			}
		}
		return r;
	}

	/** Api2GamePrizeMineItem.Result: 兑奖, 卡号密码由活动、玩法和玩家算出, 再兑给同一张卡 */
	JSONObject redeem(String name, String id) {
		JSONObject r = new JSONObject(true);
		for (Object o : prizes(name)) {
			JSONObject it = (JSONObject) o;
			if (String.valueOf(it.getIntValue("id")).equals(id)) {
				JSONObject award = events.get(it.getIntValue("event_id")).getJSONObject("award");
				r.put("state", 0);
				r.put("name", it.getString("prize"));
				r.put("card", String.format("WP%06d%04d", it.getIntValue("id"), Math.abs(name.hashCode()) % 10000));
				r.put("pass", String.format("%08d", Math.abs((name + id).hashCode()) % 100000000));
				r.put("value", award.getString("value"));
				r.put("expires", it.getString("expire_date"));
				return r;
			}
		}
		r.put("state", 1);
		r.put("error", "没有这个奖品");
		return r;
	}

	/** String[]: 翻牌用的牌面, 图库里全部的小图 */
	JSONArray flipImages() {
		JSONArray r = new JSONArray();
		for (int id : catalog.images.keySet()) r.add(catalog.imageUrl(id, "small"));
		return r;
	}

	/** 翻牌成绩 (time 秒, click 步, type 2 无尽): 无尽模式坚持得久在前, 相同时步数少在前 */
	JSONObject flipSubmit(Map<String, String> q, String name) {
		long time = Catalog.num(q, "time"), click = Catalog.num(q, "click"), type = Catalog.num(q, "type");
		JSONObject r = new JSONObject(true);
		if (q.get("time") == null || time < 0 || click < 0 || type < 1 || type > 2) {
			r.put("echo_message", echo("成绩无效"));
			return r;
		}
		JSONObject rec = new JSONObject(true);
		rec.put("id", flips.size() + 1);
		rec.put("name", name);
		rec.put("time", time);
		rec.put("click", click);
		rec.put("type", type);
		rec.put("day", today.toString());
		flips.add(rec);
		flips.sort(Comparator.comparingLong((JSONObject o) -> -o.getLongValue("time")).thenComparingLong(o -> o.getLongValue("click")));
		r.put("headcount", flips.size());
		r.put("rank", String.valueOf(flips.indexOf(rec) + 1));
		r.put("best_time", flips.get(0).getLongValue("time") + "秒");
		r.put("best_step", String.valueOf(flips.get(0).getLongValue("click")));
		r.put("nickname", flips.get(0).getString("name"));
		return r;
	}

	/** Api2FlipCard.Record[]: 前 20 名 */
	JSONArray flipRanking() {
		JSONArray r = new JSONArray();
		for (int i = 0; i < Math.min(20, flips.size()); i++) {
			JSONObject f = flips.get(i), rec = new JSONObject(true);
			rec.put("id", f.getIntValue("id"));
			rec.put("day", f.getString("day"));
			rec.put("time_score", f.getIntValue("time"));
			rec.put("click_score", f.getIntValue("click"));
			rec.put("rank", i + 1);
			rec.put("type", f.getIntValue("type"));
			JSONObject user = new JSONObject(true);
			user.put("name", f.getString("name"));
			rec.put("user", user);
			r.add(rec);
		}
		return r;
	}
}
