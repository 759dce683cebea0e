/*
 * Static helpers that turn links from the web page into intents. App links open a page screen
 * listed in a string array, browser links open with ACTION_VIEW, and sms links become view or send
 * intents.
 */
package com.mivorio.dev295341.app348891;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Builds and starts the intents that leave the web page.
 */
public final class IntentHelper {

    /** The asset page a page screen shows, relative to its asset folder and starting with "/". */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev295341.app348891.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens an app link, mivorio://PageClass/path, on the named page of the app, passing the path
     * as the page to show.
     *
     * @return false when the link names no page of the app
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String page = context.getPackageName() + "." + uri.getHost();
        // Only classes listed in that array are started; any other host returns false.
        if (!Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(page)) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, page);
        // A path of "/", or no path, sets no extra.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * @throws ActivityNotFoundException when no browser is installed
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the choice to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** An sms: link views the conversation, an smsto: link writes a message. */
    public static Intent createAppIntent(Uri uri, String scheme) {
        // Only the scheme argument picks the action: "smsto" gives ACTION_SENDTO, and anything
        // else, null included, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
