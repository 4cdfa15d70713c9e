// Stand-in server (test code): turns the small wikitext of StubServer's data articles into what the
// stand-in Wikipedia/Wiktionary/Wikitravel serve: sections (for action=mobileview and the page table of
// contents), HTML (pages, mobileview, extracts) and plain text (search snippets, geo abstracts).
// It knows the markup the data uses: == headings ==, '''bold''', ''italic'', [[links|text]],
// [http://external links], * and # lists, and {{templates}} (Coord is shown, others dropped).
package uk.co.jalrolix.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WikiMarkup {

	static final class Section {
		int id;        // 0 = lead
		int level;     // number of '=' (0 for the lead)
		String line;   // heading text
		String anchor;
		String body;   // wikitext under the heading

		int toclevel() {
			return Math.max(1, level - 1);
		}
	}

	private static final Pattern HEADING = Pattern.compile("^(={2,6})\\s*(.+?)\\s*\\1\\s*$");
	private static final Pattern LINK = Pattern.compile("\\[\\[([^\\[\\]|]+)(?:\\|([^\\[\\]]*))?\\]\\]([a-z]*)");
	private static final Pattern EXT = Pattern.compile("\\[(https?://[^\\s\\]]+)(?:\\s+([^\\]]*))?\\]");
	private static final Pattern TEMPLATE = Pattern.compile("\\{\\{([^{}]*)\\}\\}");
	private static final Pattern BOLD = Pattern.compile("'''(.+?)'''");
	private static final Pattern ITALIC = Pattern.compile("''(.+?)''");

	private WikiMarkup() {
	}

	static List<Section> sections(String wikitext) {
		List<Section> out = new ArrayList<>();
		Section cur = new Section();
		cur.id = 0;
		cur.level = 0;
		cur.line = "";
		cur.anchor = "";
		StringBuilder body = new StringBuilder();
		for (String l : wikitext.split("\n", -1)) {
			Matcher m = HEADING.matcher(l);
			if (m.matches()) {
				cur.body = body.toString().trim();
				out.add(cur);
				body.setLength(0);
				cur = new Section();
				cur.id = out.size();
				cur.level = m.group(1).length();
				cur.line = plain(m.group(2));
				cur.anchor = anchor(cur.line);
			} else {
				body.append(l).append('\n');
			}
		}
		cur.body = body.toString().trim();
		out.add(cur);
		return out;
	}

	static String anchor(String line) {
		return line.trim().replace(' ', '_');
	}

	/** Where internal links point: href of an existing page, or null for a missing one. */
	interface Linker {
		String href(String title);

		String editHref(String title);
	}

	/**
	 * Block markup to HTML. Missing link targets become red links to the edit page. With links
	 * false, links become plain text.
	 */
	static String html(String wikitext, Linker hrefFor, boolean links) {
		StringBuilder out = new StringBuilder();
		StringBuilder para = new StringBuilder();
		String listTag = null;
		for (String raw : wikitext.split("\n")) {
			String l = raw.trim();
			Matcher h = HEADING.matcher(l);
			boolean isList = (l.startsWith("*") || l.startsWith("#")) && !l.toUpperCase(Locale.ROOT).startsWith("#REDIRECT");
			if (l.isEmpty() || h.matches() || isList) {
				if (para.length() > 0) {
					out.append("<p>").append(para).append("</p>\n");
					para.setLength(0);
				}
			}
			if (!isList && listTag != null) {
				out.append("</").append(listTag).append(">\n");
				listTag = null;
			}
			if (l.isEmpty()) continue;
			if (h.matches()) {
				int n = h.group(1).length();
				String text = inline(h.group(2), hrefFor, links);
				out.append("<h").append(n).append(" id=\"").append(Node.esc(anchor(plain(h.group(2))), true)).append("\">")
						.append(text).append("</h").append(n).append(">\n");
			} else if (isList) {
				String tag = l.startsWith("*") ? "ul" : "ol";
				if (!tag.equals(listTag)) {
					if (listTag != null) out.append("</").append(listTag).append(">\n");
					out.append('<').append(tag).append(">\n");
					listTag = tag;
				}
				out.append("<li>").append(inline(l.replaceFirst("^[*#:]+\\s*", ""), hrefFor, links)).append("</li>\n");
			} else {
				String text = inline(l, hrefFor, links);
				if (text.trim().isEmpty()) continue;
				if (para.length() > 0) para.append(' ');
				para.append(text);
			}
		}
		if (para.length() > 0) out.append("<p>").append(para).append("</p>\n");
		if (listTag != null) out.append("</").append(listTag).append(">\n");
		return out.toString();
	}

	static String inline(String s, Linker hrefFor, boolean links) {
		String t = Node.esc(s, false);
		t = templates(t, true);
		StringBuffer sb = new StringBuffer();
		Matcher m = LINK.matcher(t);
		while (m.find()) {
			String target = m.group(1).trim();
			String label = (m.group(2) != null ? m.group(2) : target) + m.group(3);
			String rep;
			String ns = target.contains(":") ? target.substring(0, target.indexOf(':')).toLowerCase(Locale.ROOT) : "";
			if (ns.equals("file") || ns.equals("image") || ns.equals("category")) {
				rep = "";
			} else if (!links) {
				rep = label;
			} else {
				String title = target.contains("#") ? target.substring(0, target.indexOf('#')) : target;
				String frag = target.contains("#") ? "#" + anchor(target.substring(target.indexOf('#') + 1)) : "";
				String href = hrefFor.href(title);
				if (href == null) {
					rep = "<a href=\"" + hrefFor.editHref(title) + "\" class=\"new\" title=\""
							+ title + " (page does not exist)\">" + label + "</a>";
				} else {
					rep = "<a href=\"" + href + frag + "\" title=\"" + title + "\">" + label + "</a>";
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		t = sb.toString();
		sb = new StringBuffer();
		m = EXT.matcher(t);
		while (m.find()) {
			String label = m.group(2) != null ? m.group(2) : m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement(links
					? "<a class=\"external text\" href=\"" + m.group(1) + "\">" + label + "</a>" : label));
		}
		m.appendTail(sb);
		t = BOLD.matcher(sb.toString()).replaceAll("<b>$1</b>");
		t = ITALIC.matcher(t).replaceAll("<i>$1</i>");
		return t;
	}

	/** Removes templates, innermost first; {{Coord|...}} becomes a coordinates span when shown. */
	static String templates(String t, boolean showCoord) {
		for (int guard = 0; guard < 20 && t.contains("{{"); guard++) {
			Matcher m = TEMPLATE.matcher(t);
			StringBuffer sb = new StringBuffer();
			boolean any = false;
			while (m.find()) {
				any = true;
				String[] parts = m.group(1).split("\\|");
				String rep = "";
				if (showCoord && parts[0].trim().equalsIgnoreCase("coord") && parts.length >= 5)
					rep = "<span class=\"geo\">" + parts[1] + "\u00b0" + parts[2] + " " + parts[3] + "\u00b0" + parts[4] + "</span>";
				m.appendReplacement(sb, Matcher.quoteReplacement(rep));
			}
			m.appendTail(sb);
			t = sb.toString();
			if (!any) break;
		}
		return t;
	}

	/** Plain text of wikitext: markup and templates removed, link labels kept. */
	static String plain(String wikitext) {
		String t = templates(wikitext, false);
		StringBuffer sb = new StringBuffer();
		Matcher m = LINK.matcher(t);
		while (m.find()) {
			String target = m.group(1).trim();
			String label = m.group(2) != null ? m.group(2) : target;
			String ns = target.contains(":") ? target.substring(0, target.indexOf(':')).toLowerCase(Locale.ROOT) : "";
			if (ns.equals("file") || ns.equals("image") || ns.equals("category")) label = "";
			m.appendReplacement(sb, Matcher.quoteReplacement(label + m.group(3)));
		}
		m.appendTail(sb);
		t = EXT.matcher(sb.toString()).replaceAll("$2");
		t = t.replace("'''", "").replace("''", "");
		t = t.replaceAll("(?m)^[*#:]+\\s*", "").replaceAll("(?m)^=+\\s*(.*?)\\s*=+\\s*$", "$1");
		return t.replaceAll("[ \\t]+", " ").trim();
	}

	/** First sentence(s) of the lead as plain text, at most max characters. */
	static String abstractOf(String wikitext, int max) {
		String p = "";
		for (Section sec : sections(wikitext)) { // the lead, or the first section with text (Wiktionary)
			p = plain(sec.body).replace('\n', ' ').replaceAll("\\s+", " ").trim();
			if (!p.isEmpty()) break;
		}
		if (p.length() <= max) return p;
		int cut = p.lastIndexOf(". ", max);
		if (cut > max / 3) return p.substring(0, cut + 1);
		cut = p.lastIndexOf(' ', max);
		return p.substring(0, cut > 0 ? cut : max) + "...";
	}
}
