// Stands in for the two weibo services the app shares to over HTTPS: Tencent weibo (open.t.qq.com, oauth.QQ) and Sina weibo (api.weibo.com, oauth.Sina).
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Started with ContentServer on port 443 of 127.0.0.1 (stubs/hosts sends both hosts here), with the certificate of the
 * JVM's default key store (-Djavax.net.ssl.keyStore: the build's target/stub-tls.p12, also the tests' trust store).
 * A post with a token that the content server's /oauth page handed out for that source is accepted; any other token gets
 * the service's token error.
 */
class WeiboServer implements HttpHandler {

	final HttpsServer server;
	private final AccountArea accounts;
	// 微博编号
	private final AtomicLong ids = new AtomicLong(1000);

	WeiboServer(AccountArea accounts, Executor pool) throws IOException {
		this.accounts = accounts;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = ContentServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject r = new JSONObject(true);
			if (path.equals("/api/t/add_pic_url")) {
				// 腾讯微博: ret 0 成功; 3 鉴权失败 (token 不是发给这个 openid 的)
				AccountArea.User u = accounts.bound("tencent", q.get("access_token"));
				boolean ok = u != null && String.valueOf(u.id).equals(q.get("openid"));
				r.put("ret", ok ? 0 : 3);
				r.put("errcode", ok ? 0 : 36);
				r.put("msg", ok ? "ok" : "check sign error");
				if (ok) r.put("data", new JSONObject(true).fluentPut("id", String.valueOf(ids.incrementAndGet())).fluentPut("time", System.currentTimeMillis() / 1000));
			} else if (path.equals("/2/statuses/share.json")) {
				// 新浪微博: 成功回这条微博; 否则 error_code 21332 (token 无效)
				if (accounts.bound("weibo", q.get("access_token")) != null) {
					r.put("id", ids.incrementAndGet());
					r.put("text", q.get("status"));
				} else {
					r.put("error", "invalid_access_token");
					r.put("error_code", 21332);
					r.put("request", path);
				}
			} else {
				r = null;
			}
			ContentServer.send(ex, r != null ? r.toJSONString().getBytes(StandardCharsets.UTF_8) : null, "application/json; charset=utf-8");
		} finally {
			ex.close();
		}
	}
}
