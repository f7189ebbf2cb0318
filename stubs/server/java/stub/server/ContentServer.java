// Stands in for the wallpaper content server (Common.mainApi and the URLs of its index JSON): answers from Catalog, images as solid-colour JPEGs.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Listens on the loopback address; the hosts file stubs/hosts (-Djdk.net.hosts.file) sends the
 * app's host names here. The data folder is stubs/server/data unless -Dstub.data names another.
 */
public class ContentServer implements HttpHandler {

	// http://<image_host>/<id>/<small|big|original>.jpg
	private static final Pattern IMAGE = Pattern.compile("/(\\d+)/(small|big|original)\\.jpg");

	final Catalog catalog;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, byte[]> jpegs = new ConcurrentHashMap<String, byte[]>();
	// the other parts of the API, each answering its own actions and paths
	private final List<Area> areas = new ArrayList<Area>();
	// 两个微博分享服务的替身 (HTTPS, 443)
	private final WeiboServer weibo;

	private ContentServer(int port) throws IOException {
		catalog = new Catalog(new File(System.getProperty("stub.data", "stubs/server/data"), "catalog.json"), port);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// areas
		GameArea games = new GameArea(catalog);
		AccountArea accounts = new AccountArea(catalog, games);
		areas.add(accounts);
		areas.add(new MoreArea(catalog));
		areas.add(games);
		areas.add(new WallpaperArea(catalog));
		areas.add(new BrowseArea(catalog));
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
		weibo = new WeiboServer(accounts, pool);
		// DIY 订单走 HTTPS (loader/HttpUtil): 同一端口, 交给这里的各区
		weibo.server.createContext("/andsdk/", this);
	}

	public static ContentServer start() throws IOException {
		return start(80);
	}

	public static ContentServer start(int port) throws IOException {
		return new ContentServer(port);
	}

	public void stop() {
		server.stop(0);
		weibo.stop();
		pool.shutdownNow();
	}

	// 参数: 端口 (缺省 80)
	public static void main(String[] args) throws IOException {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("content server on " + s.server.getAddress() + ", api " + s.catalog.api);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String form = ex.getRequestHeaders().getFirst("Content-Type");
			if (form != null && form.startsWith("application/x-www-form-urlencoded"))
				q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// multipart 请求体原样 (ISO-8859-1, 字节不变) 交给各区自己解析
			if (form != null && form.startsWith("multipart/")) {
				q.put("Content-Type", form);
				q.put("multipart", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			}
			// 登录用户的会话 Cookie
			q.put("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
			catalog.cookie.set(q.get("Cookie"));
			// 客户端在 User-Agent 里带上自己的版本 (Http.UserAgent)
			q.put("User-Agent", ex.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = null;
			String type = "application/json; charset=utf-8";
			Matcher m = IMAGE.matcher(path);
			if (path.equals("/android_v3.php")) {
				Object json = api(q.get("a"), q);
				// 非 ASCII 字符都转义, 客户端按哪种字符集读都一样
				if (json != null) body = JSON.toJSONString(json, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.US_ASCII);
			} else if (m.matches() && catalog.images.containsKey(Integer.valueOf(m.group(1)))) {
				body = jpeg(Integer.parseInt(m.group(1)), m.group(2));
				type = "image/jpeg";
			} else {
				for (Area area : areas) {
					Object[] page = area.page(path, q, ex);
					if (page != null) {
						body = (byte[]) page[0];
						type = (String) page[1];
						break;
					}
				}
			}
			send(ex, body, type);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, null, "text/plain");
		} finally {
			ex.close();
		}
	}

	// ?a=... 的各个接口; null = 没有这个接口 (404)
	private Object api(String a, Map<String, String> q) {
		if ("initparam".equals(a)) return catalog.initparam(q);
		if ("index".equals(a)) return catalog.index();
		if ("home".equals(a)) return catalog.home(q);
		for (Area area : areas) {
			Object json = area.api(a, q);
			if (json != null) return json;
		}
		return null;
	}

	private byte[] jpeg(int id, String kind) throws IOException {
		String key = id + "/" + kind;
		byte[] bytes = jpegs.get(key);
		if (bytes == null) {
			int[] size = catalog.size(id, kind);
			BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.parseInt(catalog.images.get(id).getString("color"), 16));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			bytes = out.toByteArray();
			jpegs.put(key, bytes);
		}
		return bytes;
	}

	// 200 (或对 "Range: bytes=N-" 回 206 和其余部分), 没有内容时 404
	static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		int code = body == null ? 404 : 200, from = 0;
		if (body == null) body = new byte[0];
		String range = ex.getRequestHeaders().getFirst("Range");
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			from = (int) Math.min(Long.parseLong(range.substring(6, range.length() - 1)), body.length);
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == from ? -1 : body.length - from);
		ex.getResponseBody().write(body, from, body.length - from);
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}
}
