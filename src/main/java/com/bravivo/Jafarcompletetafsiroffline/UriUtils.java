package com.bravivo.Jafarcompletetafsiroffline;

import android.net.Uri;

public final class UriUtils {
	private UriUtils() {
	}

	/** True for a link to one of this app's screens (andromo://ScreenName[/page]). */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** True for http and https links. */
	public static boolean isWebUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The tel: uri of a phone link, e.g. tel://123 gives tel:123. */
	public static Uri toTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}

	/** The link as a reader sees it, with escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A web address without its scheme and trailing slash, e.g. "example.com". */
	public static String formatForDisplay(String url) {
		String text = url.replaceFirst("^(?i)https?://", "");
		return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
	}
}
