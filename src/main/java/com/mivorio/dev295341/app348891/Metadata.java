/*
 * An immutable record of a track's tags, built through its nested Builder. The setters fill the
 * builder's fields and return the builder for chaining, and build copies those fields into a new
 * Metadata. A field that is never set stays null, and empty() returns one shared instance built
 * with nothing set.
 */
package com.mivorio.dev295341.app348891;

/** A track's tags as a media file holds them; any field may be null. */
public class Metadata {

    /**
     * Built without calling any setter, so all six fields are null.
     */
    private static final Metadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** In milliseconds. */
    public final String duration;
    public final String genre;

    private Metadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared metadata with no field set, given when a file cannot be read. */
    public static Metadata empty() {
        return EMPTY;
    }

    public static class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current fields, so setters called
         * afterwards do not change metadata already built.
         */
        public Metadata build() {
            return new Metadata(this);
        }
    }
}
