/*
 * Shows either a bundled HTML page or a start URL in a WebView, with a refresh spinner, Back
 * through web history, download hand-off and geolocation prompts. onCreate configures the WebView
 * and attaches two inner clients. ChromeClient answers geolocation and storage-quota requests, and
 * WebPageClient tracks page loads, offers a retry dialog on failure and sends links with special
 * schemes to other apps. The activity and both clients share the fields lastUrl, pageLoading,
 * resumed and the pending geolocation pair. A geolocation request is parked in that pair until
 * onRequestPermissionsResult answers it, and the lifecycle methods pause and resume the WebView
 * and cookie syncing.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html160139 extends AndromoActivity {
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One static helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means no theme has been chosen yet, and onCreate fills it from ThemeUtils only in that
     * case.
     */
    int themeId = -1;
    /**
     * URL of the latest page start other than about:blank. Refresh reloads it, and handleLoadError
     * compares a failing URL against it and retries it.
     */
    private String lastUrl;
    private int requestCode = -1;
    /**
     * When true, shouldHandleUri lets the WebView load web URLs and sends other links to a
     * browser. When false, sms and smsto links go to openUriExternally instead.
     */
    private boolean externalUrlMode = false;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use is null-checked.
     */
    MenuItem refreshMenuItem;
    /**
     * True from onPageStarted until onPageFinished. It lets a menu built in the middle of a load
     * show the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, ChromeClient denies every origin, and onCreate leaves WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag that drives built-in zoom, zoom support, overview mode and wide viewport
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt while runtime permission is pending. Both pending fields are
     * cleared once onRequestPermissionsResult answers the prompt.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause. The error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Set in onCreate and reset to null after the renderer process dies, so callers check it for
     * null first.
     */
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
    private void invokeWebViewMethod(String methodName) {
        // The WebView may already be destroyed and cleared after a renderer crash, in which case
        // the call does nothing.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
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
        // A theme already assigned before onCreate is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160139_activity_title);
        // The cookie sync singleton is created here because onResume, onPause and onPageFinished
        // all call getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // This only switches on the WebView setting. ChromeClient still decides each prompt from
        // the same flag.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebPageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie APIs exist only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // On-screen zoom buttons stay hidden even when zoom is enabled, so zooming is by gesture
        // only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that views its MIME type. If no such app exists, the
        // URL goes to a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html160139.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentHelper.openInBrowser(Html160139.this.webView.getContext(), url);
                }
            }
        });
        // With no intent the page counts as empty, which is handled the same as a missing extra.
        String page = getIntent() != null ? getIntent().getStringExtra("com.bravivo.Jafarcompletetafsiroffline.NAVIGATION_PAGE") : "";
        // With no page extra, the saved back/forward state is restored after recreation. Otherwise
        // the start URL from resources is loaded.
        if (page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html160139_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html160139" + page);
        }
        // The bottom banner is requested here, and onDelayedAdLoad repeats the same request later.
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may have run before the menu existed. In that case the spinner is applied
        // here instead.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back steps through web history first and leaves the activity only when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here, and every other item goes to the base class.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloading lastUrl rather than the current page means that, after an error swapped in
            // about:blank, refresh retries the failed page.
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused, and onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 that arrive while a prompt is pending are handled here.
        // Everything else goes to the base class.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Grant only if the result array is non-empty and every entry is PERMISSION_GRANTED.
        // An empty array, as from an interrupted request, denies. For example, {GRANTED, DENIED}
        // gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // Passing false for retain means the WebView asks again on the next request from that
        // origin. The fields are cleared afterwards so a later result is not applied to the same
        // prompt twice.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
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
            // Saves the back/forward list, which onCreate restores when no page extra is given.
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
        // Delegates to the shared helper with the "material" argument.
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

    /**
     * Swaps the refresh icon for a progress layout, and onPageFinished removes it again. Before
     * the menu exists this does nothing.
     */
    protected final void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.action_progress);
        }
    }

    /**
     * Handles browser-level requests from the page: geolocation permission prompts and database
     * quota growth.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes. The feature off means deny, both location permissions
            // already held means allow, and otherwise the callback is parked and permission is
            // asked for.
            if (!Html160139.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html160139.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html160139.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Html160139.this.pendingGeoCallback = callback;
                Html160139.this.pendingGeoOrigin = origin;
                // If the system asks for a rationale for either permission, a dialog explains
                // first. Otherwise the system request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html160139.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html160139.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html160139.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies the origin. The positive one hands over
                            // to the system permission request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html160139.this.pendingGeoCallback.invoke(Html160139.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The system's answer arrives in onRequestPermissionsResult,
                                    // which completes the parked callback.
                                    ActivityCompat.requestPermissions(Html160139.this, Html160139.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with Back or by touching outside it counts as a
                    // denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html160139.this.pendingGeoCallback.invoke(Html160139.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html160139.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html160139.this, Html160139.locationPermissions, 1);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request grants twice the estimated size, so an estimate of 5 MB sets the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * Follows page loads, turns load failures into a retry dialog and decides which links leave
     * the WebView.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * The last link routed through shouldHandleUri or its helpers. A later navigation to
         * about:blank re-dispatches it.
         */
        String lastNavigatedUrl = "";

        private WebPageClient() {
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Ends the loading state and puts the refresh icon back in place of the spinner.
            Html160139.this.pageLoading = false;
            if (Html160139.this.refreshMenuItem != null) {
                MenuItemCompat.setActionView(Html160139.this.refreshMenuItem, null);
            }
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank is the placeholder after a load error. Clearing history there lets Back
            // leave the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not recorded, so lastUrl keeps the failed page for the retry dialog
            // and for refresh.
            if (!url.equals("about:blank")) {
                Html160139.this.lastUrl = url;
            }
            Html160139.this.pageLoading = true;
            Html160139.this.showRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Both error overloads feed into handleLoadError.
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // This overload also reports failed subresources, and handleLoadError ignores every
            // URL other than lastUrl.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The crashed view is destroyed and the field cleared. Returning true tells the system
            // the crash was handled, so the app process is not killed.
            if (Html160139.this.webView != null) {
                Html160139.this.webView.destroy();
                Html160139.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Both overloads route through shouldHandleUri, where true means the WebView must not
            // load the URL.
            return shouldHandleUri(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and blocked without any further routing.
            if (url == null || url.equals("")) {
                this.lastNavigatedUrl = url;
                return true;
            }
            return shouldHandleUri(webView, Uri.parse(url));
        }

        // Shows a retry dialog when the last requested page failed to load.
        private void handleLoadError(final WebView webView, String failingUrl) {
            // Only a failure of the page last started triggers this. The about:blank load that
            // follows does not overwrite lastUrl.
            if (Html160139.this.lastUrl != null && Html160139.this.lastUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (Html160139.this.resumed && !Html160139.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html160139.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Retry reloads whatever lastUrl holds at the moment of the click.
                            if (Html160139.this.lastUrl != null) {
                                webView.loadUrl(Html160139.this.lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI and starts the action. If no activity can handle it, a toast shows
         * unless messageResId is 0, and the method returns whether the launch succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int messageResId) {
            this.lastNavigatedUrl = uri.toString();
            try {
                Html160139.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception unused) {
                if (messageResId != 0) {
                    Toast.makeText(Html160139.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent is built by IntentHelper from the URI and its scheme,
         * and failure always shows the same toast.
         */
        private boolean openUriExternally(Uri uri, String scheme) {
            this.lastNavigatedUrl = uri.toString();
            try {
                Html160139.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html160139.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The checks run in order: app links, then specific schemes, then external mode, then one
         * asset path, then about:blank, and finally ordinary URLs. Returning true stops the
         * WebView from loading, and false lets it load.
         */
        private boolean shouldHandleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html160139.this, uri)) {
                    Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastNavigatedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html160139.this.externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriExternally(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html160139.this.externalUrlMode) {
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        this.lastNavigatedUrl = url;
                        return false;
                    }
                    externalUri = UriConverter.toExternal(uri);
                    String externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(Html160139.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastNavigatedUrl = externalUrl;
                    return true;
                } catch (Exception unused2) {
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastNavigatedUrl = externalUri.toString();
                        return true;
                    } else {
                        Toast.makeText(Html160139.this.getApplicationContext(), Html160139.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastNavigatedUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the previous link if it used a scheme handled outside the WebView.
                    Uri previous = Uri.parse(this.lastNavigatedUrl);
                    boolean handledOutside = false;
                    if (!(previous == null || previous.getScheme() == null)) {
                        String previousScheme = previous.getScheme();
                        if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            handledOutside = true;
                        }
                    }
                    if (handledOutside) {
                        shouldHandleUri(webView, previous);
                    } else {
                        // If the previous link was an ordinary one, it is loaded into the WebView
                        // in place of the blank page.
                        webView.loadUrl(this.lastNavigatedUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastNavigatedUrl = url;
                return false;
            }
        }
    }
}
