/*
 * Mutable record for one cache entry: a fixed key with a changeable path, a temporary path, a
 * download status and progress, and a cached flag; empty() builds a new entry with both strings
 * empty.
 */
package com.calvatra.myapp;

/**
 * One item of the audio cache: a downloaded or downloadable file, keyed by its URL.
 */
public class CacheItem {

    public enum DownloadStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path;
    public String tempPath = "";
    /**
     * New items start READY, with cached false and progress 0.
     */
    public DownloadStatus status = DownloadStatus.READY;
    /**
     * Whether the file is in the cache.
     */
    public boolean cached;
    public int progress;

    CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    /**
     * The item that stands for one the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem("", "");
    }
}
