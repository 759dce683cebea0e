/*
 * Runs the five screen-specific playlist manager IntentServices, one parameterised run per screen
 * name, through load, expand, save and cancel requests. The manager class and the action and
 * broadcast names are all built from the screen name. Results are observed only through the local
 * broadcasts that listen collects. handle runs one request on a new service and then idles the
 * main looper, so that the broadcasts arrive before the assertions. The current playlist is static
 * manager state reached by reflection, so tests set it before an expand and clear it between
 * steps.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The five playlist managers, each started as its screen starts it, against the stand-in radio
 * server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this single prefix across all managers, while actions and broadcasts carry
     * the screen name.
     */
    private static final String EXTRA = "com.mivorio.dev295341.app348891.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each name becomes one test instance, and the runner labels each run with it through the
        // "{0}" pattern.
        for (String screen : new String[] { "Radio63582", "Radio93626", "Radio93627", "Radio93661", "Radio93674" }) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private Class<? extends IntentService> manager;
    /**
     * Holds every broadcast of the current test in arrival order, which last and countOf scan.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        // For example, Radio93627 gives a prefix ending in "Radio93627.PlaylistManager.", to which
        // "action." or "broadcast." and a name are appended.
        this.prefix = "com.mivorio.dev295341.app348891." + screen + ".PlaylistManager.";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, before any of the parameter runs.
        StandInServer.start();
    }

    @Before
    public void listen() throws Exception {
        // The manager class is the screen name followed by "_PlaylistManager" in the app package.
        manager = Class.forName("com.mivorio.dev295341.app348891." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A filter matches only when it lists every category an intent carries, so DEFAULT is
        // added to let through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration goes through LocalBroadcastManager, so only in-app local broadcasts are
        // seen.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one request on a new manager, as the screen's startService does. */
    private IntentService handle(Intent intent) throws Exception {
        // The request intent is given to buildService, the service is created, and
        // ServiceHost.handle passes it the same intent.
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        ServiceHost.handle(service, intent);
        // LocalBroadcastManager delivers through the main thread, so idling is what fills the
        // broadcast list before handle returns.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent request(String action) {
        // Builds an explicit intent: a screen-specific action addressed to this manager class.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    /** Calls a static of the manager; a name may list the other managers' name for it after a |. */
    private Object managerStatic(String names, Object... args) throws Exception {
        // The first declared method whose name is one of the listed names and whose parameter
        // count matches is called; its target is null because it is a static. For example,
        // "setCurrentPlaylist|setLoadedPlaylist" accepts either name.
        for (Method m : manager.getDeclaredMethods()) {
            if (Arrays.asList(names.split("\\|")).contains(m.getName()) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Thrown when no listed name exists with that parameter count.
        throw new NoSuchMethodException(names);
    }

    private Intent last(String broadcast) {
        // Scans backwards so the most recent broadcast of that kind wins; it returns null when
        // none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((prefix + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private Intent expandRequest(Context context) throws Exception {
        // A base list with only its path and owner set; EXPAND fills in the tracks from resource
        // arrays.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
        base.path = screen + "/radio_playlist";
        base.ownerClassName = "com.mivorio.dev295341.app348891." + screen;
        // The base list must be current before EXPAND, because the manager expands its current
        // list.
        managerStatic("setCurrentPlaylist|setLoadedPlaylist", base.build());
        Intent expand = request("EXPAND");
        for (String[] array : new String[][] { { "FILES", "files" }, { "TITLES", "titles" }, { "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } }) {
            // Resource names follow screen + "_track_" + suffix, for example
            // Radio93627_track_files. getIdentifier returns 0 when no such array exists.
            expand.putExtra(EXTRA + array[0] + "_RES_ID", context.getResources().getIdentifier(screen + "_track_" + array[1], "array", context.getPackageName()));
        }
        expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // Saving after the expand writes the JSON file that the LOAD requests below read back.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void loadTellsFreshStaleAndMissingFilesApart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Expanding first creates and saves the playlist file for this screen.
        handle(expandRequest(context));
        // Clearing the static list means the following LOAD has to read the file rather than reuse
        // the list in memory.
        managerStatic("setCurrentPlaylist|setLoadedPlaylist", (Playlist) null);

        // A maximum age of 60000 ms treats the file just saved as fresh.
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        handle(load);
        assertNotNull(last("PLAYLIST_LOADED"));
        Playlist loaded = (Playlist) managerStatic("getCurrentPlaylist|getLoadedPlaylist");
        assertEquals(5, loaded.size());
        // The expanded list names its screen, for the player's notification in a later process.
        assertEquals("com.mivorio.dev295341.app348891." + screen, loaded.ownerClassName);

        // The saved list keeps the time its tracks were fetched, so it ages.
        loaded.timestamp -= 120000L;
        new Playlist.PlaylistLoader(loaded).save(context, screen + "_playlist.json");
        handle(load);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // createLoadIntent accepts a list of any age.
        handle((Intent) managerStatic("createLoadIntent", context, screen + "_playlist.json"));
        // Two loads have succeeded so far: the first fresh load and this one, which had no age
        // limit.
        assertEquals(2, countOf("PLAYLIST_LOADED"));

        // Cleared so that later last calls can only see broadcasts from the steps that follow.
        broadcasts.clear();
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that is not a list is an error, and the load is over.
        java.nio.file.Files.write(context.getFileStreamPath("broken.json").toPath(), "{".getBytes("UTF-8"));
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The loading flag is cleared even when the parse fails.
        assertEquals(false, managerStatic("isLoading", context));
    }

    /**
     * Unlike last, this counts every matching broadcast seen so far.
     */
    private int countOf(String broadcast) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += (prefix + "broadcast." + broadcast).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void errorsAndCancelAreBroadcastWithTheirStatus() throws Exception {
        // Expanding with no base list, and saving with no file name, fail.
        managerStatic("setCurrentPlaylist|setLoadedPlaylist", (Playlist) null);
        // With no current list, EXPAND reports ERROR_EXPANDING on the ERROR broadcast rather than
        // a playlist broadcast.
        handle(request("EXPAND"));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A list exists now, but the SAVE request carries no FILENAME extra, so the save fails.
        managerStatic("setCurrentPlaylist|setLoadedPlaylist", new Playlist.PlaylistExpander("x/y", "y").build());
        handle(request("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A CANCEL reaches the manager at once; the request it then handles is dropped.
        IntentService service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(request("CANCEL"), 0, 1);
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json");
        ServiceHost.handle(service, load);
        shadowOf(Looper.getMainLooper()).idle();
        // missing.json would otherwise report NOT_FOUND; here the dropped load reports
        // CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
    }
}
