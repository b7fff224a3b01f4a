/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. After every step the status is written to
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers
 * without holding a service instance. A static current playlist links the actions: a successful
 * load sets it, expand reads it and replaces it with the expanded result, and save writes it out.
 * A load or setCurrentPlaylist must therefore come before expand or save, or those report an
 * error. Cancel requests arrive on the main thread through onStartCommand and set volatile flags
 * that the worker checks between steps.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1591356464_b117f35866_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value persisted by setStatus and fills EXTRA_STATUS in error and not-loaded
     * broadcasts; volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
     * flag the running loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand so that a cancel request can call cancel() on the expansion in
     * progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Used both to build the action and broadcast names and as the SharedPreferences file name
     * that holds the status.
     */
    private static final String prefix = "com.sampledev.myapp.Audioplayer_1591356464_b117f35866.PlaylistManager";

    // Intent extras use a shorter prefix than the actions and broadcasts
    private static final String extraPrefix = "com.sampledev.myapp.PlaylistManager";

    public static final String ACTION_LOAD = prefix + ".action.LOAD";
    public static final String ACTION_EXPAND = prefix + ".action.EXPAND";
    public static final String ACTION_SAVE = prefix + ".action.SAVE";
    public static final String ACTION_CANCEL = prefix + ".action.CANCEL";

    public static final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";

    /**
     * Every broadcast below also carries CATEGORY_DEFAULT, so receivers filter on these actions.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = prefix + ".broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist; the worker thread writes it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591356464_b117f35866_PlaylistManager() {
        super("Audioplayer_1591356464_b117f35866_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs; the IntentService calls onCreate before it
        // handles any queued intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String param1) {
        // Explicit intent aimed at this service class, so only this service handles the load.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591356464_b117f35866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, param1);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age of zero means load it regardless
        return intent;
    }

    /**
     * Returns a playlist only if the loader finished without cancellation or failure and the data
     * is fresh enough; otherwise returns null and leaves a status for the caller to report. If the
     * loader was cancelled or failed, status stays at LOADING. Example: maxAge 86,400,000 and a
     * timestamp 90,000,000 ms before t0 gives age 90,000,000 > maxAge, so the status becomes STALE
     * and null is returned. A negative age (a timestamp after t0) is also treated as stale unless
     * maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request and
                // not from its end.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = t0 - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast without
     * touching storage. Otherwise status moves SAVING to SAVED and a saved broadcast follows. The
     * new loader wraps the playlist and is stored in the field, where onDestroy leaves it running
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is read from the field, so callers must call setStatus first for receivers
     * to learn which stage failed; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Cuts ACTION_LOAD just before "action": prefix + ".action.LOAD" gives prefix followed by a
     * dot, the common start of all actions and broadcasts.
     */
    public static String getActionPrefix() {
        //noinspection ConstantConditions
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status so any context can check it; returns UNKNOWN when nothing has
     * been stored yet. valueOf needs the stored text to be an enum constant name, which saveStatus
     * writes.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(prefix, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving also as saving, because an expand builds a new
     * playlist and can save it afterwards.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the stored value are updated together so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(prefix, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status can be read before any
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancel takes effect at once
        // instead of waiting in the intent queue. The intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled, but not while the status is SAVING, so a save in
        // progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving()))) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent the playlist Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            // One day in milliseconds (86,400,000), used only when the intent lacks the extra;
            // createLoadIntent always supplies 0.
            long maxAge = 24 * 60 * 60 * 1000;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and no loaded or
                // not-loaded broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                /*
                If this service or one of its workers was cancelled, report
                the cancellation instead of the result.
                */
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The cancel check comes after loading, so a playlist that loaded fully is
                    // still discarded and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result covers stale, not-found, error, and loader-failed cases;
                        // the status extra tells receivers which one occurred.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist; if none exists,
                // ERROR_EXPANDING is broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An absent filename is null and passes this check, so the flag then comes
                    // from the extra; savePlaylist later rejects a null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist;
                    // Checked before any work, so a cancelled instance never builds an expanded
                    // playlist.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        expandedPlaylist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a cancel request
                            // can reach this expansion while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(expandedFilesResId);
                                String[] titles = resources.getStringArray(expandedTitlesResId);
                                String[] descriptions = resources.getStringArray(expandedDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(expandedTrackTypesResId);

                                // The expanded playlist keeps the attributes of the current one
                                expander.type = playlist.type;
                                // These attributes are copied so the expanded playlist plays like
                                // the current one.
                                expander.shuffle = playlist.shuffle;
                                expander.basePath = playlist.basePath;
                                expander.repeat = playlist.repeat;

                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander can be cancelled from the main thread during addTracks or
                    // build, so its result is thrown away here even if it is non-null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success the order is: status EXPANDED, AudioService notified,
                    // currentPlaylist replaced, expanded broadcast, then an optional save, which
                    // sends its own saved or error broadcast.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null result means the resources were unavailable or the expander built
                        // nothing; the original playlist id goes in the error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or moves straight to ERROR_SAVING, so this step
                // only marks the request as started.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                // With no extra the filename is null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
