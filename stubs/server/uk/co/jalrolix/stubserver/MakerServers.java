// Stand-in server (test code): the app maker's *.example servers for StubServer, computed from the data
// files and from what the app reported earlier (kept in memory):
//  config.example        /dbloc (base URL of the wiki files + "\n"), /load_php_css1.css
//  downloads.example     .../<size>_<lang>.wiki (SQLite, OfflineWikiBuilder), /purchase_wrap.txt, *.css
//  3gen.wikiapp.example, updates.example, lists.example   /purchase_wrap.txt (the catalogue: '#'-separated
//                        SQL for purchasetable_download, ending "#444")
//  data.notify.example   /notifications/n.php (notification XML for the user's language and hasoffline)
//  geo.poiserver.example /maps/poinearme_wikitotal.php (nearest articles, XML <root><p>...)
//  geo.example           /maps/inserturlimage.php (records the image URL; later POI replies carry it)
//  ssl.newsfeed.example  /news_test/news.php, news_update.php (newspapers as SQL), news_bug.php ("ok")
//  data.newsfeed.example /news_test/news_dbversion.php (list version of the country)
//  ssl.news-reports.example /news_test/news_user.php ("ok")
//  data.provider.example /recoverdb/WikiTotalRecoverDb.php (always refuses: <sku>no_recover</sku>)
//  data.example          /tellafriend/tellafriend.php (user ids, friends brought), /gclid/gclid.php ("ok")
//  share.example         /p.php?id=N (the share landing page)
package uk.co.jalrolix.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.jalrolix.stubserver.MiniHttp.Request;
import uk.co.jalrolix.stubserver.MiniHttp.Response;
import uk.co.jalrolix.stubserver.WikiData.Article;

final class MakerServers {
	static final String[] HOSTS = {"config.example", "downloads.example", "3gen.wikiapp.example", "updates.example",
			"lists.example", "data.notify.example", "geo.example", "geo.poiserver.example", "data.newsfeed.example",
			"ssl.newsfeed.example", "ssl.news-reports.example", "data.provider.example", "data.example", "share.example"};

	/** Country code digits of news.php (the two digits newslist.country2code hides in 12). */
	private static final String NEWS_CODES = "AR19 AU21 BE29 BR30 CA38 CZ41 CL48 DK50 DE54 ES59 FR61 HK67 IN70 ID71 IE74"
			+ " IT77 MY81 MX83 NL85 NO88 AT91 PL92 RU93 CH45 SE66 TR12 GB96 US16 UA75 TH51 KR35 CN84 JP99";
	private static final Pattern WIKI_FILE = Pattern.compile("(?:^|/)(\\d+)_([a-z]+)\\.wiki$");

	private final WikiData data;
	private final OfflineWikiBuilder wikis = new OfflineWikiBuilder();
	private final StubServer.Records records;

	MakerServers(WikiData data, StubServer.Records records) {
		this.data = data;
		this.records = records;
	}

	boolean serves(String host) {
		for (String h : HOSTS) if (h.equals(host)) return true;
		return false;
	}

	Response handle(Request r) {
		String p = r.path;
		switch (r.host) {
			case "config.example":
				if (p.equals("/dbloc")) return Response.text(data.dbloc + "\n");
				if (p.endsWith(".css")) return css(p);
				break;
			case "downloads.example": {
				if (p.equals("/purchase_wrap.txt")) return Response.text(catalogueSql());
				if (p.endsWith(".css")) return css(p);
				Matcher m = WIKI_FILE.matcher(p);
				if (m.find()) return wikiFile(Integer.parseInt(m.group(1)), m.group(2));
				break;
			}
			case "3gen.wikiapp.example":
			case "updates.example":
			case "lists.example":
				if (p.equals("/purchase_wrap.txt")) return Response.text(catalogueSql());
				break;
			case "data.notify.example":
				if (p.equals("/notifications/n.php")) return notification(r);
				break;
			case "geo.poiserver.example":
				if (p.equals("/maps/poinearme_wikitotal.php")) return poi(r);
				break;
			case "geo.example":
				if (p.equals("/maps/inserturlimage.php")) return insertUrlImage(r);
				break;
			case "ssl.newsfeed.example":
				if (p.equals("/news_test/news.php")) return news(r, false);
				if (p.equals("/news_test/news_update.php")) return news(r, true);
				if (p.equals("/news_test/news_bug.php")) {
					records.newsReports.add("bug url=" + r.param("url", "") + " comment=" + r.param("comment", ""));
					return Response.text("ok");
				}
				break;
			case "data.newsfeed.example":
				if (p.equals("/news_test/news_dbversion.php")) {
					WikiData.Country c = data.countries.get(r.param("country", "").toUpperCase(Locale.ROOT));
					return Response.text(c == null ? "error: no newspapers for country " + r.param("country", "") : String.valueOf(c.version));
				}
				break;
			case "ssl.news-reports.example":
				if (p.equals("/news_test/news_user.php")) {
					records.newsReports.add("user url=" + r.param("url", "") + " name=" + r.param("name", "") + " country=" + r.param("country", ""));
					return Response.text("ok");
				}
				break;
			case "data.provider.example":
				if (p.equals("/recoverdb/WikiTotalRecoverDb.php")) {
					// order ids are checked against purchases, which nobody can make here: always refused
					return Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recover><orderid>"
							+ noAmp(r.param("orderid", "")) + "</orderid><sku>no_recover</sku></recover>\n");
				}
				break;
			case "data.example":
				if (p.equals("/tellafriend/tellafriend.php")) return tellAFriend(r);
				if (p.equals("/gclid/gclid.php")) {
					records.gclids.add(r.param("gclid", ""));
					return Response.text("ok");
				}
				break;
			case "share.example":
				if (p.equals("/p.php")) {
					String id = r.param("id", "").replaceAll("\\D", "");
					String store = "https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp&amp;referrer=utm_source%3Did"
							+ id + "%26utm_medium%3Dshare%26utm_campaign%3Dtellafriend";
					return Response.html(200, "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Wiki</title></head><body>"
							+ "<h1>Wikipedia reader</h1><p><a href=\"" + store + "\">Get the app</a></p></body></html>\n");
				}
				break;
			default:
		}
		return Response.notFound("no such path on " + r.host + ": " + p);
	}

	// ------------------------------------------------------------ offline wikis and the catalogue

	private Response css(String path) {
		return Response.of(200, "text/css; charset=utf-8",
				WikiSites.css(path, "all", false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private Response wikiFile(int size, String lang) {
		WikiData.Site site = data.wikipedia.get(lang);
		if (site == null || !OfflineWikiBuilder.isTier(size)) return Response.notFound("no wiki file " + size + "_" + lang + ".wiki");
		Response resp = Response.of(200, "application/x-sqlite3", wikis.file(site, size));
		resp.headers.put("Content-Disposition", "attachment; filename=\"" + size + "_" + lang + ".wiki\"");
		return resp;
	}

	/** DELETE, then one INSERT per catalogue row, '#'-separated, with the "#444" end marker. */
	String catalogueSql() {
		StringBuilder sb = new StringBuilder("DELETE FROM purchasetable_download");
		for (WikiData.CatalogueRow c : data.catalogue)
			sb.append("#INSERT INTO purchasetable_download (lang, size, name, version, narticles) VALUES (")
					.append(sql(c.lang)).append(", ").append(c.sizeMb).append(", ").append(sql(c.name)).append(", ")
					.append(c.version).append(", ").append(c.narticles).append(')');
		return sb.append("#444\n").toString();
	}

	// ------------------------------------------------------------ notifications

	private Response notification(Request r) {
		String hl = r.param("hl", "en");
		String prefs = r.param("prefs", "hasoffline=0").trim();
		WikiData.Notification best = null;
		for (WikiData.Notification n : data.notifications)
			if ((n.audience.equals("all") || n.audience.equals(prefs) || n.audience.equals("hl=" + hl)) && (best == null || n.id > best.id)) best = n;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notifications>");
		if (best != null) {
			String text = best.texts.getOrDefault(hl, best.texts.get("en"));
			String action = best.action.replace("{catalogue}", String.valueOf(data.catalogueVersion()));
			x.append("<notif><id>").append(best.id).append("</id><text>").append(noAmp(text)).append("</text><action type=\"")
					.append(noAmp(best.type)).append("\">").append(noAmp(action)).append("</action></notif>");
		}
		return Response.xml(x.append("</notifications>\n").toString());
	}

	/**
	 * The app turns every '&' of these replies into "&amp;" before parsing, so they carry no entity:
	 * '&' is left for the app, and the characters that would need one are replaced.
	 */
	private static String noAmp(String s) {
		return s == null ? "" : s.replace('<', '(').replace('>', ')').replace('"', '\'');
	}

	// ------------------------------------------------------------ geo

	private Response poi(Request r) {
		double lat, lon;
		try {
			lat = Double.parseDouble(r.param("lat", ""));
			lon = Double.parseDouble(r.param("long", ""));
		} catch (NumberFormatException e) {
			return Response.text("error: lat/long");
		}
		String iso = r.param("iso", "en");
		WikiData.Site site = data.wikipedia.get(iso);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>");
		if (site != null) {
			List<Article> near = new ArrayList<>();
			for (Article a : site.articles) if (a.lat != null) near.add(a);
			near.sort(Comparator.comparingDouble(a -> distanceKm(lat, lon, a.lat, a.lon)));
			for (Article a : near.subList(0, Math.min(10, near.size()))) {
				String img = records.images.get(iso + "/" + a.pageid);
				x.append("\n<p><id>").append(a.pageid).append("</id><t>").append(noAmp(a.title)).append("</t><la>")
						.append(WikiData.fmt(a.lat)).append("</la><ln>").append(WikiData.fmt(a.lon)).append("</ln><r>")
						.append(rank(a)).append("</r><a>").append(noAmp(WikiMarkup.abstractOf(a.body, 200).replace("&", "and")))
						.append("</a><u>").append(img == null ? "" : noAmp(img)).append("</u></p>");
			}
		}
		return Response.xml(x.append("\n</root>\n").toString());
	}

	/** Rank: language editions and links from the other articles of the wiki. */
	private static int rank(Article a) {
		int r = 10 * (1 + a.links.size());
		for (Article o : a.site.articles)
			if (o != a && (o.body.contains("[[" + a.title + "]]") || o.body.contains("[[" + a.title + "|"))) r += 5;
		return r;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private Response insertUrlImage(Request r) {
		String iso = r.param("iso", ""), id = r.param("id", "");
		String url = r.param("url", "");
		if (iso.isEmpty() || id.isEmpty() || url.isEmpty()) return Response.text("error: iso, id and url needed");
		records.images.put(iso + "/" + id, url);
		return Response.text("ok");
	}

	// ------------------------------------------------------------ news

	private static String isoOfCode(String code) {
		if (code == null || !code.matches("\\d{12}")) return null;
		String d = "" + code.charAt(2) + code.charAt(8);
		for (String e : NEWS_CODES.split(" ")) if (e.substring(2).equals(d)) return e.substring(0, 2);
		return null;
	}

	private Response news(Request r, boolean update) {
		String iso = isoOfCode(r.param("country"));
		WikiData.Country c = iso == null ? null : data.countries.get(iso);
		if (c == null) return Response.text("error: no newspapers for country code " + r.param("country", ""));
		String table = update ? "newsupdate" : "newspaper";
		StringBuilder sb = new StringBuilder();
		if (update) sb.append("DELETE FROM newsupdate WHERE countryiso = ").append(sql(c.iso));
		else sb.append(c.iso).append(' ').append(c.version); // header, skipped by the app up to the first '#'
		for (WikiData.Paper p : c.papers)
			sb.append("#INSERT INTO ").append(table).append(" (name, url, urlnomob, mobile, countryiso, country, mynews, rank) VALUES (")
					.append(sql(p.name)).append(", ").append(sql(p.url)).append(", ")
					.append(sql(p.desktopUrl != null ? p.desktopUrl : p.url)).append(", ").append(p.desktopUrl != null ? 1 : 0)
					.append(", ").append(sql(c.iso)).append(", ").append(sql(c.name)).append(", 0, ").append(p.rank).append(')');
		return Response.text(sb.append("#444\n").toString());
	}

	private static String sql(String s) {
		return "'" + s.replace("'", "''").replace("#", "") + "'";
	}

	// ------------------------------------------------------------ tell a friend

	private Response tellAFriend(Request r) {
		Map<String, Integer> friends = records.friends;
		String id;
		int count;
		boolean reported = false;
		synchronized (friends) {
			if (r.has("referrer")) {
				// a friend installed through the referrer's link: count it, and give the friend an id
				String ref = r.param("referrer", "").replaceAll("\\D", "");
				if (!ref.isEmpty()) friends.merge(ref, 1, Integer::sum);
				id = newUser(friends);
				records.referredBy.put(id, ref);
				reported = true;
			} else if (r.has("id") || r.has("userid")) {
				id = r.param("id", r.param("userid", "")).replaceAll("\\D", "");
				if (id.isEmpty()) return Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>no such user</error>\n");
				friends.putIfAbsent(id, 0);
				reported = records.referredBy.containsKey(id);
			} else {
				id = newUser(friends);
			}
			count = friends.getOrDefault(id, 0);
		}
		return Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user id=\"" + id + "\" numfriends=\""
				+ count + "\" reported=\"" + (reported ? 1 : 0) + "\"/>\n");
	}

	private static String newUser(Map<String, Integer> friends) {
		int n = 1001;
		while (friends.containsKey(String.valueOf(n))) n++;
		friends.put(String.valueOf(n), 0);
		return String.valueOf(n);
	}
}
