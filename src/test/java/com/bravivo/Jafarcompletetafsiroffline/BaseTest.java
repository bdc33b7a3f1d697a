package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
	private static final String PAGE = "com.bravivo.Jafarcompletetafsiroffline.NAVIGATION_PAGE";

	/** Counts the delayed ad loads of the HTML screen. */
	public static class CountingHtml extends Html160139 {
		/**
		 * Counted after super returns, so only calls that got through the real ad load are
		 * counted.
		 */
		int adLoads;

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			adLoads++;
		}
	}

	/**
	 * The shadow exposes the last URL loaded, the clients the screen set and the back-navigation
	 * calls.
	 */
	private static ShadowWebView web(Html160139 a) {
		return shadowOf(a.webView);
	}

	@Test
	public void htmlScreenOpensPageAndAppLinkOpensNamedPage() {
		Html160139 a = Robolectric.buildActivity(Html160139.class).setup().get();
		assertEquals("file:///android_asset/Html160139/index.html", web(a).getLastLoadedUrl());

		WebViewClient client = web(a).getWebViewClient();
		// True means the client handled the link itself. The app link opens a new instance of the
		// screen for the named page instead of loading it in place.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "andromo://Html160139/other.html"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Html160139.class.getName(), next.getComponent().getClassName());
		// Building a second activity from the started intent checks that the page name reaches the
		// load.
		Html160139 b = Robolectric.buildActivity(Html160139.class, next).setup().get();
		assertEquals("file:///android_asset/Html160139/other.html", web(b).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheirApps() {
		Html160139 a = Robolectric.buildActivity(Html160139.class).setup().get();
		WebViewClient client = web(a).getWebViewClient();
		// Each pair is a link and the intent action it must start.
		String[][] links = {
			{"tel:123", Intent.ACTION_DIAL},
			{"mailto:a@example.com", Intent.ACTION_VIEW},
			{"geo:0,0?q=Mecca", Intent.ACTION_VIEW},
			{"market://details?id=x", Intent.ACTION_VIEW},
			{"vnd.youtube:abc", Intent.ACTION_VIEW},
			{"sms:123?body=hi", Intent.ACTION_SENDTO},
		};
		for (String[] link : links) {
			// The link is the assertion message, so a failure names it.
			assertTrue(link[0], client.shouldOverrideUrlLoading(a.webView, link[0]));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(link[0], link[1], i.getAction());
		}
		// the last one, sms, hands the body over and replays on about:blank
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "about:blank"));
		Intent sms = shadowOf(a).getNextStartedActivity();
		// The body is split off the query into the sms_body extra, leaving the data as sms:123.
		assertEquals("sms:123", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));

		// Web links stay in the WebView: false, and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://example.com/"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "about:blank"));
		assertEquals("https://example.com/", web(a).getLastLoadedUrl());

		// no app takes the link, or the app has no such screen: a toast says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(a.webView, "tel:123");
		assertEquals(a.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(a.webView, "andromo://Nowhere");
		assertEquals(a.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadErrorBackDownloadAndLocation() {
		Html160139 a = Robolectric.buildActivity(Html160139.class).setup().get();
		WebViewClient client = web(a).getWebViewClient();
		String url = "https://example.com/";
		// The page is started as a real load would be, then fails with -2,
		// WebViewClient.ERROR_HOST_LOOKUP.
		client.onPageStarted(a.webView, url, null);
		client.onReceivedError(a.webView, -2, "offline", url);
		assertEquals("about:blank", web(a).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The retry runs on the main looper after the click, so the looper must be idled before
		// the reload shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, web(a).getLastLoadedUrl());

		// With history reported, Back goes back in the WebView and is consumed instead of leaving.
		web(a).setCanGoBack(true);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(a).getGoBackInvocations());

		// A download is handed to a view intent with the server's MIME type instead of being
		// loaded.
		web(a).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "ua", "", "application/pdf", 10);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());

		List<Boolean> answers = new ArrayList<>();
		// The callback records the allow flag; the screen answers once, with false.
		web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
		assertEquals(List.of(false), answers);

		// the renderer died and its view is dropped: Back leaves the screen
		assertTrue(client.onRenderProcessGone(a.webView, null));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void toolbarTitleUpAndDelayedAd() {
		// The subclass must be the activity built, so its override counts the loads.
		CountingHtml a = Robolectric.buildActivity(CountingHtml.class).setup().get();
		assertEquals("About", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertNotEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(0, a.adLoads);
		// Running the posts due within five seconds gives exactly one ad load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, a.adLoads);

		// Up starts the audio screen with CLEAR_TOP and finishes this one, so activities above the
		// audio screen are cleared instead of stacking another.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(Audio618620.class.getName(), up.getComponent().getClassName());
		assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(a.isFinishing());

		// Only create() is needed to show that the audio screen itself has no Up arrow.
		Audio618620 audio = Robolectric.buildActivity(Audio618620.class).create().get();
		assertEquals(0, audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}
}
