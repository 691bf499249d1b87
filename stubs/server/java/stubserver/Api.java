/*
 * Every request is answered from in-memory lists and maps that are filled once from data.json, so
 * each account, session, upload, message and change made through these calls is lost when the
 * process ends. The day offsets of the seeded schedules, work logs and notices are turned into
 * dates counted from the day the server starts. The handle method is synchronized, so only one
 * request at a time reads or changes that state.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stub server: the answers. Every reply is computed from the request and the server's state, which starts from
 * data.json beside it (accounts, departments, work-bench modules, schedules, customers, groups, messages).
 * See stubs/server/README.md for each path.
 */
final class Api {

	/** One request, as parsed by StubServer. */
	static final class Req {
		String method = "GET", host = "", path = "/", body = "";
		Map<String, String> query = new LinkedHashMap<String, String>();
		Map<String, String> form = new LinkedHashMap<String, String>();
		Map<String, String> headers = new LinkedHashMap<String, String>();
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		List<Upload> files = new ArrayList<Upload>();
		byte[] raw = new byte[0];

		/** A parameter from the form, the query or the JSON body, in that order ("" when absent). */
		String p(String k) {
			if (form.containsKey(k)) return form.get(k);
			if (query.containsKey(k)) return query.get(k);
			return Json.str(json, k);
		}
	}

	static final class Upload {
		String field, name;
		byte[] data;
	}

	/** One reply. */
	static final class Res {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		List<Map.Entry<String, String>> headers = new ArrayList<Map.Entry<String, String>>();

		static Res json(int status, Object o) {
			Res r = new Res();
			r.status = status;
			r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Res bytes(String type, byte[] data) {
			Res r = new Res();
			r.type = type;
			r.body = data;
			return r;
		}

		Res cookie(String name, String value) {
			headers.add(new AbstractMap.SimpleEntry<String, String>("Set-Cookie", name + "=" + value + "; Path=/"));
			return this;
		}
	}

	private static final class Stored {
		String type, name;
		byte[] data;
	}

	private final File dir;
	private final Mqtt mqtt;
	private final Map<String, Object> data;
	private final String des3Key;
	private final List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> departments = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> schedules = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> workLogs = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> customers = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> signs = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, List<Object>> generalFunctions = new HashMap<String, List<Object>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> trials = new LinkedHashSet<String>();
	private final Map<String, String> qrcodes = new LinkedHashMap<String, String>();
	private final Map<String, List<Object>> queues = new HashMap<String, List<Object>>();
	private final Map<String, Map<String, Object>> sent = new HashMap<String, Map<String, Object>>();
	private final Set<String> friends = new LinkedHashSet<String>();
	private final Map<String, Stored> files = new HashMap<String, Stored>();
	private final Random random = new Random();
	private String lastUser;
	private int seq = 100;

	/** Test-only: sets one value of the seed data by its dotted key, e.g. "app.version", "accounts.1.deviceType". */
	void set(String key, String value) {
		String[] k = key.split("\\.");
		Object o = data;
		for (int i = 0; i < k.length - 1; i++)
			o = o instanceof List ? ((List<?>) o).get(Integer.parseInt(k[i])) : Json.map(o).get(k[i]);
		Json.map(o).put(k[k.length - 1], value);
	}

	Api(File dir, Mqtt mqtt) throws IOException {
		this.dir = dir;
		this.mqtt = mqtt;
		data = Json.obj(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
		des3Key = Json.str(data, "des3Key");
		for (Object o : Json.list(data.get("accounts"))) accounts.add(Json.map(o));
		for (Object o : Json.list(data.get("departments"))) departments.add(Json.map(o));
		for (Object o : Json.list(data.get("customers"))) customers.add(Json.map(o));
		LocalDate today = LocalDate.now();
		for (Object o : Json.list(data.get("schedules"))) {
			Map<String, Object> s = Json.map(o);
			s.put("date", today.plusDays(((Number) s.get("day")).longValue()).toString());
			schedules.add(s);
		}
		for (Object o : Json.list(data.get("workLogs"))) {
			Map<String, Object> s = Json.map(o);
			s.put("date", today.plusDays(((Number) s.get("day")).longValue()).toString());
			workLogs.add(s);
		}
		for (Object o : Json.list(data.get("notices"))) {
			Map<String, Object> s = Json.map(o);
			s.put("time", today.plusDays(((Number) s.get("day")).longValue()).toString() + " 08:00:00");
			notices.add(s);
		}
		for (Object o : Json.list(data.get("groups"))) {
			Map<String, Object> g = Json.map(o);
			groups.put(Json.str(g, "id"), g);
		}
		for (Map.Entry<String, Object> e : Json.map(data.get("generalFunctions")).entrySet())
			generalFunctions.put(e.getKey(), Json.list(e.getValue()));
		for (Object o : Json.list(data.get("qrcodes"))) qrcodes.put((String) o, "");
		// messages waiting from before: queued for their receivers, pulled after their first IM login
		for (Object o : Json.list(data.get("messages"))) {
			Map<String, Object> m = Json.map(o);
			Map<String, Object> sender = byId(Json.str(m, "from"));
			Map<String, Object> content = Json.of("type", "IM_txt", "content", escape(Json.str(m, "text")),
					"senderName", Json.str(sender, "userName"));
			if (m.containsKey("group")) {
				Map<String, Object> g = groups.get(Json.str(m, "group"));
				content.put("mk", num(g, "type") == 1 ? "fixGroup" : "group");
				content.put("rids", Json.str(g, "id"));
				content.put("groupName", Json.str(g, "name"));
				store(Json.str(sender, "id"), members(g), Json.str(g, "id"), content, false);
			} else {
				content.put("mk", "chat");
				content.put("rids", Json.str(m, "to"));
				List<String> to = new ArrayList<String>();
				to.add(Json.str(m, "to"));
				store(Json.str(sender, "id"), to, null, content, false);
			}
		}
	}

	// ---------------------------------------------------------------- dispatch

	synchronized Res handle(Req r) throws Exception {
		String p = r.path;
		if (r.query.containsKey("sha") && files.containsKey("sha:" + r.query.get("sha")))
			return file(files.get("sha:" + r.query.get("sha")));
		if (p.startsWith("/mchl/jsse/")) return im(r, p.substring("/mchl/jsse".length()));
		if (p.contains("/uf/")) return uf(r, p.substring(p.indexOf("/uf/")));
		if (p.matches(".*/page/[^/]+/index\\.html")) {
			String folder = p.replaceAll(".*/page/([^/]+)/index\\.html", "$1");
			Map<String, Object> func = funcByFolder(folder);
			if (func == null || "PUBLICPACKAGE".equals(Json.str(func, "status"))) return fail(404, "no such module: " + folder);
			return Res.bytes("text/html; charset=utf-8", modulePage(folder, func));
		}
		if (p.startsWith("/mxm/")) return mxm(r, p.substring(4));
		if (p.startsWith("/xweb/")) return xweb(r, p.substring(5));
		if (p.startsWith("/cloud/client/mobileFileManager")) {
			if (r.files.isEmpty()) return fail(400, "no file");
			Stored s = keep(r.files.get(0));
			return ok(Json.of("status", true, "id", s.name));
		}
		return fail(404, "no such path: " + p);
	}

	static Res ok(Object o) {
		return Res.json(200, o);
	}

	static Res fail(int status, String message) {
		return Res.json(status, Json.of("status", false, "message", message, "errorMessage", message));
	}

	// ---------------------------------------------------------------- users and sessions

	private Map<String, Object> byId(String id) {
		for (Map<String, Object> a : accounts) if (Json.str(a, "id").equals(id)) return a;
		return null;
	}

	private Map<String, Object> byLogin(String name) {
		for (Map<String, Object> a : accounts) if (Json.str(a, "loginName").equalsIgnoreCase(name)) return a;
		return null;
	}

	private Map<String, Object> byPhone(String phone) {
		if (phone.isEmpty()) return null;
		for (Map<String, Object> a : accounts)
			if (Json.str(a, "phone").equals(phone) || Json.str(a, "loginName").equals(phone)) return a;
		return null;
	}

	/**
	 * The caller: by a session cookie, else by the IM header X-xSimple-User or the IM body's sender, else the last
	 * account that logged in.
	 */
	private Map<String, Object> user(Req r) {
		for (String v : r.cookies.values()) {
			String id = sessions.get(v);
			if (id != null) return byId(id);
		}
		String h = r.headers.getOrDefault("x-xsimple-user", "");
		if (!h.isEmpty() && byId(h) != null) return byId(h);
		if (!Json.str(r.json, "sender").isEmpty()) return byId(Json.str(r.json, "sender"));
		return lastUser == null ? null : byId(lastUser);
	}

	/** The caller by a session cookie only. */
	private Map<String, Object> sessionUser(Req r) {
		for (String v : r.cookies.values()) {
			String id = sessions.get(v);
			if (id != null) return byId(id);
		}
		return null;
	}

	private String session(Map<String, Object> a) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, Json.str(a, "id"));
		lastUser = Json.str(a, "id");
		return sid;
	}

	/** Checks a login; returns null when it may log in, else the refusal the login screen maps. */
	private Res refuse(Map<String, Object> a, String password) {
		if (a == null)
			return Res.json(401, Json.of("errorCode", "unknown", "errorMessage", "unknown account"));
		if (Boolean.TRUE.equals(a.get("disabled")))
			return Res.json(401, Json.of("errorCode", "disabled", "errorMessage", "disabled account"));
		if (Json.str(a, "password").isEmpty() || !Json.str(a, "password").equals(password))
			return Res.json(401, Json.of("errorCode", "authentication", "errorMessage", "authentication account error"));
		return null;
	}

	private String dept(String id) {
		for (Map<String, Object> d : departments) if (Json.str(d, "id").equals(id)) return Json.str(d, "name");
		return "";
	}

	private String image(Map<String, Object> a) {
		String s = Json.str(a, "imageAddress");
		return s.isEmpty() ? "/uf/employee/photo/" + Json.str(a, "id") + ".jpg" : s;
	}

	/** An employee as the CRM staff calls give it. */
	private Map<String, Object> emp(Map<String, Object> a) {
		return Json.of("id", Json.str(a, "id"), "userId", Json.str(a, "id"), "userName", Json.str(a, "userName"),
				"loginName", Json.str(a, "loginName"), "email", Json.str(a, "email"), "imageAddress", image(a),
				"phone", Json.str(a, "phone"), "telephone", Json.str(a, "telephone"), "title", Json.str(a, "title"),
				"superName", Json.str(a, "superName"), "orgId", Json.str(a, "orgId"), "orgName", dept(Json.str(a, "orgId")),
				"signature", Json.str(a, "signature"));
	}

	private String roleName(String roleType) {
		for (Object o : Json.list(data.get("roles")))
			if (Json.str(Json.map(o), "roleType").equals(roleType)) return Json.str(Json.map(o), "roleName");
		return "";
	}

	/**
	 * Notes the device an account uses; when it differs from the one before, a "dwline" notice goes to the user's
	 * topic, carrying the new device's id (imei), which that device ignores and the other one obeys.
	 */
	private void device(String userId, String device) {
		if (device.isEmpty()) return;
		String old = devices.put(userId, device);
		if (old != null && !old.equals(device)) {
			for (String t : topics(userId))
				mqtt.publish(t, Json.write(Json.of("type", "dwline", "imei", device, "title", "异常登录", "message",
						"您的账号已在其他设备登录，请重新登录", "mqtt_logout", true, "isLogout", true)));
		}
	}

	/** The topic a wake-up for one user goes to (MsgSyncCenter subscribes to u/&lt;user id&gt;). */
	private List<String> topics(String userId) {
		List<String> t = new ArrayList<String>();
		t.add("u/" + userId);
		return t;
	}

	// ---------------------------------------------------------------- /mxm

	private Res mxm(Req r, String p) throws Exception {
		Map<String, Object> app = Json.map(data.get("app"));
		switch (p) {
		case "/api/login": {
			Map<String, Object> a = byLogin(r.p("user"));
			Res no = refuse(a, r.p("password"));
			if (no != null) return no;
			return ok(Json.of("status", true, "message", "ok")).cookie("MXMSESSION", session(a));
		}
		case "/api/loginByOpenId": {
			for (Map<String, Object> a : accounts)
				if (!r.p("openId").isEmpty() && Json.str(a, "openId").equals(r.p("openId")))
					return ok(Json.of("status", true)).cookie("MXMSESSION", session(a));
			return fail(401, "openId not bound");
		}
		case "/api/v1/device/register": {
			Map<String, Object> a = r.p("login").isEmpty() ? user(r) : byLogin(r.p("login"));
			if (a == null) return fail(401, "unknown account");
			device(Json.str(a, "id"), r.p("token").isEmpty() ? r.p("imei") : r.p("token"));
			String dt = Json.str(a, "deviceType");
			return ok(Json.of("status", true, "deviceType", dt.isEmpty() ? "normal" : dt, "emp", emp(a),
					"url", updateUrl(r, r.p("ver")), "vf", Json.str(app, "updateType")));
		}
		case "/api/v1/device/check-version":
			return ok(Json.of("status", true, "url", updateUrl(r, r.p("ver")), "vf", Json.str(app, "updateType")));
		case "/api/v1/device/check-device": {
			// the account of the session, else the one last used on this device
			Map<String, Object> a = sessionUser(r);
			for (Map.Entry<String, String> d : devices.entrySet())
				if (a == null && d.getValue().equals(r.p("token"))) a = byId(d.getKey());
			if (a == null) return ok(Json.of("status", true, "deviceType", "normal"));
			String dt = Json.str(a, "deviceType");
			String cur = devices.get(Json.str(a, "id"));
			if (Boolean.TRUE.equals(a.get("disabled"))) dt = "isdelete";
			if (dt.isEmpty()) dt = cur == null || r.p("token").isEmpty() || cur.equals(r.p("token")) ? "normal" : "account";
			return ok(Json.of("status", true, "deviceType", dt, "message",
					dt.equals("normal") ? "" : dt.equals("account") ? "您的账号已在其他设备登录" : "本设备或账号已停用"));
		}
		case "/api/v1/device/logout": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			String id = Json.str(a, "id");
			if (r.p("token").equals(devices.get(id))) devices.remove(id);
			sessions.values().removeIf(id::equals);
			return ok(Json.of("status", true));
		}
		case "/api/v1/workspace/function": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			return ok(Json.of("status", true, "modules", modules(Json.str(a, "roleType"))));
		}
		case "/api/v1/app/info":
			return ok(Json.of("status", true, "detail", Json.str(app, "info")));
		case "/api/v1/opinion/sys":
			return ok(Json.of("status", true, "detail", Json.of("telNum", Json.str(app, "telNum"), "email", Json.str(app, "email"))));
		case "/api/v1/emp/update": {
			Map<String, Object> a = byId(r.p("id"));
			if (a == null) return fail(404, "no such employee");
			for (String k : new String[] { "signature", "phone", "telephone", "email" })
				if (r.form.containsKey(k) || r.json.containsKey(k)) a.put(k, r.p(k));
			String detail = "";
			String img = r.p("imageAddress");
			// a picture as Base64 (a JPEG's starts with "/9j/"), else a path or address
			if (img.length() > 256 && !img.startsWith("http")) {
				Stored s = new Stored();
				s.type = "image/png";
				s.data = Base64.getMimeDecoder().decode(img);
				detail = "/uf/employee/photo/" + Json.str(a, "id") + "_" + System.currentTimeMillis() + ".png";
				s.name = detail;
				files.put(detail, s);
				a.put("imageAddress", detail);
			} else if (!img.isEmpty()) {
				a.put("imageAddress", img);
				detail = img;
			}
			if (!img.isEmpty()) photoChanged(Json.str(a, "id"));
			return ok(Json.of("status", true, "detail", detail));
		}
		case "/api/v1/emp/update-pwd":
			return changePassword(byId(r.p("id")), r.p("old"), r.p("new"));
		case "/api/v1/notice/no/receipt/count": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			int n = 0;
			for (Map<String, Object> x : myNotices(a)) if (!Json.list(x.get("read")).contains(Json.str(a, "id"))) n++;
			return ok(Json.of("status", true, "count", n, "detail", n));
		}
		case "/api/v1/notice/list": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> x : myNotices(a)) {
				out.add(Json.of("id", x.get("id"), "title", x.get("title"), "content", x.get("content"), "time", x.get("time"),
						"read", Json.list(x.get("read")).contains(Json.str(a, "id"))));
				if (!Json.list(x.get("read")).contains(Json.str(a, "id"))) Json.list(x.get("read")).add(Json.str(a, "id"));
			}
			return ok(Json.of("status", true, "data", out));
		}
		case "/api/system/user/crm/valid": {
			String m = r.p("mobile");
			if (!m.matches("1\\d{10}")) return fail(400, "手机号码格式不正确");
			// The code is only printed to the server's standard output. No text message is sent to
			// the phone, even though the reply says the code was sent.
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(m, code);
			System.out.println("[stubserver] SMS to " + m + ": verification code " + code);
			return ok(Json.of("status", true, "message", "验证码已发送"));
		}
		case "/api/system/user/crm/check":
		case "/api/system/user/crm/register": {
			String code = smsCodes.get(r.p("mobile"));
			if (code == null || r.p("valid").isEmpty() || !code.equals(r.p("valid"))) return fail(400, "验证码错误");
			if (p.endsWith("register")) trials.add(r.p("mobile"));
			return ok(Json.of("status", true));
		}
		case "/api/v1/feedback": {
			Map<String, Object> f = Json.obj(r.p("jsonparm"));
			if (Json.str(f, "content").trim().isEmpty()) return fail(400, "内容不能为空");
			f.put("time", now());
			feedback.add(f);
			return ok(Json.of("status", true, "id", feedback.size()));
		}
		case "/qrcode/v1/scan": {
			String code = r.p("qrcodeNum");
			boolean okCode = qrcodes.containsKey(code) && qrcodes.get(code).isEmpty() && byLogin(r.p("loginName")) != null;
			if (okCode) qrcodes.put(code, r.p("loginName"));
			return ok(Json.of("status", okCode));
		}
		case "/api/v1/vcard/recognize": {
			// card recognition is an engine: the picture is kept, and nothing is read from it
			if (r.files.isEmpty()) return fail(400, "no file");
			Stored s = keep(r.files.get(0));
			return ok(Json.of("status", true, "recognized", false, "fileUrl", s.name, "name", "", "mobile", "", "phone", "",
					"email", "", "company", "", "title", "", "address", ""));
		}
		case "/server/info":
			return ok(Json.of("EM", "0"));
		default:
			if (p.startsWith("/api/v1/org/employee/")) {
				Map<String, Object> a = byId(p.substring("/api/v1/org/employee/".length()));
				return a == null ? fail(404, "no such employee") : ok(Json.of("status", true, "detail", emp(a)));
			}
			return fail(404, "no such path: /mxm" + p);
		}
	}

	/** Tells everyone else that this user's photo changed (their apps drop the cached one). */
	private void photoChanged(String userId) {
		List<String> all = new ArrayList<String>();
		for (Map<String, Object> x : accounts) all.add(Json.str(x, "id"));
		notice(userId, all, null, "VCARD_IMAGE_UPDATED", Json.of("userId", userId));
	}

	private List<Map<String, Object>> myNotices(Map<String, Object> a) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : notices)
			if (Json.str(x, "to").equals("*") || Json.str(x, "to").equals(Json.str(a, "id"))) l.add(x);
		return l;
	}

	private Res changePassword(Map<String, Object> a, String old, String nw) {
		if (a == null) return fail(404, "no such account");
		if (!Json.str(a, "password").equals(old)) return fail(400, "原密码不正确");
		if (nw.isEmpty()) return fail(400, "新密码不能为空");
		a.put("password", nw);
		return ok(Json.of("status", true, "message", "密码已修改"));
	}

	private String updateUrl(Req r, String ver) {
		Map<String, Object> app = Json.map(data.get("app"));
		if (compare(ver, Json.str(app, "version")) >= 0) return "";
		return "https://" + r.host.replaceAll(":443$", "") + "/mxm" + Json.str(app, "updateFile");
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int u = k < x.length ? toInt(x[k]) : 0, v = k < y.length ? toInt(y[k]) : 0;
			if (u != v) return Integer.compare(u, v);
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The work-bench modules a role may use, without the server's own fields. */
	private List<Object> modules(String roleType) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("modules"))) {
			Map<String, Object> m = Json.map(o);
			if (!Json.list(m.get("roles")).contains(roleType)) continue;
			List<Object> funcs = new ArrayList<Object>();
			for (Object f : Json.list(m.get("funcs"))) {
				Map<String, Object> c = new LinkedHashMap<String, Object>(Json.map(f));
				c.remove("page");
				funcs.add(c);
			}
			out.add(Json.of("mid", m.get("mid"), "mtitle", m.get("mtitle"), "msid", m.get("msid"), "mk", m.get("mk"), "funcs", funcs));
		}
		return out;
	}

	// ---------------------------------------------------------------- /xweb

	private Res xweb(Req r, String p) throws Exception {
		switch (p) {
		case "/api/v1/dms/login/userLogin": {
			Map<String, Object> a = byLogin(r.p("loginName"));
			Res no = refuse(a, r.p("password"));
			if (no != null) return no;
			Map<String, Object> u = Json.of("id", Json.str(a, "id"), "loginName", Json.str(a, "loginName"),
					"userName", Json.str(a, "userName"), "roleType", Json.str(a, "roleType"), "roleName", roleName(Json.str(a, "roleType")),
					"openId", Json.str(a, "openId"), "nickname", Json.str(a, "nickname"), "email", Json.str(a, "email"),
					"imageAddress", image(a), "phone", Json.str(a, "phone"), "telephone", Json.str(a, "telephone"));
			return ok(Json.of("status", true, "user", u)).cookie("XWEBSESSION", session(a));
		}
		case "/api/v1/dms/advertise/init":
			return ok(Json.of("status", true, "data", data.get("advert")));
		// The code passed in is compared directly with the stored openIds. WeChat's OAuth instead
		// issues a short-lived code that has to be exchanged for the openid.
		case "/api/v1/dms/wechat/auth":
			for (Map<String, Object> a : accounts)
				if (!r.p("code").isEmpty() && Json.str(a, "openId").equals(r.p("code")))
					return ok(Json.of("status", true, "data", Json.of("openId", Json.str(a, "openId"))));
			return fail(400, "invalid code");
		case "/api/v1/dms/wechat/unbind-user":
			for (Map<String, Object> a : accounts)
				if (!r.p("openId").isEmpty() && Json.str(a, "openId").equals(r.p("openId"))) {
					a.put("openId", "");
					return ok(Json.of("status", true));
				}
			return ok(Json.of("status", false, "message", "not bound"));
		case "/api/v1/dms/login/userCancel": {
			Map<String, Object> a = sessionUser(r);
			if (a == null) return fail(401, "会话失效，请重新登录");
			a.put("disabled", true);
			sessions.values().removeIf(Json.str(a, "id")::equals);
			return ok(Json.of("status", true, "message", "账号已注销"));
		}
		case "/api/v2/dms/user/updatePwd": {
			Map<String, Object> a = sessionUser(r);
			if (a == null) return fail(401, "会话失效，请重新登录");
			Map<String, Object> t = r.p("id").isEmpty() ? a : byId(r.p("id"));
			if (t != a) return fail(403, "只能修改自己的密码");
			return changePassword(a, r.p("old"), r.p("new"));
		}
		case "/api/v2/pd/customer/checkContactNumber":
			return byPhone(r.p("contactNumber")) == null ? ok(Json.of("status", true)) : fail(400, "该手机号已注册");
		case "/api/v2/pd/customer/save": {
			String m = r.p("contactNumber"), pw = r.p("plainPassword");
			if (!m.matches("1\\d{10}")) return fail(400, "手机号码格式不正确");
			if (byPhone(m) != null) return fail(400, "该手机号已注册");
			if (pw.isEmpty() || !pw.equals(r.p("rePlainPassword"))) return fail(400, "两次输入的密码不一致");
			Map<String, Object> a = Json.of("id", String.valueOf(3000 + (++seq)), "loginName", m, "password", pw, "roleType", "2",
					"userName", m, "orgId", "1", "title", "", "superName", "", "phone", m, "telephone", "", "email", "",
					"signature", "", "openId", "", "nickname", m);
			accounts.add(a);
			return ok(Json.of("status", true, "message", "注册成功"));
		}
		case "/api/v2/pd/customer/forgetPassword": {
			Map<String, Object> a = byPhone(r.p("contactNumber"));
			if (a == null) return fail(404, "该手机号未注册");
			String pw = r.p("plainPassword");
			if (pw.isEmpty() || !pw.equals(r.p("rePlainPassword"))) return fail(400, "两次输入的密码不一致");
			a.put("password", pw);
			return ok(Json.of("status", true, "message", "密码已重置"));
		}
		case "/api/v2/pd/customer/replacePhone": {
			String old = r.p("oldPhone"), nw = r.p("newPhone");
			Map<String, Object> a = byPhone(old);
			if (a == null) return fail(404, "原手机号未注册");
			if (!nw.matches("1\\d{10}")) return fail(400, "手机号码格式不正确");
			if (byPhone(nw) != null) return fail(400, "该手机号已被使用");
			if (Json.str(a, "loginName").equals(old)) a.put("loginName", nw);
			a.put("phone", nw);
			return ok(Json.of("status", true));
		}
		case "/api/v2/employee/findOrgPathList": {
			Map<String, Object> a = sessionUser(r);
			if (a == null) return fail(401, "会话失效，请重新登录");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> d : departments)
				if (under(Json.str(d, "id"), r.p("orgId")))
					l.add(Json.of("id", d.get("id"), "name", d.get("name"), "parentId", d.get("parentId")));
			return ok(Json.of("status", true, "data", Des3.encode(des3Key, Json.write(l))));
		}
		case "/api/v2/memberLevelRule/getMemberLevelRuleList": {
			if (sessionUser(r) == null) return fail(401, "会话失效，请重新登录");
			return ok(Json.of("status", true, "data", Des3.encode(des3Key, Json.write(data.get("memberLevels")))));
		}
		case "/api/v2/employee/findUserPageList": {
			Map<String, Object> a = sessionUser(r);
			if (a == null) return fail(401, "会话失效，请重新登录");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> c : customers) {
				if (!Json.str(c, "name").contains(r.p("name"))) continue;
				if (!r.p("superiorId").isEmpty() && !under(Json.str(c, "superiorId"), r.p("superiorId"))) continue;
				if (!r.p("level").isEmpty() && !Json.str(c, "level").equals(r.p("level"))) continue;
				Map<String, Object> row = customer(c, a);
				row.put("phone", Json.str(c, "phone"));
				row.put("superiorOrgName", dept(Json.str(c, "superiorId")));
				l.add(row);
			}
			return ok(Json.of("status", true, "data", Des3.encode(des3Key, Json.write(page(l, r.p("q"), r.p("s"), 1)))));
		}
		// Neither payment path creates an order or calls a payment service. Every request gets 402
		// with status false.
		case "/api/v2/paymentOrder/orderAlipay":
		case "/api/v2/weiXinPay/unifiedorder":
			return Res.json(402, Json.of("status", false, "message", "unpaid"));
		case "/v1/profiles/my_general_functions": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			if ("GET".equals(r.method)) {
				List<Object> l = new ArrayList<Object>();
				for (Object f : generalFunctions.getOrDefault(Json.str(a, "id"), new ArrayList<Object>()))
					if (funcFor(a, (String) f) != null) l.add(Json.of("fid", f));
				return ok(Json.of("status", true, "data", l));
			}
			List<Object> l = new ArrayList<Object>();
			for (Object o : Json.list(r.json.get("profileValue"))) l.add(Json.str(Json.map(o), "fid"));
			generalFunctions.put(Json.str(a, "id"), l);
			return ok(Json.of("status", true));
		}
		case "/v1/my_schedules/today": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			String day = r.p("today").isEmpty() ? LocalDate.now().toString() : r.p("today");
			String type = r.p("type");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> s : schedules) {
				if (!Json.str(s, "owner").equals(Json.str(a, "id")) || !Json.str(s, "date").equals(day) || Boolean.TRUE.equals(s.get("done")))
					continue;
				if (type.equals("task") && !Json.str(s, "scheduleTypeName").equals("任务")) continue;
				if (type.equals("activity") && !Json.str(s, "scheduleTypeName").equals("活动")) continue;
				l.add(schedule(s));
			}
			return ok(Json.of("status", true, "data", page(l, r.p("pageNo"), r.p("pageSize"), 1)));
		}
		case "/v1/sale_task_results": {
			Map<String, Object> s = mySchedule(r, r.p("saleTaskId"));
			if (s == null) return fail(404, "任务不存在");
			if ("2".equals(r.p("status"))) s.put("done", true);
			else s.put("progress", r.p("status"));
			return ok(Json.of("status", true));
		}
		case "/v1/customers/map": {
			Map<String, Object> a = user(r);
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> c : customers) {
				if (!r.p("cityCode").isEmpty() && !Json.str(c, "cityCode").equals(r.p("cityCode"))) continue;
				if (!Json.str(c, "name").contains(r.p("q")) && !Json.str(c, "address").contains(r.p("q"))) continue;
				l.add(customer(c, a));
			}
			return ok(Json.of("status", true, "data", page(l, r.p("pageNo"), r.p("pageSize"), 1)));
		}
		case "/v1/customers/locate": {
			double lng = toD(r.p("longitude")), lat = toD(r.p("latitude"));
			List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : customers) {
				if (Json.str(c, "latitude").isEmpty()) continue;
				double d = km(lat, lng, toD(Json.str(c, "latitude")), toD(Json.str(c, "longitude")));
				if (d <= 10) near.add(Json.of("ID", c.get("id"), "NAME", c.get("name"), "ADDRESS", c.get("address"), "d", d));
			}
			near.sort((x, y) -> Double.compare((Double) x.get("d"), (Double) y.get("d")));
			for (Map<String, Object> m : near) m.remove("d");
			return ok(Json.of("status", true, "data", near));
		}
		case "/v1/upload": {
			if (r.files.isEmpty()) return fail(400, "no file");
			Stored s = keep(r.files.get(0));
			String id = s.name.split("/")[3];
			return ok(Json.of("status", true, "code", "0", "fId", id, "id", id, "uuid", id, "fileUrl", s.name,
					"name", r.files.get(0).name, "size", s.data.length));
		}
		case "/v1/staff_signs": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			if ("GET".equals(r.method)) {
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> s : signs) if (Json.str(s, "owner").equals(Json.str(a, "id"))) l.add(s);
				return ok(Json.of("status", true, "data", l));
			}
			if (r.p("longitude").isEmpty() || r.p("latitude").isEmpty()) return fail(400, "缺少位置");
			Map<String, Object> s = new LinkedHashMap<String, Object>(r.json);
			s.put("id", "sign" + (++seq));
			s.put("owner", Json.str(a, "id"));
			s.put("time", now());
			signs.add(s);
			return ok(Json.of("status", true, "id", s.get("id")));
		}
		case "/v1/work_logs": {
			Map<String, Object> a = user(r);
			if (a == null) return fail(401, "not logged in");
			if (!"GET".equals(r.method)) {
				if (r.p("content").trim().isEmpty()) return fail(400, "内容不能为空");
				workLogs.add(Json.of("id", "w" + (++seq), "owner", Json.str(a, "id"), "date", LocalDate.now().toString(), "content", r.p("content")));
				return ok(Json.of("status", true));
			}
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> w : workLogs) if (Json.str(w, "owner").equals(Json.str(a, "id"))) l.add(w);
			return ok(Json.of("status", true, "data", l));
		}
		default:
		}
		if (p.startsWith("/v1/my_schedules/") || p.startsWith("/v1/sale_activities/")) {
			String[] seg = p.split("/");
			Map<String, Object> s = mySchedule(r, seg[3]);
			if (s == null) return fail(404, "日程不存在");
			if (seg.length > 4 && seg[4].equals("newday") && "PUT".equals(r.method)) {
				try {
					s.put("date", LocalDate.parse(r.p("newday"), DateTimeFormatter.ofPattern("yyyy.MM.dd")).toString());
				} catch (Exception e) {
					return fail(400, "日期格式不正确");
				}
				return ok(Json.of("status", true));
			}
			if ("DELETE".equals(r.method)) {
				if (p.startsWith("/v1/sale_activities/") && !Json.str(s, "scheduleTypeName").equals("活动")) return fail(404, "活动不存在");
				schedules.remove(s);
				return ok(Json.of("status", true));
			}
			return ok(Json.of("status", true, "data", schedule(s)));
		}
		if (p.startsWith("/v1/organizations/org-emp/") || p.startsWith("/v1/departments/org-emp/")) {
			String id = p.substring(p.lastIndexOf('/') + 1);
			if (!id.equals("0") && dept(id).isEmpty()) return fail(404, "部门不存在");
			List<Object> org = new ArrayList<Object>(), emps = new ArrayList<Object>();
			for (Map<String, Object> d : departments)
				if (Json.str(d, "parentId").equals(id)) org.add(Json.of("id", d.get("id"), "name", d.get("name")));
			for (Map<String, Object> a : accounts) if (Json.str(a, "orgId").equals(id)) emps.add(emp(a));
			return ok(Json.of("status", true, "data", Json.of("org", org, "emp", emps)));
		}
		if (p.startsWith("/v1/staffs/get-staff-new/") || p.startsWith("/v1/staffs/get-staff/")) {
			Map<String, Object> a = byId(p.substring(p.lastIndexOf('/') + 1));
			return a == null ? fail(404, "员工不存在") : ok(Json.of("status", true, "data", emp(a)));
		}
		if (p.startsWith("/v1/staffs/employee-on-list")) {
			String q = r.p("q").isEmpty() ? r.p("name") : r.p("q");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> a : accounts) {
				if (Boolean.TRUE.equals(a.get("disabled"))) continue;
				if (!q.isEmpty() && !Json.str(a, "userName").contains(q) && !Json.str(a, "phone").contains(q)
						&& !Json.str(a, "loginName").contains(q)) continue;
				l.add(emp(a));
			}
			return ok(Json.of("status", true, "data", page(l, r.p("p"), r.p("s"), 0)));
		}
		if (p.startsWith("/v1/staffs/")) {
			Map<String, Object> a = byId(p.substring("/v1/staffs/".length()));
			if (a == null) return fail(404, "员工不存在");
			if (r.json.containsKey("headPhotoUrl") && !r.p("headPhotoUrl").equals(Json.str(a, "imageAddress"))) {
				a.put("imageAddress", r.p("headPhotoUrl"));
				photoChanged(Json.str(a, "id"));
			}
			if (r.json.containsKey("mobile")) a.put("phone", r.p("mobile"));
			if (r.json.containsKey("email")) a.put("email", r.p("email"));
			return ok(Json.of("status", true, "data", emp(a)));
		}
		return fail(404, "no such path: /xweb" + p);
	}

	/** Whether department id lies in the tree under root (root itself included; "" or "0" is everything). */
	private boolean under(String id, String root) {
		if (root.isEmpty() || root.equals("0")) return true;
		for (int guard = 0; guard < 50 && !id.isEmpty() && !id.equals("0"); guard++) {
			if (id.equals(root)) return true;
			String parent = "0";
			for (Map<String, Object> d : departments) if (Json.str(d, "id").equals(id)) parent = Json.str(d, "parentId");
			id = parent;
		}
		return false;
	}

	private Map<String, Object> customer(Map<String, Object> c, Map<String, Object> viewer) {
		Map<String, Object> owner = byId(Json.str(c, "owner"));
		boolean may = viewer != null && (Json.str(viewer, "id").equals(Json.str(c, "owner")) || Json.str(viewer, "roleType").equals("3"));
		return Json.of("id", c.get("id"), "name", c.get("name"), "address", c.get("address"), "latitude", c.get("latitude"),
				"longitude", c.get("longitude"), "ownerStaffMobile", Json.str(owner, "phone"), "ownerStaffName", Json.str(owner, "userName"),
				"canView", may ? 1 : 0);
	}

	private Map<String, Object> mySchedule(Req r, String id) {
		Map<String, Object> a = user(r);
		for (Map<String, Object> s : schedules)
			if (a != null && Json.str(s, "myScheduleId").equals(id) && Json.str(s, "owner").equals(Json.str(a, "id"))) return s;
		return null;
	}

	private Map<String, Object> schedule(Map<String, Object> s) {
		LocalDate d = LocalDate.parse(Json.str(s, "date"));
		LocalDateTime st = LocalDateTime.parse(d + "T" + Json.str(s, "start")), en = LocalDateTime.parse(d + "T" + Json.str(s, "end"));
		return Json.of("myScheduleId", s.get("myScheduleId"), "subject", s.get("subject"),
				"taskTime", Json.str(s, "start") + "-" + Json.str(s, "end"), "scheduleTypeName", s.get("scheduleTypeName"),
				"startTime", st.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				"endTime", en.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				"isAlert", s.get("isAlert"), "alertMinutes", s.get("alertMinutes"),
				"audioSubjectFileUrl", Json.str(s, "audioSeconds").isEmpty() ? "" : "https://www.service-host.example/xweb/uf/audio/"
						+ s.get("myScheduleId") + ".wav", "audioSubjectFileLength", Json.str(s, "audioSeconds").isEmpty() ? "" : s.get("audioSeconds") + "\"",
				"date", s.get("date"));
	}

	private Map<String, Object> funcFor(Map<String, Object> a, String fid) {
		for (Object o : modules(Json.str(a, "roleType")))
			for (Object f : Json.list(Json.map(o).get("funcs")))
				if (Json.str(Json.map(f), "fid").equals(fid)) return Json.map(f);
		return null;
	}

	/** One page of a list: page numbers start at first (0 or 1); empty numbers mean everything. */
	private static List<Object> page(List<Object> l, String pageNo, String size, int first) {
		int s = toInt(size), n = pageNo.isEmpty() ? first : toInt(pageNo);
		if (s <= 0) return l;
		int from = Math.max(0, (n - first) * s);
		return from >= l.size() ? new ArrayList<Object>() : new ArrayList<Object>(l.subList(from, Math.min(l.size(), from + s)));
	}

	private static double toD(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dl = (lat2 - lat1) * r, dn = (lng2 - lng1) * r;
		double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** How far the server's clock runs ahead of this machine's (set by /_stub/clock, back to 0 on reset). */
	static volatile long clockOffset;

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + clockOffset));
	}

	// ---------------------------------------------------------------- files under /uf/

	private Res file(Stored s) {
		return Res.bytes(s.type, s.data);
	}

	/** Keeps an uploaded file at /uf/file/&lt;id&gt;/&lt;name&gt; (also found by its SHA-1). */
	private Stored keep(Upload u) throws Exception {
		Stored s = new Stored();
		String name = u.name == null || u.name.isEmpty() ? "file" : u.name.replaceAll("[/\\\\]", "_");
		s.type = Files.probeContentType(new File(name).toPath());
		if (s.type == null) s.type = "application/octet-stream";
		s.data = u.data;
		String id = UUID.randomUUID().toString().replace("-", "");
		s.name = "/uf/file/" + id + "/" + name;
		files.put(s.name, s);
		files.put("sha:" + sha(u.data), s);
		return s;
	}

	private static String sha(byte[] d) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-1").digest(d)) b.append(String.format("%02x", x));
		return b.toString();
	}

	private Res uf(Req r, String p) throws Exception {
		if (files.containsKey(p)) return file(files.get(p));
		if (p.endsWith(".zip")) {
			String folder = p.substring(p.lastIndexOf('_') + 1, p.lastIndexOf('.'));
			Map<String, Object> func = funcByFolder(folder);
			if (func == null || !Json.str(func, "zip").equals(p)) return fail(404, "no such package: " + p);
			return Res.bytes("application/zip", zip(folder, func));
		}
		if (p.startsWith("/uf/icon/") || p.startsWith("/uf/employee/photo/") || p.startsWith("/uf/advert/")) {
			String key = p.substring(p.lastIndexOf('/') + 1).replaceAll("\\..*", "");
			if (p.startsWith("/uf/employee/photo/") && byId(key) == null) return fail(404, "no such photo");
			// Icons, employee photos and adverts are not stored pictures. Each one is a plain
			// square drawn on each request, coloured from the hash of the file name: 720 pixels
			// for adverts, 96 for the rest.
			return Res.bytes("image/png", png(key, p.startsWith("/uf/advert/") ? 720 : 96));
		}
		if (p.startsWith("/uf/audio/")) {
			// a schedule's spoken subject: silence as long as its audioSeconds (8 kHz, 8 bit, mono WAV)
			for (Map<String, Object> s : schedules)
				if (p.equals("/uf/audio/" + s.get("myScheduleId") + ".wav") && !Json.str(s, "audioSeconds").isEmpty()) {
					int n = 8000 * Integer.parseInt(Json.str(s, "audioSeconds"));
					java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
					w.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
							.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
					while (w.hasRemaining()) w.put((byte) 0x80);
					return Res.bytes("audio/wav", w.array());
				}
		}
		Map<String, Object> app = Json.map(data.get("app"));
		// The update file is a zip that holds only version.txt, sent with the APK content type. It
		// is not an installable package.
		if (p.equals(Json.str(app, "updateFile"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("version.txt"));
				z.write(Json.str(app, "version").getBytes(StandardCharsets.UTF_8));
			}
			return Res.bytes("application/vnd.android.package-archive", b.toByteArray());
		}
		return fail(404, "no such file: " + p);
	}

	/** The function whose zip is named ..._&lt;folder&gt;.zip. */
	private Map<String, Object> funcByFolder(String folder) {
		for (Object o : Json.list(data.get("modules")))
			for (Object f : Json.list(Json.map(o).get("funcs"))) {
				String zip = Json.str(Json.map(f), "zip");
				if (zip.endsWith("_" + folder + ".zip")) return Json.map(f);
			}
		return null;
	}

	/** The page of one module: the template with the module's title and list settings written in. */
	private byte[] modulePage(String folder, Map<String, Object> func) throws IOException {
		String page = new String(Files.readAllBytes(new File(dir, "web/module/index.html").toPath()), StandardCharsets.UTF_8);
		Map<String, Object> conf = Json.of("title", func.get("title"), "key", func.get("key"), "folder", folder, "page", func.get("page"));
		return page.replace("/*MODULE*/", "window.MODULE = " + Json.write(conf) + ";").getBytes(StandardCharsets.UTF_8);
	}

	/** A plain one-colour picture, its colour taken from the name. */
	private static byte[] png(String key, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** The zip of one package: the home page (package/home/index.html) or a module page (&lt;folder&gt;/index.html). */
	private byte[] zip(String folder, Map<String, Object> func) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			if ("PUBLICPACKAGE".equals(Json.str(func, "status"))) {
				z.putNextEntry(new ZipEntry("package/home/index.html"));
				z.write(Files.readAllBytes(new File(dir, "web/home/index.html").toPath()));
			} else {
				z.putNextEntry(new ZipEntry(folder + "/index.html"));
				z.write(modulePage(folder, func));
			}
			z.closeEntry();
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- IM (/mchl/jsse)

	/** The answer of an IM call: errorCode 0 on success. */
	private static Res imOk(Map<String, Object> m) {
		m.put("errorCode", 0);
		return ok(m);
	}

	private static Res imFail(int code, String msg) {
		return ok(Json.of("errorCode", code, "msg", msg));
	}

	/** Chat text travels \\u-escaped: each char as \\u plus its lower-case hex, unpadded. */
	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append("\\u").append(Integer.toHexString(c));
		return b.toString();
	}

	private static List<String> members(Map<String, Object> g) {
		List<String> l = new ArrayList<String>();
		for (Object o : Json.list(g.get("members"))) l.add(String.valueOf(o));
		return l;
	}

	private static int num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).intValue() : toInt(String.valueOf(v));
	}

	/** Queues an item for each receiver (the actor excluded) and wakes them up. */
	private void push(String actor, List<String> to, String groupId, Map<String, Object> item) {
		Set<String> woken = new LinkedHashSet<String>();
		for (String u : to) {
			if (u.equals(actor)) continue;
			queues.computeIfAbsent(u, k -> new ArrayList<Object>()).add(item);
			woken.add(u);
		}
		if (woken.isEmpty()) return;
		String wake = Json.write(Json.of("type", "msg", "sender", actor));
		if (groupId != null) {
			mqtt.publish("g/" + groupId, wake);
		} else {
			for (String u : woken) for (String t : topics(u)) mqtt.publish(t, wake);
		}
	}

	/** A notice (friend, group, withdrawal, read receipt) from actor to the receivers. */
	private void notice(String actor, List<String> to, String groupId, String type, Map<String, Object> fields) {
		Map<String, Object> content = Json.of("type", type);
		content.putAll(fields);
		push(actor, to, groupId, Json.of("msgID", UUID.randomUUID().toString(), "isRepeat", false, "sendTime", now(),
				"sender", actor, "msgContent", content));
	}

	/** Stores a chat message and hands it to its receivers; returns its id. */
	private String store(String sender, List<String> receivers, String groupId, Map<String, Object> content, boolean wake) {
		String id = UUID.randomUUID().toString();
		String time = now();
		List<String> to = new ArrayList<String>(receivers);
		to.remove(sender);
		sent.put(id, Json.of("id", id, "sender", sender, "receivers", to, "groupId", groupId, "read", new LinkedHashMap<String, Object>(), "time", time));
		Map<String, Object> item = Json.of("msgID", id, "isRepeat", false, "sendTime", time, "sender", sender, "msgContent", content);
		if (wake) {
			push(sender, to, groupId, item);
		} else {
			for (String u : to) queues.computeIfAbsent(u, k -> new ArrayList<Object>()).add(item);
		}
		return id;
	}

	private Res im(Req r, String p) throws Exception {
		Map<String, Object> j = r.json;
		if (p.equals("/mchl/login")) {
			Map<String, Object> a = byLogin(r.p("loginName"));
			Res no = refuse(a, r.p("password"));
			if (no != null) {
				Map<String, Object> e = Json.obj(new String(no.body, StandardCharsets.UTF_8));
				return imFail(401, Json.str(e, "errorCode"));
			}
			String id = Json.str(a, "id");
			device(id, r.p("imei"));
			List<Object> topics = new ArrayList<Object>(topics(id));
			for (Map<String, Object> g : groups.values()) if (members(g).contains(id)) topics.add("g/" + g.get("id"));
			return imOk(Json.of("data", Json.of("id", id, "userId", id, "loginName", Json.str(a, "loginName"),
					"userName", Json.str(a, "userName"), "imageAddress", image(a), "topics", topics))).cookie("IMSESSION", session(a));
		}
		if (p.equals("/mchl/upload")) { // IMFileManager, through OkHttp: errors as non-2xx
			if (r.files.isEmpty()) return fail(400, "no file");
			Stored s = keep(r.files.get(0));
			String sha = sha(s.data);
			return ok(Json.of("id", sha, "sha", sha, "name", r.files.get(0).name, "size", s.data.length,
					"url", "https://" + r.host.replaceAll(":443$", "") + "/mchl/jsse/mchl/download?sha=" + sha));
		}
		if (p.equals("/mchl/download")) return fail(404, "no such file");
		Map<String, Object> me = user(r);
		if (me == null) return imFail(401, "not logged in");
		String my = Json.str(me, "id"), myName = Json.str(me, "userName");
		switch (p) {
		case "/mchl/logout":
			sessions.values().removeIf(my::equals);
			return imOk(Json.of());
		case "/mchl/getMsg": {
			List<Object> q = queues.remove(my);
			return imOk(Json.of("list", q == null ? new ArrayList<Object>() : q));
		}
		case "/mchl/sendMsg": {
			Map<String, Object> content = Json.map(j.get("msgContent"));
			if (content.isEmpty()) return imFail(400, "no msgContent");
			List<String> to = new ArrayList<String>();
			String gid = Json.str(j, "group_id");
			if (!gid.isEmpty()) {
				Map<String, Object> g = groups.get(gid);
				if (g == null || !members(g).contains(my)) return imFail(404, "not a member of this group");
				to.addAll(members(g));
			} else {
				for (Object o : Json.list(j.get("receivers"))) {
					if (byId(String.valueOf(o)) == null) return imFail(404, "no such user: " + o);
					to.add(String.valueOf(o));
				}
				if (to.isEmpty()) return imFail(400, "no receivers");
			}
			String id = store(my, to, gid.isEmpty() ? null : gid, content, true);
			return imOk(Json.of("virtualMsgId", id, "sendTime", Json.str(sent.get(id), "time")));
		}
		case "/mchl/msgReadStatus": {
			Map<String, List<Object>> bySender = new LinkedHashMap<String, List<Object>>();
			for (Object o : Json.list(j.get("msgIds"))) {
				Map<String, Object> m = sent.get(String.valueOf(o));
				if (m == null || !Json.list(m.get("receivers")).contains(my)) continue;
				Map<String, Object> read = Json.map(m.get("read"));
				if (!read.containsKey(my)) read.put(my, System.currentTimeMillis());
				int total = Json.list(m.get("receivers")).size();
				bySender.computeIfAbsent(Json.str(m, "sender"), k -> new ArrayList<Object>())
						.add(Json.of("virtualMsgId", m.get("id"), "unReadNumber", String.valueOf(total - read.size()), "totalNumber", String.valueOf(total)));
			}
			for (Map.Entry<String, List<Object>> e : bySender.entrySet()) {
				List<String> to = new ArrayList<String>();
				to.add(e.getKey());
				boolean group = !Json.str(j, "groupId").isEmpty();
				notice(my, to, null, group ? "MESSAGE_READ_GROUP_CHAT" : "MESSAGE_READ_SINGLE_CHAT",
						Json.of("receiverId", my, "groupId", Json.str(j, "groupId"), "msgReadNotice", e.getValue()));
			}
			return imOk(Json.of());
		}
		case "/mchl/msgReadPeopleList": {
			Map<String, Object> m = sent.get(r.p("virtualMsgId"));
			if (m == null) return imFail(404, "no such message");
			List<Object> unread = new ArrayList<Object>(), read = new ArrayList<Object>();
			Map<String, Object> rd = Json.map(m.get("read"));
			for (Object o : Json.list(m.get("receivers"))) {
				Map<String, Object> a = byId(String.valueOf(o));
				Map<String, Object> row = Json.of("userId", o, "userName", Json.str(a, "userName"), "imageAddress", image(a));
				if (rd.containsKey(o)) {
					row.put("readTime", String.valueOf(rd.get(o)));
					read.add(row);
				} else {
					unread.add(row);
				}
			}
			return imOk(Json.of("unReadList", unread, "readList", read));
		}
		case "/api/msgWithdraw": {
			Map<String, Object> m = sent.get(r.p("virtualMsgId"));
			if (m == null) return imFail(404, "no such message");
			if (!Json.str(m, "sender").equals(my)) return imFail(403, "only the sender may withdraw");
			List<String> to = new ArrayList<String>();
			for (Object o : Json.list(m.get("receivers"))) to.add(String.valueOf(o));
			String gid = m.get("groupId") == null ? null : Json.str(m, "groupId");
			sent.remove(Json.str(m, "id"));
			notice(my, to, gid, gid == null ? "MESSAGE_WITHDRAWAL_SINGLE_CHAT" : "MESSAGE_WITHDRAWAL_GROUP_CHAT",
					Json.of("msgId", m.get("id"), "senderId", my, "groupId", gid == null ? "" : gid));
			return ok(Json.of("errorCode", "0"));
		}
		case "/api/v1/friend/add": {
			String to = r.p("receiver");
			if (byId(to) == null) return imFail(404, "no such user");
			notice(my, one(to), null, "FRIEND_NOTICE", Json.of("send", my, "name", myName));
			return imOk(Json.of());
		}
		case "/api/v1/friend/agreeOrRefuse": {
			String to = r.p("receiver");
			if (byId(to) == null) return imFail(404, "no such user");
			boolean agree = "AGREE".equals(r.p("mark"));
			if (agree) {
				friends.add(my + ":" + to);
				friends.add(to + ":" + my);
			}
			notice(my, one(to), null, agree ? "FRIEND_AGREE" : "FRIEND_REFUSE", Json.of("send", my, "name", myName));
			return imOk(Json.of());
		}
		case "/api/v1/org/emp-list-name": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> a : accounts)
				if (Json.str(a, "userName").contains(r.p("un"))) l.add(Json.of("id", a.get("id"), "name", a.get("userName")));
			return imOk(Json.of("list", l));
		}
		case "/api/v1/emp/detail-emp": {
			Map<String, Object> a = byId(r.p("ln"));
			if (a == null) return imFail(404, "no such user");
			return imOk(Json.of("detail", Json.of("id", a.get("id"), "user_name", a.get("userName"), "image_address", image(a),
					"telephone", a.get("telephone"), "phone", a.get("phone"), "email", a.get("email"))));
		}
		case "/api/v1/emp/update-emp": {
			Map<String, Object> a = byId(r.p("ln").isEmpty() ? my : r.p("ln"));
			if (a == null) return imFail(404, "no such user");
			for (String k : new String[] { "phone", "telephone", "email", "signature" }) if (j.containsKey(k)) a.put(k, r.p(k));
			return imOk(Json.of());
		}
		default:
		}
		if (p.startsWith("/api/v1/chat_group/")) return group(r, p.substring("/api/v1/chat_group/".length()), me);
		return imFail(404, "no such path: /mchl/jsse" + p);
	}

	private static List<String> one(String id) {
		List<String> l = new ArrayList<String>();
		l.add(id);
		return l;
	}

	private List<Object> mems(List<String> ids) {
		List<Object> l = new ArrayList<Object>();
		for (String id : ids) l.add(Json.of("ln", id, "un", Json.str(byId(id), "userName")));
		return l;
	}

	private Res group(Req r, String op, Map<String, Object> me) {
		Map<String, Object> j = r.json;
		String my = Json.str(me, "id"), myName = Json.str(me, "userName");
		List<String> given = new ArrayList<String>();
		for (Object o : Json.list(j.get("mems"))) {
			String ln = Json.str(Json.map(o), "ln");
			if (!ln.isEmpty() && byId(ln) != null && !given.contains(ln)) given.add(ln);
		}
		switch (op) {
		case "group_list":
		case "fixGroup_search": {
			int type = r.p("type_status").isEmpty() ? 1 : toInt(r.p("type_status"));
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : groups.values()) {
				if (num(g, "type") != type) continue;
				if (op.equals("group_list") ? !members(g).contains(my) : !Json.str(g, "name").contains(r.p("groupNameKey"))) continue;
				l.add(Json.of("id", g.get("id"), "name", g.get("name"), "type", g.get("type"), "owner", g.get("owner")));
			}
			return imOk(Json.of("list", l));
		}
		case "addOrUpdate": {
			if (r.p("id").isEmpty()) {
				if (r.p("name").trim().isEmpty()) return imFail(400, "no name");
				String id = "g" + (++seq);
				List<String> all = one(my);
				for (String m : given) if (!all.contains(m)) all.add(m);
				groups.put(id, Json.of("id", id, "name", r.p("name"), "type", 2, "owner", my, "members", new ArrayList<Object>(all), "remark", ""));
				notice(my, all, null, "GROUP_ADD", Json.of("g_id", id, "groupId", id, "g_name", r.p("name"), "groupName", r.p("name"),
						"inviter_id", my, "inviter_name", myName, "name", myName, "mems", mems(all)));
				return imOk(Json.of("result", id));
			}
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null || !members(g).contains(my)) return imFail(404, "not a member of this group");
			boolean fixed = num(g, "type") == 1;
			if (j.containsKey("name") && !r.p("name").trim().isEmpty() && !r.p("name").equals(g.get("name"))) {
				g.put("name", r.p("name"));
				notice(my, members(g), null, fixed ? "FIXGROUP_UPDATE" : "GROUP_UPDATE_NAME", Json.of("g_id", g.get("id"), "groupId", g.get("id"),
						"g_name", g.get("name"), "groupName", g.get("name"), "name", myName));
			}
			if (j.containsKey("remark")) {
				g.put("remark", r.p("remark"));
				notice(my, members(g), null, "GROUP_UPDATE_REMARK", Json.of("g_id", g.get("id"), "groupId", g.get("id"),
						"g_name", g.get("name"), "remark", g.get("remark"), "g_remark", g.get("remark"), "name", myName));
			}
			return imOk(Json.of("result", g.get("id")));
		}
		case "groupDetail": {
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null) return imFail(404, "no such group");
			return imOk(Json.of("detail", Json.of("id", g.get("id"), "name", g.get("name"), "remark", g.get("remark"), "type", g.get("type"),
					"owner", g.get("owner"))));
		}
		case "groupEmpList": {
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null) return imFail(404, "no such group");
			List<Object> l = new ArrayList<Object>();
			for (String m : members(g)) {
				Map<String, Object> a = byId(m);
				l.add(Json.of("id", m, "name", Json.str(a, "userName"), "imageAddress", image(a), "job", m.equals(g.get("owner")) ? "1" : "2"));
			}
			return imOk(Json.of("list", l));
		}
		case "managerPerson": {
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null) return imFail(404, "no such group");
			List<Object> ms = Json.list(g.get("members"));
			List<String> before = members(g);
			String gid = Json.str(g, "id"), gname = Json.str(g, "name");
			boolean owner = my.equals(g.get("owner"));
			switch (r.p("tip")) {
			case "add": {
				boolean approve = "2".equals(r.p("addFlag"));
				if (!before.contains(my) || (num(g, "type") == 1 && !owner)) return imFail(403, "may not add members");
				List<String> added = new ArrayList<String>();
				for (String m : given) if (!ms.contains(m)) { ms.add(m); added.add(m); }
				if (added.isEmpty()) return imFail(400, "nobody to add");
				Map<String, Object> f = Json.of("g_id", gid, "groupId", gid, "g_name", gname, "groupName", gname, "inviter_id", my,
						"inviter_name", myName, "adminId", my, "adminName", myName, "name", myName, "mems", mems(added));
				if (approve) {
					f.put("applyPersonId", added.get(0));
					f.put("applyPersonName", Json.str(byId(added.get(0)), "userName"));
				}
				notice(my, members(g), null, num(g, "type") == 1 ? (approve ? "FIXGROUP_AGREE" : "FIXGROUP_ADD") : "GROUP_ADD", f);
				return imOk(Json.of());
			}
			case "remove":
			case "FIXGROUP_REMOVE": {
				if (!owner) return imFail(403, "only the owner may remove members");
				List<String> gone = new ArrayList<String>();
				for (String m : given) if (!m.equals(my) && ms.remove(m)) gone.add(m);
				if (gone.isEmpty()) return imFail(400, "nobody to remove");
				if (num(g, "type") == 1)
					notice(my, before, null, "FIXGROUP_REMOVE", Json.of("groupId", gid, "groupName", gname, "adminId", my, "adminName", myName, "mems", mems(gone)));
				else
					notice(my, before, null, "GROUP_REMOVE", Json.of("g_id", gid, "g_name", gname, "name", myName, "reArray", mems(gone)));
				return imOk(Json.of());
			}
			case "own": {
				if (!ms.remove(my)) return imFail(404, "not a member of this group");
				if (owner && !ms.isEmpty()) g.put("owner", ms.get(0));
				if (ms.isEmpty()) groups.remove(gid);
				notice(my, members(g), null, "GROUP_OWN", Json.of("g_id", gid, "g_name", gname, "name", myName));
				return imOk(Json.of());
			}
			default:
				return imFail(400, "unknown tip: " + r.p("tip"));
			}
		}
		case "fixGroupUpdate": {
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null) return imFail(404, "no such group");
			if (!my.equals(g.get("owner"))) return imFail(403, "only the owner may hand over");
			Map<String, Object> m = Json.map(Json.list(j.get("mems")).isEmpty() ? null : Json.list(j.get("mems")).get(0));
			if (!members(g).contains(Json.str(m, "masterId"))) return imFail(400, "the new owner is not a member");
			g.put("owner", Json.str(m, "masterId"));
			notice(my, members(g), null, "FIXGROUP_SET_ADMIN", Json.of("groupId", g.get("id"), "groupName", g.get("name"),
					"adminId", Json.str(m, "masterId"), "adminName", Json.str(m, "masterName"), "userId", Json.str(m, "masterId"),
					"userName", Json.str(m, "masterName")));
			return imOk(Json.of());
		}
		case "agreeOrRefuse": {
			Map<String, Object> g = groups.get(r.p("id"));
			if (g == null) return imFail(404, "no such group");
			boolean agree = "AGREE".equals(r.p("mark"));
			if (agree && !Json.list(g.get("members")).contains(my)) Json.list(g.get("members")).add(my);
			Map<String, Object> f = Json.of("g_id", g.get("id"), "g_name", g.get("name"), "name", g.get("name"), "inviter_id", r.p("inviter_id"),
					"inviter_name", r.p("inviter_name"), "invited_id", my, "invited_name", myName);
			notice(my, agree ? members(g) : one(r.p("inviter_id")), null, agree ? "GROUP_AGREE" : "GROUP_REFUSE", f);
			return imOk(Json.of());
		}
		case "fixGroup_joinApply": {
			Map<String, Object> g = groups.get(r.p("groupId"));
			if (g == null || num(g, "type") != 1) return imFail(404, "no such group");
			if (members(g).contains(my)) return imFail(400, "already a member");
			notice(my, one(Json.str(g, "owner")), null, "FIXGROUP_APPLY", Json.of("groupId", g.get("id"), "groupName", g.get("name"),
					"applyPersonId", my, "applyPersonName", myName, "userId", my, "userName", myName));
			return imOk(Json.of());
		}
		case "refuseApplyfixGroup": {
			Map<String, Object> g = groups.get(r.p("groupId"));
			if (g == null) return imFail(404, "no such group");
			if (!my.equals(g.get("owner"))) return imFail(403, "only the owner may refuse");
			notice(my, one(r.p("memberId")), null, "FIXGROUP_REFUSE", Json.of("groupId", g.get("id"), "groupName", g.get("name"),
					"adminId", my, "adminName", myName));
			return imOk(Json.of());
		}
		default:
			return imFail(404, "no such path: /api/v1/chat_group/" + op);
		}
	}

	/** The last SMS code sent to a number (for tests). */
	synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	synchronized String lastFeedback() {
		return feedback.isEmpty() ? "" : Json.write(feedback.get(feedback.size() - 1));
	}
}
