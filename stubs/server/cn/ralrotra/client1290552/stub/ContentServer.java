/*
 * Stand-in replacement of the content server, for tests and the launcher. It answers the app's
 * JSON API on 127.0.0.1:18790 from one data file (stubs/server/data.json, or the path in the
 * system property "stub.data") and keeps what it is told (users, logins, submissions, shares,
 * users' category lists) in memory. Every image address it hands out points back at itself.
 */
package cn.ralrotra.client1290552.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {
	public static final int PORT = 18790;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	static final int PAGE_SIZE = 20;
	static final Pattern IMG = Pattern.compile("(.*?)(?:_(\\d+)x(\\d+))?\\.png");

	private final JSONObject data;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> logins = new HashMap<String, String>(); // login string -> user name
	private final List<Map<String, String>> submissions = new ArrayList<Map<String, String>>();
	private final Map<String, JSONObject> shares = new LinkedHashMap<String, JSONObject>();
	private final Random random = new Random();
	private int autoCount = 0;
	private HttpServer server;
	private ExecutorService pool;

	private ContentServer(JSONObject data) throws JSONException {
		this.data = data;
		JSONArray u = data.getJSONArray("users");
		for (int i = 0; i < u.length(); i++)
			users.put(u.getJSONObject(i).getString("UserName"), u.getJSONObject(i));
	}

	/** Reads the data file and starts serving on 127.0.0.1:18790. */
	public static ContentServer start() {
		System.setProperty("java.awt.headless", "true");
		try {
			String path = System.getProperty("stub.data", "stubs/server/data.json");
			String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			ContentServer s = new ContentServer(new JSONObject(text.replace("$BASE", BASE)));
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
			s.pool = Executors.newFixedThreadPool(4);
			s.server.setExecutor(s.pool);
			s.server.createContext("/", s::handle);
			s.server.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("content stub did not start: " + e, e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Every recorded /action/Result submission: all its parameters, an uploaded file as field -> "filename:byteCount". */
	public synchronized List<Map<String, String>> submissions() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : submissions)
			copy.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(m)));
		return Collections.unmodifiableList(copy);
	}

	/** A copy of the stored user (UserName, PassWord, UserPhone, UserEmail, ZIDs when he has his own list), or null. */
	public synchronized JSONObject user(String name) {
		try {
			JSONObject u = users.get(name);
			return u == null ? null : new JSONObject(u.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	/** The user name a login string stands for, or null. */
	public synchronized String userName(String loginStr) {
		return logins.get(loginStr);
	}

	/** A copy of the ActionItem stored under a share id, or null. */
	public synchronized JSONObject share(String aiid) {
		try {
			JSONObject s = shares.get(aiid);
			return s == null ? null : new JSONObject(s.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			Map<String, String> files = new LinkedHashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			if (path.startsWith("/passport/")) // user names and passwords count only in a form body
				p.keySet().removeAll(Arrays.asList("u", "p", "UserName", "PassWord", "OldPassWord", "NewPassWord"));
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data"))
				multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
			else if (body.length > 0)
				parse(new String(body, StandardCharsets.UTF_8), p);
			String[] seg = path.split("/");
			if (path.startsWith("/img/")) {
				Matcher m = IMG.matcher(path.substring(5));
				if (m.matches())
					image(ex, m, 0, 0);
				else
					send(ex, 404, "text/plain", "not found");
			} else if (path.startsWith("/page/")) {
				send(ex, 200, "text/html; charset=UTF-8", page(seg));
			} else if (path.startsWith("/dl/")) {
				send(ex, 200, "application/octet-stream", "stub download " + path.substring(4));
			} else if (path.equals("/utility/ImageShow.ashx") && p.containsKey("U")) {
				String u = p.get("U");
				String file = u;
				try {
					file = u.startsWith("http") ? new URI(u).getPath() : u;
				} catch (Exception e) {
				}
				Matcher m = IMG.matcher(file == null ? "" : file.substring(file.lastIndexOf('/') + 1));
				if (!m.matches())
					m = IMG.matcher(u.replaceAll("[_.]", "-") + ".png");
				m.matches();
				boolean org = "1".equals(p.get("ShowOrg"));
				image(ex, m, org ? 0 : num(p, "LimitWidth"), org ? 0 : num(p, "LimitHeight"));
			} else if (seg.length == 3 && seg[2].endsWith(".json")) {
				JSONObject r;
				synchronized (this) {
					r = api(seg[1] + "/" + seg[2].substring(0, seg[2].length() - 5), p, files);
				}
				if (r == null)
					send(ex, 404, "text/plain", "not found");
				else
					send(ex, 200, "application/json; charset=UTF-8", r.toString());
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", "error: " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
	}

	/** Query or form text. U holds an address, encoded or not: an unencoded one runs to the next '&'. */
	static void parse(String raw, Map<String, String> p) {
		if (raw == null)
			return;
		int u = raw.startsWith("U=") ? 0 : raw.indexOf("&U=");
		if (u >= 0) {
			if (raw.charAt(u) == '&')
				u++;
			int end = raw.indexOf('&', u);
			if (end < 0)
				end = raw.length();
			String v = raw.substring(u + 2, end);
			p.put("U", v.contains("://") ? v : decode(v));
			raw = raw.substring(0, u) + raw.substring(end);
		}
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, String> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int start = pos + delim.length(), next = s.indexOf("\r\n" + delim, start);
			if (next < 0)
				break;
			String part = s.substring(start, next);
			int h = part.indexOf("\r\n\r\n");
			if (h >= 0) {
				String head = part.substring(0, h), val = part.substring(h + 4);
				String name = attr(head, "name"), file = attr(head, "filename");
				if (name != null && file != null)
					files.put(name, decode(file) + ":" + val.length());
				else if (name != null)
					p.put(name, new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** A solid PNG, colour from the name, size from the name (default 32x32), shrunk to fit the limits. */
	private static void image(HttpExchange ex, Matcher m, int limitW, int limitH) throws IOException {
		String name = m.group(1);
		int w = m.group(2) == null ? 32 : Integer.parseInt(m.group(2)), h = m.group(3) == null ? 32 : Integer.parseInt(m.group(3));
		double scale = 1;
		if (limitW > 0)
			scale = Math.min(scale, (double) limitW / w);
		if (limitH > 0)
			scale = Math.min(scale, (double) limitH / h);
		w = Math.max(1, Math.min(2048, (int) Math.round(w * scale)));
		h = Math.max(1, Math.min(2048, (int) Math.round(h * scale)));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color((name.hashCode() * 0x9E3779B1) & 0xFFFFFF));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private synchronized String page(String[] seg) throws JSONException {
		String title = seg.length > 2 ? seg[seg.length - 1] : "page", text = "";
		JSONObject it = seg.length == 4 && seg[2].equals("item") ? item(seg[3]) : null;
		if (it != null && it.has("OrgHTML"))
			return it.getString("OrgHTML");
		if (it != null) {
			title = it.getString("Title");
			text = it.optString("Summary");
		}
		title = title.replace("&", "&amp;").replace("<", "&lt;");
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
				+ text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
	}

	// ---- API ----

	private JSONObject api(String call, Map<String, String> p, Map<String, String> files) throws JSONException {
		String user = logins.get(p.containsKey("EncryptUserInfo") ? p.get("EncryptUserInfo") : "");
		int zid = num(p, "ZID");
		switch (call.toLowerCase()) {
		case "content/zidlist":
			return zidList(p, user);
		case "content/ziditems": {
			JSONObject z = zid(zid);
			return z == null ? reply(false, "栏目不存在") : zidInfo(z).put("StatusInfo", status(true, ""));
		}
		case "content/zidadd":
		case "content/ziddel":
			return zidEdit(zid, num(p, "BeforeZID"), num(p, "AfterZID"), user, call.toLowerCase().endsWith("add"));
		case "content/list":
			return list(p, zid);
		case "content/show":
			return show(p, zid);
		case "content/newcheck": {
			if (user == null)
				return reply(false, "请先登录");
			long last = num(p, "LastID"), max = 0;
			int count = 0;
			JSONArray items = data.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				long id = items.getJSONObject(i).getLong("ID");
				count += id > last ? 1 : 0;
				max = Math.max(max, id);
			}
			return reply(true, "").put("NewCount", count).put("NewLastID", String.valueOf(max));
		}
		case "content/share2aiid": {
			JSONObject ai;
			try {
				ai = new JSONObject(str(p, "ActionItem"));
			} catch (JSONException e) {
				return reply(false, "分享内容无效");
			}
			String id = String.valueOf(shares.size() + 1);
			shares.put(id, ai);
			return reply(true, "").put("AIID", id).put("URL", BASE + "/page/share/" + id);
		}
		case "content/share2actionitem": {
			JSONObject ai = shares.get(str(p, "AIID"));
			return ai == null ? reply(false, "分享不存在") : reply(true, "").put("ActionItem", ai);
		}
		case "action/show": {
			JSONObject f = data.getJSONObject("forms").optJSONObject(String.valueOf(num(p, "ActionID")));
			if (f == null)
				return reply(false, "表单不存在");
			JSONArray fields = new JSONArray();
			for (int i = 0; i < f.getJSONArray("Fields").length(); i++) {
				JSONObject fd = new JSONObject(f.getJSONArray("Fields").getJSONObject(i).toString());
				if (fd.has("Catalog"))
					fd.put("SItems", catalog(fd.getString("Catalog"), ""));
				fd.remove("Catalog");
				fields.put(fd);
			}
			return reply(true, "").put("ApiFormShows", fields).put("ActionItems", actions(f.optJSONArray("Submits"), zid));
		}
		case "action/result":
			return result(p, files, user, zid);
		case "action/catalog": {
			JSONArray c = catalog(str(p, "CataLogID"), str(p, "CataValue"));
			return c == null ? reply(false, "目录不存在") : reply(true, "").put("ApiSelectItems", c);
		}
		case "passport/userlogin": {
			JSONObject u = users.get(str(p, "u"));
			if (u == null || !u.getString("PassWord").equals(str(p, "p")))
				return reply(false, "用户名或密码错误");
			return reply(true, "登录成功").put("LoginStr", login(u.getString("UserName")));
		}
		case "passport/userreg": {
			String name = str(p, "UserName"), psw = str(p, "PassWord");
			if (name.isEmpty() || psw.isEmpty())
				return reply(false, "用户名和密码不能为空");
			if (users.containsKey(name))
				return reply(false, "用户名已被使用");
			users.put(name, new JSONObject().put("UserName", name).put("PassWord", psw).put("UserPhone", str(p, "UserPhone")).put("UserEmail", str(p, "UserEmail")));
			return reply(true, "注册成功").put("LoginStr", login(name));
		}
		case "passport/userregauto": {
			String name;
			do
				name = "pad" + (1000 + ++autoCount);
			while (users.containsKey(name));
			String psw = String.format("%06d", random.nextInt(1000000));
			users.put(name, new JSONObject().put("UserName", name).put("PassWord", psw).put("UserPhone", "").put("UserEmail", ""));
			return reply(true, "自动注册成功").put("LoginStr", login(name)).put("UserName", name).put("PassWord", psw);
		}
		case "passport/userpswedit": {
			if (user == null)
				return reply(false, "请先登录");
			JSONObject u = users.get(user);
			if (!u.getString("PassWord").equals(str(p, "OldPassWord")))
				return reply(false, "原密码错误");
			if (str(p, "NewPassWord").isEmpty())
				return reply(false, "新密码不能为空");
			u.put("PassWord", str(p, "NewPassWord"));
			return reply(true, "密码已修改");
		}
		case "passport/usernameedit": {
			String name = str(p, "NewUserName");
			if (user == null)
				return reply(false, "请先登录");
			if (!users.get(user).getString("PassWord").equals(str(p, "PassWord")))
				return reply(false, "密码错误");
			if (name.isEmpty())
				return reply(false, "新用户名不能为空");
			if (users.containsKey(name))
				return reply(false, "用户名已被使用");
			JSONObject u = users.remove(user).put("UserName", name);
			users.put(name, u);
			logins.values().removeIf(user::equals);
			return reply(true, "用户名已修改").put("LoginStr", login(name));
		}
		case "utility/notify": {
			long last = num(p, "LastID");
			int size = num(p, "PageSize") > 0 ? num(p, "PageSize") : Integer.MAX_VALUE;
			JSONArray all = data.getJSONArray("notices"), out = new JSONArray();
			for (int i = all.length() - 1; i >= 0 && out.length() < size; i--)
				if (all.getJSONObject(i).getLong("NotifyID") > last)
					out.put(all.getJSONObject(i));
			return reply(true, "").put("NotifyItems", out);
		}
		case "utility/update": {
			JSONObject u = data.getJSONObject("update");
			String ver = u.getString("Version");
			boolean newer = compareVersions(ver, str(p, "SoftVersion")) > 0;
			return reply(true, newer ? "发现新版本 " + ver + "：" + u.getString("Notes") : "已是最新版本")
					.put("Version", ver).put("Notes", u.getString("Notes")).put("DownURL", u.getString("DownURL"));
		}
		default:
			return null;
		}
	}

	private JSONObject zidList(Map<String, String> p, String user) throws JSONException {
		JSONArray out = new JSONArray(), all = data.getJSONArray("zids");
		if ("1".equals(p.get("GetAll"))) {
			for (int i = 0; i < all.length(); i++)
				out.put(zidInfo(all.getJSONObject(i)));
		} else {
			for (int z : userZids(user))
				out.put(zidInfo(zid(z)));
		}
		JSONObject r = reply(true, "").put("ZIDInfos", out).put("MenuActionItems", actions(data.optJSONArray("menu"), 0));
		return data.has("OrgHTML") ? r.put("OrgHTML", data.getString("OrgHTML")) : r; // the server-given home page
	}

	/** The user's own category list, or the default one (every category not marked Hidden). */
	private List<Integer> userZids(String user) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		JSONObject u = user == null ? null : users.get(user);
		JSONArray own = u == null ? null : u.optJSONArray("ZIDs"), all = data.getJSONArray("zids");
		for (int i = 0; own != null && i < own.length(); i++)
			list.add(own.getInt(i));
		for (int i = 0; own == null && i < all.length(); i++)
			if (!all.getJSONObject(i).optBoolean("Hidden"))
				list.add(all.getJSONObject(i).getInt("ZID"));
		return list;
	}

	private JSONObject zidEdit(int zid, int before, int after, String user, boolean add) throws JSONException {
		if (user == null)
			return reply(false, "请先登录");
		if (zid(zid) == null)
			return reply(false, "栏目不存在");
		List<Integer> list = userZids(user);
		boolean had = list.remove(Integer.valueOf(zid));
		if (add) {
			int b = list.indexOf(before), a = list.indexOf(after);
			list.add(before != 0 && b >= 0 ? b : after != 0 && a >= 0 ? a + 1 : list.size(), zid);
		} else if (!had) {
			return reply(false, "栏目不在您的列表中");
		}
		users.get(user).put("ZIDs", new JSONArray(list));
		return reply(true, add ? "栏目已添加" : "栏目已删除");
	}

	private JSONObject list(Map<String, String> p, int zid) throws JSONException {
		JSONObject def = data.getJSONObject("lists").optJSONObject(String.valueOf(num(p, "ActionID")));
		if (def == null)
			return reply(false, "列表不存在");
		String cata = str(p, "CataID"), title = def.getString("Title");
		JSONArray litems = def.optJSONArray("LItems");
		for (int i = 0; litems != null && i < litems.length(); i++)
			if (litems.getJSONObject(i).getString("ActionParam").equals("&CataID=" + cata))
				title += " · " + litems.getJSONObject(i).getString("CataName");
		JSONObject r = reply(true, "").put("Title", title).put("ActionItems", actions(def.optJSONArray("ActionItems"), zid));
		if (litems != null && cata.isEmpty())
			return r.put("LItems", litems).put("CurrentPageInfo", new JSONObject().put("TotalPages", 1).put("CurrentPage", 1));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray links = def.optJSONArray("Links"), catas = def.optJSONArray("Catas"), items = data.getJSONArray("items");
		for (int i = 0; links != null && i < links.length(); i++) {
			JSONObject a = findAction(links.getInt(i));
			rows.add(new JSONObject().put("Title", a.getString("ActionName")).put("Summary", a.optString("Summary"))
					.put("IMG", BASE + "/img/zid" + a.getInt("ZID") + "_32x32.png").put("ActionItems", new JSONArray().put(a)));
		}
		for (int i = items.length() - 1; links == null && i >= 0; i--) {
			JSONObject it = items.getJSONObject(i);
			String c = String.valueOf(it.getInt("Cata"));
			boolean in = catas == null && it.getInt("Cata") > 0;
			for (int j = 0; catas != null && j < catas.length(); j++)
				in |= catas.getInt(j) == it.getInt("Cata");
			if (in && (cata.isEmpty() || cata.equals(c)))
				rows.add(citem(it, zid));
		}
		int size = num(p, "PageSize") > 0 ? num(p, "PageSize") : PAGE_SIZE, page = Math.max(1, num(p, "CurrentPage"));
		int total = Math.max(1, (int) ((rows.size() + (long) size - 1) / size));
		JSONArray out = new JSONArray();
		for (int i = (int) Math.min(rows.size(), (page - 1L) * size); i < rows.size() && out.length() < size; i++)
			out.put(rows.get(i));
		return r.put("CItems", out).put("CurrentPageInfo", new JSONObject().put("TotalPages", total).put("CurrentPage", page));
	}

	private JSONObject citem(JSONObject it, int zid) throws JSONException {
		String img = it.optString("Img");
		JSONObject show = new JSONObject().put("ActionType", 2).put("ActionID", 2).put("SourceID", String.valueOf(it.getInt("ID"))).put("ActionName", "查看");
		return new JSONObject().put("Title", it.getString("Title")).put("Summary", it.optString("Summary"))
				.put("ImgUrl", img.isEmpty() ? "" : BASE + "/img/" + img + "_480x320.png")
				.put("IMG", img.isEmpty() ? "" : BASE + "/img/" + img + "_32x32.png")
				.put("ActionItems", actions(new JSONArray().put(show), zid));
	}

	private JSONObject show(Map<String, String> p, int zid) throws JSONException {
		JSONObject it = item(str(p, "SourceID"));
		if (it == null)
			return reply(false, "内容不存在");
		String id = String.valueOf(it.getInt("ID")), title = it.getString("Title");
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("ID", id);
		JSONObject r = reply(true, "").put("Title", title).put("URL", BASE + "/page/item/" + id).put("CorpTitle", title)
				.put("CorpAddDate", it.optString("Date")).put("CorpSource", it.optString("Source"))
				.put("ActionItems", actions(fill(data.getJSONArray("showActions"), vars), zid));
		if ("1".equals(p.get("NoOptimize")) && it.has("OrgHTML"))
			return r.put("OrgHTML", it.getString("OrgHTML")).put("HtmlContentInfos", new JSONArray());
		JSONArray parts = it.optJSONArray("Parts");
		JSONObject navs = it.optJSONObject("Navs");
		if (navs != null && navs.has(str(p, "Nav")))
			parts = navs.getJSONArray(str(p, "Nav"));
		if (parts == null) {
			parts = new JSONArray();
			if (!it.optString("Img").isEmpty())
				parts.put(new JSONObject().put("TYPE", 2).put("IMGURL", BASE + "/img/" + it.getString("Img") + "_480x320.png"));
			parts.put(new JSONObject().put("TYPE", 0).put("TXT", it.optString("Summary")));
		}
		int size = num(p, "PageSize") > 0 ? num(p, "PageSize") : Integer.MAX_VALUE, page = Math.max(1, num(p, "CurrentPage"));
		JSONArray out = new JSONArray();
		for (int i = (int) Math.min(parts.length(), (page - 1L) * size); i < parts.length() && out.length() < size; i++)
			out.put(parts.get(i));
		return r.put("HtmlContentInfos", out);
	}

	private JSONObject result(Map<String, String> p, Map<String, String> files, String user, int zid) throws JSONException {
		String aid = String.valueOf(num(p, "ActionID"));
		JSONObject res = data.getJSONObject("results").optJSONObject(aid);
		if (res == null)
			return reply(false, "未知操作");
		if (res.optBoolean("Login") && user == null)
			return reply(false, "请先登录");
		JSONObject form = data.getJSONObject("forms").optJSONObject(res.optString("Form"));
		for (int i = 0; form != null && i < form.getJSONArray("Fields").length(); i++) {
			String err = check(form.getJSONArray("Fields").getJSONObject(i), p, files);
			if (err != null)
				return reply(false, err);
		}
		Map<String, String> rec = new LinkedHashMap<String, String>(p);
		rec.putAll(files);
		submissions.add(rec);
		int n = 0;
		for (Map<String, String> s : submissions)
			n += aid.equals(s.get("ActionID")) ? 1 : 0;
		JSONArray next = res.optJSONArray("ActionItems");
		return reply(true, res.optString("ReturnCode").replace("{N}", String.valueOf(n)))
				.put("ActionItems", actions(next == null ? null : fill(next, p), zid));
	}

	/** Why a submitted field is refused, or null when it is fine. */
	private String check(JSONObject f, Map<String, String> p, Map<String, String> files) throws JSONException {
		String id = f.getString("ID"), type = f.optString("Type"), v = str(p, id), desc = "\"" + f.optString("Description", id) + "\"";
		String allow = f.optString("TextAllowEmpty"), reg = f.optString("TextReg");
		boolean optional = allow.equals("1") || allow.equalsIgnoreCase("true");
		if (type.equals("FILE"))
			return optional || files.containsKey(id) ? null : desc + "须上传文件";
		if (v.isEmpty())
			return optional ? null : desc + "不能为空";
		if (f.optInt("TextMaxLength") > 0 && v.length() > f.optInt("TextMaxLength"))
			return desc + "内容不能超过 " + f.optInt("TextMaxLength") + " 字";
		if (!reg.isEmpty() && !v.matches(reg))
			return desc + f.optString("TextRegHint");
		if (type.equals("SELECT") || type.equals("RADIO")) {
			JSONArray s = f.has("Catalog") ? catalog(f.getString("Catalog"), "") : f.optJSONArray("SItems");
			for (int i = 0; s != null && i < s.length(); i++)
				if (s.getJSONObject(i).getString("SelectValue").equals(v))
					return null;
			return desc + "选项无效";
		}
		return null;
	}

	/** The entries of a catalogue whose Parent is the given value ("" = top level), or null when there is none. */
	private JSONArray catalog(String id, String parent) throws JSONException {
		JSONArray c = data.getJSONObject("catalogs").optJSONArray(id), out = new JSONArray();
		for (int i = 0; c != null && i < c.length(); i++) {
			JSONObject e = c.getJSONObject(i);
			if (e.optString("Parent").equals(parent))
				out.put(new JSONObject().put("SelectText", e.getString("SelectText")).put("SelectValue", e.getString("SelectValue")));
		}
		return c == null ? null : out;
	}

	// ---- helpers ----

	private String login(String name) {
		String s = UUID.randomUUID().toString().replace("-", "");
		logins.put(s, name);
		return s;
	}

	private JSONObject zid(int id) throws JSONException {
		JSONArray all = data.getJSONArray("zids");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("ZID") == id)
				return all.getJSONObject(i);
		return null;
	}

	private JSONObject zidInfo(JSONObject z) throws JSONException {
		int id = z.getInt("ZID");
		return new JSONObject().put("ZID", id).put("ZName", z.getString("ZName")).put("ZComment", z.optString("ZComment"))
				.put("ZIMG", z.optString("ZIMG", BASE + "/img/zid" + id + "_{0}.png")).put("ImgVer", "1").put("ActionItems", actions(z.getJSONArray("ActionItems"), id));
	}

	private JSONObject item(String id) throws JSONException {
		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (String.valueOf(items.getJSONObject(i).getInt("ID")).equals(id))
				return items.getJSONObject(i);
		return null;
	}

	/** A category action by its ActionID, its ZID filled in. */
	private JSONObject findAction(int aid) throws JSONException {
		JSONArray all = data.getJSONArray("zids");
		for (int i = 0; i < all.length(); i++) {
			JSONArray a = actions(all.getJSONObject(i).getJSONArray("ActionItems"), all.getJSONObject(i).getInt("ZID"));
			for (int j = 0; j < a.length(); j++)
				if (a.getJSONObject(j).getInt("ActionID") == aid)
					return a.getJSONObject(j);
		}
		throw new JSONException("no action " + aid);
	}

	/** Copies of the ActionItems with every key the app reads; a missing ZID becomes zid. */
	static JSONArray actions(JSONArray src, int zid) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; src != null && i < src.length(); i++) {
			JSONObject a = src.getJSONObject(i);
			out.put(new JSONObject().put("ActionType", a.optInt("ActionType")).put("UIControl", a.optInt("UIControl"))
					.put("ActionID", a.optInt("ActionID")).put("ZID", a.optInt("ZID", zid)).put("CacheTime", a.optInt("CacheTime"))
					.put("SourceID", a.optString("SourceID")).put("ActionParam", a.optString("ActionParam"))
					.put("ActionName", a.optString("ActionName")).put("IMG", a.optString("IMG")).put("APIURL", a.optString("APIURL"))
					.put("UIBack", a.optString("UIBack", "0")));
		}
		return out;
	}

	/** The array with every "{key}" replaced by its value. */
	static JSONArray fill(JSONArray a, Map<String, String> vars) throws JSONException {
		String s = a.toString();
		for (Map.Entry<String, String> e : vars.entrySet()) {
			String q = JSONObject.quote(e.getValue());
			s = s.replace("{" + e.getKey() + "}", q.substring(1, q.length() - 1));
		}
		return new JSONArray(s);
	}

	static JSONObject status(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("Status", ok ? "1" : "0").put("ReturnCode", msg);
	}

	static JSONObject reply(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("StatusInfo", status(ok, msg));
	}

	static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(str(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
