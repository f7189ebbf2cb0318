// Part of the stand-in content server: the splash images, app recommendations, the ring site and ring files, the FAQ page, the DIY phone-case shop and its orders, the update check and the crash-report sink.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class MoreArea extends Area {

	// DiyResource / loader.HttpUtil 的固定地址
	static final String DIY = "http://mobile.phone-custom.example/andsdk/";
	private static final Pattern APP = Pattern.compile("/apps/(\\d+)\\.(apk|png)");
	private static final Pattern UPDATE = Pattern.compile("/apps/wallpaper-([\\d.]+)\\.apk");
	private static final Pattern RING = Pattern.compile("/ring/(\\d+)\\.wav");
	private static final Pattern LOAD = Pattern.compile("/load/(\\d+)_(shu|heng)\\.png");
	private static final Pattern CASE = Pattern.compile("/andsdk/res/(\\d+)_(kong|back|bai)\\.png");

	private final JSONObject more;
	// 收到的订单 (Api2DiyOrder) 和异常报告
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	MoreArea(Catalog catalog) throws IOException {
		super(catalog);
		File file = new File(System.getProperty("stub.data", "stubs/server/data"), "more.json");
		more = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	synchronized Object api(String a, Map<String, String> q) {
		if ("loadimage".equals(a)) return loadimage();
		// 广告和应用互推: 没有广告
		if ("advert_welcome".equals(a) || "exchange_apps".equals(a)) return new JSONArray();
		if ("stroll".equals(a) || "apps".equals(a)) return apps(q.get("type"));
		if ("app".equals(a)) return app(find("apps", "id", q.get("id")));
		if ("app_click".equals(a)) return ok();
		if ("version".equals(a)) return version(q.get("User-Agent"));
		if ("phone_studio".equals(a)) return new JSONObject().fluentPut("sp_level", more.getIntValue("sp_level"));
		if ("diy_info".equals(a)) return orders;
		if ("exception".equals(a)) return report(q);
		return null;
	}

	@Override
	synchronized Object[] page(String path, Map<String, String> q, HttpExchange ex) {
		Matcher m;
		if ((m = APP.matcher(path)).matches() && find("apps", "id", m.group(1)) != null) {
			JSONObject app = find("apps", "id", m.group(1));
			if ("png".equals(m.group(2))) return new Object[] { png(app.getString("color"), 96, 96, false), "image/png" };
			return new Object[] { apk(app.getString("name")), "application/vnd.android.package-archive" };
		}
		if ((m = UPDATE.matcher(path)).matches() && find("releases", "version_name", m.group(1)) != null) return new Object[] { apk("壁纸 " + m.group(1)), "application/vnd.android.package-archive" };
		if ((m = LOAD.matcher(path)).matches() && find("loadimage", "image", m.group(1)) != null) return new Object[] { load(m.group(1), m.group(2)), "image/png" };
		if (path.equals("/ring/")) return html("铃声", ringList());
		if ((m = RING.matcher(path)).matches() && find("rings", "id", m.group(1)) != null) return new Object[] { wav(find("rings", "id", m.group(1))), "audio/x-wav" };
		if (path.equals("/android-faq.html")) return html("常见问题", faq(q.get("version")));
		if (path.equals("/feedback.php") && "error".equals(q.get("a"))) return json(report(q));
		if (path.equals("/andsdk/diy_mobile.php")) return json(phones(q.get("defmodel")));
		if (path.equals("/andsdk/diy_details.php") && find("phones", "jid", q.get("jid")) != null) return json(details(find("phones", "jid", q.get("jid"))));
		if ((m = CASE.matcher(path)).matches() && find("phones", "jid", m.group(1)) != null) return new Object[] { caseImage(find("phones", "jid", m.group(1)), m.group(2)), "image/png" };
		if (path.equals("/andsdk/diy_chsave.php")) return json(order(multipart(q)));
		return null;
	}

	private JSONObject find(String list, String key, String value) {
		for (Object o : more.getJSONArray(list)) {
			if (String.valueOf(((JSONObject) o).get(key)).equals(value)) return (JSONObject) o;
		}
		return null;
	}

	private static JSONObject ok() {
		return new JSONObject().fluentPut("status", 1);
	}

	private static Object[] json(Object o) {
		return new Object[] { JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8" };
	}

	private static Object[] html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
		return new Object[] { page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8" };
	}

	// ---- 启动图 (Api2Welcome): 以目录里一张图片的颜色画成竖屏 (shu) 和横屏 (heng) 两张, size 为字节数;
	// 起止时间是当地时间的秒数 (Welcome2Activity 按当地时间比较)

	private JSONArray loadimage() {
		JSONArray r = new JSONArray();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Object o : more.getJSONArray("loadimage")) {
			JSONObject l = (JSONObject) o, w = new JSONObject(true);
			String id = l.getString("image");
			try {
				w.put("stime", day.parse(l.getString("stime")).getTime() / 1000);
				w.put("etime", day.parse(l.getString("etime")).getTime() / 1000);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			w.put("number", id);
			for (String kind : new String[] { "shu", "heng" }) {
				JSONObject i = new JSONObject(true);
				i.put("url", catalog.www + "/load/" + id + "_" + kind + ".png");
				i.put("size", load(id, kind).length);
				w.put(kind, i);
			}
			r.add(w);
		}
		return r;
	}

	private byte[] load(String id, String kind) {
		boolean shu = "shu".equals(kind);
		return png(catalog.images.get(Integer.valueOf(id)).getString("color"), shu ? 540 : 960, shu ? 960 : 540, false);
	}

	// ---- 应用推荐 (Api2Apps, Api2Tag)

	/** type 为空时全部 (逛逛页), 否则只列这一类 (AppsActivity); 一页列完 */
	private JSONObject apps(String type) {
		JSONObject r = new JSONObject(true);
		r.put("type", type == null ? "stroll" : type);
		r.put("shop", 0);
		JSONObject urls = new JSONObject(true);
		urls.put("game", catalog.api("apps", "type", "game"));
		urls.put("soft", catalog.api("apps", "type", "soft"));
		urls.put("shop", catalog.api("apps", "type", "shop"));
		r.put("urls", urls);
		JSONArray data = new JSONArray();
		for (Object o : more.getJSONArray("apps")) {
			if (type == null || type.equals(((JSONObject) o).getString("type"))) data.add(app((JSONObject) o));
		}
		r.put("data", data);
		JSONObject link = new JSONObject(true);
		link.put("self", type == null ? catalog.api("stroll") : catalog.api("apps", "type", type));
		link.put("prev", "");
		link.put("next", "");
		r.put("link", link);
		return r;
	}

	private JSONObject app(JSONObject app) {
		if (app == null) return null;
		int id = app.getIntValue("id");
		JSONObject t = new JSONObject(true);
		t.put("id", id);
		t.put("tid", id);
		t.put("name", app.getString("name"));
		t.put("type", app.getString("type"));
		t.put("url", catalog.www + "/apps/" + id + ".apk");
		t.put("detail", catalog.api("app", "id", id));
		t.put("image", catalog.www + "/apps/" + id + ".png");
		t.put("analyze", catalog.api("app_click", "id", id));
		t.put("text", "大小：" + app.getString("size"));
		t.put("describe", app.getString("text"));
		List<String> shots = new ArrayList<String>();
		for (Object i : app.getJSONArray("shots")) shots.add(catalog.imageUrl((Integer) i, "small"));
		t.put("screenshot", shots);
		return t;
	}

	/** 安装包: 一个 zip, 内有写着应用名和版本的清单 */
	private static byte[] apk(String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nName: " + name + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- 铃声站点 (HelpFragment 的 JavaScript 接口 LoveWallpaper)

	private String ringList() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (Object o : more.getJSONArray("rings")) {
			JSONObject r = (JSONObject) o;
			String url = catalog.www + "/ring/" + r.getIntValue("id") + ".wav", name = r.getString("name") + ".wav";
			sb.append("<li>").append(r.getString("name"))
					.append(" <a href=\"javascript:LoveWallpaper.setRing('").append(url).append("','").append(name).append("',true)\">设为铃声</a>")
					.append(" <a href=\"javascript:LoveWallpaper.download('").append(url).append("','").append(name).append("',false)\">下载</a></li>");
		}
		return sb.append("</ul>").toString();
	}

	/** 8 kHz 8 位单声道 WAV: 依次播放各个音高, 每个 ms 毫秒 */
	private static byte[] wav(JSONObject ring) {
		JSONArray hz = ring.getJSONArray("hz");
		int rate = 8000, each = rate * ring.getIntValue("ms") / 1000, n = each * hz.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz.getIntValue(i / each) * i / rate)));
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
	}

	// ---- 帮助页

	private String faq(String version) {
		StringBuilder sb = new StringBuilder("<p>当前版本：").append(version).append("</p><dl>");
		for (Object o : more.getJSONArray("faq")) {
			sb.append("<dt>").append(((JSONObject) o).getString("q")).append("</dt><dd>").append(((JSONObject) o).getString("a")).append("</dd>");
		}
		return sb.append("</dl>").toString();
	}

	// ---- 更新检查 (Api2Version): 按 User-Agent 里的版本名 (Http.UserAgent: LoveWallpaperHD/1001/<version>/...) 回答

	private JSONObject version(String agent) {
		String[] ua = String.valueOf(agent).split("/");
		String sent = ua.length > 2 ? ua[2] : "";
		JSONArray releases = more.getJSONArray("releases");
		JSONObject latest = releases.getJSONObject(releases.size() - 1);
		// 说明列出客户端版本之后的各版; 已是最新则回答它自己的版本
		StringBuilder notes = new StringBuilder();
		boolean after = find("releases", "version_name", sent) == null;
		for (Object o : releases) {
			JSONObject r = (JSONObject) o;
			if (after) notes.append(r.getString("version_name")).append("：").append(r.getString("notes")).append('\n');
			after |= r.getString("version_name").equals(sent);
		}
		JSONObject v = new JSONObject(true);
		v.put("client_id", 1001);
		v.put("version_code", latest.getIntValue("version_code"));
		v.put("version_name", latest.getString("version_name"));
		v.put("descripation", notes.toString().trim());
		v.put("download", catalog.www + "/apps/wallpaper-" + latest.getString("version_name") + ".apk");
		return v;
	}

	// ---- 异常报告: POST 时收下, 否则列出已收到的

	private Object report(Map<String, String> q) {
		if (q.get("content") == null) return reports;
		Map<String, String> r = new HashMap<String, String>();
		for (String k : new String[] { "uuid", "version", "content", "build" }) r.put(k, q.get(k));
		reports.add(r);
		return ok();
	}

	// ---- DIY 手机壳: 机型, 素材, 订单 (不经支付, 一直是未付款)

	/** 与客户端机型同名的为默认机型, 没有则 jid 为 "null" */
	private JSONObject phones(String model) {
		JSONObject def = find("phones", "ModelName", model);
		JSONObject r = new JSONObject(true);
		r.put("defModel", def != null ? def : JSON.parseObject("{\"jid\":\"null\",\"ModelName\":\"\",\"Price\":\"0\"}"));
		r.put("diyMobile", more.getJSONArray("phones"));
		return r;
	}

	private static JSONObject details(JSONObject phone) {
		JSONObject d = new JSONObject(true);
		d.put("ModelName", phone.getString("ModelName"));
		for (String kind : new String[] { "kong", "back", "bai" }) d.put("t_" + kind, DIY + "res/" + phone.getString("jid") + "_" + kind + ".png");
		return new JSONObject().fluentPut("diyDetails", d);
	}

	/** 素材 360x720: kong 为机壳 (中间透明), back 为底色, bai 为遮罩 (机壳范围白色) */
	private static byte[] caseImage(JSONObject phone, String kind) {
		return png("kong".equals(kind) ? phone.getString("color") : "back".equals(kind) ? "EEEEEE" : "FFFFFF", 360, 720, "kong".equals(kind));
	}

	private static byte[] png(String color, int w, int h, boolean window) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int argb = 0xFF000000 | Integer.parseInt(color, 16);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean inside = x > w / 10 && x < w - w / 10 && y > h / 10 && y < h - h / 10;
				image.setRGB(x, y, window && inside ? 0 : argb);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** multipart/form-data 的各个字段 (文件字段只记下字节数) */
	private static Map<String, String> multipart(Map<String, String> q) {
		Map<String, String> parts = new HashMap<String, String>();
		String type = String.valueOf(q.get("Content-Type")), body = q.get("multipart");
		if (body == null) return parts;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// 结束分隔符之后的内容不算
		int close = body.indexOf(boundary + "--");
		for (String part : body.substring(0, close < 0 ? body.length() : close).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]+)\"(; filename=)?").matcher(part);
			if (head < 0 || !m.find()) continue;
			String value = part.substring(head + 4, part.lastIndexOf("\r\n"));
			parts.put(m.group(1), m.group(2) != null ? String.valueOf(value.length()) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return parts;
	}

	private JSONObject order(Map<String, String> f) {
		JSONObject phone = find("phones", "jid", f.get("MId"));
		JSONObject r = new JSONObject(true);
		if (phone == null || f.get("Address") == null || f.get("OrderDetail") == null || f.get("ScFile") == null) {
			r.put("result", false);
			r.put("error", "订单信息不完整");
			return r;
		}
		JSONObject address = JSON.parseObject(f.get("Address")).getJSONObject("AddressDatails");
		String price = JSON.parseObject(f.get("OrderDetail")).getJSONObject("diyOrder").getString("Price");
		JSONObject o = new JSONObject(true);
		o.put("orderNum", String.format("D%06d", orders.size() + 1));
		o.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		o.put("orderTotal", Integer.parseInt(price));
		o.put("payMethod", "在线支付");
		o.put("address", address.getString("Province") + address.getString("City") + address.getString("District") + address.getString("Address"));
		o.put("consignee", address.getString("Consignee"));
		o.put("phone", address.getString("Phone"));
		o.put("express", "");
		o.put("expressNum", "");
		o.put("state", "未付款");
		JSONObject line = new JSONObject(true);
		line.put("model", phone.getString("ModelName"));
		line.put("number", "1");
		line.put("price", price);
		line.put("proNum", phone.getString("jid"));
		o.put("orderProList", new JSONArray().fluentAdd(line));
		orders.add(o);
		r.put("result", true);
		r.put("orderId", o.getString("orderNum"));
		return r;
	}
}
