/*
 * Stand-in for the app's own backend server: a small working replacement on 127.0.0.1:18765 that
 * answers every URL in res/values/strings.xml (/try/<name> and /geocoder) with JSON, keeps its data
 * in memory (accounts, points with the day's allowance, draws, won records, uploads), seeds it from
 * stubs/backend/data.json and serves the PNGs in stubs/backend/img/, uploaded files and QR images
 * of ticket codes. Files are read from stubs/backend/ under the working directory (the project
 * root), or from -Dtryserver.dir=<dir>.
 * Start: from the project root, mvn -q compile exec:java -Dexec.mainClass=backend.TryServer;
 * tests call TryServer.ensureStarted() (once per JVM; uses the running server if the port is taken).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TryServer {
	public static final int PORT = 18765;
	static final String BASE = "http://127.0.0.1:" + PORT;
	static final int DAILY = 100, PAGE = 20;
	static final String OPENID_ASKED = " user_info act_list act_detail get_material get_rule start_lottery confirm_lottery"
			+ " lottery_record show_ticket get_product buy prepay ";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static boolean started;

	static class Rule { String id, name, type, rule, pre_pay; }
	static class Act { String id, pic, title, worth, digest, addr, tel, company, type, content, expire_date; int cost; double odds; List<Rule> rules; }
	static class Product { String id, price, title; int score; }
	static class Area { String city; double minLat, maxLat, minLng, maxLng; }
	static class Seed { List<Act> activities; List<Map<String, String>> materials; List<Product> products; List<Area> areas; }
	static class User { String id, name, password, nick = "", gender = "", head = ""; int score = 100, daily; LocalDate day; }
	static class Rec { String id, user, status, code; Act act; Rule rule; boolean kept; }

	final File dir;
	final Seed seed;
	final Map<String, User> users = new HashMap<>();
	final List<Rec> recs = new ArrayList<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	final Random rnd = new Random();
	int userSeq = 1000;

	TryServer(File dir) throws Exception {
		this.dir = dir;
		try (Reader r = Files.newBufferedReader(new File(dir, "data.json").toPath(), UTF_8)) {
			seed = GSON.fromJson(r, Seed.class);
		}
	}

	/** Starts the server once per JVM; if another server already holds the port, that one is used. */
	public static synchronized void ensureStarted() {
		if (started) return;
		try {
			TryServer s = new TryServer(new File(System.getProperty("tryserver.dir", "stubs/backend")));
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				started = true;
				return;
			}
			http.createContext("/", s::handle);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "tryserver");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread so the dispatcher thread is a daemon too
			Thread t = new Thread(http::start);
			t.setDaemon(true);
			t.start();
			t.join();
			started = true;
		} catch (Exception e) {
			throw new RuntimeException("TryServer could not start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("TryServer on " + BASE);
		Thread.currentThread().join();
	}

	void handle(HttpExchange ex) {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			if (!ctype.startsWith("multipart/")) {
				String text = new String(body, UTF_8).trim();
				if (text.startsWith("{")) json(text, p);
				else form(text, p);
			}
			Object a;
			synchronized (this) {
				a = route(path, p, ctype, body);
			}
			if (a == null) {
				status = 404;
				type = "text/plain";
				out = "not found".getBytes();
			} else if (a instanceof byte[]) {
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				out = (byte[]) a;
			} else {
				out = GSON.toJson(a).getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain";
			out = String.valueOf(e).getBytes(UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception ignored) {
		} finally {
			ex.close();
		}
	}

	Object route(String path, Map<String, String> p, String ctype, byte[] body) throws Exception {
		String tail = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/try/img/")) {
			File f = new File(dir, "img/" + tail);
			return tail.matches("[\\w.-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		if (path.startsWith("/try/upload/")) return uploads.get(tail);
		if (path.startsWith("/try/code/")) {
			for (Rec r : recs)
				if ((r.code + ".png").equals(tail)) return qr(r.code);
			return null;
		}
		if (path.equals("/geocoder")) return city(p.get("location"));
		if (!path.startsWith("/try/") || path.indexOf('/', 5) >= 0) return null;
		try {
			return api(path.substring(5), p, ctype, body);
		} catch (NumberFormatException e) {
			return res("1");
		}
	}

	Object api(String name, Map<String, String> p, String ctype, byte[] body) {
		User u;
		Rec r;
		switch (name) {
		case "login":
			if (miss(p, "openid")) return res("1");
			u = user(p.get("openid"));
			if (u == null) users.put(p.get("openid"), u = newUser(p.get("openid")));
			if (p.get("head") != null) u.head = p.get("head");
			if (p.get("nick") != null) u.nick = p.get("nick");
			if (p.get("gender") != null) u.gender = p.get("gender");
			return res("2", "user_id", u.id);
		case "primarylogin":
			if (miss(p, "username", "password")) return res("1");
			u = byName(p.get("username"));
			if (u == null || !u.password.equals(p.get("password"))) return res("3");
			return res("2", "user_id", u.id);
		case "reg":
			if (miss(p, "username", "password", "nick", "gender") || !p.get("gender").matches("[mf]")) return res("1");
			if (byName(p.get("username")) != null) return res("3");
			u = newUser("u" + ++userSeq);
			users.put(u.id, u);
			u.name = p.get("username");
			u.password = p.get("password");
			u.nick = p.get("nick");
			u.gender = p.get("gender");
			u.head = p.getOrDefault("pic_url", "");
			return res("2", "user_id", u.id);
		case "upload_pic":
			return upload(ctype, body);
		case "changepic":
			if (miss(p, "pic_url", "user_id")) return res("1");
			if ((u = user(p.get("user_id"))) == null) return res("3");
			u.head = p.get("pic_url");
			return res("2");
		}
		// every other request names its user by openid (gift by gift_user and beg_user)
		if (name.equals("gift")) return gift(p);
		if (!OPENID_ASKED.contains(" " + name + " ")) return null;
		if (miss(p, "openid")) return res("1");
		u = user(p.get("openid"));
		switch (name) {
		case "user_info":
			if (u == null) return res("0");
			return res("2", "score", u.score, "daily_score", u.daily, "head", u.head, "nick", u.nick);
		case "act_list": {
			if (miss(p, "idx")) return res("1");
			List<Object> l = new ArrayList<>();
			for (Act a : page(seed.activities, p.get("idx")))
				l.add(map("id", a.id, "pic", a.pic, "title", a.title, "cost", a.cost));
			return res("2", "list", l);
		}
		case "act_detail": {
			if (miss(p, "aid")) return res("1");
			Act a = act(p.get("aid"));
			if (a == null) return res("0");
			return res("2", "title", a.title, "cost", a.cost, "worth", a.worth, "digest", a.digest, "addr", a.addr,
					"tel", a.tel, "company", a.company, "type", a.type, "content", a.content);
		}
		case "get_material":
			return res("2", "list", seed.materials);
		case "get_rule": {
			if (miss(p, "aid")) return res("1");
			Act a = act(p.get("aid"));
			if (a == null) return res("0");
			List<Object> l = new ArrayList<>();
			for (Rule x : a.rules) l.add(map("id", x.id, "name", x.name, "type", x.type, "rule", x.rule));
			return res("2", "list", l);
		}
		case "start_lottery": {
			if (miss(p, "aid", "cost")) return res("1");
			int cost = Integer.parseInt(p.get("cost"));
			Act a = act(p.get("aid"));
			if (cost < 0) return res("1");
			if (u == null || a == null) return res("0");
			cost = Math.max(cost, a.cost); // never less than the activity's own cost
			if (u.daily + u.score < cost) return res("4");
			int d = Math.min(u.daily, cost);
			u.daily -= d;
			u.score -= cost - d;
			if (a.rules.isEmpty() || rnd.nextDouble() >= a.odds) return res("2");
			r = new Rec();
			r.id = String.valueOf(recs.size() + 1);
			r.user = u.id;
			r.act = a;
			r.rule = a.rules.get(rnd.nextInt(a.rules.size()));
			r.status = r.rule.pre_pay == null ? "1" : "0";
			r.code = String.valueOf(1000000000L + (long) (rnd.nextDouble() * 9000000000L));
			recs.add(r);
			return res("3", "id", r.id, "name", r.rule.name, "rule", r.rule.rule);
		}
		case "confirm_lottery":
			if (miss(p, "id")) return res("1");
			if ((r = rec(u, p.get("id"))) == null) return res("0");
			r.kept = true;
			return res("2");
		case "lottery_record": {
			if (miss(p, "idx")) return res("1");
			if (u == null) return res("0");
			List<Rec> mine = new ArrayList<>();
			for (int i = recs.size() - 1; i >= 0; i--)
				if (recs.get(i).kept && recs.get(i).user.equals(u.id)) mine.add(recs.get(i));
			List<Object> l = new ArrayList<>();
			for (Rec x : page(mine, p.get("idx"))) {
				Map<String, Object> m = map("id", x.id, "pic", x.act.pic, "title", x.act.title, "name", x.rule.name,
						"expire_date", x.act.expire_date, "status", x.status);
				if (x.rule.pre_pay != null) m.put("pre_pay", x.rule.pre_pay);
				l.add(m);
			}
			return res("2", "list", l);
		}
		case "show_ticket":
			if (miss(p, "id")) return res("1");
			if ((r = rec(u, p.get("id"))) == null) return res("0");
			return res("2", "title", r.act.title, "worth", r.act.worth, "digest", r.act.digest, "company", r.act.company,
					"tel", r.act.tel, "addr", r.act.addr, "expire_date", r.act.expire_date, "status", r.status,
					"code", r.code, "exchange_code", BASE + "/try/code/" + r.code + ".png");
		case "get_product":
			if (miss(p, "platform")) return res("1");
			return res("2", "list", seed.products);
		case "buy":
			if (miss(p, "id")) return res("1");
			if (u == null) return res("0");
			for (Product x : seed.products)
				if (x.id.equals(p.get("id"))) {
					u.score += x.score;
					return res("2");
				}
			return res("0");
		case "prepay":
			if (miss(p, "id")) return res("1");
			if ((r = rec(u, p.get("id"))) == null) return res("0");
			r.status = "1";
			return res("2");
		}
		return null;
	}

	Object gift(Map<String, String> p) {
		if (miss(p, "gift_user", "beg_user", "score")) return res("1");
		int score = Integer.parseInt(p.get("score"));
		if (p.get("gift_user").equals(p.get("beg_user"))) return res("4");
		User from = user(p.get("gift_user")), to = user(p.get("beg_user"));
		if (from == null || to == null || score <= 0) return res("1");
		if (from.score < score) return res("3");
		from.score -= score;
		to.score += score;
		return res("2");
	}

	Object upload(String ctype, byte[] body) {
		int b = ctype.indexOf("boundary=");
		if (!ctype.startsWith("multipart/") || b < 0) return res("1");
		String boundary = ctype.substring(b + 9).split(";")[0].trim().replace("\"", "");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
			if (!part.substring(0, h).matches("(?is).*;\\s*name=\"pic\".*") || !fn.find()) continue;
			String data = part.substring(h + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			if (data.isEmpty()) return res("0"); // an empty file is no picture
			String ext = fn.group(1).substring(Math.max(0, fn.group(1).lastIndexOf('.'))).toLowerCase();
			String name = UUID.randomUUID() + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
			uploads.put(name, data.getBytes(ISO_8859_1));
			return res("2", "pic_url", BASE + "/try/upload/" + name);
		}
		return res("1");
	}

	Object city(String location) {
		try {
			String[] ll = location.split(",");
			double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
			for (Area a : seed.areas)
				if (lat >= a.minLat && lat <= a.maxLat && lng >= a.minLng && lng <= a.maxLng)
					return map("status", "OK", "result", map("addressComponent", map("city", a.city)));
			return map("status", "ZERO_RESULTS");
		} catch (RuntimeException e) {
			return map("status", "INVALID_PARAMETERS");
		}
	}

	static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	User newUser(String id) {
		User u = new User();
		u.id = id;
		u.daily = DAILY;
		u.day = LocalDate.now();
		return u;
	}

	/** The user with the day's allowance renewed, or null. */
	User user(String id) {
		User u = users.get(id);
		if (u != null && !LocalDate.now().equals(u.day)) {
			u.day = LocalDate.now();
			u.daily = DAILY;
		}
		return u;
	}

	User byName(String name) {
		for (User u : users.values())
			if (name.equals(u.name)) return u;
		return null;
	}

	Act act(String id) {
		for (Act a : seed.activities)
			if (a.id.equals(id)) return a;
		return null;
	}

	Rec rec(User u, String id) {
		for (Rec r : recs)
			if (u != null && r.user.equals(u.id) && r.id.equals(id)) return r;
		return null;
	}

	static <T> List<T> page(List<T> l, String idx) {
		int i = Integer.parseInt(idx);
		if (i < 1) throw new NumberFormatException(idx);
		return l.subList(Math.min(l.size(), (i - 1) * PAGE), Math.min(l.size(), i * PAGE));
	}

	static boolean miss(Map<String, String> p, String... keys) {
		for (String k : keys)
			if (p.get(k) == null || p.get(k).trim().isEmpty()) return true;
		return false;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> res(String code, Object... kv) {
		Map<String, Object> m = map("res", code);
		m.putAll(map(kv));
		return m;
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) p.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void json(String s, Map<String, String> p) {
		try {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(s).getAsJsonObject().entrySet())
				if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
		} catch (RuntimeException ignored) {
		}
	}
}
