package com.galnevel.PathAwayPro;

/**
 * Turns HTML character references back into characters, leaving tags as they are.
 */
public class EscapeUtils {
	/**
	 * Replaces the named references amp, lt, gt, quot, apos and nbsp and the numeric ones (decimal
	 * "#233" or hex "#xE9") with their characters. Unknown or malformed references are kept as
	 * written.
	 */
	public static String unescapeHtml(String str) {
		if (str == null || str.indexOf('&') < 0)
			return str;
		StringBuilder out = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			int semi = (c == '&') ? str.indexOf(';', i) : -1;
			// References are short; a far-away ';' belongs to other text.
			if (semi > i + 1 && semi - i <= 10) {
				String ref = str.substring(i + 1, semi);
				int code = decode(ref);
				if (code >= 0) {
					out.appendCodePoint(code);
					i = semi + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static int decode(String ref) {
		try {
			if (ref.startsWith("#x") || ref.startsWith("#X"))
				return validCodePoint(Integer.parseInt(ref.substring(2), 16));
			if (ref.startsWith("#"))
				return validCodePoint(Integer.parseInt(ref.substring(1)));
		} catch (NumberFormatException e) {
			return -1;
		}
		switch (ref) {
			case "amp": return '&';
			case "lt": return '<';
			case "gt": return '>';
			case "quot": return '"';
			case "apos": return '\'';
			case "nbsp": return '\u00A0';
		}
		return -1;
	}

	private static int validCodePoint(int code) {
		return Character.isValidCodePoint(code) ? code : -1;
	}
}
