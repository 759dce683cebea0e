/*
 * Shows one WebView screen and loads it with one of three sources: an asset page named in the
 * launching intent, saved state from a recreated activity, or a URL from string resources.
 * PageWebViewClient routes each navigation. App links and the tel, sms, mail, map, market and
 * video schemes go to other apps through intents, and ordinary pages load in place. lastUrl
 * records the last target so that an about:blank navigation can replay it or reload it.
 * PageWebChromeClient answers geolocation prompts and parks the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult resolves it with
 * request code 1. Page start and finish toggle pageLoading and the refresh item, and the lifecycle
 * methods pause, resume and save the WebView and its cookie sync.
 */
package com.mivorio.dev295341.app348891;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage265412 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult treats the request as granted only when every entry comes back
     * granted.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * "material" key.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    /**
     * Assigned in onCreate from R.id.webView1; onKeyDown and onSaveInstanceState use it without a
     * null check.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why animateRefresh and onPageFinished
     * check it before use.
     */
    MenuItem refreshItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters. Any exception from the
                // lookup or the call is dropped, and the WebView is left as it was.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
     * It is called from onPageStarted, and from onCreateOptionsMenu when the menu is built after a
     * load has already begun.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class PageWebChromeClient extends WebChromeClient {
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage265412.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage265412.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed at once. The
                    // false third argument means WebView does not keep the decision, so the prompt
                    // comes back on the next request.
                    callback.invoke(origin, true, false);
                } else {
                    // Parked until the user answers, either in the dialog below or in
                    // onRequestPermissionsResult. Only one prompt is held, so a second prompt that
                    // arrives first overwrites it.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If neither permission needs a rationale, the system is asked directly.
                    // Otherwise a dialog explains first, and its OK button makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage265412.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage265412.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage265412.this, locationPermissions, 1);
                    } else {
                        String toAsk = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int answer) {
                                // Cancel denies the origin at once, and OK starts the system
                                // request, whose outcome arrives in onRequestPermissionsResult.
                                switch (answer) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage265412.this, locationPermissions, 1);
                                    break;

                                default:
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener occl = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts as a denial, so
                                // the page's request still gets an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage265412.this).setMessage(toAsk).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(occl).create().show();
                    }
                }
            } else {
                // When geolocation is off, every prompt is denied without being remembered.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
                final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores currentQuota and totalQuota. For
            // example, an estimatedSize of 5,000,000 bytes sets the quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by handleUrl and by the two launch helpers below.
         */
        String lastUrl = "";

        // Returns true when the URL was handled here instead of being loaded by the WebView
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // The checks run in order, and the first match wins: app links first, then the named
            // schemes. sms and smsto are caught here only when externalAppsOnly is false.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage265412.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening fails, so a following about:blank navigation can send
                // this link through the branch below again.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_DIAL, SchemeConverter.convert(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalAppsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startAppIntent(SchemeConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalAppsOnly) {
                Uri externalUri = null;
                String externalUrl = null;
                // An ActivityNotFoundException from the browser is caught inside with its own
                // toast. Any other exception ends up in the fallback below, where a non-null
                // externalUri shows that the conversion succeeded.
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = SchemeConverter.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ignore) {
                }

                // The fallback picks which URI to show in the toast: the trimmed original for a
                // local URI, the converted URI if conversion worked, or else the original. Each
                // path returns true, so the WebView does not load the link.
                if (UriUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                            .show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else {
                // This asset path is always loaded by the WebView itself, and lastUrl is left
                // unchanged.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(url)) {
                    boolean ok = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme)) {
                            ok = true;
                        } else if ("tel".equals(lastScheme)) {
                            ok = true;
                        } else if ("mailto".equals(lastScheme)) {
                            ok = true;
                        } else if ("geo".equals(lastScheme)) {
                            ok = true;
                        } else if ("market".equals(lastScheme)) {
                            ok = true;
                        } else if ("vnd.youtube".equals(lastScheme)) {
                            ok = true;
                        } else if ("sms".equals(lastScheme)) {
                            ok = true;
                        } else if ("smsto".equals(lastScheme)) {
                            ok = true;
                        }
                    }
                    if (ok) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        // Reload the previous page
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
                // Ordinary pages are remembered, and returning false lets the WebView load them
                // itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * The API 24+ overload. It and the String overload below both pass into handleUrl, so
         * routing stays in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true, and lastUrl then takes that null
            // or empty value.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                //We cannot handle empty URLs
                lastUrl = url;
                return true;
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Set in onPageStarted and cleared here; onCreateOptionsMenu reads it to restart the
            // refresh animation if the menu appears mid-load.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after each finished page, on top of the sync started in onResume.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            animateRefresh();
        }

        /**
         * Like startIntentOrToast, this records the target in lastUrl before trying, so a failed
         * launch still leaves it for about:blank replay. The boolean result tells whether an
         * activity started, but handleUrl does not read it.
         */
        private boolean startAppIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createAppIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean startIntentOrToast(String action, Uri uri, int toastId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // A toastId of 0 suppresses the message; every caller in handleUrl passes a string
                // resource.
                if (toastId != 0) {
                    Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage265412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper once per instance.
     */
    int themeColor = -1;

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        setToolbarTitle(R.string.Custompage265412_activity_title);
        // Created here before the WebView is set up, because onPageFinished, onPause and onResume
        // call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(Custompage265412.this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation is
        // already routed.
        webView.setWebChromeClient(new PageWebChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds a path under the app's private data directory, e.g.
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop and later only: mixed content runs in compatibility mode, and this WebView
        // accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to any app that can view the URL with its MIME type; if none exists,
        // IntentHelper opens the URL in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                     Intent i = new Intent(Intent.ACTION_VIEW);
                     i.setDataAndType(Uri.parse(url), mimetype);
                     try {                
                     startActivity(i);
                     } catch(ActivityNotFoundException e){
                     IntentHelper.openInBrowser(webView.getContext(), url); 
                     }             
            }
        });

        String page = "";
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev295341.app348891.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String uri = "file:///android_asset/Custompage265412" + page;
            webView.loadUrl(uri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Custompage265412_webview_content);
            webView.loadUrl(url);
        }
        // onDelayedAdLoad calls the same loader into the same layout again.
        com.mivorio.dev295341.app348891.AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), com.mivorio.dev295341.app348891.ads.AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that page start and finish can expand and collapse this item.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.mivorio.dev295341.app348891.AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), com.mivorio.dev295341.app348891.ads.AdConfig.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when no history is left does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Reloading fires onPageStarted, which expands the refresh item again.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie sync; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    /**
     * Filled when a geolocation prompt waits for a permission answer, and cleared once
     * onRequestPermissionsResult resolves it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, 
    		          @SuppressWarnings("NullableProblems") final String[] permissions,
                      @SuppressWarnings("NullableProblems") final int[] grantResults) {
        // Results with another request code, or with no parked prompt, go to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
        	boolean result = false;
        	// An empty grantResults counts as a denial. Otherwise every entry must be granted, so
        	// {GRANTED, DENIED} gives false.
        	if (grantResults.length > 0) {
        		result = true;
        		for (int grantResult : grantResults) {
        			if (grantResult != PackageManager.PERMISSION_GRANTED) {
        				result = false;
        				break;
        			}
        		}
        	}
            	
        	pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
        	// Clearing both fields sends any later result for code 1 to the superclass instead of
        	// to a stale callback.
        	pendingGeoCallback = null;
        	pendingGeoOrigin = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate, which is used only when no NAVIGATION_PAGE extra
        // is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private int pendingIndex = -1;
    /**
     * When true, handleUrl sends every non-local link, sms and smsto included, to an external
     * browser instead of the WebView.
     */
    private boolean externalAppsOnly = false;
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether prompts are answered
     * or denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

}
