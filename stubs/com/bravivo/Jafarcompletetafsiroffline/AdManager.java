// Stand-in for the ad service, which is not part of this project: it shows no ad.
package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/** Would load an ad into layout; shows none. */
	public static void loadInto(Activity activity, LinearLayout layout) {
	}

	/** Would load a banner at the given position of layout; shows none. */
	public static void loadBannerAd(Activity activity, LinearLayout layout, AdConfig.Position position) {
	}

	/** Would refresh the shown ads; there are none. */
	public static void refresh() {
	}
}
