/*
 * Stands in for the operator's servers the app calls: sip.voip.example (provisioning
 * NEWAPV-<dealer>.php, push registration APNS/apns_regi.php, web pages), call.service.example
 * (reqCall.php over https), yp-server.example (reqNewWCYP.php, WCYP.db) and dealer.example (the
 * dealer list page). stubs/hosts maps those names to 127.0.0.1, where this server listens on port
 * 80 (http) and 443 (https, self-signed certificate from stubs/data/stubs-tls.p12) with the same
 * handlers. Every answer is computed from the request and the data files in stubs/data/.
 * HttpsURLConnection's default socket factory is set to trust that certificate, as a phone trusts
 * the real servers' certificates, so the app's own https downloads reach the stand-in.
 */
package vn.co.meldatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class StubServer {
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	/** Password of stubs/data/stubs-tls.p12 (store and key). */
	static final String KEYSTORE_PASSWORD = "stubspass";

	private static final Pattern PROVISION = Pattern.compile("/provision/NEWAPV-([A-Za-z0-9_.-]+)\\.php");
	private static final Pattern DEALER_NAME = Pattern.compile("[A-Za-z0-9_-]+");
	private static final Pattern PAGE = Pattern.compile("/mdocs/([A-Za-z0-9_-]+)\\.php");

	private static boolean started;
	private static HttpServer http;
	private static HttpsServer https;
	private static final List<Map<String, String>> PUSH_REGISTRATIONS = new ArrayList<Map<String, String>>();
	private static final List<Map<String, String>> CALL_REQUESTS = new ArrayList<Map<String, String>>();

	private StubServer() {
	}

	/**
	 * Starts both listeners once per class loader. A port that is already bound (by this server
	 * started from another Robolectric sandbox class loader of the same JVM) counts as running.
	 * Each call makes HttpsURLConnection (one for the whole JVM) trust the stand-in's certificate
	 * through this class loader's TLS provider.
	 */
	public static synchronized void start() {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException("cannot trust the stub server's certificate", e);
		}
		if (started) {
			return;
		}
		final Throwable[] failure = new Throwable[1];
		// Bound from a daemon thread: the servers' dispatcher threads inherit it and never keep
		// the JVM alive.
		Thread binder = new Thread("stub-server-start") {
			@Override
			public void run() {
				try {
					bind();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		binder.setDaemon(true);
		binder.start();
		try {
			binder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting the stub server", e);
		}
		if (failure[0] != null) {
			throw new IllegalStateException("stub server did not start", failure[0]);
		}
		started = true;
	}

	private static void bind() throws Exception {
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		Handler handler = new Handler();
		try {
			http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		} catch (BindException e) {
			http = null;
		}
		if (http != null) {
			// This server owns the ports now: the record files begin empty.
			Files.deleteIfExists(recordFile("apns").toPath());
			Files.deleteIfExists(recordFile("reqcall").toPath());
			http.createContext("/", handler);
			http.setExecutor(pool);
			http.start();
			log("http listening on " + HOST + ":" + HTTP_PORT + ", data " + dataDir());
		}
		try {
			https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
		} catch (BindException e) {
			https = null;
		}
		if (https != null) {
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", handler);
			https.setExecutor(pool);
			https.start();
			log("https listening on " + HOST + ":" + HTTPS_PORT);
		}
	}

	private static SSLContext sslContext() throws Exception {
		// Default TLS provider: inside Robolectric that is Conscrypt, whose presence keeps the JDK's
		// own TLS engine from initialising (its EC curve table fails on Conscrypt's parameters).
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(new File(dataDir(), "stubs-tls.p12"))) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A client TLS context that trusts the certificate of stubs/data/stubs-tls.p12. */
	private static SSLContext clientContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(new File(dataDir(), "stubs-tls.p12"))) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
		trusted.load(null, null);
		trusted.setCertificateEntry("stubs", ks.getCertificate(ks.aliases().nextElement()));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** stubs/data/ of the project (Maven runs tests in the project folder), or -Dstubs.data. */
	public static File dataDir() {
		String dir = System.getProperty("stubs.data");
		if (dir != null) {
			return new File(dir);
		}
		return new File(System.getProperty("user.dir"), "stubs/data");
	}

	/**
	 * Push registrations posted to /APNS/apns_regi.php since the server started, oldest first,
	 * each the posted fields (mn, dt, model, version, devtype). Read from the record file, so a
	 * test in another class loader (or JVM) sees them too.
	 */
	public static List<Map<String, String>> pushRegistrations() {
		return readRecords("apns");
	}

	/** Call requests posted to /provision/reqCall.php (key, caller, dnid, dealer), oldest first. */
	public static List<Map<String, String>> callRequests() {
		return readRecords("reqcall");
	}

	/** Lower-case hex MD5 of salt + caller, the key MyDialer.reqDial posts. */
	public static String callKey(String caller) {
		return md5Hex(reqCallSalt() + caller);
	}

	/**
	 * One file per kind for the whole machine: whichever JVM (or class loader) owns the ports
	 * writes it, and every test reads it.
	 */
	static File recordFile(String kind) {
		return new File(System.getProperty("java.io.tmpdir"), "stubs-" + kind + ".log");
	}

	private static synchronized void record(String kind, List<Map<String, String>> list, Map<String, String> fields) {
		list.add(fields);
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (line.length() > 0) {
				line.append('&');
			}
			line.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		line.append('\n');
		try {
			Files.write(recordFile(kind).toPath(), line.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized List<Map<String, String>> readRecords(String kind) {
		File f = recordFile(kind);
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		if (!f.exists()) {
			return out;
		}
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.length() > 0) {
					out.add(Collections.unmodifiableMap(parseForm(line, StandardCharsets.UTF_8)));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	static Map<String, String> parseForm(String body, Charset cs) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' is a field posted with a null value.
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, cs), URLDecoder.decode(value, cs));
		}
		return fields;
	}

	static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String reqCallSalt() {
		return loadProperties("reqcall.properties").getProperty("salt");
	}

	private static Properties loadProperties(String name) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir(), name))) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("missing stubs/data/" + name, e);
		}
		return p;
	}

	/** The data file's text without its leading '#' comment lines. */
	private static String withoutComment(File f) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean head = true;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (head && line.startsWith("#")) {
				continue;
			}
			head = false;
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	private static File dealerFile(String dealer) {
		if (dealer == null || !DEALER_NAME.matcher(dealer).matches()) {
			return null;
		}
		File f = new File(new File(dataDir(), "dealers"), dealer + ".json");
		return f.isFile() ? f : null;
	}

	private static JSONObject dealerConfig(String dealer) throws Exception {
		File f = dealerFile(dealer);
		return f == null ? null : new JSONObject(withoutComment(f));
	}

	static String json(String... keyValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(JSONObject.quote(keyValues[i])).append(':').append(JSONObject.quote(keyValues[i + 1]));
		}
		return sb.append('}').toString();
	}

	private static void log(String s) {
		System.out.println("[stubs] " + s);
	}

	static final class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				route(ex);
			} catch (Exception e) {
				log(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
				send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		}

		private void route(HttpExchange ex) throws Exception {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			log(ex.getRequestMethod() + " " + host + path);
			Matcher m = PROVISION.matcher(path);
			if (m.matches()) {
				provision(ex, m.group(1));
			} else if (path.equals("/provision/reqCall.php")) {
				reqCall(ex);
			} else if (path.equals("/provision/SBIDealer.php")) {
				dealerPage(ex);
			} else if (path.equals("/APNS/apns_regi.php")) {
				apnsRegi(ex);
			} else if (path.equals("/PS/reqNewWCYP.php")) {
				reqNewWCYP(ex);
			} else if (path.equals("/PS/WCYP.db")) {
				wcypFile(ex);
			} else if ((m = PAGE.matcher(path)).matches()) {
				page(ex, m.group(1));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}

		/** NEWAPV-<dealer>.php: the dealer's config, {"RESULT":"ERROR"} for an unknown dealer. */
		private void provision(HttpExchange ex, String dealer) throws IOException {
			form(ex);
			File f = dealerFile(dealer);
			String body = f == null ? json("RESULT", "ERROR") : withoutComment(f);
			sendJson(ex, body);
		}

		/** Records mn/dt/model/version/devtype of a C2DM registration. */
		private void apnsRegi(HttpExchange ex) throws IOException {
			Map<String, String> f = form(ex);
			if (!f.containsKey("dt") || f.get("dt").length() == 0) {
				sendJson(ex, json("RESULT", "ERROR"));
				return;
			}
			record("apns", PUSH_REGISTRATIONS, f);
			sendJson(ex, json("RESULT", "OK"));
		}

		/**
		 * Checks key = MD5(salt + caller) and answers the access number of the caller's dealer: the
		 * dealer's "AC" + first three digits of the caller if it has one, else its "AC".
		 */
		private void reqCall(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			record("reqcall", CALL_REQUESTS, f);
			String caller = f.getOrDefault("caller", "");
			String key = f.getOrDefault("key", "");
			String dnid = f.getOrDefault("dnid", "");
			JSONObject cfg = dealerConfig(f.get("dealer"));
			if (cfg == null) {
				sendJson(ex, json("response", "Unknown dealer"));
			} else if (caller.length() == 0 || !callKey(caller).equals(key)) {
				sendJson(ex, json("response", "Authentication failed"));
			} else if (dnid.length() == 0) {
				sendJson(ex, json("response", "No number to call"));
			} else {
				String ac = cfg.getString("AC");
				if (caller.length() >= 3 && cfg.has("AC" + caller.substring(0, 3))) {
					ac = cfg.getString("AC" + caller.substring(0, 3));
				}
				sendJson(ex, json("response", "OK", "AC", ac));
			}
		}

		/** reqNewWCYP.php: version and name from wcyp.properties, size of stubs/data/WCYP.db. */
		private void reqNewWCYP(HttpExchange ex) throws IOException {
			form(ex);
			File db = new File(dataDir(), "WCYP.db");
			if (!db.isFile()) {
				sendJson(ex, json("response", "ERROR"));
				return;
			}
			Properties p = loadProperties("wcyp.properties");
			sendJson(ex, json("response", "OK", "version", p.getProperty("version"),
					"name", p.getProperty("name"), "size", Long.toString(db.length())));
		}

		private void wcypFile(HttpExchange ex) throws IOException {
			File db = new File(dataDir(), "WCYP.db");
			if (!db.isFile()) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/octet-stream", Files.readAllBytes(db.toPath()));
		}

		/** The dealer list: one xpps://set/<dealer> link per config in stubs/data/dealers/. */
		private void dealerPage(HttpExchange ex) throws Exception {
			File[] files = new File(dataDir(), "dealers").listFiles((d, n) -> n.endsWith(".json"));
			if (files == null) {
				files = new File[0];
			}
			Arrays.sort(files);
			StringBuilder sb = new StringBuilder();
			sb.append("<html><head><meta charset=\"utf-8\"><title>Dealers</title></head><body><h3>Dealers</h3><ul>\n");
			for (File f : files) {
				String dealer = f.getName().substring(0, f.getName().length() - 5);
				JSONObject cfg = new JSONObject(withoutComment(f));
				sb.append("<li><a href=\"xpps://set/").append(dealer).append("\">")
						.append(escapeHtml(cfg.optString("NAME", dealer))).append("</a></li>\n");
			}
			sb.append("</ul></body></html>\n");
			send(ex, 200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}

		private void page(HttpExchange ex, String name) throws IOException {
			File f = new File(new File(dataDir(), "pages"), name + ".html");
			if (!f.isFile()) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
		}

		private static Map<String, String> form(HttpExchange ex) throws IOException {
			Charset cs = StandardCharsets.ISO_8859_1; // UrlEncodedFormEntity's default
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null) {
				Matcher m = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
				if (m.find()) {
					cs = Charset.forName(m.group(1));
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			String body = new String(bos.toByteArray(), cs);
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				body = body.length() == 0 ? query : query + "&" + body;
			}
			return parseForm(body, cs);
		}

		private static void sendJson(HttpExchange ex, String body) throws IOException {
			send(ex, 200, "application/json; charset=utf-8", body.trim().getBytes(StandardCharsets.UTF_8));
		}

		private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}

		private static String escapeHtml(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
