/*
 * Abstract base Activity that subclasses tailor by overriding small hooks. onCreate sets the
 * layout, configures the action bar and posts onDelayedAdLoad. onPostCreate passes the toolbar
 * colour to onToolbarSwatchReady, and onStart reports the screen. The options menu lists every
 * page class from one string array, and that array's first entry is the parent the Up button
 * returns to.
 */
package com.mivorio.dev295341.app348891;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen of the app: sets the screen's content and its toolbar, reports the screen
 * to analytics, and offers every page of the app in the toolbar's menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent page, the first of its parent class names, can be reached
     * with the toolbar's Up button.
     */
    public static class ParentReachabilityChecker {
        /**
         * Reachable only when the screen is not a detail screen, the array has an entry and that
         * first entry is not the screen's own class.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return !activity.isDetailActivity() && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the bar is configured only after the subclass has
        // set up its layout.
        setContentView();
        if (getSupportActionBar() != null) {
            if (!isToolbarEnabled()) {
                getSupportActionBar().hide();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted to the decor view, so the ad load runs on the main thread after onCreate returns
        // and the view is attached.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that colours its window itself gets -1, and any other gets the theme colour;
        // the text colour is always -1.
        onToolbarSwatchReady(getHandleCustomWindowColor() ? -1 : ThemeHelper.getThemeColor(this), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The name sent is the simple class name and the title joined by ": ", so class Foo titled
        // Bar is sent as "Foo: Bar".
        AnalyticsTracker.getInstance().sendScreen(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called once the screen has been shown, to load ads that may wait. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after the screen's onCreate with the toolbar's colour and its text colour; -1 means
     * no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the app's pages to the menu, after the screen's own items, when showPages is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPages) {
        if (showPages) {
            String[] pages = getResources().getStringArray(R.array.activity_000_classes);
            // Item ids start at Menu.FIRST and orders at CATEGORY_SECONDARY, both offset by the
            // array index. The pages therefore keep the array order and sort after the screen's
            // own items, each labelled with its manifest label.
            for (int i = 0; i < pages.length; i++) {
                Intent page = new Intent().setClassName(this, pages[i]);
                CharSequence label = page.resolveActivityInfo(getPackageManager(), 0).loadLabel(getPackageManager());
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, label).setIntent(page);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP returns to an existing parent instance and closes the screens above it,
            // instead of stacking a new one.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
        Intent page = item.getIntent();
        // Items with an explicit component, such as the page items, are started directly; all
        // others go to the superclass.
        if (page != null && page.getComponent() != null) {
            startActivity(page);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
