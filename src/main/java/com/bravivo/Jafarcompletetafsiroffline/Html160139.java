package com.bravivo.Jafarcompletetafsiroffline;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html160139 extends AndromoActivity {
    /**
     * Both location permissions are requested together and both must be granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    int themeId = -1;
    private String lastUrl;
    private int requestCode = -1;
    private boolean externalUrlMode = false;
    MenuItem refreshMenuItem;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private boolean resumed;
    WebView webView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String str) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(str, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused2) {
            } catch (InvocationTargetException unused3) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // -1 marks the theme as not yet resolved.
        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160139_activity_title);
        // Must run before any CookieSyncManager.getInstance() call in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebPageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all zoom settings. On-screen controls stay hidden, so zooming is by
        // gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
                // Opens the download with the reported MIME type. If no app handles it, the URL
                // goes to a browser instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(str), str4);
                try {
                    Html160139.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentHelper.openInBrowser(Html160139.this.webView.getContext(), str);
                }
            }
        });
        String stringExtra = getIntent() != null ? getIntent().getStringExtra("com.bravivo.Jafarcompletetafsiroffline.NAVIGATION_PAGE") : "";
        if (stringExtra == null || stringExtra.equals("")) {
            // An explicit page always wins over saved state. Saved state is restored only when no
            // page was requested.
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html160139_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html160139".concat(String.valueOf(stringExtra)));
        }
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page started loading, so the loading state is reapplied
        // to the new item.
        if (this.pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. Back steps through web history first and leaves the activity
        // only when there is none.
        if (i != 4 || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(i, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloads lastUrl rather than the current page. After a load error the WebView shows
            // about:blank, and lastUrl never holds about:blank.
            String str = this.lastUrl;
            if (str != null) {
                this.webView.loadUrl(str);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause/onResume are called by reflection. Nothing happens if the view is gone
        // or the call fails.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Request code 1 is the one ChromeClient passes to requestPermissions. Any other code, or
        // a result arriving with no pending callback or origin, goes to the superclass.
        if (i != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(i, strArr, iArr);
            return;
        }
        // Grant only if the result array is non-empty and every entry is 0 (PERMISSION_GRANTED).
        // An empty array, as from an interrupted request, denies. For example, {0, -1} gives
        // false.
        boolean z = false;
        if (iArr.length > 0) {
            int length = iArr.length;
            boolean z2 = true;
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    z = z2;
                    break;
                } else if (iArr[i2] != 0) {
                    break;
                } else {
                    i2++;
                }
            }
        }
        // The pending callback is answered exactly once, then both fields are cleared so a later
        // result cannot reuse them.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, z, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Saved history lets onCreate call restoreState when no page was requested.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected final void showRefreshItem() {
        // Null until onCreateOptionsMenu runs, which may be after the first page starts.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.action_progress);
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
            // When geolocation is off, the origin is denied without asking. The last argument
            // false means WebView does not remember the answer, so it asks again next time.
            if (!Html160139.this.geolocationEnabled) {
                callback.invoke(str, false, false);
            } else if (ContextCompat.checkSelfPermission(Html160139.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Html160139.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                callback.invoke(str, true, false);
            } else {
                // Kept until the dialog or onRequestPermissionsResult answers the page.
                Html160139.this.pendingGeoCallback = callback;
                Html160139.this.pendingGeoOrigin = str;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html160139.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html160139.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String string = Html160139.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // -2 is BUTTON_NEGATIVE and denies the origin. -1 is BUTTON_POSITIVE
                            // and hands over to the system permission request.
                            switch (i) {
                                case -2:
                                    Html160139.this.pendingGeoCallback.invoke(Html160139.this.pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Html160139.this, Html160139.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Back or an outside tap also denies, so the page is not left waiting
                            // for an answer.
                            Html160139.this.pendingGeoCallback.invoke(Html160139.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html160139.this).setMessage(string).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html160139.this, Html160139.locationPermissions, 1);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String str, String str2, long j, long j2, long j3, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size, e.g. an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(j2 * 2);
        }
    }

    final class WebPageClient extends WebViewClient {
        String lastNavigatedUrl = "";

        private WebPageClient() {
        }

        @Override
        public final void onLoadResource(WebView webView, String str) {
        }

        @Override
        public final void onPageFinished(WebView webView, String str) {
            Html160139.this.pageLoading = false;
            if (Html160139.this.refreshMenuItem != null) {
                MenuItemCompat.setActionView(Html160139.this.refreshMenuItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // The blank page loaded after an error empties the back list. Back then leaves the
            // activity instead of landing on the blank page.
            if (str.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // about:blank is skipped so that lastUrl keeps the failed page for Retry and refresh.
            if (!str.equals("about:blank")) {
                Html160139.this.lastUrl = str;
            }
            Html160139.this.pageLoading = true;
            Html160139.this.showRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int i, String str, String str2) {
            handleLoadError(webView, str2);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Returning true tells the system the app handled the lost renderer, so the app
            // process is not killed. The dead view is destroyed and dropped.
            if (Html160139.this.webView != null) {
                Html160139.this.webView.destroy();
                Html160139.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
            return super.shouldInterceptRequest(webView, str);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return shouldHandleUri(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // A null or empty URL is swallowed and never loaded.
            if (str == null || str.equals("")) {
                this.lastNavigatedUrl = str;
                return true;
            }
            return shouldHandleUri(webView, Uri.parse(str));
        }

        // Shows a retry dialog when the last requested page failed to load.
        private void handleLoadError(final WebView webView, String str) {
            // Only a failure of the main page (lastUrl) reacts. Subresource errors are ignored.
            // The blank page hides the WebView's own error page.
            if (Html160139.this.lastUrl != null && Html160139.this.lastUrl.equals(str)) {
                webView.loadUrl("about:blank");
                // A dialog needs a live, visible window, so none is shown while paused or
                // finishing.
                if (Html160139.this.resumed && !Html160139.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html160139.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (Html160139.this.lastUrl != null) {
                                webView.loadUrl(Html160139.this.lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns whether an activity started. Message id 0 means fail silently.
         */
        private boolean launchIntent(String str, Uri uri, int i) {
            this.lastNavigatedUrl = uri.toString();
            try {
                Html160139.this.startActivity(new Intent(str, uri));
                return true;
            } catch (Exception unused) {
                if (i != 0) {
                    Toast.makeText(Html160139.this.getApplicationContext(), i, 0).show();
                }
                return false;
            }
        }

        private boolean openUriExternally(Uri uri, String str) {
            this.lastNavigatedUrl = uri.toString();
            try {
                Html160139.this.startActivity(IntentHelper.createIntent(uri, str));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html160139.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * Returns true when the URI is handled outside the WebView or dropped, and false to let
         * the WebView load it. The order matters: app links are checked before any scheme.
         */
        private boolean shouldHandleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uri2 = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html160139.this, uri)) {
                    Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), 0).show();
                }
                this.lastNavigatedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent("android.intent.action.DIAL", UriConverter.convert(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html160139.this.externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriExternally(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html160139.this.externalUrlMode) {
                Uri uri3 = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        this.lastNavigatedUrl = uri2;
                        return false;
                    }
                    uri3 = UriConverter.toExternal(uri);
                    String uri4 = uri3.toString();
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), uri4);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(Html160139.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                    }
                    this.lastNavigatedUrl = uri4;
                    return true;
                } catch (Exception unused2) {
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), 0).show();
                    } else if (uri3 != null) {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri3)}), 0).show();
                        this.lastNavigatedUrl = uri3.toString();
                        return true;
                    } else {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), 0).show();
                    }
                    this.lastNavigatedUrl = uri2;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uri2)) {
                return false;
            } else {
                // A navigation to about:blank replays the previous link instead. Links whose
                // scheme is handled outside the WebView are dispatched again, and all others are
                // reloaded.
                if ("about:blank".equalsIgnoreCase(uri2)) {
                    // Re-dispatch the previous link if it used a scheme handled outside the WebView.
                    Uri parse = Uri.parse(this.lastNavigatedUrl);
                    boolean z = false;
                    if (!(parse == null || parse.getScheme() == null)) {
                        String scheme2 = parse.getScheme();
                        if ("andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2)) {
                            z = true;
                        }
                    }
                    if (z) {
                        shouldHandleUri(webView, parse);
                    } else {
                        webView.loadUrl(this.lastNavigatedUrl);
                    }
                    return true;
                }
                // Any other URL is recorded, then loaded by the WebView.
                this.lastNavigatedUrl = uri2;
                return false;
            }
        }
    }
}
