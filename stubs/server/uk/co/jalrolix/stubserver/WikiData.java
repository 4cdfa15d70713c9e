// Stand-in server (test code): the data StubServer serves, read from the small files in
// stubs/server/data/: articles per language (Wikipedia, Wikitravel, offline wikis), Wiktionary words,
// newspapers, the offline-wiki catalogue and the notifications. Each wiki is a Site of Articles.
package uk.co.jalrolix.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class WikiData {

	enum Kind { WIKIPEDIA, WIKTIONARY, WIKITRAVEL }

	static final class Article {
		Site site;
		String title;
		int pageid;
		Double lat, lon;
		String image;
		final Map<String, String> links = new TreeMap<>(); // lang -> title, as written in the data
		final List<String> redirects = new ArrayList<>();
		String travel;
		String body;              // wikitext as in the data
		Article redirectTarget;   // set for redirect pages

		boolean isRedirect() {
			return redirectTarget != null;
		}

		/** The wikitext the wiki stores: the data, plus a Coord template when the page has coordinates. */
		String wikitext() {
			if (isRedirect()) return "#REDIRECT [[" + redirectTarget.title + "]]";
			if (lat != null && site.kind == Kind.WIKIPEDIA)
				return body + "\n\n{{Coord|" + fmt(Math.abs(lat)) + "|" + (lat >= 0 ? "N" : "S") + "|"
						+ fmt(Math.abs(lon)) + "|" + (lon >= 0 ? "E" : "W") + "|display=title}}";
			return body;
		}

		Article resolved() {
			return isRedirect() ? redirectTarget : this;
		}
	}

	static final class Site {
		final Kind kind;
		final String lang;
		String mainPage = "Main Page";
		final Map<String, String> labels = new LinkedHashMap<>();
		final List<Article> articles = new ArrayList<>();      // content pages, in file order
		final Map<String, Article> byTitle = new LinkedHashMap<>(); // normalized title -> page (incl. redirects)
		final Map<Integer, Article> byId = new LinkedHashMap<>();

		Site(Kind kind, String lang) {
			this.kind = kind;
			this.lang = lang;
		}

		String label(String key, String dflt) {
			return labels.getOrDefault(key, dflt);
		}

		/** MediaWiki title normalization: '_' is ' ', first letter upper case (not on Wiktionary). */
		String normalize(String t) {
			if (t == null) return "";
			String s = t.replace('_', ' ').replaceAll("\\s+", " ").trim();
			if (s.matches(".*%[0-9A-Fa-f]{2}.*")) s = MiniHttp.decode(s, false).replace('_', ' ').trim();
			if (!s.isEmpty() && kind != Kind.WIKTIONARY)
				s = s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT) + s.substring(s.offsetByCodePoints(0, 1));
			return s;
		}

		Article find(String title) {
			return byTitle.get(normalize(title));
		}

		/** Exact title first, then ignoring case (used by the search "go" feature). */
		Article findLoose(String title) {
			Article a = find(title);
			if (a != null) return a;
			String n = normalize(title).toLowerCase(Locale.ROOT);
			for (Map.Entry<String, Article> e : byTitle.entrySet())
				if (e.getKey().toLowerCase(Locale.ROOT).equals(n)) return e.getValue();
			return null;
		}

		boolean isMainPage(String title) {
			String n = normalize(title);
			// "Main Page" and "Main page" (ignoring case) count as the main page whatever the
			// site's mainpage setting is. MediaWiki matches only the wiki's configured main page
			// title.
			return n.equalsIgnoreCase(normalize(mainPage)) || n.equalsIgnoreCase("Main Page")
					|| n.equalsIgnoreCase("Main page");
		}

		void add(Article a) {
			a.site = this;
			articles.add(a);
			byTitle.put(normalize(a.title), a);
			byId.put(a.pageid, a);
		}

		void addRedirect(String from, Article to, int pageid) {
			Article r = new Article();
			r.site = this;
			r.title = normalize(from);
			r.pageid = pageid;
			r.redirectTarget = to;
			byTitle.putIfAbsent(r.title, r);
			byId.put(pageid, r);
		}
	}

	static final class Paper {
		String iso, name, url, desktopUrl;
		int rank;
	}

	static final class Country {
		String iso, name;
		int version;
		final List<Paper> papers = new ArrayList<>();
	}

	static final class CatalogueRow {
		String lang, name;
		int sizeMb, version, narticles;
	}

	static final class Notification {
		int id;
		String audience = "all", type = "", action = "";
		final Map<String, String> texts = new LinkedHashMap<>();
	}

	final Map<String, Site> wikipedia = new TreeMap<>();
	final Map<String, Site> wiktionary = new TreeMap<>();
	final Map<String, Site> wikitravel = new TreeMap<>();
	final Map<String, Country> countries = new LinkedHashMap<>();
	final List<CatalogueRow> catalogue = new ArrayList<>();
	String dbloc = "https://downloads.example/";
	final List<Notification> notifications = new ArrayList<>();

	static WikiData load(Path dir) throws IOException {
		WikiData d = new WikiData();
		List<Path> files = new ArrayList<>();
		try (var s = Files.list(dir)) {
			s.filter(p -> p.getFileName().toString().matches("articles_[a-z]+\\.txt")).sorted().forEach(files::add);
		}
		for (Path p : files) {
			String lang = p.getFileName().toString().replaceAll("articles_([a-z]+)\\.txt", "$1");
			d.loadArticles(lang, lines(p));
		}
		d.loadWiktionary(lines(dir.resolve("wiktionary.txt")));
		d.loadNewspapers(lines(dir.resolve("newspapers.txt")));
		d.loadCatalogue(lines(dir.resolve("catalogue.txt")));
		d.loadNotifications(lines(dir.resolve("notifications.txt")));
		return d;
	}

	private static List<String> lines(Path p) throws IOException {
		return Files.readAllLines(p, StandardCharsets.UTF_8);
	}

	private void loadArticles(String lang, List<String> lines) {
		Site wp = new Site(Kind.WIKIPEDIA, lang);
		Site wt = new Site(Kind.WIKITRAVEL, lang);
		wt.mainPage = "Main Page";
		Article cur = null;
		StringBuilder text = null;
		List<Article> all = new ArrayList<>();
		for (String l : lines) {
			if (l.startsWith("### ")) {
				if (cur != null) cur.body = text.toString().trim();
				cur = new Article();
				cur.title = l.substring(4).trim();
				text = null;
				all.add(cur);
				continue;
			}
			if (cur == null) { // site settings
				if (l.startsWith("#") || !l.contains(":")) continue;
				String k = l.substring(0, l.indexOf(':')).trim(), v = l.substring(l.indexOf(':') + 1).trim();
				if (k.equals("mainpage")) wp.mainPage = v;
				else if (k.startsWith("label.")) {
					wp.labels.put(k.substring(6), v);
					wt.labels.put(k.substring(6), v);
				}
				continue;
			}
			if (text != null) {
				text.append(l).append('\n');
				continue;
			}
			if (l.trim().equals("wikitext:")) {
				text = new StringBuilder();
				continue;
			}
			int c = l.indexOf(':');
			if (c < 0) continue;
			String k = l.substring(0, c).trim(), v = l.substring(c + 1).trim();
			switch (k) {
				case "pageid": cur.pageid = Integer.parseInt(v); break;
				case "coord": {
					String[] ll = v.split("\\s+");
					cur.lat = Double.parseDouble(ll[0]);
					cur.lon = Double.parseDouble(ll[1]);
					break;
				}
				case "image": cur.image = v; break;
				case "links":
					for (String p : v.split(";")) {
						int e = p.indexOf('=');
						if (e > 0) cur.links.put(p.substring(0, e).trim(), p.substring(e + 1).trim());
					}
					break;
				case "redirects":
					for (String p : v.split(";")) if (!p.trim().isEmpty()) cur.redirects.add(p.trim());
					break;
				case "travel": cur.travel = v; break;
				default: StubServer.log("articles_" + lang + ": unknown field " + k);
			}
		}
		if (cur != null && text != null) cur.body = text.toString().trim();
		int redirectId = 900000;
		for (Article a : all) {
			wp.add(a);
			for (String r : a.redirects) wp.addRedirect(r, a, redirectId++);
		}
		int travelId = 500;
		for (Article a : all) {
			if (a.travel == null) continue;
			Article t = new Article();
			t.title = a.title;
			t.pageid = travelId++;
			t.lat = a.lat;
			t.lon = a.lon;
			t.image = a.image;
			t.links.putAll(a.links);
			t.body = a.travel + "\n\n== Understand ==\n" + WikiMarkup.abstractOf(a.body, 300)
					+ "\n\n== See also ==\n* [[w:" + a.title + "|Wikipedia]]";
			wt.add(t);
		}
		wikipedia.put(lang, wp);
		if (!wt.articles.isEmpty()) wikitravel.put(lang, wt);
	}

	private void loadWiktionary(List<String> lines) {
		Map<String, String> headings = new LinkedHashMap<>();
		int id = 100000;
		for (String l : lines) {
			if (l.startsWith("#") || l.isBlank()) continue;
			if (l.startsWith("@")) {
				String[] p = l.substring(1).split("\\s+", 2);
				headings.put(p[0], p[1]);
				continue;
			}
			String[] f = l.split("\\|", 4);
			if (f.length < 4) continue;
			Site s = wiktionary.computeIfAbsent(f[0], k -> {
				Site n = new Site(Kind.WIKTIONARY, k);
				n.mainPage = "Wiktionary:Main Page";
				return n;
			});
			Article a = new Article();
			a.title = f[1];
			a.pageid = id++;
			a.body = "== " + headings.getOrDefault(f[0], f[0]) + " ==\n=== " + f[2] + " ===\n'''" + f[1] + "'''\n# " + f[3];
			s.add(a);
		}
		// the same spelling in another wiktionary is its language link, as on Wiktionary
		for (Site s : wiktionary.values())
			for (Article a : s.articles)
				for (Site o : wiktionary.values())
					if (o != s && o.find(a.title) != null) a.links.put(o.lang, a.title);
	}

	private void loadNewspapers(List<String> lines) {
		for (String l : lines) {
			if (l.startsWith("#") || l.isBlank()) continue;
			String[] f = l.split("\\|");
			if (f[0].equals("country") && f.length >= 4) {
				Country c = new Country();
				c.iso = f[1];
				c.name = f[2];
				c.version = Integer.parseInt(f[3].trim());
				countries.put(c.iso, c);
			} else if (f[0].equals("paper") && f.length >= 6) {
				Paper p = new Paper();
				p.iso = f[1];
				p.name = f[2];
				p.url = f[3];
				p.desktopUrl = f[4].equals("-") ? null : f[4];
				p.rank = Integer.parseInt(f[5].trim());
				Country c = countries.get(p.iso);
				if (c != null) c.papers.add(p);
				else StubServer.log("newspapers.txt: paper before its country " + l);
			}
		}
	}

	private void loadCatalogue(List<String> lines) {
		for (String l : lines) {
			if (l.startsWith("#") || l.isBlank()) continue;
			if (l.startsWith("dbloc:")) {
				dbloc = l.substring(6).trim();
				continue;
			}
			String[] f = l.split("\\|");
			if (f.length < 5) continue;
			CatalogueRow r = new CatalogueRow();
			r.lang = f[0];
			r.name = f[1];
			r.sizeMb = Integer.parseInt(f[2].trim());
			r.version = Integer.parseInt(f[3].trim());
			r.narticles = Integer.parseInt(f[4].trim());
			if (!wikipedia.containsKey(r.lang)) StubServer.log("catalogue.txt: no articles for language " + r.lang);
			catalogue.add(r);
		}
	}

	private void loadNotifications(List<String> lines) {
		Notification cur = null;
		for (String l : lines) {
			if (l.startsWith("#") || l.isBlank()) continue;
			String k = l.contains(" ") ? l.substring(0, l.indexOf(' ')) : l;
			String v = l.contains(" ") ? l.substring(l.indexOf(' ') + 1).trim() : "";
			if (k.equals("notif")) {
				cur = new Notification();
				cur.id = Integer.parseInt(v);
				notifications.add(cur);
			} else if (cur == null) {
				continue;
			} else if (k.equals("for")) {
				cur.audience = v;
			} else if (k.equals("type")) {
				cur.type = v;
			} else if (k.equals("action")) {
				cur.action = v;
			} else if (k.startsWith("text.")) {
				cur.texts.put(k.substring(5), v);
			}
		}
	}

	int catalogueVersion() {
		int v = 0;
		for (CatalogueRow r : catalogue) v = Math.max(v, r.version);
		return v;
	}

	static String fmt(double d) {
		String s = String.format(Locale.US, "%.4f", d);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}
}
