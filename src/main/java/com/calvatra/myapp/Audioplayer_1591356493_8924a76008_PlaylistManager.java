/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader
 * and keeps it only if it is young enough; EXPAND builds a larger playlist from four string-array
 * resources on top of the current playlist; SAVE writes the current playlist to a file. The
 * current playlist is a static field that load, expand and setCurrentPlaylist update and EXPAND
 * and SAVE read. Every status change is also committed to private SharedPreferences, so the static
 * readers can report progress without a service instance.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591356493_8924a76008_PlaylistManager extends IntentService {

    /**
     * Each action string below begins with this prefix; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.";
    public Audioplayer_1591356493_8924a76008_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591356493_8924a76008_PlaylistManager");
    }

    private static final String PREFERENCES_NAME = "com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; set by broadcastPlaylist,
     * broadcastExpandedPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save or expand, so CANCEL and onDestroy reach only the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
        // after the running intent finished.
        if (intent != null) {
            String action = intent.getAction();
            if (("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels whatever is still working.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, and savePlaylist sets SAVING before
        // writing, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.LOAD").equals(action))
            {
                // LOADING is written first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filepath = intent.getStringExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check off.
                long maxAge = intent.getLongExtra("com.calvatra.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filepath != null) && (!("").equals(filepath))) {
                    Playlist playlist = loadPlaylist(filepath, maxAge);
                    // Cancellation from any source wins over a loaded playlist, which is then
                    // discarded.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylist(filepath, playlist);
                    }
                    else {
                        // Reached when nothing loaded and nothing was cancelled; the status extra
                        // tells why, e.g. a too-old file sends STATUS=STALE, while a loader
                        // reporting hasFailed leaves it at LOADING.
                        Intent bc = new Intent();
                        bc.setAction("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.STATUS", status.name());
                        bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME", filepath);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    // A null or empty filename is an error without any load attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                }
            } else if (("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so a change to the static field during
                // expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    playlistId = playlist.id;
                    // Get string array resource ids for expanding from Intent
                    int filesId = intent.getIntExtra("com.calvatra.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.calvatra.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.calvatra.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.calvatra.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get the filename to save into after expanding
                    String filepath = intent.getStringExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with SAVE_AFTER_EXPANDING true
                    // savePlaylist later rejects it and broadcasts ERROR_SAVING.
                    boolean save = (!("").equals(filepath)) && intent.getBooleanExtra("com.calvatra.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before any work returns without expanding or saving.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so CANCEL and onDestroy can cancel it during
                            // addTracks and build.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                // The expanded playlist keeps the type, shuffle, base path and
                                // repeat settings of the current one.
                                playlistExpander.type = playlist.type;
                                playlistExpander.shuffle = playlist.shuffle;
                                playlistExpander.basePath = playlist.basePath;
                                playlistExpander.repeat = playlist.repeat;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander's result is discarded even if build returned a
                    // playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then listeners get PLAYLIST_EXPANDED, and
                        // only afterwards is the file saved, switching status to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (save) {
                            savePlaylist(expandedPlaylist, filepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.SAVE").equals(action))) {
                setStatus(PlaylistStatus.SAVING);
                String filepath = intent.getStringExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME");
                // A null current playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filepath);
            } else if ((("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.CANCEL").equals(action))) {
                // See onStartCommand()
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.action.LOAD", null, context,  Audioplayer_1591356493_8924a76008_PlaylistManager.class);
        intent.putExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a file of any age.
        intent.putExtra("com.calvatra.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh; otherwise
     * null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so load time does not count toward age.
                // Example: with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms
                // before start, age exceeds maxAge and the status becomes STALE.
                long startMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filepath);
                // A cancelled or failed load changes no status and returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = startMilliSecs - playlistLoader.timestamp;
                    // A timestamp after the start time gives a negative age, which counts as stale
                    // unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty path, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if ((playlist != null)
                && (filepath != null)
                && (!("").equals(filepath))
                ) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees a saving loader, which it leaves running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filepath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filepath);
                    // Returning here skips the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * Keeps the field and the stored value in step; both are written for every change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFERENCES_STATUS, newStatus);
    }


    /**
     * These static readers use the stored value, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    public static String getActionPrefix() {
        return Audioplayer_1591356493_8924a76008_PlaylistManager.ACTION_PREFIX;
    }
    /**
     * STATUS is always included; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent bc = new Intent();
        bc.setAction("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.STATUS", status.name());
        if (filepath != null) {
            bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME", filepath);
        }
        if (playlistId != null) {
            bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }
    /**
     * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
     * loaded playlist.
     */
    private void broadcastPlaylist(String filepath, Playlist playlist) {
        if (playlist != null) {
            Intent bc = new Intent();
            bc.setAction("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bc.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME", filepath);
            bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bc);
        }
    }
    private void broadcastPlaylistSaved(String filepath) {
        Intent bc = new Intent();
        bc.setAction("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.FILENAME", filepath);
        broadcastManager.sendBroadcast(bc);
    }
    /**
     * Sets currentPlaylist before sending, so receivers can fetch the expanded playlist by id.
     */
    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent bc = new Intent();
            bc.setAction("com.calvatra.myapp.Audioplayer_1591356493_8924a76008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bc.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            bc.putExtra("com.calvatra.myapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(bc);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
