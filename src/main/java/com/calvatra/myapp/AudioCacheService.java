/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and drives separate services that
 * download items, load and save cache files, and patch downloads into other cache files. Requests
 * come in as onStartCommand intents or as AudioCacheController calls through the binder. Results
 * come back as local broadcasts to four receivers, which onCreate registers and onDestroy
 * unregisters. Those receivers and the public methods share currentFile/currentCache, the
 * in-flight guards pendingSaveFile and loadingFile, and the download tracking in downloadingFiles
 * and activeTaskCount. When activeTaskCount drops to zero, saveIfChanged runs and the foreground
 * notification is removed; a save happens only if a status change came after the last confirmed
 * save.
 */
package com.calvatra.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calvatra.myapp.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance and by static
     * callers through findCache. registerCache creates it lazily as a ConcurrentHashMap, so it is
     * null until the first registration. Because it is static, a registered map outlives the
     * service that put it there.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    /**
     * Assigned first in onCreate. Every broadcast helper and receiver sends through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads started through showForegroundNotification that have not yet reported an
     * end. The receivers lower it and clamp it at zero. For example, two downloads give 2; the
     * first DOWNLOADED gives 1 and the notification stays; the second gives 0, which runs
     * saveIfChanged and then stopForeground.
     */
    private int activeTaskCount;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file that currentCache belongs to, or empty before selectFile picks one.
     * It is the default FILENAME for SAVE_CACHE and LOAD_CACHE. It is also stamped on each
     * download as AUDIO_CACHE_FILENAME, so results can be matched to this map or to another file.
     */
    private String currentFile = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now in flight. startSave refuses a second save of the same name while it is
     * set, and the saver receiver clears it on SAVED, CANCELLED or ERROR. onCreate and onDestroy
     * reset it to empty.
     */
    private String pendingSaveFile;
    /**
     * Name of the plain load now in flight. loadFile skips a second request for the same name
     * while it is set; the loader receiver clears it when that load ends.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver passes this name to loadFile once the save in flight
     * ends. loadFile and a matching LOADED result reset it to empty.
     */
    private String queuedFile = "";

    /**
     * Wall-clock time of the latest item status change, or of a completed load or merge.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Wall-clock time at which startSave launched the save in flight. It becomes lastSaveTime only
     * when that save reports SAVED.
     */
    private long pendingSaveTime;

    /**
     * Keys of the downloads this service is tracking. The set is created lazily and set back to
     * null whenever it empties, so null means none; isDownloading accepts null. Adding a key again
     * changes nothing.
     */
    private Set<String> downloadingFiles;

    /**
     * Optional extra listener. itemStatusListener forwards each change to it after broadcasting;
     * when it is null, nothing is forwarded.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Given to every AudioCacheMap this service creates or adopts. It turns the map's delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast carrying the localized message
     * and the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction with the default size. itemStatusListener is declared further
     * down, so its initializer has not run yet at this point; onCreate attaches it afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);

    /**
     * Sent by download when the item is already cached and its file exists on disk, with the key
     * as FROM_URI and the file path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FROM_URI", key);
        intent.putExtra("com.example.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache is dirty when a status change came after the last confirmed save. Both values are
     * wall-clock milliseconds. lastSaveTime is set only when the saver reports SAVED for
     * pendingSaveFile, to the time that save started.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, so bound clients call the
        // AudioCacheController methods on it directly.
        return new ServiceBinder<>(this);
    }

    // Lazily creates the builder for the download progress notification
    private NotificationCompat.Builder getNotificationBuilder() {
        // If there's already a builder, just return that builder
        if (notificationBuilder != null) {
            return notificationBuilder;
        } else {
            // Otherwise, create a new builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            return notificationBuilder;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before anything else, because registering the receivers below needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and later require the channel to exist before any notification is posted on it.
        // Creating a channel that already exists does not replace its settings. The channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has normally built the map already. A fresh map is made here only
        // when there is none or it is the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        // Attached here rather than in the field initializer, which runs before itemStatusListener
        // exists. From here on, every status change marks the cache dirty.
        currentCache.statusListener = itemStatusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Opens the save guard so the first startSave is not blocked.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Opens the load guard so the first loadFile is not blocked.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no result reaches this instance
        // while it is being torn down. Both guards are reset as they go.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // pendingSaveFile was just reset to empty, so a dirty cache is always sent to the saver
        // here, even if a save of the same name was still running.
        this.saveIfChanged();
        // The map can stay reachable through the static registry after this service is gone.
        // Detaching both callbacks stops it from broadcasting through this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent is expected to carry an action. START and SET_ITEM take no action here
        // beyond the service start itself.
        String action = intent.getAction();
        if (action.equals("com.example.myapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.myapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) filename = currentFile;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save.
            if (intent.getBooleanExtra("com.example.myapp.extra.ONLY_IF_CHANGED", false) && !this.hasPendingChanges()) {
            } else {
                this.saveToCache(filename);
            }
        } else if (action.equals("com.example.myapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) filename = currentFile;
            this.loadFile(filename);
        } else if (!action.equals("com.example.myapp.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.example.myapp.AudioCache.action.DOWNLOAD")) {
                // The extras map onto download's parameters: OVERWRITE to bAllowRedownload, and
                // AUTOPLAY with its PendingIntent passed on to the downloader.
                this.download(intent.getStringExtra("com.example.myapp.extra.FROM_URI"),
                        intent.getBooleanExtra("com.example.myapp.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.example.myapp.AudioCache.action.DELETE")) {
                this.deleteFile(intent.getStringExtra("com.example.myapp.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means Android does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "a/b/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", "a/b\c" gives "b\c".
     * A name with no separator comes back unchanged, and null gives "".
     */
    static String getItemNameFromPath(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty or that file is already
     * loading. loadingFile is set before the start so a repeated call is refused. The result comes
     * back to AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.myapp.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Refuses empty names, a null map, and a name whose save is already in flight. The map is
     * registered under filename first, so it can be found by name through findCache while the save
     * runs. ContextCompat starts the saver as a foreground service on API 26 and later, and with a
     * plain start before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, map);
            intent.putExtra("com.example.myapp.extra.FILENAME", filename);
            pendingSaveFile = filename;
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Writes "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * which loadAndMerge checks. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null cache removes the entry for filename. An empty or null name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, when no map has been registered yet, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * If no cache is registered for newFile, a fresh map is registered and filled asynchronously
     * by loadFile. Otherwise the registered map is reused with this service's callbacks rebound.
     * When audioCacheEligible is set, the fresh or found map takes in the outgoing currentCache
     * through mergeFrom.
     */
    private void switchToFile(String newFile, boolean audioCacheEligible) {
        AudioCacheMap cache = findCache(newFile);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            // The merge happens before currentCache is replaced, so items held under the outgoing
            // file are carried into the fresh map.
            if (audioCacheEligible && currentCache != null) cache.mergeFrom(currentCache);
            currentCache = cache;
            currentCache.statusListener = itemStatusListener;
            // Registered before the load starts. When LOADED arrives for this name, switchToFile
            // finds this same map.
            registerCache(newFile, currentCache);
            loadFile(newFile);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = itemStatusListener;
            if (audioCacheEligible && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // currentFile changes only after currentCache, so both always refer to the same file once
        // this returns.
        currentFile = newFile;
    }

    /**
     * Saves currentCache under currentFile only when hasPendingChanges reports a change after the
     * last confirmed save. If currentFile is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            startSave(currentFile, currentCache);
        }
    }

    /**
     * Always writes currentCache, whatever name is given. SAVE_CACHE can therefore store the
     * current map under a different file name.
     */
    private void saveToCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Does not touch activeTaskCount. Only showForegroundNotification raises the count, so a key
     * that is re-added, as on DOWNLOADING, is counted once.
     */
    private void addDownloading(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(key);
    }

    /**
     * Each call raises the count and posts under the same id. Two downloads therefore share one
     * replaced notification, while the count reaches 2.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sends the ERROR action with an empty FILE and no ERROR_MESSAGE. It is used for failed loads
     * and saves, and for download errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloading(String key) {
        boolean downloading = false;
        if (downloadingFiles != null && key != null) {
            downloading = downloadingFiles.contains(key);
        }
        return downloading;
    }

    final void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FROM_URI", filename);
        intent.putExtra("com.example.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FROM_URI", filename);
        intent.putExtra("com.example.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError; listeners tell the two apart by the
     * ERROR_MESSAGE and FILE extras.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.myapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every item status change marks the cache dirty. That is what lets saveIfChanged and
     * ONLY_IF_CHANGED write it later. The status goes out as its enum name.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.myapp.extra.STATUS", status.name());
            intent.putExtra("com.example.myapp.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * This method and the item accessors below delegate to currentCache. With no cache, as after
     * onDestroy, they return false, "" or CacheItem.empty().
     */
    public boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    /**
     * Returns true when the key is already tracked, when a download was started, or when the item
     * is already cached. In the cached case the item is marked READY and ALREADY_IN_CACHE is sent.
     * A new download starts when bAllowRedownload is set, the item is not cached, or its cached
     * file is missing on disk. It returns false for an empty key, a missing cache, or no network
     * connection.
     */
    public boolean download(String key, boolean bAllowRedownload, boolean bAutoplay, PendingIntent onDownloaded) {
        boolean result = false;

        if (this.isDownloading(key)) {
            result = true;
        } else {
            if (currentCache != null && key != null && key.length() > 0) {
                if (bAllowRedownload || !currentCache.isFileCached(key) || !(new File(currentCache.getFilePath(key))).exists()) {
                    if (NetworkUtils.isConnected()) {
                        // The item is marked QUEUED before the downloader starts, so
                        // cancelDownload can already cancel it before any DOWNLOADING report
                        // arrives.
                        currentCache.setItemStatus(key, DownloadStatus.QUEUED);
                        String directory = currentCache.getDirectory();
                        (new File(directory)).mkdirs();
                        // A temp path is created and stored on the item, while the downloader is
                        // given the final getFilePath as TO_PATH.
                        String path = currentCache.createTempPath(key);
                        currentCache.setTempPath(key, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.myapp.extra.FROM_URI", key);
                        intent.putExtra("com.example.myapp.extra.TO_PATH", currentCache.getFilePath(key));
                        intent.putExtra("com.example.myapp.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.myapp.extra.AUTOPLAY", bAutoplay);
                        // The current file name is stamped on the download. FileDownloaderReceiver
                        // uses it to decide whether the result belongs to this map or must go to
                        // AudioCacheUpdater.
                        intent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                        if (onDownloaded != null) intent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", onDownloaded);
                        // The downloader always gets OVERWRITE false. bAllowRedownload only
                        // decides, above, whether a download is started.
                        intent.putExtra("com.example.myapp.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.example.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // Only a download that is actually started raises activeTaskCount and
                        // enters the foreground.
                        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                        addDownloading(key);
                        result = true;
                    }
                } else {
                    String path = currentCache.getFilePath(key);
                    currentCache.setItemStatus(key, DownloadStatus.READY);
                    this.broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        }

        return result;
    }

    public boolean downloadFile(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING; other states are left alone. The
     * downloader's CANCELLED broadcast later sets the status and releases the tracking and count.
     */
    public void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            DownloadStatus status = currentCache.getStatus(key);
            if (status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.myapp.extra.FROM_URI", key);
                intent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, to be folded into the
     * current map. It is skipped for a file already marked not found and for the current file
     * itself. filename must not be null. The outcome is handled in the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;
        boolean bNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                bNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (bNotFound || filename.equals(currentFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.myapp.extra.FILENAME", filename);
        intent.putExtra("com.example.myapp.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * If the name is already current, nothing happens. With a named current file, its map is
     * registered and saved under that name, and the new file is then switched in without merging.
     * With no current file yet, items gathered so far are merged into the new file's map. With no
     * map at all, it just switches.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    this.registerCache(currentFile, currentCache);
                    this.saveToCache(currentFile);
                    this.switchToFile(filename, false);
                } else {
                    this.switchToFile(filename, true);
                }
            } else {
                this.switchToFile(filename, false);
            }
        }
    }

    /**
     * Each setter below changes currentCache and does nothing when there is none. Status changes
     * made this way reach itemStatusListener through the map.
     */
    public void updateItem(String key, int progress, DownloadStatus status) {
        if (currentCache != null) currentCache.updateItem(key, progress, status);
    }

    public void setItemStatus(String key, DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    public void setItemFlag(String key, boolean value) {
        if (currentCache != null)
            currentCache.setItemFlag(key, value);
    }

    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(key, progress);
        }
    }

    public String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public String getItemName(String key) {
        if (currentCache != null) {
            return currentCache.getItemName(key);
        }
        return "";
    }

    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false with no cache, an empty key, no network connection, or an item that is not
     * cached. If the file is already gone, the item is cleared to not-flagged and READY and true
     * is returned, with no broadcast. Otherwise the delete runs in a FileDeleteTask and true is
     * returned at once, before the outcome is known.
     */
    public boolean deleteFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (!NetworkUtils.isConnected()) return false;
            if (!currentCache.isFileCached(key)) return false;
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (!file.exists()) {
                    currentCache.setItemFlag(key, false);
                    currentCache.setItemStatus(key, DownloadStatus.READY);
                    return true;
                }
                // The map the key belongs to now, whatever is current when the delete ends.
                final AudioCacheMap cache = currentCache;
                (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setItemFlag(key, false);
                            cache.setItemStatus(key, DownloadStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })).execute(path);
            }
            // True here means the request was taken, not that the file is gone. An empty path also
            // lands here without any delete.
            return true;
        } else {
            return false;
        }
    }

    public boolean isFileCached(String key) {
        if (currentCache != null) return currentCache.isFileCached(key);
        return false;
    }

    /**
     * Handles two kinds of results. Plain loads come from loadFile; merge loads, marked
     * MERGE_AND_DELETE, come from loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The map registered under the loaded name absorbs the current items and
                    // becomes currentCache, registered under currentFile. The source file is
                    // deleted, marked not found and dropped from the registry. Example: with
                    // currentFile "a", merging "old" leaves the old map holding a's items under
                    // "a", and "old" is no longer requested.
                    if (intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() <= 0) return;
                        if (filename.equals(currentFile)) return;

                        AudioCacheMap cache = AudioCacheService.findCache(filename);
                        if (cache == null) return;

                        if (cache != null) {
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = itemStatusListener;
                            if (cache != currentCache && currentCache != null) {
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            registerCache(currentFile, currentCache);
                            merged = true;
                        }

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete outcome is ignored.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                }
                            })).execute(path);
                        }

                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }

                        if (merged) {
                            // Marking the cache changed makes the next saveIfChanged write the
                            // merged map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer current is ignored, but the
                        // file is no longer loading.
                        if (filename.equals(currentFile)) {
                            // switchToFile finds the map registered for this name. When that map
                            // is already currentCache, nothing is merged and only the callbacks
                            // are rebound.
                            switchToFile(filename, true);
                            if (filename.equals(queuedFile)) queuedFile = "";
                            // A completed load counts as a change, so the next saveIfChanged
                            // writes the file even without item edits.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) loadingFile = "";
                    }
                }
            } else if ("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                // Only a cancel for the file being loaded is reported; a cancel for any other file
                // is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                // For a merge request, a missing file is only recorded so loadAndMerge stops
                // asking for it. For the plain load in flight, a generic error is broadcast and
                // the guard is cleared.
                if (intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                // Merge load errors are dropped. Only the plain load in flight reports an error
                // and releases loadingFile.
                if (!intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A result is applied to currentCache when it was stamped with the current file, or when the
     * current map holds the key anyway. Results stamped with another file are also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFile = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioFile != null && audioFile.equals(currentFile);

            // Marks the item DOWNLOADING and re-adds it to the tracked keys without changing the
            // count, then repeats the report under this service's own DOWNLOADING action.
            if ("com.example.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (filename == null || filename.length() <= 0) return;
                if (!isCurrentFile && !currentCache.hasItem(filename)) return;
                String path = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                currentCache.setItemStatus(filename, DownloadStatus.DOWNLOADING);
                addDownloading(filename);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.myapp.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.myapp.extra.FROM_URI", filename);
                downloadingIntent.putExtra("com.example.myapp.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.example.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(filename)) {
                        String path = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        // Flagging the item marks it as cached, which isFileCached and download
                        // read later.
                        currentCache.setItemFlag(filename, true);
                        currentCache.setItemStatus(filename, DownloadStatus.DOWNLOADED);
                        // The caller's PendingIntent is fired only when AUTOPLAY was requested. A
                        // canceled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false)) {
                            PendingIntent onDownloaded = intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT");
                            if (onDownloaded != null) {
                                try {
                                    onDownloaded.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Checked before the key is removed, because removing it makes
                        // isDownloading false. A result for the current file counts even if its
                        // key was not tracked.
                        boolean wasTracked = isCurrentFile || isDownloading(filename);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(filename);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        broadcastDownloaded(filename, path);
                        // Only counted downloads lower activeTaskCount. At zero, the dirty cache
                        // is saved before the foreground state ends and the notification is
                        // removed.
                        if (wasTracked) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater as
                    // a foreground service. It carries all the original extras plus the file, key
                    // and path, and AudioCacheUpdaterReceiver finishes the bookkeeping. This can
                    // happen even when the current map was also updated above.
                    if (!isCurrentFile && audioFile != null && audioFile.length() > 0) {
                        String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        if (fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", audioFile);
                            updaterIntent.putExtra("com.example.myapp.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.myapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(filename)) {
                        // Byte counts are cast to int for setProgress. For example, 1,250,000 of
                        // 5,000,000 shows a quarter-full bar, captioned with the file name from
                        // the path.
                        long progressBytes = intent.getLongExtra("com.example.myapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.myapp.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        String itemName = path != null ? getItemNameFromPath(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(itemName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posts under the same id as startForeground, so the foreground
                        // notification itself is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(filename)) {
                        // The status becomes CANCELLED. The key is released and the count lowered
                        // under the same rule as DOWNLOADED.
                        currentCache.setItemStatus(filename, DownloadStatus.CANCELLED);
                        if (isCurrentFile || isDownloading(filename)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(filename);
                                if (downloadingFiles.isEmpty()) downloadingFiles = null;
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(filename)) {
                        // The status becomes ERROR. The downloader's message is forwarded when
                        // present; otherwise the generic error is sent. Tracking and the count are
                        // then released as for a cancel.
                        currentCache.setItemStatus(filename, DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(filename, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isDownloading(filename)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(filename);
                                if (downloadingFiles.isEmpty()) downloadingFiles = null;
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only outcomes for pendingSaveFile are acted on. Every outcome clears the guard and starts
     * any queued load, but only SAVED moves lastSaveTime, so after a cancel or error the changes
     * stay pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only a SAVED for pendingSaveFile counts. lastSaveTime takes the time the save
                    // started, so a status change made while it ran stays pending.
                    lastSaveTime = pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.myapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.myapp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";
                    // A queued load starts only after the save in flight has ended.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were stamped with another cache file and handed to
     * AudioCacheUpdater. On SAVED, autoplay fires and DOWNLOADED is broadcast either way. The
     * tracked key and the count are released only when the key is still tracked, and the same
     * holds on CANCELLED and ERROR.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.myapp.extra.PATH");
                    if (intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false)) {
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null) {
                            try {
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        broadcastDownloaded(key, path);
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Size given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
