/*
 * Fetches and parses a Shoutcast status page in an AsyncTask. doInBackground builds the page
 * address from the stream's protocol, host and port, reads the body and parses it into a
 * DownloadResult, recording an error code when that fails. onPostExecute then reports on the main
 * thread. Cancelling drops the listener, so nothing is delivered afterwards.
 */
package com.mivorio.dev295341.app348891;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast v1 status page ("7.html" beside the stream address) off the UI
 * thread and passes it to the listener unless the task was cancelled.
 */
public final class MetadataTask extends AsyncTask<String, Void, DownloadResult> implements TaskListener {

    /** Receives the status, or an error followed by the empty status, on the main thread. */
    public interface DownloadListener {
        void onInfoReceived(DownloadResult result);

        /**
         * @param code -1 when the server gave no valid status page, -3 when it could not be reached
         */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MS = 5000;
    // Shoutcast servers send the html page only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36";

    private DownloadListener listener;
    private String streamUri;
    /**
     * Stays 0 unless an error occurs; it is set on the worker thread and read in onPostExecute,
     * which AsyncTask runs after doInBackground.
     */
    private int errorCode;

    public MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        streamUri = params[0];
        try {
            URL stream = new URL(streamUri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                // A reply other than 200, or a 200 page that parse rejects, falls through to -1.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    DownloadResult result = parse(read(connection.getInputStream()));
                    if (result != null) {
                        return result;
                    }
                }
                errorCode = -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address also lands here, since MalformedURLException is an IOException,
            // as does a timeout after TIMEOUT_MS.
            errorCode = -3;
        }
        return DownloadResult.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (isCancelled() || listener == null) return;

        if (errorCode != 0) listener.onError(streamUri, errorCode);
        // The screens close their progress dialog only here, so it follows an error too.
        listener.onInfoReceived(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" out of the page; the song title
     * is everything after the sixth comma. Null when the page is not of that form.
     */
    private static DownloadResult parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the title.
        // For example, "<body>1,1,5,32,1,128,A, B</body>" gives the numbers 1,1,5,32,1,128 and the
        // title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // Each number is trimmed, so spaces around commas are allowed; a single value that
                // is not an integer rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
