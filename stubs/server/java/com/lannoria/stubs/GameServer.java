// Stand-in for the game's servers: the HTTP addresses of com.lannoria.platform.NetworkConfig on
// 127.0.0.1:18080 and the SMS gateway socket on 127.0.0.1:8000. Every answer is worked out from the
// call's parameters and the little state kept here (accounts, orders, ads, settings a test makes).
// Billing never pays by itself: an order is paid only when a test's own call marks it (markPaid).
package com.lannoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GameServer {

	/** The game's key (libgame answers it for onEvent(101)); signs MM order checks. */
	public static final String GAME_KEY = "lannoria-game-key";
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18080;
	public static final int SMS_PORT = 8000;
	public static final String BASE = "http://" + HOST + ":" + HTTP_PORT;
	/** Path of the MM order check (the address a MM order's extra names; not in NetworkConfig). */
	public static final String MM_CHECK_PATH = "/pay/mm/check";
	/** Name under which requests() keeps the SMS gateway's lines ({"line": ...}). */
	public static final String SMS_GATEWAY = "sms-gateway";

	private static GameServer running;

	private HttpServer http;
	private ServerSocket gateway;
	private ExecutorService workers;
	private Thread acceptor;
	private boolean stopped;

	// ---- state ----
	private final Map<String, Account> accounts = new HashMap<String, Account>(); // by account name
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final Set<String> paidOrders = new HashSet<String>();
	private final Map<String, String> payBindCodes = new HashMap<String, String>(); // bind code -> userId
	private final Map<String, int[]> payTypes = new HashMap<String, int[]>(); // gameId -> payType, popType, payStyle
	private final Map<String, String[]> latestVersions = new HashMap<String, String[]>();
	private final Map<String, Integer> accountLimits = new HashMap<String, Integer>();
	private final Map<Integer, Ad> ads = new LinkedHashMap<Integer, Ad>();
	private final List<String> log = new ArrayList<String>();
	private final List<Map<String, String>> logParams = new ArrayList<Map<String, String>>();
	private final AtomicInteger userSeq = new AtomicInteger(10000);
	private final AtomicInteger orderSeq = new AtomicInteger(20000);
	private String senderNumber;

	public static class Account {
		public final String userId;
		public volatile String account;
		public volatile String password;
		public volatile String nickName;
		public volatile String mobile = "";

		Account(String userId, String account, String password) {
			this.userId = userId;
			this.account = account;
			this.password = password;
			this.nickName = account;
		}
	}

	public static class Order {
		public final String id;
		public final String userId;
		public final String payCode;

		Order(String id, String userId, String payCode) {
			this.id = id;
			this.userId = userId;
			this.payCode = payCode;
		}
	}

	public static class Ad {
		public final int id;
		public final String type;
		public final String title;
		public volatile String summary = "";
		public volatile String tips = "";
		public volatile boolean available = true;
		public final List<String[]> actions = Collections.synchronizedList(new ArrayList<String[]>());

		Ad(int id, String type, String title) {
			this.id = id;
			this.type = type;
			this.title = title;
		}

		/** Adds a button: type apk, browser, webview or redirect. */
		public Ad action(String name, String type, String uri) {
			actions.add(new String[] {name, type, uri});
			return this;
		}
	}

	// ======================= start / stop =======================

	/** Starts both servers with fresh state (a running one is stopped first). */
	public static synchronized GameServer start() throws IOException {
		if (running != null) {
			running.stop();
		}
		GameServer server = new GameServer();
		server.open();
		running = server;
		return server;
	}

	private void open() throws IOException {
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		});
		gateway = new ServerSocket();
		gateway.setReuseAddress(true);
		gateway.bind(new InetSocketAddress(HOST, SMS_PORT));
		try {
			http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		} catch (IOException e) {
			gateway.close();
			throw e;
		}
		http.createContext("/", this::handle);
		http.setExecutor(workers);
		http.start();
		acceptor = new Thread(this::acceptSms, "sms-gateway");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		synchronized (GameServer.class) {
			if (stopped) {
				return;
			}
			stopped = true;
			if (running == this) {
				running = null;
			}
		}
		if (http != null) {
			http.stop(0);
		}
		try {
			gateway.close();
			// the port is let go once the accepting thread has left accept()
			acceptor.join(5000);
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		workers.shutdownNow();
	}

	// ======================= what tests set and read =======================

	/** Adds an account (no mobile bound); answers its userId. */
	public String addAccount(String account, String password) {
		return addAccount(account, password, "");
	}

	/** Adds an account with a bound mobile number ("" for none); answers its userId. */
	public synchronized String addAccount(String account, String password, String mobile) {
		Account a = new Account(String.valueOf(userSeq.incrementAndGet()), account, password);
		a.mobile = mobile == null ? "" : mobile;
		accounts.put(account, a);
		return a.userId;
	}

	/** The account now named so (after a mobile bind it is named by the number), or null. */
	public synchronized Account account(String account) {
		return accounts.get(account);
	}

	/** The phone number SMS reaching the gateway come from (bind answers it; reset needs it). */
	public synchronized void setSenderNumber(String phone) {
		senderNumber = phone;
	}

	/** The pay type /pay/type offers for a game (default: 1, the own web billing). */
	public synchronized void setPayType(String gameId, int payType, int popType, int payStyle) {
		payTypes.put(gameId, new int[] {payType, popType, payStyle});
	}

	/** The newest version /update names for a game (default: the caller's own version). */
	public synchronized void setLatestVersion(String gameId, String versionName, String url) {
		latestVersions.put(gameId, new String[] {versionName, url});
	}

	/** accountLimit /sdk/config answers for a game (default 3). */
	public synchronized void setAccountLimit(String gameId, int limit) {
		accountLimits.put(gameId, limit);
	}

	/** When set, /ad/xml serves this text as it is (e.g. a malformed XML) instead of the ads. */
	public volatile String adXmlText;

	/** Adds (or replaces) an ad entry served in the ad XML; available until setAdAvailable says no. */
	public synchronized Ad addAd(int id, String type, String title) {
		Ad ad = new Ad(id, type, title);
		ads.put(id, ad);
		return ad;
	}

	public synchronized void setAdAvailable(int id, boolean available) {
		Ad ad = ads.get(id);
		if (ad != null) {
			ad.available = available;
		}
	}

	/** Marks an order paid (an order this server made, or one named by a MM/Google order check). */
	public synchronized void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public synchronized Order order(String orderId) {
		return orders.get(orderId);
	}

	/** The parameters of every request to a path (e.g. "/pay/order", or SMS_GATEWAY), oldest first. */
	public synchronized List<Map<String, String>> requests(String path) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < log.size(); i++) {
			if (log.get(i).equals(path)) {
				list.add(new LinkedHashMap<String, String>(logParams.get(i)));
			}
		}
		return list;
	}

	// ======================= HTTP =======================

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host == null ? BASE : "http://" + host;
			synchronized (this) {
				log.add(path);
				logParams.add(p);
			}
			if (path.startsWith("/ad/image/")) {
				send(ex, 200, "image/png", placeholderPng(path.substring("/ad/image/".length())));
				return;
			}
			String[] answer = route(path, p, base);
			if (answer == null) {
				send(ex, 404, "text/plain; charset=UTF-8", ("no such address: " + path).getBytes(StandardCharsets.UTF_8));
			} else {
				if (answer.length > 3) {
					ex.getResponseHeaders().set("Location", answer[3]);
				}
				send(ex, Integer.parseInt(answer[0]), answer[1], answer[2].getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";

	/** Answers {status, content type, body}, or null for an unknown path. */
	private synchronized String[] route(String path, Map<String, String> p, String base) {
		switch (path) {
		case "/account/login":
			return ok(login(p));
		case "/account/web":
			return ok(accountWeb(p));
		case "/account/sms":
			return ok(accountSms(p));
		case "/sdk/config":
			return ok(sdkConfig(p));
		case "/update":
			return ok(update(p));
		case "/pay/type":
			return ok(payType(p, base));
		case "/pay/order":
			return ok(payOrder(p));
		case "/pay/config":
			return ok(payConfig(p));
		case "/pay/sms/notify":
			return ok(smsNotify(p));
		case "/pay/cm":
			return ok(cmPay(p));
		case "/pay/gg":
			return ok(ggPay(p));
		case MM_CHECK_PATH:
			return ok(mmCheck(p));
		case "/pay/web":
			return new String[] {"200", HTML, payWebPage(p, base)};
		case "/pay/web/submit":
			return payWebSubmit(p, base);
		case "/ad/config":
			return ok(adConfig(p, base));
		case "/ad/xml":
			return new String[] {"200", "application/xml; charset=UTF-8", adXmlText != null ? adXmlText : adXml(base)};
		case "/ad/available":
			return ok(adAvailable(p));
		case "/ad/request":
			return adRequest(p);
		case "/ad/bonus":
			return ok(adBonus(p));
		case "/bbs":
		case "/game":
			return new String[] {"200", HTML, page(path.substring(1), "gameId " + esc(p.get("gameId")))};
		default:
			return null;
		}
	}

	private static String[] ok(String json) {
		return new String[] {"200", JSON, json};
	}

	// ---- accounts ----

	private String login(Map<String, String> p) {
		Account a;
		if ("third".equals(p.get("type"))) {
			// the third party vouches for the device: its account is the device's, made on first use
			String imei = get(p, "imei");
			if (imei.isEmpty()) {
				return fail("no device id for third-party login");
			}
			a = accounts.get("third_" + imei);
			if (a == null) {
				a = new Account(String.valueOf(userSeq.incrementAndGet()), "third_" + imei, UUID.randomUUID().toString());
				a.nickName = "player" + imei.substring(Math.max(0, imei.length() - 4));
				accounts.put(a.account, a);
			}
		} else {
			a = accounts.get(get(p, "account"));
			if (a == null || !a.password.equals(get(p, "password"))) {
				return fail("帐号或密码错误");
			}
		}
		return json("ret", 1, "data", obj("userId", a.userId, "account", a.account, "nickName", a.nickName,
				"mobile", a.mobile, "isMobileAccount", !a.mobile.isEmpty()));
	}

	private String accountWeb(Map<String, String> p) {
		String userId = get(p, "userId");
		String act = get(p, "act");
		String val = get(p, "val");
		if (!md5(userId + act + val).equals(get(p, "sign"))) {
			return json("ret", 0, "success", false, "data", "sign error");
		}
		Account a = byUserId(userId);
		if (a == null) {
			return json("ret", 0, "success", false, "data", "unknown user");
		}
		if ("upName".equals(act)) {
			if (!val.matches("[0-9a-zA-Z@]{6,20}")) {
				return json("ret", 0, "success", false, "data", "帐号不符合规则");
			}
			if (accounts.containsKey(val)) {
				return json("ret", 0, "success", false, "data", "帐号已存在");
			}
			accounts.remove(a.account);
			a.account = val;
			accounts.put(val, a);
		} else if ("upPwd".equals(act)) {
			if (val.length() < 6) {
				return json("ret", 0, "success", false, "data", "密码太短");
			}
			a.password = val;
		} else {
			return json("ret", 0, "success", false, "data", "unknown act " + act);
		}
		return json("ret", 1, "success", true, "data", a.account);
	}

	/** note = gameId|channel|imei|android|msg; msg = account (BDSJ) or newPassword|phone (ZHMM). */
	private String accountSms(Map<String, String> p) {
		String[] note = get(p, "note").split("\\|", 5);
		if (note.length < 5) {
			return fail("bad note");
		}
		String act = get(p, "act");
		if ("BDSJ".equals(act)) {
			Account a = byUserId(get(p, "userId"));
			if (a == null || !a.account.equals(note[4])) {
				return fail("unknown account " + note[4]);
			}
		} else if ("ZHMM".equals(act)) {
			String[] msg = note[4].split("\\|", 2);
			if (msg.length < 2 || byMobile(msg[1]) == null) {
				return fail("no account bound to this number");
			}
		} else {
			return fail("unknown act " + act);
		}
		return json("ret", 1, "data", gatewayNumber(note[0]));
	}

	private String sdkConfig(Map<String, String> p) {
		Integer limit = accountLimits.get(get(p, "gameId"));
		return json("ret", 1, "accountLimit", limit == null ? 3 : limit);
	}

	private String update(Map<String, String> p) {
		String[] latest = latestVersions.get(get(p, "gameId"));
		if (latest == null) {
			return json("ret", 1, "data", obj("versionName", get(p, "version"), "url", ""));
		}
		return json("ret", 1, "data", obj("versionName", latest[0], "url", latest[1]));
	}

	// ---- billing ----

	private String payType(Map<String, String> p, String base) {
		int[] choice = payTypes.get(get(p, "gameId"));
		int payType = 1;
		int popType = 0;
		int payStyle = 0;
		if (choice != null && (choice[0] == 1 || choice[0] == 999 || supports(get(p, "supportType"), choice[0]))) {
			payType = choice[0];
			popType = choice[1];
			payStyle = choice[2];
		}
		String url = "";
		if (payType == 999) {
			url = base + "/pay/web?" + encode("gameId", get(p, "gameId"), "userId", get(p, "userId"),
					"propId", get(p, "propId"), "pnum", get(p, "pnum"), "money", get(p, "money"),
					"channel", get(p, "channel"));
		}
		return json("ret", 1, "payType", payType, "popType", popType, "payStyle", payStyle, "url", url,
				"carrier", carrier(get(p, "carrier")));
	}

	private String payOrder(Map<String, String> p) {
		String[] signed = {"gameid", "payType", "uid", "pid", "pnum", "money", "channel", "imei"};
		StringBuilder sign = new StringBuilder();
		for (String name : signed) {
			sign.append(get(p, name));
		}
		if (!md5(sign.toString()).equals(get(p, "sign"))) {
			return fail("sign error");
		}
		Account a = byUserId(get(p, "uid"));
		if (a == null) {
			return fail("please log in first");
		}
		int payType = toInt(p.get("payType"));
		int pid = toInt(p.get("pid"));
		int pnum = toInt(p.get("pnum"));
		BigDecimal money = toMoney(p.get("money"));
		if (payType <= 0 || pid <= 0 || pnum <= 0 || money == null) {
			return fail("bad order parameters");
		}
		String gameId = get(p, "gameid");
		// SMS billing when the game's pay type is an SMS one (payStyle 1) and this is that type
		int[] choice = payTypes.get(gameId);
		boolean sms = choice != null && choice[0] == payType && choice[2] == 1;
		String orderId = String.valueOf(orderSeq.incrementAndGet());
		String payCode = sms ? "LR" + gameId + "*" + pid + "*" + orderId
				: appId(gameId, payType) + String.format("%02d", pid % 100);
		orders.put(orderId, new Order(orderId, a.userId, payCode));
		String total = money.multiply(BigDecimal.valueOf(pnum)).stripTrailingZeros().toPlainString();
		boolean isMobile = !a.mobile.isEmpty();
		Map<String, Object> answer = obj("ret", 1, "data", Integer.parseInt(orderId), "smsFlag", sms,
				"payCode", payCode, "codeNum", pnum, "isMobile", isMobile, "extraFlag", !get(p, "extra").isEmpty());
		if (sms) {
			answer.put("dmobile", spNumber(gameId, payType));
			answer.put("msg", "购买道具 " + pid + " x" + pnum + ", 共 " + total + " 元, 将发送 " + pnum + " 条短信");
			if (!isMobile) {
				String code = "BD*" + orderId;
				payBindCodes.put(code, a.userId);
				answer.put("bindMobileInfo", obj("num", gatewayNumber(gameId), "code", code));
			}
		} else {
			answer.put("msg", "购买道具 " + pid + " x" + pnum + ", 共 " + total + " 元");
		}
		return new JSONObject(answer).toString();
	}

	private String payConfig(Map<String, String> p) {
		int payType = toInt(p.get("PayType"));
		String gameId = get(p, "gameId");
		if (payType <= 0 || gameId.isEmpty()) {
			return fail("no pay config");
		}
		String appId = appId(gameId, payType);
		return json("ret", 1, "payType", payType, "appId", appId,
				"appKey", md5(appId + GAME_KEY).substring(0, 16).toUpperCase());
	}

	private String smsNotify(Map<String, String> p) {
		Order order = orders.get(get(p, "orderId"));
		if (order == null || !order.userId.equals(get(p, "userid"))) {
			return fail("unknown order " + get(p, "orderId"));
		}
		return json("ret", 1, "data", Integer.parseInt(order.id));
	}

	/** gift = productId.amount; the billing message ends with the 16-character order id. */
	private String cmPay(Map<String, String> p) {
		String[] gift = get(p, "gift").split("\\.");
		Account a = byUserId(get(p, "uid"));
		if (a == null) {
			return fail("please log in first");
		}
		if (gift.length != 2 || toInt(gift[0]) <= 0 || toInt(gift[1]) <= 0) {
			return fail("bad gift " + get(p, "gift"));
		}
		String gameId = get(p, "gameId");
		String orderId = String.format("%016d", orderSeq.incrementAndGet());
		String code = "LR" + gameId + "*" + gift[0] + "*" + gift[1] + "*" + orderId;
		orders.put(orderId, new Order(orderId, a.userId, code));
		return json("ret", 1, "data", obj("code", code, "num", spNumber(gameId, 3)));
	}

	private static final Pattern ORDER_ID = Pattern.compile("\"orderId\"\\s*:\\s*\"([^\"]*)\"");

	/** signedData is the store's purchase JSON (its orderId); paid once a test marked that order. */
	private String ggPay(Map<String, String> p) {
		Matcher m = ORDER_ID.matcher(get(p, "signedData"));
		if (!m.find() || get(p, "signture").isEmpty()) {
			return fail("bad purchase data");
		}
		if (!paidOrders.contains(m.group(1))) {
			return fail("order " + m.group(1) + " not paid");
		}
		return json("ret", 1, "data", m.group(1));
	}

	/** sign = md5(paymentId + orderId + payCode + GAME_KEY). */
	private String mmCheck(Map<String, String> p) {
		String paymentId = get(p, "paymentId");
		String payCode = get(p, "payCode");
		if (!md5(paymentId + get(p, "orderId") + payCode + GAME_KEY).equals(get(p, "sign"))) {
			return fail("sign error");
		}
		Order order = orders.get(paymentId);
		if (order != null && !order.payCode.equals(payCode)) {
			return fail("pay code does not match order " + paymentId);
		}
		if (!paidOrders.contains(paymentId)) {
			return fail("order " + paymentId + " not paid");
		}
		return json("ret", 1, "data", paymentId);
	}

	/** The web billing page: makes an order; its button submits the order (/pay/web/submit). */
	private String payWebPage(Map<String, String> p, String base) {
		int pid = toInt(p.get("propId"));
		int pnum = toInt(p.get("pnum"));
		BigDecimal money = toMoney(p.get("money"));
		Account a = byUserId(get(p, "userId"));
		if (a == null || pid <= 0 || pnum <= 0 || money == null) {
			return page("pay", "<p>无法下单: 参数不全或未登录</p><p><a href=\"" + base + "/pay/web/result?"
					+ encode("ret", "0", "code", "302", "msg", "bad order") + "\">返回</a></p>");
		}
		String orderId = String.valueOf(orderSeq.incrementAndGet());
		orders.put(orderId, new Order(orderId, a.userId, "WEB" + orderId));
		String total = money.multiply(BigDecimal.valueOf(pnum)).stripTrailingZeros().toPlainString();
		return page("pay", "<p>订单 <span id=\"orderId\">" + orderId + "</span>: 道具 " + pid + " x" + pnum + ", 共 "
				+ total + " 元</p><p><a id=\"submit\" href=\"" + base + "/pay/web/submit?orderId=" + orderId
				+ "\">完成支付</a></p>");
	}

	/** Sends the page on to its result address: ret=1 when the order is paid, else ret=0 with code and msg. */
	private String[] payWebSubmit(Map<String, String> p, String base) {
		String orderId = get(p, "orderId");
		String query;
		if (orders.get(orderId) == null) {
			query = encode("ret", "0", "code", "302", "msg", "unknown order " + orderId, "orderId", orderId);
		} else if (!paidOrders.contains(orderId)) {
			query = encode("ret", "0", "code", "302", "msg", "order " + orderId + " not paid", "orderId", orderId);
		} else {
			query = encode("ret", "1", "orderId", orderId);
		}
		String location = base + "/pay/web/result?" + query;
		return new String[] {"302", HTML, page("pay", "<a href=\"" + location + "\">result</a>"), location};
	}

	// ---- ads ----

	private String adConfig(Map<String, String> p, String base) {
		if (ads.isEmpty()) {
			return fail("no ads");
		}
		return json("ret", 1, "data", base + "/ad/xml?" + encode("gameId", get(p, "gameId"), "channel", get(p, "channel")));
	}

	private String adXml(String base) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n");
		for (Ad ad : ads.values()) {
			xml.append("  <entry id=\"").append(ad.id).append("\" type=\"").append(esc(ad.type)).append("\">")
					.append("<title>").append(esc(ad.title)).append("</title>")
					.append("<summary>").append(esc(ad.summary)).append("</summary>")
					.append("<tips>").append(esc(ad.tips)).append("</tips>")
					.append("<icon>").append(base).append("/ad/image/icon-").append(ad.id).append(".png</icon>")
					.append("<logo>").append(base).append("/ad/image/logo-").append(ad.id).append(".png</logo>");
			synchronized (ad.actions) {
				for (String[] action : ad.actions) {
					xml.append("<action name=\"").append(esc(action[0])).append("\" type=\"").append(esc(action[1]))
							.append("\" uri=\"").append(esc(action[2])).append("\"/>");
				}
			}
			xml.append("</entry>\n");
		}
		return xml.append("</ads>\n").toString();
	}

	private String adAvailable(Map<String, String> p) {
		Ad ad = ads.get(toInt(p.get("id")));
		if (ad == null || !ad.available) {
			return fail("ad " + get(p, "id") + " not available");
		}
		return json("ret", 1, "data", ad.id);
	}

	/** A click on an ad (recorded in requests()); answers the ad's page. */
	private String[] adRequest(Map<String, String> p) {
		Ad ad = ads.get(toInt(p.get("id")));
		if (ad == null) {
			return new String[] {"404", HTML, page("ad", "no ad " + esc(get(p, "id")))};
		}
		StringBuilder body = new StringBuilder("<p>").append(esc(ad.summary)).append("</p>");
		synchronized (ad.actions) {
			for (String[] action : ad.actions) {
				body.append("<p><a href=\"").append(esc(action[2])).append("\">").append(esc(action[0])).append("</a></p>");
			}
		}
		return new String[] {"200", HTML, page(esc(ad.title), body.toString())};
	}

	/** A bonus report (recorded); answers how many this device has sent. */
	private String adBonus(Map<String, String> p) {
		int count = 0;
		for (Map<String, String> r : requests("/ad/bonus")) {
			if (get(r, "imei").equals(get(p, "imei"))) {
				count++;
			}
		}
		return json("ret", 1, "data", count);
	}

	// ======================= SMS gateway =======================

	private void acceptSms() {
		while (!gateway.isClosed()) {
			try {
				final Socket socket = gateway.accept();
				workers.execute(() -> serveSms(socket));
			} catch (IOException e) {
				return; // closed by stop()
			} catch (RuntimeException e) {
				return; // workers shut down
			}
		}
	}

	private void serveSms(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			if (line == null) {
				return;
			}
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("line", line);
			synchronized (this) {
				log.add(SMS_GATEWAY);
				logParams.add(p);
			}
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println(smsReply(line.trim()));
		} catch (IOException e) {
			// the client went away
		}
	}

	/**
	 * A line is a pay bind code (from a /pay/order answer), newPassword|phone (reset password), or an
	 * account name (bind mobile). Binds take the number the SMS came from (setSenderNumber).
	 */
	private synchronized String smsReply(String line) {
		String payUser = payBindCodes.get(line);
		if (payUser != null) {
			String reply = bind(byUserId(payUser));
			if (reply.startsWith("{\"ret\":1")) {
				payBindCodes.remove(line);
			}
			return reply;
		}
		int bar = line.indexOf('|');
		if (bar >= 0) {
			String password = line.substring(0, bar);
			String phone = line.substring(bar + 1);
			Account a = byMobile(phone);
			if (a == null) {
				return fail("no account bound to " + phone);
			}
			if (!phone.equals(senderNumber)) {
				return fail("no SMS from " + phone);
			}
			if (password.isEmpty()) {
				return fail("empty password");
			}
			a.password = password;
			return json("ret", 1, "data", password);
		}
		return bind(accounts.get(line));
	}

	/** Binds the sender's number to the account, which from then on is named by the number. */
	private String bind(Account a) {
		if (a == null) {
			return fail("unknown account");
		}
		if (senderNumber == null || senderNumber.isEmpty()) {
			return fail("no SMS received");
		}
		Account owner = byMobile(senderNumber);
		if (owner != null && owner != a) {
			return fail(senderNumber + " is bound to another account");
		}
		Account named = accounts.get(senderNumber);
		if (named != null && named != a) {
			return fail(senderNumber + " is another account's name");
		}
		accounts.remove(a.account);
		a.account = senderNumber;
		a.mobile = senderNumber;
		accounts.put(senderNumber, a);
		return json("ret", 1, "data", senderNumber);
	}

	// ======================= helpers =======================

	private Account byUserId(String userId) {
		for (Account a : accounts.values()) {
			if (a.userId.equals(userId)) {
				return a;
			}
		}
		return null;
	}

	private Account byMobile(String mobile) {
		for (Account a : accounts.values()) {
			if (!a.mobile.isEmpty() && a.mobile.equals(mobile)) {
				return a;
			}
		}
		return null;
	}

	/** MM-style application id: 300 + gameId (6 digits) + pay type (3 digits). */
	private static String appId(String gameId, int payType) {
		return "300" + String.format("%06d", toInt(gameId) % 1000000) + String.format("%03d", payType % 1000);
	}

	/** The SP number billing SMS go to. */
	private static String spNumber(String gameId, int payType) {
		return "1065" + String.format("%03d", payType % 1000) + gameId;
	}

	/** The number account and bind SMS go to (the gateway). */
	private static String gatewayNumber(String gameId) {
		return "1069" + gameId;
	}

	/** SIM operator (MCC+MNC) to the carrier name PayHelper.getPayTypeCarrier knows. */
	private static String carrier(String simOperator) {
		switch (simOperator) {
		case "46000":
		case "46002":
		case "46004":
		case "46007":
		case "46008":
			return "mobile";
		case "46001":
		case "46006":
		case "46009":
			return "unicom";
		case "46003":
		case "46005":
		case "46011":
			return "telecom";
		default:
			return "";
		}
	}

	private static boolean supports(String supportType, int payType) {
		for (String t : supportType.split("\\.")) {
			if (t.trim().equals(String.valueOf(payType))) {
				return true;
			}
		}
		return false;
	}

	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static BigDecimal toMoney(String s) {
		try {
			BigDecimal v = new BigDecimal(s == null ? "" : s.trim());
			return v.signum() > 0 ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String fail(String message) {
		return json("ret", 0, "data", message);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : d) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return p;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String encode(String... kv) {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (q.length() > 0) {
				q.append('&');
			}
			q.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return q.toString();
	}

	/** Name, value pairs in order; a value may be another obj. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String json(Object... kv) {
		return new JSONObject(obj(kv)).toString();
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A one-colour PNG; icon-* 96x96, logo-* (exit posters) 640x360, others 64x64; colour from the name. */
	static byte[] placeholderPng(String name) throws IOException {
		int w = name.startsWith("logo") ? 640 : name.startsWith("icon") ? 96 : 64;
		int h = name.startsWith("logo") ? 360 : w;
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, name.hashCode() & 0xffffff);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
