/*
 * Stand-in for the internet radio server the playlists point at: a small HTTP server on 127.0.0.1
 * that works from the audio files in one folder. It serves
 *   /stream    a live stream looping the folder's first audio file at 128 kbps (counts listeners),
 *   /7.html    the Shoutcast v1 status page computed from that stream's state,
 *   /files/X   plain downloads of the folder's files,
 *   /feed.xml  a podcast RSS 2.0 feed listing the folder's audio files.
 * Run: java stubs/radioserver/RadioServer.java stubs/radioserver/media 8093
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;
    static final int BYTES_PER_SECOND = BITRATE_KBPS * 1024 / 8; // 16 KB per second
    static final int CHUNK = 2048;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private RadioServer(File folder, int port) throws IOException {
        this.folder = folder.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static RadioServer start(File folder, int port) throws IOException {
        RadioServer radio = new RadioServer(folder, port);
        radio.server.start();
        return radio;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/radioserver/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8093;
        RadioServer radio = start(folder, port);
        System.out.println("Radio server for " + folder + " at " + radio.baseUrl() + "/");
        Thread.currentThread().join();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private String folderName() {
        return folder.toPath().normalize().getFileName().toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "Method not allowed\n");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                status(ex);
            } else if (path.equals("/feed.xml")) {
                feed(ex);
            } else if (path.startsWith("/files/")) {
                download(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", "Not found\n");
            }
        }
    }

    /** The folder's audio files, sorted by name. */
    private List<File> audioFiles() {
        File[] files = folder.listFiles();
        List<File> audio = new ArrayList<>();
        if (files == null) {
            return audio;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && isAudio(f.getName())) {
                audio.add(f);
            }
        }
        return audio;
    }

    private void stream(HttpExchange ex) throws IOException {
        List<File> audio = audioFiles();
        if (audio.isEmpty()) {
            send(ex, 404, "text/plain", "No stream source\n");
            return;
        }
        File file = audio.get(0);
        byte[] data = Files.readAllBytes(file.toPath());
        if (currentListeners.incrementAndGet() > MAX_LISTENERS) {
            currentListeners.decrementAndGet();
            send(ex, 503, "text/plain", "Server full\n");
            return;
        }
        peakListeners.accumulateAndGet(currentListeners.get(), Math::max);
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            ex.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
            ex.getResponseHeaders().set("icy-name", folderName());
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // No icy-metaint header or metadata blocks are ever sent, even when the client asks
            // with Icy-MetaData: 1. Shoutcast, by contrast, interleaves the title into the stream
            // in that case.
            ex.sendResponseHeaders(200, 0); // no Content-Length: chunked
            OutputStream out = ex.getResponseBody();
            long started = System.currentTimeMillis();
            long sent = 0;
            // Every listener starts at the first byte of the file. A broadcast server differs:
            // there, all listeners hear the same point of one shared stream.
            int pos = 0;
            while (data.length > 0) {
                int n = Math.min(CHUNK, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                sent += n;
                // Pace at the bitrate: wait until the bytes sent are due.
                long wait = started + sent * 1000 / BYTES_PER_SECOND - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    private void status(HttpExchange ex) throws IOException {
        List<File> audio = audioFiles();
        String title = audio.isEmpty() ? "" : baseName(audio.get(0).getName());
        String body = "<html><body>" + currentListeners.get() + "," + (audio.isEmpty() ? 0 : 1)
                + "," + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + BITRATE_KBPS + "," + title + "</body></html>";
        send(ex, 200, "text/html", body);
    }

    private void download(HttpExchange ex, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(name));
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void feed(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>").append(escape(folderName())).append("</title>\n");
        xml.append("<link>").append(baseUrl()).append("/</link>\n");
        xml.append("<description>Audio files of ").append(escape(folderName())).append("</description>\n");
        for (File f : audioFiles()) {
            String url = escape(baseUrl() + "/files/" + f.getName());
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC));
            xml.append("<item>\n");
            xml.append("<title>").append(escape(baseName(f.getName()))).append("</title>\n");
            xml.append("<description>").append(escape(f.getName() + ", " + f.length() + " bytes"))
                    .append("</description>\n");
            xml.append("<enclosure url=\"").append(url).append("\" length=\"").append(f.length())
                    .append("\" type=\"").append(mimeType(f.getName())).append("\"/>\n");
            xml.append("<guid>").append(url).append("</guid>\n");
            xml.append("<pubDate>").append(date).append("</pubDate>\n");
            xml.append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(ex, 200, "application/rss+xml; charset=utf-8", xml.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean isAudio(String name) {
        return !mimeType(name).equals("application/octet-stream");
    }

    static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
