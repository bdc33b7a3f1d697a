package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/** Intents for links that leave the WebView. */
public final class IntentHelper {
	private IntentHelper() {
	}

	/** Opens url in a browser; throws ActivityNotFoundException when none takes it. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The intent for a link of the given scheme: sms and smsto go to the messaging app, with the
	 * text of a "body" query parameter; other schemes are viewed.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		if (!"sms".equals(scheme) && !"smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_VIEW, uri);
		}
		// sms:number?body=text is opaque, so its query is split off by hand.
		String part = uri.getSchemeSpecificPart();
		int query = part.indexOf('?');
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, query < 0 ? part : part.substring(0, query), null));
		if (query >= 0) {
			String body = new Uri.Builder().encodedQuery(part.substring(query + 1)).build().getQueryParameter("body");
			if (body != null) {
				intent.putExtra("sms_body", body);
			}
		}
		return intent;
	}

	/**
	 * Opens the screen an app link names: andromo://ScreenName/page starts this app's ScreenName
	 * with "/page" as its NAVIGATION_PAGE. Returns false when the app has no such screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if (TextUtils.isEmpty(screen)) {
			return false;
		}
		ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
		try {
			activity.getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		Intent intent = new Intent().setComponent(component);
		String page = uri.getPath();
		if (!TextUtils.isEmpty(page) && !"/".equals(page)) {
			intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.NAVIGATION_PAGE", page);
		}
		activity.startActivity(intent);
		return true;
	}
}
