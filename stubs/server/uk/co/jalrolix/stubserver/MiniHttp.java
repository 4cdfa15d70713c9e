// Stand-in server (test code): the HTTP/HTTPS transport of StubServer, which stands in for Wikipedia,
// Wiktionary, Wikitravel and the app maker's *.example servers.
// A small HTTP/1.1 server on plain and TLS server sockets. com.sun.net.httpserver answers 400 to request
// lines with characters a URI may not hold, and the app sends some raw ('|' in pageids=1|2 and
// sectionprop=line|anchor|toclevel, spaces and UTF-8 in titles and news reports), so the request line is
// read leniently here: bytes as UTF-8, query parameters percent-decoded with a lenient decoder.
package uk.co.jalrolix.stubserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class MiniHttp {

	/** One request as the stand-in sees it. */
	static final class Request {
		String method;
		String target;      // request target as sent (decoded from UTF-8 bytes)
		String host;        // Host header, lower case, without port
		String rawPath;     // path part of target, not percent-decoded
		String path;        // percent-decoded path
		String rawQuery;    // part after the first '?', or "" when none
		boolean https;
		final Map<String, String> headers = new LinkedHashMap<>();
		final Map<String, String> params = new LinkedHashMap<>(); // first value of each name

		String param(String name) {
			return params.get(name);
		}

		String param(String name, String dflt) {
			String v = params.get(name);
			return v == null ? dflt : v;
		}

		boolean has(String name) {
			return params.containsKey(name);
		}

		String url() {
			return (https ? "https://" : "http://") + host + target;
		}
	}

	/** One reply. */
	static final class Response {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Response of(int status, String type, byte[] body) {
			Response r = new Response();
			r.status = status;
			r.type = type;
			r.body = body;
			return r;
		}

		static Response text(String s) {
			return of(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Response xml(String s) {
			return of(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Response json(String s) {
			return of(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Response html(int status, String s) {
			return of(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Response redirect(String location) {
			Response r = of(302, "text/html; charset=utf-8",
					("<a href=\"" + location + "\">moved</a>").getBytes(StandardCharsets.UTF_8));
			r.headers.put("Location", location);
			return r;
		}

		static Response notFound(String why) {
			return of(404, "text/plain; charset=utf-8", ("404 Not Found: " + why + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private final ServerSocket socket;
	private final boolean https;
	private final Function<Request, Response> handler;
	private final ExecutorService workers;
	private volatile boolean running = true;
	private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

	MiniHttp(String bindAddress, int port, SSLContext tls, Function<Request, Response> handler) throws IOException {
		this.https = tls != null;
		this.handler = handler;
		ServerSocket s = tls != null ? tls.getServerSocketFactory().createServerSocket() : new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port), 50);
		if (s instanceof SSLServerSocket) ((SSLServerSocket) s).setNeedClientAuth(false);
		this.socket = s;
		this.workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-" + (https ? "https" : "http"));
			t.setDaemon(true);
			return t;
		});
		Thread acceptor = new Thread(this::acceptLoop, "stubserver-accept-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		for (Socket c : open) { // kept-alive connections must not reach a stopped server
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
		workers.shutdownNow();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket c = socket.accept();
				workers.execute(() -> serve(c));
			} catch (IOException e) {
				if (running) StubServer.log("accept failed: " + e);
			} catch (RuntimeException e) { // executor shut down
				return;
			}
		}
	}

	private void serve(Socket c) {
		open.add(c);
		try (Socket s = c) {
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (running) {
				Request req = read(in);
				if (req == null) return;
				Response resp;
				try {
					resp = handler.apply(req);
				} catch (RuntimeException e) {
					StubServer.log("500 " + req.method + " " + req.url() + " : " + e);
					e.printStackTrace();
					resp = Response.of(500, "text/plain", ("500 " + e).getBytes(StandardCharsets.UTF_8));
				}
				// Connections stay open unless the request sends Connection: close, whatever its
				// HTTP version; under HTTP/1.0 rules a request without a keep-alive header ends
				// the connection.
				boolean keep = !"close".equalsIgnoreCase(req.headers.get("connection"));
				write(out, req, resp, keep);
				if (!keep) return;
			}
		} catch (SocketException e) {
			// client went away or TLS handshake refused
		} catch (IOException e) {
			// timeouts on idle keep-alive connections end here
		} finally {
			open.remove(c);
		}
	}

	private Request read(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) line = readLine(in);
		if (line == null) return null;
		Request r = new Request();
		r.https = https;
		// "GET <target, possibly with raw spaces> HTTP/1.1"
		int a = line.indexOf(' ');
		int b = line.lastIndexOf(' ');
		if (a < 0) return null;
		r.method = line.substring(0, a).toUpperCase(Locale.ROOT);
		r.target = (b > a && line.substring(b + 1).startsWith("HTTP/")) ? line.substring(a + 1, b) : line.substring(a + 1);
		String h;
		while ((h = readLine(in)) != null && !h.isEmpty()) {
			int k = h.indexOf(':');
			if (k > 0) r.headers.put(h.substring(0, k).trim().toLowerCase(Locale.ROOT), h.substring(k + 1).trim());
		}
		String len = r.headers.get("content-length");
		// Only a Content-Length body is skipped; a chunked request body, which HTTP/1.1 servers
		// are required to accept, is not handled here.
		if (len != null) { // bodies are read and dropped: every route answers GET/HEAD
			long n = Long.parseLong(len.trim());
			while (n > 0) {
				long k = in.skip(n);
				if (k <= 0) {
					if (in.read() < 0) break;
					k = 1;
				}
				n -= k;
			}
		}
		String t = r.target;
		if (t.startsWith("http://") || t.startsWith("https://")) { // absolute form
			int p = t.indexOf('/', t.indexOf("//") + 2);
			if (r.headers.get("host") == null) r.headers.put("host", t.substring(t.indexOf("//") + 2, p < 0 ? t.length() : p));
			t = p < 0 ? "/" : t.substring(p);
		}
		int f = t.indexOf('#');
		if (f >= 0) t = t.substring(0, f);
		int q = t.indexOf('?');
		r.rawPath = q < 0 ? t : t.substring(0, q);
		if (r.rawPath.isEmpty()) r.rawPath = "/";
		r.rawQuery = q < 0 ? "" : t.substring(q + 1);
		r.path = decode(r.rawPath, false);
		String host = r.headers.getOrDefault("host", "localhost").toLowerCase(Locale.ROOT);
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
		r.host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
		for (String part : r.rawQuery.split("&")) {
			if (part.isEmpty()) continue;
			int e = part.indexOf('=');
			String name = decode(e < 0 ? part : part.substring(0, e), true);
			String value = e < 0 ? "" : decode(part.substring(e + 1), true);
			r.params.putIfAbsent(name, value);
		}
		return r;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') break;
			if (c != '\r') b.write(c);
			if (b.size() > 65536) throw new IOException("line too long");
		}
		if (c < 0 && b.size() == 0) return null;
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private void write(OutputStream out, Request req, Response r, boolean keep) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		sb.append("Content-Type: ").append(r.type).append("\r\n");
		sb.append("Content-Length: ").append(r.body.length).append("\r\n");
		sb.append("Server: stubserver\r\n");
		for (Map.Entry<String, String> e : r.headers.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		sb.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(req.method)) out.write(r.body);
		out.flush();
	}

	private static String reason(int s) {
		switch (s) {
			case 200: return "OK";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			// Codes not listed get the phrase "Status", or "Server Error" from 500 up, instead of
			// the standard phrases; for example, 403 gives "Status" and 503 gives "Server Error".
			default: return s >= 500 ? "Server Error" : "Status";
		}
	}

	/** Lenient percent-decoding to UTF-8; '+' is a space in queries; a stray '%' stays as it is. */
	static String decode(String s, boolean plusIsSpace) {
		// Unlike java.net.URLDecoder, which throws on a bad escape, this copies a bad escape
		// unchanged, and bytes that are not valid UTF-8 become U+FFFD in the String constructor at
		// the end; for example, "a%zz%41" decodes to "a%zzA".
		if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0)) return s;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] raw = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			byte c = raw[i];
			if (c == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
				b.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				b.write(' ');
			} else {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}

	/** Percent-encodes a path segment or query value (UTF-8), keeping unreserved characters. */
	static String encode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
			int u = c & 0xff;
			if ((u >= 'a' && u <= 'z') || (u >= 'A' && u <= 'Z') || (u >= '0' && u <= '9') || "-_.~:(),'!*".indexOf(u) >= 0)
				sb.append((char) u);
			else
				sb.append('%').append(String.format("%02X", u));
		}
		return sb.toString();
	}

	static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<>();
		if (s == null) return out;
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				String p = s.substring(start, i).trim();
				if (!p.isEmpty()) out.add(p);
				start = i + 1;
			}
		}
		return out;
	}
}
