// Stand-in server (test code): Wikipedia (<lang>.wikipedia.org, <lang>.m.wikipedia.org), Wiktionary
// (<lang>.wiktionary.org, <lang>.m.wiktionary.org, also over https) and Wikitravel (wikitravel.org,
// m.wikitravel.org) for StubServer, computed from the data articles:
//  - api.php: action=opensearch (JSON ["q",[titles],[descriptions],[urls]] or XML SearchSuggestion),
//    action=query with list=random and prop=extracts|info|pageimages|revisions|langlinks by titles or
//    pageids (XML or JSON, MediaWiki's shapes), action=mobileview (sections with toclevel/line/anchor and
//    HTML text, XML or JSON, JSONP with callback=);
//  - pages: /wiki/<Title>, /?curid=N, /wiki?search=q (exact title: redirect, else a result page),
//    /wiki and /?<digits> (main page; the digits pick the featured article), /w/index.php, and
//    /w/load.php (the page's stylesheet and script); Wikitravel pages at /<lang>/<Title>, API at
//    /wiki/<lang>/api.php.
package uk.co.jalrolix.stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import uk.co.jalrolix.stubserver.MiniHttp.Request;
import uk.co.jalrolix.stubserver.MiniHttp.Response;
import uk.co.jalrolix.stubserver.WikiData.Article;
import uk.co.jalrolix.stubserver.WikiData.Kind;
import uk.co.jalrolix.stubserver.WikiData.Site;

final class WikiSites {
	/**
	 * Every page reports this one timestamp as its touched time, revision time and "Last edited"
	 * footer date, whereas MediaWiki gives each page its own times.
	 */
	private static final String TOUCHED = "2014-03-01T12:00:00Z";
	private static final int MAIN_PAGE_ID = 1;

	private final WikiData data;
	private final Random random;

	WikiSites(WikiData data, Random random) {
		this.data = data;
		this.random = random;
	}

	/** Where a request landed: the wiki, whether the mobile site, and the base of its paths. */
	private static final class Ctx {
		Site site;
		Request req;
		boolean mobile;
		String host;

		String pagePath(String title) {
			String t = MiniHttp.encode(title.replace(' ', '_')).replace("%2F", "/");
			return site.kind == Kind.WIKITRAVEL ? "/" + site.lang + "/" + t : "/wiki/" + t;
		}

		String scriptPath() {
			return site.kind == Kind.WIKITRAVEL ? "/wiki/" + site.lang + "/" : "/w/";
		}

		String canonicalHost() {
			switch (site.kind) {
				case WIKIPEDIA: return site.lang + ".wikipedia.org";
				case WIKTIONARY: return site.lang + ".wiktionary.org";
				default: return "wikitravel.org";
			}
		}

		String canonicalUrl(String title) {
			return "http://" + canonicalHost() + pagePath(title);
		}

		String siteName() {
			switch (site.kind) {
				case WIKIPEDIA: return "Wikipedia";
				case WIKTIONARY: return "Wiktionary";
				default: return "Wikitravel";
			}
		}
	}

	boolean serves(String host) {
		return host.endsWith(".wikipedia.org") || host.endsWith(".wiktionary.org") || host.equals("wikitravel.org")
				|| host.equals("m.wikitravel.org");
	}

	Response handle(Request r) {
		Ctx c = new Ctx();
		c.req = r;
		c.host = r.host;
		String[] labels = r.host.split("\\.");
		if (r.host.endsWith("wikitravel.org")) {
			c.mobile = r.host.startsWith("m.");
			List<String> seg = MiniHttp.split(r.path, '/');
			String lang = null;
			String rest;
			if (seg.size() >= 2 && seg.get(0).equals("wiki") && data.wikitravel.containsKey(seg.get(1))) {
				lang = seg.get(1); // /wiki/<lang>/api.php, /wiki/<lang>/index.php
				rest = "/w/" + String.join("/", seg.subList(2, seg.size()));
			} else if (!seg.isEmpty()) {
				lang = seg.get(0); // /<lang>/<Title>, /<lang>/wiki?search=
				String tail = String.join("/", seg.subList(1, seg.size()));
				rest = tail.isEmpty() || tail.equals("wiki") ? "/wiki" : "/wiki/" + tail;
			} else {
				return Response.redirect("/en/");
			}
			c.site = data.wikitravel.get(lang);
			if (c.site == null) return Response.notFound("no Wikitravel data for language " + lang);
			return route(c, rest);
		}
		if (labels.length < 3 || (labels.length == 4 && !labels[1].equals("m")) || labels.length > 4)
			return Response.notFound("unknown wiki host " + r.host);
		c.mobile = labels.length == 4;
		String lang = labels[0];
		c.site = (r.host.endsWith(".wikipedia.org") ? data.wikipedia : data.wiktionary).get(lang);
		if (c.site == null) return Response.notFound("no data for language " + lang + " on " + r.host);
		return route(c, r.path);
	}

	private Response route(Ctx c, String path) {
		Request r = c.req;
		if (path.equals("/w/api.php")) return api(c);
		if (path.equals("/w/load.php")) return load(c);
		if (path.equals("/w/index.php")) {
			if (r.has("title")) {
				if ("raw".equals(r.param("action"))) {
					Article a = find(c, r.param("title"));
					if (a == null) return Response.notFound("no page " + r.param("title"));
					return MiniHttp.Response.of(200, "text/x-wiki; charset=utf-8",
							wikitext(c, a).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				return page(c, r.param("title"));
			}
			return special(c);
		}
		if (path.startsWith("/wiki/") && path.length() > 6) return page(c, path.substring(6));
		if (path.equals("/wiki") || path.equals("/wiki/") || path.equals("/") || path.isEmpty()) return special(c);
		return Response.notFound("no such path on " + c.host + ": " + path);
	}

	/** Search, curid and main page requests on the root or /wiki. */
	private Response special(Ctx c) {
		Request r = c.req;
		if (r.has("search")) return search(c, r.param("search"));
		if (r.has("curid")) {
			Article a = byId(c, parseInt(r.param("curid"), -1));
			if (a == null) return Response.html(404, missingHtml(c, "curid=" + r.param("curid")));
			return pageResponse(c, a, null);
		}
		return pageResponse(c, mainPage(c), null);
	}

	// ---------------------------------------------------------------- pages

	private Response page(Ctx c, String rawTitle) {
		Article a = find(c, rawTitle);
		if (a == null) return Response.html(404, missingHtml(c, c.site.normalize(rawTitle)));
		return pageResponse(c, a.resolved(), a.isRedirect() ? a.title : null);
	}

	private Response pageResponse(Ctx c, Article a, String redirectedFrom) {
		return Response.html(200, pageHtml(c, a, redirectedFrom));
	}

	private Article find(Ctx c, String title) {
		if (c.site.isMainPage(title)) return mainPage(c);
		return c.site.find(title);
	}

	private Article byId(Ctx c, int id) {
		if (id == MAIN_PAGE_ID) return mainPage(c);
		return c.site.byId.get(id);
	}

	/** The main page: its featured article is picked by the number in the query, else by the date. */
	private Article mainPage(Ctx c) {
		Site s = c.site;
		// "?3114" (day of year and hour) or "?random=23?3114" on the root: the trailing number
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(?:.*\\?)?(\\d{1,15})$").matcher(c.req.rawQuery);
		// The main page is built on each request from the site's articles rather than stored as a
		// page. The featured article is the trailing query number modulo the article count, else
		// the day of year minus one: with 7 articles, "?3114" picks index 3114 % 7 = 6.
		long seed = m.matches() && !c.req.path.endsWith("api.php") ? Long.parseLong(m.group(1)) : LocalDate.now().getDayOfYear() - 1;
		Article f = s.articles.get((int) (seed % s.articles.size()));
		StringBuilder w = new StringBuilder();
		w.append("'''").append(c.siteName()).append("''' (").append(s.lang).append(")\n\n== ")
				.append(s.label("featured", "Featured")).append(" ==\n").append(WikiMarkup.sections(f.body).get(0).body)
				.append("\n\n'''[[").append(f.title).append("]]'''\n\n== ").append(s.label("more", "More")).append(" ==\n");
		for (Article a : s.articles) w.append("* [[").append(a.title).append("]]\n");
		Article main = new Article();
		main.site = s;
		main.title = s.mainPage;
		main.pageid = MAIN_PAGE_ID;
		main.body = w.toString();
		main.image = f.image;
		return main;
	}

	private String wikitext(Ctx c, Article a) {
		return a.wikitext();
	}

	private WikiMarkup.Linker linker(Ctx c) {
		return new WikiMarkup.Linker() {
			@Override
			public String href(String title) {
				if (title.startsWith("w:"))
					return "http://" + c.site.lang + ".wikipedia.org/wiki/" + MiniHttp.encode(title.substring(2).replace(' ', '_'));
				if (c.site.isMainPage(title) || c.site.find(title) != null) return c.pagePath(c.site.normalize(title));
				return null;
			}

			@Override
			public String editHref(String title) {
				return c.scriptPath() + "index.php?title=" + MiniHttp.encode(c.site.normalize(title).replace(' ', '_'))
						+ "&amp;action=edit&amp;redlink=1";
			}
		};
	}

	private String pageHtml(Ctx c, Article a, String redirectedFrom) {
		Site s = c.site;
		String skin = c.mobile ? "minerva" : "vector";
		String load = "//" + c.host + c.scriptPath() + "load.php?lang=" + s.lang + "&amp;skin=" + skin;
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html>\n<html lang=\"").append(s.lang).append("\" dir=\"ltr\"><head><meta charset=\"UTF-8\">")
				.append("<title>").append(Node.esc(a.title, false)).append(" - ").append(c.siteName()).append("</title>")
				.append("<meta name=\"viewport\" content=\"initial-scale=1.0\">")
				.append("<link rel=\"stylesheet\" href=\"").append(load).append("&amp;modules=site.styles%7Cskins.").append(skin)
				.append(".styles&amp;only=styles\">")
				.append("<script src=\"").append(load).append("&amp;modules=startup&amp;only=scripts\"></script>")
				.append("</head>\n<body class=\"mediawiki skin-").append(skin).append("\">\n")
				.append("<div id=\"mw-mf-page-center\"><div class=\"header\"><form action=\"")
				.append(s.kind == Kind.WIKITRAVEL ? "/" + s.lang + "/wiki" : "/wiki").append("\" id=\"searchbox\">")
				.append("<input name=\"search\" type=\"search\"></form></div>\n")
				.append("<div id=\"content\"><h1 id=\"firstHeading\" class=\"firstHeading\">").append(Node.esc(a.title, false))
				.append("</h1>\n");
		if (redirectedFrom != null)
			h.append("<div id=\"contentSub\">(").append(s.label("redirected", "Redirected from")).append(' ')
					.append(Node.esc(redirectedFrom, false)).append(")</div>\n");
		if (a.image != null) {
			int w = c.mobile ? 220 : 250;
			h.append("<div class=\"thumb tright\"><img src=\"").append(Images.thumbUrl(a.image, w).replace("http:", ""))
					.append("\" width=\"").append(w).append("\" height=\"").append(Images.thumbHeight(a.image, w))
					.append("\" alt=\"").append(Node.esc(a.image, true)).append("\"></div>\n");
		}
		WikiMarkup.Linker links = linker(c);
		for (WikiMarkup.Section sec : WikiMarkup.sections(wikitext(c, a))) {
			if (sec.id == 0) {
				h.append("<div class=\"content_block\">").append(WikiMarkup.html(sec.body, links, true)).append("</div>\n");
			} else {
				h.append("<h").append(sec.level).append(" class=\"section_heading\" id=\"").append(Node.esc(sec.anchor, true))
						.append("\">").append(Node.esc(sec.line, false)).append("</h").append(sec.level).append(">\n")
						.append("<div class=\"section\">").append(WikiMarkup.html(sec.body, links, true)).append("</div>\n");
			}
		}
		List<String[]> ll = langlinks(c, a);
		if (!ll.isEmpty()) {
			h.append("<div id=\"p-lang\" class=\"languageSelector\"><ul>");
			for (String[] l : ll)
				h.append("<li><a hreflang=\"").append(l[0]).append("\" href=\"").append(Node.esc(l[2], true)).append("\">")
						.append(l[0]).append(": ").append(Node.esc(l[1], false)).append("</a></li>");
			h.append("</ul></div>\n");
		}
		h.append("</div>\n<div id=\"footer\"><span id=\"mw-mf-last-modified\">Last edited ").append(TOUCHED, 0, 10)
				.append("</span> Text is available under CC BY-SA 3.0.</div></div>\n</body></html>\n");
		return h.toString();
	}

	private String missingHtml(Ctx c, String what) {
		return "<!DOCTYPE html>\n<html lang=\"" + c.site.lang + "\"><head><meta charset=\"UTF-8\"><title>"
				+ Node.esc(what, false) + " - " + c.siteName() + "</title></head><body><h1 id=\"firstHeading\">"
				+ Node.esc(what, false) + "</h1><p>" + Node.esc(c.site.label("missing", "This page does not exist."), false)
				+ "</p></body></html>\n";
	}

	private Response search(Ctx c, String q) {
		Site s = c.site;
		if (!c.req.has("fulltext")) {
			Article hit = s.isMainPage(q) ? mainPage(c) : s.findLoose(q);
			if (hit != null) return Response.redirect((c.req.https ? "https://" : "http://") + c.host + c.pagePath(hit.title));
		}
		String needle = q.toLowerCase(Locale.ROOT);
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html>\n<html lang=\"").append(s.lang).append("\"><head><meta charset=\"UTF-8\"><title>")
				.append(Node.esc(s.label("results", "Search results"), false)).append(" - ").append(c.siteName())
				.append("</title></head><body><h1 id=\"firstHeading\">").append(Node.esc(s.label("results", "Search results"), false))
				.append("</h1>\n<ul class=\"mw-search-results\">\n");
		int n = 0;
		for (Article a : s.articles) {
			String text = WikiMarkup.plain(a.body);
			if (!needle.isEmpty() && !a.title.toLowerCase(Locale.ROOT).contains(needle)
					&& !text.toLowerCase(Locale.ROOT).contains(needle)) continue;
			n++;
			h.append("<li><a href=\"").append(c.pagePath(a.title)).append("\" title=\"").append(Node.esc(a.title, true)).append("\">")
					.append(Node.esc(a.title, false)).append("</a><div class=\"searchresult\">")
					.append(Node.esc(WikiMarkup.abstractOf(a.body, 160), false)).append("</div></li>\n");
		}
		h.append("</ul>\n");
		if (n == 0) h.append("<p class=\"mw-search-nonefound\">").append(Node.esc(s.label("noresults", "No results."), false)).append("</p>\n");
		h.append("</body></html>\n");
		return Response.html(200, h.toString());
	}

	/** Stylesheet or script of a page (load.php), and the offline reader's load_php_css1.css. */
	static String css(String what, String lang, boolean dark) {
		return "/* stand-in stylesheet: " + what.replace("*/", "") + " (" + lang + ") */\n"
				+ "body { font-family: sans-serif; margin: 0 8px; line-height: 1.5;"
				+ (dark ? " background: #000; color: #fff;" : " background: #fff; color: #222;") + " }\n"
				+ "h1, h2, h3 { font-family: serif; border-bottom: 1px solid #aaa; }\n"
				+ "a { color: #0645ad; } a.new { color: #ba0000; }\n"
				+ ".thumb { float: right; margin: 0 0 8px 8px; } .geo { font-size: 80%; }\n";
	}

	private Response load(Ctx c) {
		Request r = c.req;
		String modules = r.param("modules", "");
		// Any module list is answered with the same small stylesheet, or with a tiny script when
		// only=scripts or modules=startup; ResourceLoader would serve the code of the modules
		// actually asked for.
		if ("scripts".equals(r.param("only")) || modules.equals("startup"))
			return MiniHttp.Response.of(200, "text/javascript; charset=utf-8",
					("/* stand-in script: " + modules.replace("*/", "") + " */\nwindow.RLQ = window.RLQ || [];\n"
							+ "var mwStandIn = { lang: " + Node.json(c.site.lang) + ", skin: " + Node.json(r.param("skin", "")) + " };\n")
							.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return MiniHttp.Response.of(200, "text/css; charset=utf-8",
				css(modules + " " + r.param("skin", ""), c.site.lang, false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- api.php

	private Response api(Ctx c) {
		Request r = c.req;
		String action = r.param("action", "");
		// jsonfm and xmlfm are answered as plain JSON and XML here, while MediaWiki wraps the
		// pretty-printed result in an HTML page.
		String format = r.param("format", "json").replace("fm", "");
		switch (action) {
			case "opensearch": return opensearch(c, format);
			case "query": return out(c, query(c), format);
			case "mobileview": return out(c, mobileview(c), format);
			default: return out(c, error("unknown_action", "Unrecognized value for parameter \"action\": " + action), format);
		}
	}

	private Response out(Ctx c, Node root, String format) {
		if (format.equals("xml")) return Response.xml(root.toXml());
		String json = root.toJson();
		String cb = c.req.param("callback");
		if (cb != null && cb.matches("[\\w.\\[\\]]+"))
			return MiniHttp.Response.of(200, "text/javascript; charset=utf-8",
					("/**/" + cb + "(" + json + ")").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return Response.json(json);
	}

	private static Node error(String code, String info) {
		Node api = new Node("api");
		api.add(new Node("error").attr("code", code).attr("info", info));
		return api;
	}

	private Response opensearch(Ctx c, String format) {
		Request r = c.req;
		String q = r.param("search", "");
		int limit = Math.max(1, Math.min(100, parseInt(r.param("limit"), 10)));
		// Redirects are returned unresolved unless redirects=resolve is given, in either format;
		// MediaWiki resolves them by default for formats other than JSON.
		boolean resolve = "resolve".equals(r.param("redirects"));
		String needle = c.site.normalize(q).toLowerCase(Locale.ROOT);
		List<Article> hits = new ArrayList<>();
		if (!q.trim().isEmpty()) {
			Set<String> seen = new LinkedHashSet<>();
			List<Article> candidates = new ArrayList<>(c.site.byTitle.values());
			candidates.sort((x, y) -> {
				boolean ex = x.title.equalsIgnoreCase(q.trim()), ey = y.title.equalsIgnoreCase(q.trim());
				if (ex != ey) return ex ? -1 : 1;
				return x.title.compareToIgnoreCase(y.title);
			});
			for (Article a : candidates) {
				if (!a.title.toLowerCase(Locale.ROOT).startsWith(needle)) continue;
				Article shown = resolve ? a.resolved() : a;
				if (seen.add(shown.title)) hits.add(shown);
				if (hits.size() >= limit) break;
			}
		}
		if (format.equals("xml")) {
			Node root = new Node("SearchSuggestion").attr("version", "2.0").attr("xmlns", "http://opensearch.org/searchsuggest2");
			root.add(new Node("Query").text(q));
			Node section = root.add(new Node("Section"));
			for (Article a : hits) {
				Node item = section.add(new Node("Item"));
				item.add(new Node("Text").text(a.title));
				item.add(new Node("Description").text(a.isRedirect() ? "" : WikiMarkup.abstractOf(a.body, 150)));
				item.add(new Node("Url").text(c.canonicalUrl(a.title)));
			}
			return Response.xml(root.toXml());
		}
		StringBuilder t = new StringBuilder(), d = new StringBuilder(), u = new StringBuilder();
		for (Article a : hits) {
			if (t.length() > 0) {
				t.append(',');
				d.append(',');
				u.append(',');
			}
			t.append(Node.json(a.title));
			d.append(Node.json(a.isRedirect() ? "" : WikiMarkup.abstractOf(a.body, 150)));
			u.append(Node.json(c.canonicalUrl(a.title)));
		}
		return Response.json("[" + Node.json(q) + ",[" + t + "],[" + d + "],[" + u + "]]");
	}

	private Node query(Ctx c) {
		Request r = c.req;
		Node api = new Node("api").attr("batchcomplete", "");
		Node query = api.add(new Node("query"));
		List<String> lists = MiniHttp.split(r.param("list"), '|');
		List<String> props = MiniHttp.split(r.param("prop"), '|');
		if (lists.contains("random")) {
			String lim = r.param("rnlimit", "1");
			int n = lim.equals("max") ? 10 : Math.max(1, Math.min(10, parseInt(lim, 1)));
			List<Article> pool = new ArrayList<>(c.site.articles);
			Collections.shuffle(pool, random);
			Node random = query.add(Node.list("random"));
			for (Article a : pool.subList(0, Math.min(n, pool.size())))
				random.add(new Node("page").attr("id", a.pageid).attr("ns", 0).attr("title", a.title));
		}
		for (String l : lists)
			if (!l.equals("random")) return error("unknown_list", "Unrecognized value for parameter \"list\": " + l);
		if (!r.has("titles") && !r.has("pageids")) return api;

		// resolve the asked pages
		List<Article> pages = new ArrayList<>();
		List<String> missingTitles = new ArrayList<>();
		List<Integer> missingIds = new ArrayList<>();
		boolean followRedirects = r.has("redirects");
		Node normalized = Node.list("normalized");
		Node redirects = Node.list("redirects");
		for (String t : MiniHttp.split(r.param("titles"), '|')) {
			String n = c.site.normalize(t);
			if (!n.equals(t)) normalized.add(new Node("n").attr("from", t).attr("to", n));
			Article a = find(c, n);
			if (a == null) {
				missingTitles.add(n);
				continue;
			}
			if (a.isRedirect() && followRedirects) {
				redirects.add(new Node("r").attr("from", a.title).attr("to", a.redirectTarget.title));
				a = a.redirectTarget;
			}
			if (!pages.contains(a)) pages.add(a);
		}
		for (String id : MiniHttp.split(r.param("pageids"), '|')) {
			int pid = parseInt(id, -1);
			Article a = byId(c, pid);
			if (a == null) {
				missingIds.add(pid);
				continue;
			}
			if (a.isRedirect() && followRedirects) {
				redirects.add(new Node("r").attr("from", a.title).attr("to", a.redirectTarget.title));
				a = a.redirectTarget;
			}
			if (!pages.contains(a)) pages.add(a);
		}
		if (!normalized.children.isEmpty()) query.children.add(0, normalized);
		if (!redirects.children.isEmpty()) query.add(redirects);
		Node pagesNode = query.add(Node.keyed("pages", "_idx"));
		int neg = -1;
		for (String t : missingTitles)
			pagesNode.add(new Node("page").attr("_idx", neg--).attr("ns", 0).attr("title", t).attr("missing", ""));
		for (int id : missingIds)
			pagesNode.add(new Node("page").attr("_idx", id).attr("pageid", id).attr("missing", ""));

		int exlimit = Math.max(1, Math.min(20, parseInt(r.param("exlimit", "20").replace("max", "20"), 20)));
		int extracts = 0;
		for (Article a : pages) {
			Node p = pagesNode.add(new Node("page").attr("_idx", a.pageid).attr("pageid", a.pageid)
					.attr("ns", a.title.contains(":") && a.pageid == MAIN_PAGE_ID ? 4 : 0).attr("title", a.title));
			String wikitext = a.wikitext();
			if (props.contains("info")) {
				p.attr("contentmodel", "wikitext").attr("pagelanguage", c.site.lang).attr("touched", TOUCHED)
						.attr("lastrevid", revid(a)).attr("length", wikitext.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
				if (a.isRedirect()) p.attr("redirect", "");
				if (MiniHttp.split(r.param("inprop"), '|').contains("url"))
					p.attr("fullurl", "http://" + c.host + c.pagePath(a.title)).attr("canonicalurl", c.canonicalUrl(a.title));
			}
			if (props.contains("pageimages") && a.image != null && !a.isRedirect()) {
				List<String> pi = MiniHttp.split(r.param("piprop", "thumbnail|name"), '|');
				if (pi.contains("name")) p.attr("pageimage", a.image);
				if (pi.contains("thumbnail")) {
					int w = Math.min(Images.originalSize(a.image)[0], Math.max(1, parseInt(r.param("pithumbsize"), 50)));
					p.add(new Node("thumbnail").attr("source", Images.thumbUrl(a.image, w)).attr("width", w)
							.attr("height", Images.thumbHeight(a.image, w)));
				}
				if (pi.contains("original")) {
					int[] o = Images.originalSize(a.image);
					p.add(new Node("original").attr("source", Images.originalUrl(a.image)).attr("width", o[0]).attr("height", o[1]));
				}
			}
			if (props.contains("extracts") && !a.isRedirect() && extracts < exlimit) {
				extracts++;
				String src = r.has("exintro") ? WikiMarkup.sections(wikitext).get(0).body : wikitext;
				String ex = r.has("explaintext") ? WikiMarkup.plain(src) : WikiMarkup.html(src, linker(c), false);
				int chars = parseInt(r.param("exchars"), 0);
				// exchars shortens only plain-text extracts here, cut at the exact character
				// count; TextExtracts also shortens HTML extracts.
				if (chars > 0 && ex.length() > chars && r.has("explaintext")) ex = ex.substring(0, chars) + "...";
				p.add(new Node("extract").text(ex));
			}
			if (props.contains("revisions")) {
				List<String> rv = MiniHttp.split(r.param("rvprop", "ids|timestamp|flags|comment|user"), '|');
				Node rev = new Node("rev");
				// Each page shows a single revision whose ids are derived from the page id rather
				// than read from a history. Page 12, for example, gives revid 12 * 7 + 3 = 87 and
				// parentid 86.
				if (rv.contains("ids")) rev.attr("revid", revid(a)).attr("parentid", revid(a) - 1);
				// The editor name and the empty comment are the same for every page.
				if (rv.contains("user")) rev.attr("user", "StandInEditor");
				if (rv.contains("timestamp")) rev.attr("timestamp", TOUCHED);
				if (rv.contains("comment")) rev.attr("comment", "");
				if (rv.contains("content")) rev.attr("contentformat", "text/x-wiki").attr("contentmodel", "wikitext").text(wikitext);
				p.add(Node.list("revisions")).add(rev);
			}
			if (props.contains("langlinks")) {
				List<String[]> ll = langlinks(c, a.resolved());
				if (!ll.isEmpty()) {
					Node lln = p.add(Node.list("langlinks"));
					boolean url = MiniHttp.split(r.param("llprop"), '|').contains("url");
					for (String[] l : ll) {
						Node n = lln.add(new Node("ll").attr("lang", l[0]));
						if (url) n.attr("url", l[2]);
						n.text(l[1]);
					}
				}
			}
		}
		for (String pr : props)
			if (!Set.of("info", "pageimages", "extracts", "revisions", "langlinks").contains(pr))
				api.children.add(0, new Node("warnings").add(new Node("query").text("Unrecognized value for parameter \"prop\": " + pr)));
		return api;
	}

	private static int revid(Article a) {
		return a.pageid * 7 + 3;
	}

	/** Other-language versions that exist in this data: {lang, title, url}, by language. */
	private List<String[]> langlinks(Ctx c, Article a) {
		Map<String, Site> family = c.site.kind == Kind.WIKIPEDIA ? data.wikipedia
				: c.site.kind == Kind.WIKTIONARY ? data.wiktionary : data.wikitravel;
		Set<String> langs = new TreeSet<>(a.links.keySet());
		// Unlike MediaWiki's langlinks, which lists only the links stored on the page itself, this
		// also counts an article in another language that links back to this title.
		for (Site o : family.values()) // links written only on the other side count too
			for (Article b : o.articles)
				if (c.site.lang.equals(o.lang) == false && a.title.equals(b.links.get(c.site.lang))) langs.add(o.lang);
		List<String[]> out = new ArrayList<>();
		for (String l : langs) {
			Site o = family.get(l);
			if (o == null || l.equals(c.site.lang)) continue;
			Article t = a.links.containsKey(l) ? o.find(a.links.get(l)) : null;
			if (t == null)
				for (Article b : o.articles)
					if (a.title.equals(b.links.get(c.site.lang))) t = b;
			if (t == null) continue;
			t = t.resolved();
			Ctx oc = new Ctx();
			oc.site = o;
			String url = c.site.kind == Kind.WIKITRAVEL ? "http://" + c.host + oc.pagePath(t.title)
					: "http://" + l + "." + (c.mobile ? "m." : "") + oc.canonicalHost().substring(l.length() + 1) + oc.pagePath(t.title);
			out.add(new String[] {l, t.title, url});
		}
		return out;
	}

	private Node mobileview(Ctx c) {
		Request r = c.req;
		String title = r.param("page");
		if (title == null || title.isEmpty()) return error("nopage", "The \"page\" parameter must be set.");
		Article a = find(c, title);
		if (a == null) return error("missingtitle", "The page you specified doesn't exist.");
		String redirected = null;
		if (a.isRedirect() && !"no".equals(r.param("redirect"))) {
			redirected = a.redirectTarget.title;
			a = a.redirectTarget;
		}
		List<WikiMarkup.Section> secs = WikiMarkup.sections(a.wikitext());
		Set<Integer> wanted = wantedSections(r.param("sections", "0"), secs.size());
		List<String> prop = MiniHttp.split(r.param("prop", "text|sections|normalizedtitle"), '|');
		List<String> sp = MiniHttp.split(r.param("sectionprop", "toclevel|line"), '|');
		Node api = new Node("api");
		Node mv = api.add(new Node("mobileview"));
		if (prop.contains("normalizedtitle")) mv.attr("normalizedtitle", a.title);
		if (redirected != null) mv.attr("redirected", redirected);
		Node sections = mv.add(Node.list("sections"));
		WikiMarkup.Linker links = linker(c);
		for (WikiMarkup.Section s : secs) {
			boolean text = prop.contains("text") && wanted.contains(s.id);
			if (!prop.contains("sections") && !text) continue;
			Node n = new Node("section");
			if (s.id > 0) {
				if (sp.contains("toclevel")) n.attr("toclevel", s.toclevel());
				if (sp.contains("level")) n.attr("level", s.level);
				if (sp.contains("line")) n.attr("line", s.line);
				if (sp.contains("anchor")) n.attr("anchor", s.anchor);
				if (sp.contains("index")) n.attr("index", s.id);
			}
			n.attr("id", s.id);
			if (text) {
				n.textKey = "text";
				n.text(WikiMarkup.html(s.body, links, true));
			}
			sections.add(n);
		}
		return api;
	}

	private static Set<Integer> wantedSections(String spec, int count) {
		Set<Integer> out = new TreeSet<>();
		if (spec.equals("all")) {
			for (int i = 0; i < count; i++) out.add(i);
			return out;
		}
		for (String part : MiniHttp.split(spec, '|')) {
			if (part.contains("-")) {
				int a = parseInt(part.substring(0, part.indexOf('-')), 0);
				String b = part.substring(part.indexOf('-') + 1);
				int e = b.isEmpty() ? count - 1 : parseInt(b, a);
				for (int i = a; i <= e; i++) out.add(i);
			} else if (part.equals("references")) {
				continue;
			} else {
				out.add(parseInt(part, -1));
			}
		}
		return out;
	}

	static int parseInt(String s, int dflt) {
		if (s == null) return dflt;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Every picture the pages use (upload.wikimedia.org answers only these). */
	Set<String> imageNames() {
		Set<String> out = new TreeSet<>();
		for (Map<String, Site> fam : List.of(data.wikipedia, data.wikitravel, data.wiktionary))
			for (Site s : fam.values())
				for (Article a : s.articles)
					if (a.image != null) out.add(a.image);
		return out;
	}
}
