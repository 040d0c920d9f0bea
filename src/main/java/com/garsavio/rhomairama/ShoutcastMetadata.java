/*
 * Holds one immutable reading of a stream's status page, with a single shared empty instance
 * standing for no reading.
 */
package com.garsavio.rhomairama;

/**
 * A Shoutcast stream's status, as its status page 7.html gives it:
 * current listeners, stream status (non-zero: online), peak, max and unique listeners, bitrate
 * and the song now playing.
 */
public final class ShoutcastMetadata {

    /**
     * All zeros and an empty title; because callers test identity against empty(), a real reading
     * whose numbers are all zero is still told apart from it.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle, while the numeric fields are public and final.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" value; callers compare with it by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
