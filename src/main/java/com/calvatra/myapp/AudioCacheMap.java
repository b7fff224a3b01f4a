/*
 * Keeps one download record per URL, holding status, progress, the cached flag and file paths, in
 * insertion order and bounded by a size fixed at construction. Adding past that bound evicts the
 * oldest records, deletes their files in the background and reports each deletion through
 * deleteCallback. Every setter reaches its record through obtain, so setting anything on an
 * unknown key creates a record and can trigger eviction. Status changes go to statusListener. load
 * and save read and write a tab-separated text form, one record per line, which the loader, saver
 * and updater services use.
 */
package com.calvatra.myapp;

import android.content.Context;
import android.os.Environment;

import com.calvatra.myapp.CacheItem.DownloadStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of one cache file, by key (the URL), oldest first. Each item's file lies in the
 * cache directory, named from its key. Past its size the map drops its oldest item and deletes
 * that item's file.
 */
public class AudioCacheMap {

    /**
     * Called when a file is deleted to make room.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With size 0, every put evicts the record it has just added, so EMPTY never holds a record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setItemStatus while this map's lock is held, so a listener runs under that lock.
     */
    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * Most records kept; put evicts beyond it, and zero or less keeps none.
     */
    private final int size;
    /**
     * Iteration starts at the oldest-inserted record; putting a key that is already present leaves
     * its position unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Unknown keys yield CacheItem.empty() rather than null, and that item is not added to the
     * map.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isFileCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public String getDirectory() {
        return SoundboardApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public String getItemName(String key) {
        return AudioCacheService.getItemNameFromPath(key);
    }

    /**
     * A known record keeps whatever path it stores, which load or the updater may have set. Only
     * unknown keys get the derived name: a key whose hashCode is 255 and whose item name is a.mp3
     * gives the directory plus "/ff_a.mp3", and a negative hash such as -1 gives "ffffffff".
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // The key's hash keeps apart files of the same name from different places.
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "_" + getItemName(key);
    }

    /**
     * Builds on getFilePath, so a known record's stored path gets ".tmp" appended; nothing is
     * stored until setTempPath is called.
     */
    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener fires only on an actual change, so setting the same status again is silent; an
     * unknown key is created first, which may evict older records.
     */
    public synchronized void setItemStatus(String key, DownloadStatus status) {
        final CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemFlag(String key, boolean value) {
        obtain(key).cached = value;
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Made of two separately locked calls, so another thread can see the new progress before the
     * new status.
     */
    public void updateItem(String key, int progress, DownloadStatus status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * Takes in the other map's items that this one lacks, or holds only uncached.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // A snapshot, so the loop is not disturbed when put changes a collection, as happens when
        // other is this map.
        for (CacheItem item : new ArrayList<>(other.items.values())) {
            if (!isFileCached(item.key)) {
                // Removed before put so that the record moves to the newest end instead of keeping
                // its old slot.
                items.remove(item.key);
                put(item);
            }
        }
    }

    /**
     * Callers already hold the lock. A new record goes through put, so creating one can evict
     * others, and in a size-0 map the returned record is not kept.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, getFilePath(key));
            put(item);
        }
        return item;
    }

    /**
     * Walks from the oldest record and stops as soon as the count is back within size. Example:
     * with size 2 holding A and B, putting C gives A, B, C; A is removed and its file deleted if
     * present, leaving B and C. A re-put existing key keeps its old slot, so it can be the one
     * evicted.
     */
    private void put(CacheItem item) {
        items.put(item.key, item);
        final Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > size && oldest.hasNext()) {
            final CacheItem dropped = oldest.next();
            oldest.remove();
            // Only files that exist at eviction are handed to FileDeleteTask. deleteCallback is
            // read when the result arrives, not when the record is dropped.
            if (new File(dropped.path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDelete(dropped.key, dropped.path, success);
                        }
                    }
                }).execute(dropped.path);
            }
        }
    }

    /**
     * Reads a cache file from app-private storage: one item a line, oldest first, as key, path,
     * status, cached and progress apart by tabs.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map always takes the default size and no delete callback. Records beyond that
        // size are evicted while loading, and their files are deleted.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Keys and paths must hold no tab or newline, since save writes them unescaped;
                // split also drops trailing empty fields, so such a line fails the count.
                final String[] fields = line.split("\t");
                if (fields.length != 5) {
                    throw new IOException("Not a cache file: " + filename);
                }
                final CacheItem item = new CacheItem(fields[0], fields[1]);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.status = DownloadStatus.valueOf(fields[2]);
                // Never throws: anything but "true", in any case, reads as false.
                item.cached = Boolean.parseBoolean(fields[3]);
                // Bad numbers throw NumberFormatException, an IllegalArgumentException, so they
                // also end as a format error.
                item.progress = Integer.parseInt(fields[4]);
                map.put(item);
            }
        } catch (IllegalArgumentException e) {
            // Rewrapped so callers see every format problem as an IOException that is not a
            // FileNotFoundException.
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to a cache file in app-private storage.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's content. Records are written oldest first, so load
        // rebuilds the same order and eviction ranking.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.path + "\t" + item.status.name() + "\t" + item.cached
                        + "\t" + item.progress + "\n");
            }
        }
    }
}
