package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Look-ups in the current theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour the theme gives attr, or 0 if it gives none. */
	public static int getThemeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource id the theme gives attr (such as a style), or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The theme's primary text colour, the colour drawn on its background. */
	public static int getPrimaryColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or primaryColor faded when the theme has none. */
	public static int getSecondaryColor(Context context, int primaryColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			if (a.hasValue(0)) {
				return a.getColor(0, primaryColor);
			}
		} finally {
			a.recycle();
		}
		// About 70% opacity.
		return (primaryColor & 0x00FFFFFF) | 0xB3000000;
	}

	/** A context that uses themeResId over the given context's theme. */
	public static Context getThemeContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The activity's theme resource id (the app's when the activity names none). */
	public static int getThemeId(Context context) {
		if (context instanceof Activity) {
			try {
				return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest: the app's theme applies.
			}
		}
		return context.getApplicationInfo().theme;
	}
}
