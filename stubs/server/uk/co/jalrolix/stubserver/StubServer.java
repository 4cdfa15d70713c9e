// Stand-in server (test code) for every server the app talks to, none of which is reachable here:
// Wikipedia, Wiktionary and Wikitravel (WikiSites), the pictures of upload.wikimedia.org (Images) and the
// app maker's *.example servers (MakerServers). It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443
// (HTTPS, key from target/stub.jks, password changeit, alias stub) and routes by Host header and path;
// the names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file). Replies are computed
// from the request and the small files in stubs/server/data/. Unknown routes: 404 and a log line.
//
// start() is idempotent and starts one server per JVM, also when tests run in Robolectric's sandbox
// class loaders (the calls are handed to the copy of this class in the system class loader).
// System properties: stubserver.httpPort, stubserver.httpsPort, stubserver.keystore, stubserver.data,
// stubserver.seed (seed of java.util.Random for list=random), stubserver.verbose (log every request).
package uk.co.jalrolix.stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import uk.co.jalrolix.stubserver.MiniHttp.Request;
import uk.co.jalrolix.stubserver.MiniHttp.Response;

public final class StubServer {

	/** What the app reported to the servers, kept for tests. */
	static final class Records {
		final Map<String, String> images = new ConcurrentHashMap<>();      // "<iso>/<article id>" -> image URL
		final Map<String, Integer> friends = new LinkedHashMap<>();        // user id -> friends brought
		final Map<String, String> referredBy = new ConcurrentHashMap<>();  // user id -> referrer id
		final List<String> newsReports = Collections.synchronizedList(new ArrayList<>());
		final List<String> gclids = Collections.synchronizedList(new ArrayList<>());
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	}

	private static MiniHttp http;
	private static MiniHttp https;
	private static Records records;
	private static boolean verbose;

	private StubServer() {
	}

	// ---------------------------------------------------------------- lifecycle

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		Class<?> home = home();
		if (home != null) {
			call(home, "start");
			return;
		}
		if (http != null) return;
		verbose = Boolean.getBoolean("stubserver.verbose");
		Path dataDir = dataDir();
		WikiData data;
		try {
			data = WikiData.load(dataDir);
		} catch (IOException e) {
			throw new UncheckedIOException("stub server: cannot read data in " + dataDir, e);
		}
		Records rec = new Records();
		String seed = System.getProperty("stubserver.seed");
		Random random = seed != null ? new Random(Long.parseLong(seed)) : new Random();
		WikiSites wikis = new WikiSites(data, random);
		MakerServers maker = new MakerServers(data, rec);
		Set<String> images = wikis.imageNames();
		java.util.function.Function<Request, Response> handler = r -> {
			Response resp = route(r, wikis, maker, images);
			String line = r.method + " " + r.url() + " -> " + resp.status;
			rec.requests.add(line);
			if (verbose || resp.status >= 400) log(line + (resp.status >= 400 ? " (" + firstLine(resp) + ")" : ""));
			return resp;
		};
		int httpPort = Integer.getInteger("stubserver.httpPort", 80);
		int httpsPort = Integer.getInteger("stubserver.httpsPort", 443);
		MiniHttp plain;
		try {
			plain = new MiniHttp("127.0.0.1", httpPort, null, handler);
		} catch (IOException e) {
			throw new UncheckedIOException("stub server: cannot listen on 127.0.0.1:" + httpPort, e);
		}
		MiniHttp tls = null;
		Path ks = Paths.get(System.getProperty("stubserver.keystore", "target/stub.jks"));
		if (Files.isRegularFile(ks)) {
			try {
				tls = new MiniHttp("127.0.0.1", httpsPort, tls(ks), handler);
			} catch (Exception e) {
				plain.stop();
				throw new IllegalStateException("stub server: cannot listen with TLS on 127.0.0.1:" + httpsPort + ": " + e, e);
			}
		} else {
			log("no keystore at " + ks.toAbsolutePath() + ": HTTPS (ssl.newsfeed.example, ssl.news-reports.example, data.notify.example, config.example, "
					+ "downloads.example, <lang>.m.wiktionary.org) is not served");
		}
		http = plain;
		https = tls;
		records = rec;
		log("listening on 127.0.0.1:" + httpPort + (tls != null ? " and 127.0.0.1:" + httpsPort + " (TLS)" : "")
				+ ", data " + dataDir + ", wikis " + data.wikipedia.keySet());
	}

	/** Stops the server (if this JVM started one). */
	public static synchronized void stop() {
		Class<?> home = home();
		if (home != null) {
			call(home, "stop");
			return;
		}
		if (http != null) http.stop();
		if (https != null) https.stop();
		if (http != null) log("stopped");
		http = null;
		https = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		log("running; stop with Ctrl-C");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- what tests can read

	/** Images reported by the app to geo.example: "<iso>/<article id>" -> image URL. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> reportedImages() {
		Class<?> home = home();
		if (home != null) return (Map<String, String>) call(home, "reportedImages");
		return records == null ? Collections.emptyMap() : new LinkedHashMap<>(records.images);
	}

	/** Friends the tell-a-friend server counted for a user id (0 for an unknown id). */
	public static int tellAFriendCount(String userId) {
		Class<?> home = home();
		if (home != null) return (Integer) call(home, "tellAFriendCount", userId);
		if (records == null) return 0;
		synchronized (records.friends) {
			return records.friends.getOrDefault(userId, 0);
		}
	}

	/** Reports received by the news servers (bad newspaper URLs, user-added newspapers), in order. */
	@SuppressWarnings("unchecked")
	public static List<String> newsReports() {
		Class<?> home = home();
		if (home != null) return (List<String>) call(home, "newsReports");
		return records == null ? Collections.emptyList() : copy(records.newsReports);
	}

	/** Ad click ids reported to data.example/gclid/gclid.php, in order. */
	@SuppressWarnings("unchecked")
	public static List<String> reportedGclids() {
		Class<?> home = home();
		if (home != null) return (List<String>) call(home, "reportedGclids");
		return records == null ? Collections.emptyList() : copy(records.gclids);
	}

	/** Every request served, as "GET http://host/path?query -> status", in order. */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		Class<?> home = home();
		if (home != null) return (List<String>) call(home, "requests");
		return records == null ? Collections.emptyList() : copy(records.requests);
	}

	private static List<String> copy(List<String> l) {
		synchronized (l) {
			return new ArrayList<>(l);
		}
	}

	// ---------------------------------------------------------------- internals

	private static Response route(Request r, WikiSites wikis, MakerServers maker, Set<String> images) {
		if (!r.method.equals("GET") && !r.method.equals("HEAD") && !r.method.equals("POST"))
			return Response.of(405, "text/plain", "405 method not allowed\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		if (wikis.serves(r.host)) {
			Response resp = wikis.handle(r);
			// as MediaWiki: an anonymous cross-site call (the app's file:// pages) is allowed when it asks with origin=*
			if ("*".equals(r.param("origin"))) resp.headers.putIfAbsent("Access-Control-Allow-Origin", "*");
			return resp;
		}
		if (maker.serves(r.host)) return maker.handle(r);
		if (r.host.equals(Images.HOST)) {
			byte[] png = r.path.endsWith(".png") ? Images.render(r.path, images) : null;
			return png != null ? Response.of(200, "image/png", png) : Response.notFound("no picture " + r.path);
		}
		return Response.notFound("no stand-in for host " + r.host);
	}

	private static SSLContext tls(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		char[] pw = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static Path dataDir() {
		String p = System.getProperty("stubserver.data");
		if (p != null) return Paths.get(p);
		for (Path d = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); d != null; d = d.getParent()) {
			Path c = d.resolve("stubs/server/data");
			if (Files.isDirectory(c)) return c;
		}
		try { // from target/test-classes up to the project
			Path d = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; d != null; d = d.getParent())
				if (Files.isDirectory(d.resolve("stubs/server/data"))) return d.resolve("stubs/server/data");
		} catch (Exception ignored) {
		}
		return Paths.get("stubs/server/data");
	}

	/** The copy of this class in the system class loader, when this one was loaded by another loader. */
	private static Class<?> home() {
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (StubServer.class.getClassLoader() == sys) return null;
		try {
			Class<?> c = Class.forName(StubServer.class.getName(), true, sys);
			return c == StubServer.class ? null : c;
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static Object call(Class<?> home, String name, Object... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
			Method m = home.getMethod(name, types);
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			throw new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String firstLine(Response r) {
		String s = new String(r.body, 0, Math.min(r.body.length, 200), java.nio.charset.StandardCharsets.UTF_8);
		int nl = s.indexOf('\n');
		return nl >= 0 ? s.substring(0, nl) : s;
	}

	static void log(String s) {
		System.out.println("[stubserver] " + s);
	}
}
