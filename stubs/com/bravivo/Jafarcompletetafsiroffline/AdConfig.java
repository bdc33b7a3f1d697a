// Stand-in for the ad service's settings, which are not part of this project (see AdManager).
package com.bravivo.Jafarcompletetafsiroffline;

public final class AdConfig {
	private AdConfig() {
	}

	/** Where a banner sits in its layout. */
	public enum Position {
		BOTTOM
	}
}
