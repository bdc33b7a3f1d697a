package com.bravivo.Jafarcompletetafsiroffline;

import android.net.Uri;

/** Turns the WebView's links into the forms other apps take. */
public final class UriConverter {
	private UriConverter() {
	}

	/** Hands the link on unchanged; the int argument is unused. */
	public static Uri convert(Uri uri, int unused) {
		return uri;
	}

	/**
	 * The link in a form another app can open. Bundled asset pages exist only inside this app,
	 * so they have none: an IllegalArgumentException reports that to the caller.
	 */
	public static Uri toExternal(Uri uri) {
		if ("file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/")) {
			throw new IllegalArgumentException("Bundled page: " + uri);
		}
		return uri;
	}
}
