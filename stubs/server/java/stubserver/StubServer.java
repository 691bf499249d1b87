package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stub server: one small stand-in for the app's HTTP services (the mxm and xweb REST services, the CRM staff and
 * department service and the IM service under /mchl/jsse), answering by path whatever host name the app used,
 * plus the MQTT broker (Debian's mosquitto) it publishes push wake-ups at.
 * <p>
 * Start: {@link #main} (stubs/server/run.sh) or, from tests, {@link #start()} / {@link #stop()}.
 * System properties: stubserver.dir (folder of data.json, hosts and web/; default stubs/server),
 * stubserver.target (keystores and broker files; default target/stubserver), stubserver.https.port (443),
 * stubserver.http.port (80), stubserver.mqtt.port (16884), stubserver.mosquitto (/usr/sbin/mosquitto).
 */
public final class StubServer {
	/** Key in System properties under which the stop action of the child JVM is kept (shared by all class loaders). */
	private static final String RUNNING = "stubserver.running";

	public static final String STORE_PASSWORD = "changeit";

	private final File dir;
	private final File target;
	private HttpsServer https;
	private HttpServer http;
	private ExecutorService pool;
	private Process broker;
	private volatile Api api;

	private StubServer(File dir, File target) {
		this.dir = dir;
		this.target = target;
	}

	/** Runs broker and server in this process until it is ended (stubs/server/run.sh). */
	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(new File(System.getProperty("stubserver.dir", "stubs/server")),
				new File(System.getProperty("stubserver.target", "target/stubserver")));
		try {
			s.run();
		} catch (Exception e) {
			s.shutdown();
			throw e;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(s::shutdown));
		System.out.println("[stubserver] running; trust store " + trustStore() + " (password " + STORE_PASSWORD + ")");
		Thread.currentThread().join();
	}

	/**
	 * For tests: starts broker and server in a child JVM (its own TLS providers and clock, whatever the test JVM has
	 * installed) and waits until it answers. A second call while it runs does nothing. Its output goes to
	 * &lt;stubserver.target&gt;/server.log.
	 */
	public static synchronized void start() {
		if (System.getProperties().get(RUNNING) != null) return;
		if (listening(httpsPort()) && ready()) return; // one already runs (e.g. stubs/server/run.sh)
		File target = new File(System.getProperty("stubserver.target", "target/stubserver"));
		target.mkdirs();
		File log = new File(target, "server.log");
		try {
			String cp = classRoot();
			List<String> cmd = new ArrayList<String>();
			cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			cmd.add("-cp");
			cmd.add(cp);
			for (String k : new String[] { "stubserver.dir", "stubserver.target", "stubserver.https.port", "stubserver.http.port",
					"stubserver.mqtt.port", "stubserver.mosquitto", "stubserver.host" })
				if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
			cmd.add(StubServer.class.getName());
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
			Runnable kill = () -> {
				p.destroy();
				try {
					if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			};
			long until = System.currentTimeMillis() + 60000;
			while (!(listening(httpsPort()) && listening(httpPort()) && ready())) {
				if (!p.isAlive() || System.currentTimeMillis() > until) {
					kill.run();
					throw new IllegalStateException("stub server did not start; see " + log.getAbsolutePath());
				}
				Thread.sleep(100);
			}
			Thread hook = new Thread(kill);
			Runtime.getRuntime().addShutdownHook(hook);
			System.getProperties().put(RUNNING, (Runnable) () -> {
				kill.run();
				try {
					Runtime.getRuntime().removeShutdownHook(hook);
				} catch (IllegalStateException e) {
					// already shutting down
				}
			});
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
	}

	/** The loopback address the server, the broker and the hosts file use (stubserver.host, default 127.0.0.1). */
	static String host() {
		return System.getProperty("stubserver.host", "127.0.0.1");
	}

	/** Stops the server and broker that {@link #start()} started. */
	public static synchronized void stop() {
		Object r = System.getProperties().remove(RUNNING);
		if (r instanceof Runnable) ((Runnable) r).run();
	}

	/** Puts the server's state back to data.json (sessions, messages, groups, passwords ...), keeping it running. */
	public static void reset() {
		control("reset");
	}

	/** The last SMS verification code the server "sent" to this mobile number, or "" when none. */
	public static String lastSmsCode(String mobile) {
		return control("sms?mobile=" + mobile);
	}

	/** The last feedback the server stored, as JSON, or "" when none. */
	public static String lastFeedback() {
		return control("feedback");
	}

	/** Sets the server's clock this many milliseconds ahead of the machine's (send times it gives out). */
	public static void clock(long offsetMillis) {
		control("clock?offset=" + offsetMillis);
	}

	/** Sets one value of the seed data, e.g. set("advert.status", "ENABLE") (until the next reset). */
	public static void set(String key, String value) {
		control("set?key=" + key + "&value=" + value);
	}

	/** The trust store holding the server's certificate (for -Djavax.net.ssl.trustStore). */
	public static String trustStore() {
		return new File(System.getProperty("stubserver.target", "target/stubserver"), "trust.p12").getAbsolutePath();
	}

	private static int httpsPort() {
		return Integer.getInteger("stubserver.https.port", 443);
	}

	private static int httpPort() {
		return Integer.getInteger("stubserver.http.port", 80);
	}

	private static boolean ready() {
		try {
			control("ping");
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** One call of the test-only control path /_stub/&lt;what&gt; on the plain-HTTP port (loopback only). */
	private static String control(String what) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
					"http://" + host() + ":" + httpPort() + "/_stub/" + what).openConnection(java.net.Proxy.NO_PROXY);
			c.setRequestMethod("POST");
			c.setConnectTimeout(2000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200) throw new IOException("status " + c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(readAll(in), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException("stub server control " + what + ": " + e, e);
		}
	}

	/** The class-path root (folder or jar) this class was loaded from. */
	private static String classRoot() throws IOException {
		java.net.URL u = ClassLoader.getSystemResource(StubServer.class.getName().replace('.', '/') + ".class");
		if (u == null) u = StubServer.class.getResource("StubServer.class");
		String s = u.toString();
		try {
			if (s.startsWith("jar:")) return new File(new java.net.URI(s.substring(4, s.indexOf("!/")))).getPath();
			return new File(new java.net.URI(s)).getParentFile().getParentFile().getPath();
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private void run() throws Exception {
		target.mkdirs();
		int mqttPort = Integer.getInteger("stubserver.mqtt.port", 16884);
		startBroker(mqttPort);
		api = new Api(dir, new Mqtt(host(), mqttPort));
		makeKeys();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(target, "server.p12"))) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		// the JDK's own TLS, also where a test has put another provider (Robolectric: Conscrypt) first
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);

		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		https = HttpsServer.create(new InetSocketAddress(host(), Integer.getInteger("stubserver.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.setExecutor(pool);
		https.start();
		http = HttpServer.create(new InetSocketAddress(host(), Integer.getInteger("stubserver.http.port", 80)), 50);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		System.out.println("[stubserver] https on " + host() + ":" + https.getAddress().getPort() + ", http on " + host() + ":"
				+ http.getAddress().getPort() + ", mqtt broker on " + host() + ":" + mqttPort);
	}

	private void shutdown() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		if (broker != null) {
			broker.destroy();
			try {
				broker.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		System.out.println("[stubserver] stopped");
	}

	/** Starts mosquitto on host():port unless something already listens there. */
	private void startBroker(int port) throws Exception {
		if (listening(port)) {
			System.out.println("[stubserver] a broker already listens on " + port);
			return;
		}
		File conf = new File(target, "mosquitto.conf");
		Files.write(conf.toPath(), ("listener " + port + " " + host() + "\nallow_anonymous true\npersistence false\n")
				.getBytes(StandardCharsets.UTF_8));
		String bin = System.getProperty("stubserver.mosquitto", "/usr/sbin/mosquitto");
		if (!new File(bin).canExecute()) throw new IOException(bin + " is missing: apt-get install mosquitto");
		ProcessBuilder pb = new ProcessBuilder(bin, "-c", conf.getAbsolutePath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(target, "mosquitto.log"));
		broker = pb.start();
		for (int k = 0; k < 50 && !listening(port); k++) Thread.sleep(100);
		if (!listening(port)) throw new IOException("mosquitto did not open port " + port + " (see " + target + "/mosquitto.log)");
	}

	private static boolean listening(int port) {
		try (Socket so = new Socket()) {
			so.connect(new InetSocketAddress(host(), port), 300);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Makes server.p12 (key and certificate for every name in the hosts file) and trust.p12 with keytool, once. */
	private void makeKeys() throws Exception {
		List<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dir, "hosts").toPath(), StandardCharsets.UTF_8)) {
			String l = line.replaceAll("#.*", "").trim();
			if (l.isEmpty()) continue;
			String[] p = l.split("\\s+");
			for (int k = 1; k < p.length; k++) names.add(p[k]);
		}
		StringBuilder san = new StringBuilder();
		for (String n : names) san.append("dns:").append(n).append(',');
		san.append("ip:" + host());
		File key = new File(target, "server.p12");
		File trust = new File(target, "trust.p12");
		File sanFile = new File(target, "san.txt");
		if (key.exists() && trust.exists() && sanFile.exists()
				&& new String(Files.readAllBytes(sanFile.toPath()), StandardCharsets.UTF_8).equals(san.toString())) return;
		key.delete();
		trust.delete();
		File cer = new File(target, "server.cer");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		exec(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stubserver", "-ext", "SAN=" + san, "-keystore", key.getPath(), "-storetype", "PKCS12",
				"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		exec(keytool, "-exportcert", "-alias", "stubserver", "-keystore", key.getPath(), "-storepass", STORE_PASSWORD,
				"-rfc", "-file", cer.getPath());
		exec(keytool, "-importcert", "-noprompt", "-alias", "stubserver", "-file", cer.getPath(), "-keystore",
				trust.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
		Files.write(sanFile.toPath(), san.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void exec(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Api.Req req = new Api.Req();
		Api.Res res;
		try {
			req.method = ex.getRequestMethod().toUpperCase();
			req.host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			req.path = ex.getRequestURI().getRawPath();
			req.path = URLDecoder.decode(req.path.replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
			req.query = parseQuery(ex.getRequestURI().getRawQuery());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			req.raw = readAll(ex.getRequestBody());
			String ct = req.headers.getOrDefault("content-type", "");
			String text = new String(req.raw, StandardCharsets.UTF_8);
			if (ct.startsWith("multipart/form-data")) {
				parseMultipart(req, ct);
			} else {
				req.body = text;
				String t = text.trim();
				if (t.startsWith("{")) {
					req.json = Json.obj(t);
				} else if (!t.isEmpty() && t.contains("=") && !t.startsWith("[")) {
					req.form.putAll(parseQuery(t));
				}
			}
			String cookie = req.headers.get("cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) req.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
			if (req.path.startsWith("/_stub/") && ex.getLocalAddress().getAddress().isLoopbackAddress()) {
				res = control(req);
			} else {
				res = api.handle(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Api.Res.json(500, Json.of("status", false, "errorCode", "error", "message", String.valueOf(e)));
		}
		System.out.println("[stubserver] " + req.method + " " + req.host + req.path
				+ (req.query.isEmpty() ? "" : "?" + req.query) + " -> " + res.status);
		for (Map.Entry<String, String> h : res.headers) ex.getResponseHeaders().add(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", res.type);
		boolean head = "HEAD".equals(req.method);
		ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) out.write(res.body);
		}
	}

	/** Test-only control: ping, reset (state back to data.json), sms?mobile= (last code sent), feedback (last stored). */
	private Api.Res control(Api.Req req) throws IOException {
		switch (req.path) {
		case "/_stub/ping":
			return Api.Res.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		case "/_stub/reset":
			Api.clockOffset = 0;
			api = new Api(dir, new Mqtt(host(), Integer.getInteger("stubserver.mqtt.port", 16884)));
			return Api.Res.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		case "/_stub/clock":
			Api.clockOffset = Long.parseLong(req.query.getOrDefault("offset", "0"));
			return Api.Res.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		case "/_stub/sms": {
			String code = api.smsCode(req.query.getOrDefault("mobile", ""));
			return Api.Res.bytes("text/plain", (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
		}
		case "/_stub/feedback":
			return Api.Res.bytes("text/plain", api.lastFeedback().getBytes(StandardCharsets.UTF_8));
		case "/_stub/set":
			api.set(req.query.getOrDefault("key", ""), req.query.getOrDefault("value", ""));
			return Api.Res.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		default:
			return Api.Res.json(404, Json.of("message", "no such control"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (q == null || q.isEmpty()) return m;
		for (String p : q.split("&")) {
			int eq = p.indexOf('=');
			try {
				if (eq < 0) m.put(URLDecoder.decode(p, "UTF-8"), "");
				else m.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				m.put(p, "");
			}
		}
		return m;
	}

	/** Splits a multipart/form-data body into text fields (form) and files (files). */
	private static void parseMultipart(Api.Req req, String ct) {
		int b = ct.indexOf("boundary=");
		if (b < 0) return;
		String boundary = ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
		byte[] d = req.raw;
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(d, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 <= d.length && d[start] == '-' && d[start + 1] == '-') break;
			start += 2; // CRLF
			int headEnd = indexOf(d, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) break;
			String head = new String(d, start, headEnd - start, StandardCharsets.UTF_8);
			int next = indexOf(d, sep, headEnd + 4);
			if (next < 0) break;
			int end = next - 2; // CRLF before the boundary
			byte[] part = java.util.Arrays.copyOfRange(d, headEnd + 4, Math.max(end, headEnd + 4));
			String name = attr(head, "name");
			String file = attr(head, "filename");
			if (file != null) {
				Api.Upload u = new Api.Upload();
				u.field = name;
				u.name = file;
				u.data = part;
				req.files.add(u);
			} else if (name != null) {
				req.form.put(name, new String(part, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String a) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] d, byte[] p, int from) {
		outer:
		for (int k = Math.max(from, 0); k <= d.length - p.length; k++) {
			for (int j = 0; j < p.length; j++) if (d[k + j] != p[j]) continue outer;
			return k;
		}
		return -1;
	}
}
