package com.galnevel.PathAwayPro;

/**
 * Turns the character entities that Html.toHtml writes back into the characters, leaving the
 * markup as it is: "&lt;b&gt; &amp; &#233;" becomes "<b> & é".
 */
public class EscapeUtils {

	public static String unescapeHtml(String html) {
		if (html == null) return null;
		StringBuilder out = new StringBuilder(html.length());
		int i = 0;
		while (i < html.length()) {
			char c = html.charAt(i);
			int end = (c == '&') ? html.indexOf(';', i) : -1;
			String ch = (end > i && end - i <= 10) ? entity(html.substring(i + 1, end)) : null;
			if (ch != null) {
				out.append(ch);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static String entity(String name) {
		switch (name) {
			case "lt": return "<";
			case "gt": return ">";
			case "amp": return "&";
			case "quot": return "\"";
			case "apos": return "'";
			case "nbsp": return "\u00a0";
		}
		try {
			if (name.startsWith("#x") || name.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			if (name.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
		} catch (IllegalArgumentException e) {
		}
		return null;
	}
}
