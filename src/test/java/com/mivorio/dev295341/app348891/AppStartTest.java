/*
 * Resolves the launcher activity from the manifest, drives it through setup, then records its
 * title, options-menu entries and loaded page before drawing its window into a PNG. The class-name
 * array in resources serves as the page list: its first entry must be the launched activity, and
 * menu item Menu.FIRST + i must start entry i.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, prints what its first screen shows and saves a picture of
 * it to target/start-screen.png. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsTheFirstPageAndReachesEveryPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // the options menu and laid-out views exist below.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        Menu menu = shadowOf(screen).getOptionsMenu();
        StringBuilder shown = new StringBuilder("Screen: " + screen.getTitle() + "\nMenu:");
        for (int i = 0; i < menu.size(); i++) {
            shown.append("\n  ").append(menu.getItem(i).getTitle());
        }
        // A first screen without this web view skips the page line rather than failing.
        View page = screen.findViewById(R.id.webView1);
        if (page != null) {
            shown.append("\nPage: ").append(shadowOf((WebView) page).getLastLoadedUrl());
        }
        System.out.println(shown);

        View root = screen.getWindow().getDecorView();
        // The decor view gets its size from setup's layout, and createBitmap rejects a zero width
        // or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String[] pages = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(pages[0], screen.getClass().getName());
        assertEquals("Home", String.valueOf(screen.getTitle()));
        assertEquals("Radio 93627", String.valueOf(menu.findItem(Menu.FIRST + 3).getTitle()));

        // Each entry opens its page.
        for (int i = 0; i < pages.length; i++) {
            screen.onOptionsItemSelected(menu.findItem(Menu.FIRST + i));
            // Each selection queues one started activity, which is read back in the same order.
            assertEquals(pages[i], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
