package com.bravivo.Jafarcompletetafsiroffline;

import android.content.Context;

/** The app's name as shown to the user. */
public final class AppNames {
	private AppNames() {
	}

	/**
	 * The application label.
	 * @param themeResId the caller's theme; the label does not depend on it
	 */
	public static String getName(Context context, int themeResId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
