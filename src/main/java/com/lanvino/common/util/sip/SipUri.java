package com.lanvino.common.util.sip;

/**
 * Reads a SIP contact such as {@code "Alice" <sip:alice@example.org;user=phone>}.
 */
public class SipUri {

	/**
	 * The parts of a SIP contact: the display name (empty without one), the user part and the
	 * domain with any URI parameters that follow it.
	 */
	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String userName = "";
		public String domain = "";
	}

	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos parsed = new ParsedSipContactInfos();
		String uri = contact.trim();
		int open = uri.indexOf('<');
		if (open >= 0) {
			parsed.displayName = uri.substring(0, open).trim().replaceAll("^\"|\"$", "");
			int close = uri.indexOf('>', open);
			uri = uri.substring(open + 1, close > open ? close : uri.length());
		}
		int scheme = uri.indexOf(':');
		if (scheme >= 0 && (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")))
			uri = uri.substring(scheme + 1);
		int at = uri.indexOf('@');
		if (at >= 0) {
			parsed.userName = uri.substring(0, at);
			parsed.domain = uri.substring(at + 1);
		} else {
			parsed.domain = uri;
		}
		return parsed;
	}
}
