/*
 * Exercises the Custompage265412 web page activity under Robolectric. Each test builds a fresh
 * activity in openPage and takes its WebView and the WebViewClient installed on it. It then drives
 * that client, the options menu, the back key, the chrome client and the download listener
 * directly. It checks the intents, toasts and WebView calls that result. Started intents are read
 * back from Robolectric's queue, and each getNextStartedActivity call consumes one.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage265412Test {

    /**
     * The page and its view are rebuilt before every test, so no state carries from one test to
     * the next.
     */
    private Custompage265412 page;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openPage() {
        page = Robolectric.buildActivity(Custompage265412.class).setup().get();
        webView = page.findViewById(R.id.webView1);
        // The shadow records whichever WebViewClient the activity installed, so tests can call
        // shouldOverrideUrlLoading with any URL without loading a page.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsTheConfiguredPage() {
        // The page is loaded from an assets folder named after the activity, starting at
        // index.html, with JavaScript enabled.
        assertEquals("file:///android_asset/Custompage265412/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Home", String.valueOf(page.getTitle()));
    }

    @Test
    public void routesLinksToOtherApps() {
        // A true return means the client took the link itself; the dial intent it started is then
        // the next queued activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());

        // Every non-dial scheme leaves as ACTION_VIEW with the link passed through unchanged as
        // its data.
        for (String link : new String[] { "mailto:info@example.org", "geo:52.37,4.89", "market://details?id=x" }) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }

        // A web link stays in the page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        // A false return leaves the load to the WebView, and the empty queue confirms no app was
        // started.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void toastsWhenNoAppTakesTheLink() {
        // With checkActivities on, starting an intent that no activity resolves fails, which sends
        // the page down its toast path for each link type.
        shadowOf(page.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "mailto:info@example.org");
        assertEquals("No email client is configured.", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "tel:+15550100");
        assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheNamedAssetPage() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage265412/about.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        // The app's own scheme relaunches this same activity class, so the target page has to
        // travel in the intent.
        assertEquals(Custompage265412.class.getName(), next.getComponent().getClassName());

        // A second instance built from that intent checks the receiving side: the path after the
        // host becomes an asset URL in the same folder.
        Custompage265412 about = Robolectric.buildActivity(Custompage265412.class, next).setup().get();
        WebView aboutView = about.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage265412/about.html", shadowOf(aboutView).getLastLoadedUrl());

        // A link to no page of the app opens nothing and says so.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Nowhere/x.html"));
        // The link is still reported as handled, but nothing is queued and only the toast shows.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere/x.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndSpinsWhileLoading() {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Running the successful page load callbacks must leave the refresh item's action view
        // collapsed once loading ends.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        assertFalse(shadowOf(page).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        // Two history entries give the WebView exactly one step back.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage265412/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage265412/about.html");
        // A full press, down then up, is sent. With history available it becomes a single goBack
        // and the activity stays open.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After that step there is no earlier entry, so the second press falls through to
        // finishing the activity.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void geolocationIsRefusedWithoutAsking() {
        // The anonymous callback can only write through a final reference, so the array holds
        // origin, allow and retain for the assertions.
        final Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("https://example.org", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
        // No runtime permission was requested, so the refusal comes immediately, with retain false
        // so it is not stored.
        assertNull(shadowOf(page).getLastRequestedPermission());
    }

    @Test
    public void downloadOpensAnAppForItsType() {
        // Only the URL and the MIME type are checked on the started intent; the user agent, the
        // empty disposition and the length play no part in the assertions.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:8000/files/tone.mp3", "agent", "", "audio/mpeg", 100);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8000/files/tone.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());
    }
}
