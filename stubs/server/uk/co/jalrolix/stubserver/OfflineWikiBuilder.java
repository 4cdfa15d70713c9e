// Stand-in server (test code): builds the offline wiki files that downloads.example serves as
// <size>_<lang>.wiki, with sqlite-jdbc, from the same articles the stand-in Wikipedia serves, in the
// format the app reads through dBProvider_wikinews / WikiDBHandler / SuggestionProviderOffline2:
//   page      FTS3 table (_id, title), docid = _id, ids 1..n (redirect pages after the articles)
//   text      (_id INTEGER PRIMARY KEY, text BLOB): zlib (Deflater) of the UTF-8 wikitext, first byte
//             inverted (the format of dbversion >= 3; the app sets 3 after a download)
//   history   (_id autoincrement, id_visit), dbversion (version = 2, as shipped), geo (_id, lat, long)
//   android_metadata, PRAGMA user_version = 2 (the app's SQLiteOpenHelper version).
// Tier mini (200) holds the first half of the articles, the larger tiers all of them.
package uk.co.jalrolix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

final class OfflineWikiBuilder {
	static final int[] SIZES = {200, 500, 1000, 2000, 4000};

	private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

	static boolean isTier(int size) {
		for (int s : SIZES) if (s == size) return true;
		return false;
	}

	/** The file for a language and tier, built once and kept in memory. */
	byte[] file(WikiData.Site site, int size) {
		return cache.computeIfAbsent(site.lang + "_" + size, k -> build(site, size));
	}

	static List<WikiData.Article> contents(WikiData.Site site, int size) {
		List<WikiData.Article> all = site.articles;
		int n = size == 200 ? Math.max(1, (all.size() + 1) / 2) : all.size();
		return new ArrayList<>(all.subList(0, n));
	}

	private static byte[] build(WikiData.Site site, int size) {
		Path tmp = null;
		try {
			Class.forName("org.sqlite.JDBC");
			tmp = Files.createTempFile("stubserver-" + size + "_" + site.lang, ".wiki");
			Files.delete(tmp);
			List<WikiData.Article> pages = contents(site, size);
			List<WikiData.Article> redirects = new ArrayList<>();
			for (WikiData.Article a : site.byTitle.values())
				if (a.isRedirect() && pages.contains(a.redirectTarget)) redirects.add(a);
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp)) {
				c.setAutoCommit(false);
				try (Statement s = c.createStatement()) {
					s.execute("CREATE TABLE android_metadata (locale TEXT)");
					s.execute("INSERT INTO android_metadata VALUES ('" + site.lang + "')");
					s.execute("CREATE VIRTUAL TABLE page USING fts3(_id, title)");
					s.execute("CREATE TABLE text (_id INTEGER PRIMARY KEY, text BLOB)");
					s.execute("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_visit INTEGER)");
					s.execute("CREATE TABLE dbversion (version INTEGER)");
					s.execute("INSERT INTO dbversion VALUES (2)");
					s.execute("CREATE TABLE geo (_id INTEGER PRIMARY KEY, lat REAL, long REAL)");
				}
				try (PreparedStatement page = c.prepareStatement("INSERT INTO page (docid, _id, title) VALUES (?, ?, ?)");
						PreparedStatement text = c.prepareStatement("INSERT INTO text (_id, text) VALUES (?, ?)");
						PreparedStatement geo = c.prepareStatement("INSERT INTO geo (_id, lat, long) VALUES (?, ?, ?)")) {
					int id = 1;
					List<WikiData.Article> all = new ArrayList<>(pages);
					all.addAll(redirects);
					for (WikiData.Article a : all) {
						page.setInt(1, id);
						page.setInt(2, id);
						page.setString(3, a.title);
						page.executeUpdate();
						text.setInt(1, id);
						text.setBytes(2, blob(a.wikitext()));
						text.executeUpdate();
						if (!a.isRedirect() && a.lat != null) {
							geo.setInt(1, id);
							geo.setDouble(2, a.lat);
							geo.setDouble(3, a.lon);
							geo.executeUpdate();
						}
						id++;
					}
				}
				c.commit();
				c.setAutoCommit(true);
				try (Statement s = c.createStatement()) {
					s.execute("PRAGMA user_version = 2");
				}
			}
			byte[] bytes = Files.readAllBytes(tmp);
			StubServer.log("built offline wiki " + size + "_" + site.lang + ".wiki (" + bytes.length + " bytes)");
			return bytes;
		} catch (ClassNotFoundException | SQLException | IOException e) {
			throw new IllegalStateException("cannot build offline wiki " + size + "_" + site.lang + ": " + e, e);
		} finally {
			if (tmp != null) try {
				Files.deleteIfExists(tmp);
			} catch (IOException ignored) {
			}
		}
	}

	/** zlib of the text, first byte inverted. */
	static byte[] blob(String wikitext) {
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(wikitext.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) b.write(buf, 0, d.deflate(buf));
		d.end();
		byte[] out = b.toByteArray();
		out[0] = (byte) ~out[0];
		return out;
	}
}
