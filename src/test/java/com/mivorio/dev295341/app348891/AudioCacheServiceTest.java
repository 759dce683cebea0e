/*
 * Exercises the audio cache service end to end against a local HTTP server. Commands go in as
 * start intents, the helper services the cache starts are run by hand, and results are read from
 * the local broadcasts it sends. The main looper only advances when a test idles it, so every
 * check that waits for a broadcast polls while idling. Broadcasts are matched by their FROM_URI
 * extra, or by FILE when that extra is absent.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A prefixes every action, and X, built from it, prefixes every extra key.
     */
    private static final String A = "com.mivorio.dev295341.app348891.";
    private static final String X = A + "extra.";
    /**
     * This is the payload the server sends for every found path, and downloaded bytes are compared
     * to it.
     */
    private static final byte[] SONG = "OggS, a short sound".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the slow.ogg response after its first 4 bytes until it is counted down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Kept across runStartedServices calls so that a cancel reaches the downloader already running
     * the transfer.
     */
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        // song.ogg is audio; slow.ogg stalls after 4 bytes until released; page.html is refused; the rest is 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every found path first gets 4 bytes flushed, so the client sees the transfer start. Only
        // slow.ogg then blocks on the latch before the rest is written.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/song.ogg") || path.equals("/slow.ogg") || path.equals("/page.html");
            // missing.ogg is also labelled audio/ogg, so its failure comes from the 404 alone,
            // while page.html fails on its text/html type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
            // A length of -1 means no body, so a 404 response carries none.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            if (found) {
                exchange.getResponseBody().write(SONG, 0, 4);
                exchange.getResponseBody().flush();
                if (path.equals("/slow.ogg")) {
                    try {
                        slowRelease.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                exchange.getResponseBody().write(SONG, 4, SONG.length - 4);
            }
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the URL uses the port that was actually chosen.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // A fresh LocalBroadcastManager, without the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED" }) {
            filter.addAction(A + "AudioCache.broadcast." + what);
        }
        // An intent with a category matches only a filter that lists that category, so broadcasts
        // carrying CATEGORY_DEFAULT need this line to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the manager reset, so anything the service registers lands in the fresh
        // instance.
        startCache();
    }

    @After
    public void tearDown() {
        // Releases any handler still stalled on slow.ogg; stop(0) does not wait for open
        // exchanges.
        slowRelease.countDown();
        server.stop(0);
    }

    /** Creates the cache service and binds to it as the screens do. */
    @SuppressWarnings("unchecked")
    private void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's generic type is erased, hence the unchecked cast. The tests then call the
        // service's methods directly.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void command(String action, String extra, String value) {
        controller.withIntent(new Intent(A + "AudioCache.action." + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    /** Runs the helper services the app started, each as Android runs it, until none is left. */
    private void runStartedServices() throws Exception {
        // Services started while another one runs join the queue and are taken on later turns. The
        // looper idles after each turn, delivering whatever was posted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == FileDownloader.class) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, 1);
            } else {
                // Every other started service is an IntentService, built with its intent and
                // handed to ServiceHost.
                ServiceHost.handle(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 turns of 10 ms bound the wait at about 10 s. Idling on each turn delivers
        // broadcasts that background threads posted to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // If the time ran out, this fails with a plain assertion error.
        assertTrue(condition.getAsBoolean());
    }

    /** The last broadcast of the cache with the action's last part, waiting for it. */
    private Intent awaitBroadcast(String what, String fromUri) throws InterruptedException {
        await(() -> last(what, fromUri) != null);
        return last(what, fromUri);
    }

    private Intent last(String what, String key) {
        // Searches newest first, so a repeated action yields its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent b = broadcasts.get(i);
            String about = b.hasExtra(X + "FROM_URI") ? b.getStringExtra(X + "FROM_URI") : b.getStringExtra(X + "FILE");
            // A null key accepts any broadcast with that action, as for SAVED and LOADED.
            if (b.getAction().endsWith("." + what) && (key == null || key.equals(about))) {
                return b;
            }
        }
        return null;
    }

    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Statuses come out in arrival order, for example QUEUED, DOWNLOADING, DOWNLOADED for
            // a full download.
            if (b.getAction().endsWith("STATUS_CHANGE") && key.equals(b.getStringExtra(X + "FILE"))) {
                result.add(b.getStringExtra(X + "STATUS"));
            }
        }
        return result;
    }

    private Intent download(String uri) throws Exception {
        command("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        return awaitBroadcast("DOWNLOADED", uri);
    }

    @Test
    public void downloadsAFileOnceAndPlaysIt() throws Exception {
        String song = url + "song.ogg";
        // This is the activity to start once the file is ready, and AUTOPLAY turns that on.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, Custompage265412.class), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(A + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // QUEUED is set by the command itself, before any helper service has run.
        assertEquals(CacheItem.ItemKind.QUEUED, cache.getItem(song).status);
        runStartedServices();

        String path = awaitBroadcast("DOWNLOADED", song).getStringExtra(X + "TO_PATH");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        assertEquals(path, cache.getPath(song));
        assertTrue(cache.isCached(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Custompage265412.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds the file, and a request without a key fails: neither downloads
        // nor enters the foreground.
        assertTrue(cache.download(song));
        // Idling delivers the ALREADY_IN_CACHE broadcast posted to the main looper.
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE", song).getStringExtra(X + "TO_PATH"));
        // An empty key returns false, and the null check below shows that neither call started a
        // service.
        assertFalse(cache.download(""));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndMissingFileGiveErrors() throws Exception {
        // Each pair is a path and a text the error message must contain: either the refused
        // content type or the status code.
        for (String[] failure : new String[][] { { "page.html", "text/html" }, { "missing.ogg", "404" } }) {
            String uri = url + failure[0];
            assertTrue(cache.download(uri));
            runStartedServices();
            assertTrue(awaitBroadcast("ERROR", uri).getStringExtra(X + "ERROR_MESSAGE").contains(failure[1]));
            assertEquals(CacheItem.ItemKind.ERROR, cache.getItem(uri).status);
            // No partial file remains at the path the item was given.
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = url + "slow.ogg";
        cache.download(slow);
        runStartedServices();
        // DOWNLOADING arrives while the server holds slow.ogg after 4 bytes.
        await(() -> statuses(slow).contains("DOWNLOADING"));
        cache.cancelDownload(slow);
        // This delivers the cancel intent to the same downloader instance.
        runStartedServices();
        // Releasing the server lets the blocked transfer return, so the cancel can take effect.
        slowRelease.countDown();

        await(() -> statuses(slow).contains("CANCELLED"));
        assertFalse(new File(cache.getPath(slow)).exists());
        assertFalse(cache.isCached(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String song = url + "song.ogg";
        String path = download(song).getStringExtra(X + "TO_PATH");
        command("DELETE", "FROM_URI", song);

        assertEquals(path, awaitBroadcast("DELETED", song).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));

        // A delete that ends after the service has gone is still reported.
        broadcasts.clear();
        // With the list cleared just above, the earlier DELETED broadcast cannot satisfy the wait
        // below.
        path = download(song).getStringExtra(X + "TO_PATH");
        List<Runnable> deletes = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the delete runs only after the destroy
        // below.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        command("DELETE", "FROM_URI", song);
        controller.destroy();
        // The captured delete now runs with the service already destroyed.
        deletes.forEach(Runnable::run);
        assertEquals(path, awaitBroadcast("DELETED", song).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savedCacheFileIsLoadedAfterARestart() throws Exception {
        String song = url + "song.ogg";
        String path = download(song).getStringExtra(X + "TO_PATH");
        // A non-default status shows that the saved file carries statuses and not just paths.
        cache.setStatus(song, CacheItem.ItemKind.PAUSED);
        idle();
        assertEquals("PAUSED", last("STATUS_CHANGE", song).getStringExtra(X + "STATUS"));
        command("SAVE_CACHE", "FILENAME", "saved.dat");
        runStartedServices();
        // Any SAVED broadcast will do, hence the null key.
        awaitBroadcast("SAVED", null);

        controller.destroy();
        // Puts null for saved.dat into the service's static cache maps, so after the restart the
        // data can only come back from the file.
        AudioCacheService.putCacheMap("saved.dat", null);
        startCache();
        assertFalse(cache.isCached(song));
        command("LOAD_CACHE", "FILENAME", "saved.dat");
        runStartedServices();
        // switchTo makes saved.dat the current cache before it is queried.
        cache.switchTo("saved.dat");
        assertEquals(CacheItem.ItemKind.PAUSED, cache.getItem(song).status);
        assertTrue(cache.isCached(song));
        assertEquals(path, cache.getPath(song));
    }

    @Test
    public void switchesCacheFilesAndMergesOneIntoTheCurrent() throws Exception {
        String song = url + "song.ogg";
        cache.switchTo("audio_cache.dat");
        runStartedServices();
        // Marks the song downloaded in audio_cache.dat without any download taking place.
        cache.setDownloaded(song, true);
        // Switching saves the shared file and makes the screen's file current.
        cache.switchTo("Radio93627_cache.dat");
        runStartedServices();
        // The switch wrote audio_cache.dat to app storage, and the new current cache starts
        // without the song.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(cache.isCached(song));

        cache.mergeAndDeleteFile("audio_cache.dat");
        runStartedServices();
        // Merging loads the file's entries into the current cache, and LOADED reports it.
        awaitBroadcast("LOADED", null);
        assertTrue(cache.isCached(song));
        // The file is deleted after the merge, possibly later than LOADED, hence the wait.
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        // A merged file is never loaded again.
        cache.mergeAndDeleteFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
