/*
 * Exercises the app's metadata AsyncTasks: MetadataTask reading a stream's status page,
 * AssetMetadataTask reading a bundled file through the shadow MediaMetadataRetriever, and
 * RemoteTrackInfoTask fetching a file from RadioServer. Results reach the test on the main looper,
 * so await idles it and sleeps until a condition holds. The listener and loaded record every
 * callback in order. serve starts a private HttpServer with a fixed answer, and stopServers shuts
 * each one down after every test.
 */
package com.mivorio.dev295341.app348891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Port 8093 is the one StandInServer binds.
     */
    private static final String STREAM = "http://127.0.0.1:8093/stream";

    /** What a MetadataTask told its listener, in order. */
    private final List<Object> calls = new ArrayList<Object>();
    private final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
        @Override
        public void onInfoReceived(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            // An error is recorded as a single string, the address then the code, such as
            // "<address> -1".
            calls.add(uri + " " + code);
        }
    };
    private final List<Metadata> loaded = new ArrayList<Metadata>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Idles the main looper until done, at most about 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s. On timeout the method simply returns, and
        // the assertions that follow fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private List<Object> status(String streamUri) throws InterruptedException {
        new MetadataTask(listener).execute(streamUri);
        // Waits for the first DownloadResult. Failures also end with one, sent after the error
        // call, as statusErrorsReportTheAddressThenTheEmptyStatus expects.
        await(() -> calls.size() > 0 && calls.get(calls.size() - 1) instanceof DownloadResult);
        // This returns the shared list, including any earlier calls, which is why the tests clear
        // it between requests.
        return calls;
    }

    /** A stream address on a server of its own whose every page answers code and body. */
    private String serve(int code, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body; 0 would mean a chunked body of any
            // length.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The handler sits on "/", so whichever page the task asks for on this server gets the
        // same answer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void bundledFileMetadataFallsBackToTheAlbumArtist() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio93627/morning_tone.ogg");
        // The shadow retriever looks metadata up by data source, so this must be the same
        // descriptor, offset and length that the task hands it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "morning_tone");
        // No METADATA_KEY_ARTIST is set, so the artist can only come from the album artist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Radio93627");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetMetadataTask(loaded::add).execute(fd);
        await(() -> !loaded.isEmpty());
        // The descriptor is closed only after the task has finished with it.
        fd.close();

        Metadata metadata = loaded.get(0);
        assertEquals("morning_tone", metadata.title);
        assertEquals("Radio93627", metadata.artist);
        assertEquals("Stand-in tones", metadata.album);
        assertEquals("2024", metadata.year);
    }

    @Test
    public void songTitleKeepsItsCommas() throws Exception {
        // The fields read as current listeners 2, status 1, peak 3, maximum 32, unique 2 and
        // bitrate 64. The title is everything after the sixth comma, here "Artist, Song".
        DownloadResult result = (DownloadResult) status(serve(200, "<html><body>2,1,3,32,2,64,Artist, Song</body></html>")).get(0);
        assertEquals(2, result.currentListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Artist, Song", result.getStreamTitle());
    }

    @Test
    public void statusErrorsReportTheAddressThenTheEmptyStatus() throws Exception {
        String noStatus = serve(404, "");
        // A 404 with no body gives code -1, followed by the empty result.
        assertEquals(List.of(noStatus + " -1", DownloadResult.empty()), status(noStatus));

        // A 200 whose body is not the comma list also gives -1.
        String notAStatus = serve(200, "<html><body>Shoutcast</body></html>");
        calls.clear();
        assertEquals(List.of(notAStatus + " -1", DownloadResult.empty()), status(notAStatus));

        int closedPort;
        // Binding a socket and closing it yields a port nobody listens on, so the connection is
        // refused and the code is -3.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live";
        calls.clear();
        assertEquals(List.of(unreachable + " -3", DownloadResult.empty()), status(unreachable));
    }

    @Test
    public void noCallbackAfterCancel() throws Exception {
        MetadataTask status = new MetadataTask(listener);
        RemoteTrackInfoTask remote = new RemoteTrackInfoTask(loaded::add);
        status.execute(STREAM);
        remote.execute("http://127.0.0.1:8093/files/morning_tone.ogg");
        // Both tasks are cancelled right after execute, so neither may call back, not even through
        // onError.
        status.cancel(true);
        remote.cancel(true);
        // A task's status becomes FINISHED only after the main looper has run its cancellation,
        // hence the wait.
        await(() -> status.getStatus() == AsyncTask.Status.FINISHED && remote.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(status.isCancelled() && remote.isCancelled());
        assertEquals(List.of(), calls);
        assertEquals(List.of(), loaded);
    }
}
