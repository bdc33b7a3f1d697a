package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content view, support Toolbar with the title, Up to the parent
 * screen where one is reachable, the delayed ad load and the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	// The ad load waits until the screen has opened.
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler adHandler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when this screen lets the base customise its window colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the parent screens; the first one is the Up target. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has built its views by now, so it can colour them.
		Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			int dominantColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
			// -1: the screen takes the primary colour from the toolbar theme.
			onToolbarSwatchReady(dominantColor, -1);
		}
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Shows the title in the toolbar. */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Called once, a moment after the screen opens. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's background colour (-1 if it has none) and primary colour (-1 for
	 * the toolbar theme's) once the toolbar is set up.
	 */
	protected void onToolbarSwatchReady(int dominantColor, int primaryColor) {
	}

	/**
	 * Completes a menu the screen has inflated with menuInflater.
	 * @param addBaseItems unused: the base screen has no menu items of its own
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's parent screen can be reached with Up. */
	public static class NavigationHelper {
		/**
		 * True when the first parent class of the activity exists, is not the activity's own class
		 * and is declared in the manifest.
		 * @param themeStyle the theme style name; the answer does not depend on it
		 */
		public boolean isParentReachable(Activity activity, String themeStyle) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				Class<?> parent = Class.forName(parents[0]);
				if (parent == activity.getClass()) {
					return false;
				}
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
