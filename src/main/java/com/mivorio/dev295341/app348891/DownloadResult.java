/*
 * An immutable status value that MetadataTask.parse builds from the six numbers and the title of a
 * status page. The package-private constructor keeps code outside this package from making one,
 * and empty() is the shared result given when no status could be read.
 */
package com.mivorio.dev295341.app348891;

/** The Shoutcast v1 status of a live stream, as its 7.html page gives it. */
public class DownloadResult {

    /**
     * All zeros, so its status marks the stream offline, with "" as the title so that
     * getStreamTitle stays non-null.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
            String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The shared result that stands for no status; callers compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
