/*
 * Holds the mutable cache state for one address, which screens read and set directly through
 * public fields.
 */
package com.garsavio.rhomairama;

/**
 * One address in the audio cache: its status, whether its file is downloaded, an int value kept
 * for it (the screens keep the playback position there) and the path of its local file.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public int value;
    /**
     * An empty path is the default, and empty() keeps it for an item with no local file.
     */
    public String filePath = "";

    /**
     * A new item that is in no cache: status NONE, not downloaded, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
