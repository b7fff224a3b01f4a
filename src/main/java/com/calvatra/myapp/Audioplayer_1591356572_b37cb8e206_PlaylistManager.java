/*
 * A background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND adds tracks
 * from string-array resources to the current playlist through a PlaylistExpander, and SAVE writes
 * the current playlist out. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so static helpers such as readStatus and isExpanding can check progress from other
 * components. The static currentPlaylist is shared by all instances and replaced after each
 * successful load or expansion. Cancel requests are handled in onStartCommand, which flags the
 * running loader or expander.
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

public class Audioplayer_1591356572_b37cb8e206_PlaylistManager
    extends IntentService
{

  private static final String PREFS = "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager";
  private static final String EXTRA_FILENAME =
    "com.example.myapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID =
    "com.example.myapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.example.myapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.example.myapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String ACTION_LOAD =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED=
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED=
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.broadcast.ERROR";
  /**
   * Default maximum playlist age when a load intent carries no age extra: 24*60*60*1000 =
   * 86,400,000 ms, small enough to compute in int arithmetic before widening to long.
   */
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
  /**
   * Preferences key under which setStatus stores the status name and readStatus reads it back.
   */
  private static final String STATUS = "STATUS";

  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives the service instance and is visible to getCurrentPlaylist
   * callers; EXPAND and SAVE work on whatever is stored here.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced by each load or save and read by onStartCommand and onDestroy from another thread, so
   * a cancel targets the most recent loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the status; broadcastError and the not-loaded broadcast send this value, so
   * it must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Creates an intent that makes this service load the given playlist
   * file, accepting it whatever its age.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the age check in loadPlaylist; an intent without the extra would
    // instead get DAY_MILLIS.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1591356572_b37cb8e206_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancellation, failure, a stale file, a missing file or an I/O error; only the
   * last three set a status here, so the caller checks the loader for cancellation itself. Example
   * with maxAgeMillis 86,400,000: start 10,000,000 and timestamp 9,000,000 give age 1,000,000,
   * accepted; timestamp 10,000,500 gives age -500, marked STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // First create a new playlist loader
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load so the time spent reading the file does not count toward the
        // playlist's age.
        final long start = System.currentTimeMillis();
        loader.load(this, filename);
        // Nothing to build if loading was cancelled or failed
        if (loader.isCancelled() || loader.hasFailed()) {
          return null;
        }
        // Reject a playlist with a future timestamp or one older than the
        // acceptable age; a non-positive age accepts any playlist
        final long age = start - loader.timestamp;
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          // play list is out of date
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // Hand the playlist to the audio service
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Reads the status written by storeStatus, falling back to UNKNOWN when the key is absent;
   * valueOf expects the stored string to be an exact PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences =
      wrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS)) {
        final String value = sharedPreferences.getString(STATUS,
           PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(value);
      }
    }
    return currentStatus;
  }

  /**
   * Returns the leading part shared by the action and broadcast strings above.
   */
  public static String getActionPrefix() {
    return "com.example.myapp.Audioplayer_1591356572_b37cb8e206.PlaylistManager.";
  }

  public Audioplayer_1591356572_b37cb8e206_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1591356572_b37cb8e206_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist and a null or empty filename with ERROR_SAVING; otherwise wraps the
   * playlist in a new loader, which also makes it the target of a later cancel, and writes it to
   * the file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only after an IOException, since the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first and then persists, so broadcasts sent in this thread right after see
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus(STATUS, newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void storeStatus(String key, PlaylistStatus value) {
    final SharedPreferences sharedPreferences =
        getSharedPreferences(PREFS, MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // and readStatus in another component reads the new value.
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the current field; filename and playlist id are added only when
   * non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read only the persisted status, so they work without a bound instance of this
   * service.
   */
  static boolean isExpanding(ContextWrapper wrapper){
    final PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return  ((status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return  ((status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast helper relies on it being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is saving is left alone while status is SAVING, so a write in progress is not
   * cut off; a loader still loading or saving under another status is marked cancelled.
   */
  @Override
  public void onDestroy() {
    // Clean up by cancelling any loader or expander
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =  intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the intent carries no age extra.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DAY_MILLIS);
        if (filename == null || "".equals(filename)) {
          // no name supplied
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over the result: even a playlist that loaded is dropped and reported
        // as CANCELLED_LOADING.
        if (cancelled ||
            ((loader != null) && loader.isCancelled()) ||
            ((expander != null) && expander.isCancelled())) {
          // Loading was cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          // Notify any waiting objects or any objects that are
          // expecting a broadcast
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }          return;
        }
        // Notify of failure
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
        // when the loader reported failure without an exception.
        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Temporarily save the current play list if any
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String pendingFile = null;
        String playlistId = null;
        boolean saveAfterExpanding = false;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each resource id defaults to 0 when its extra is missing.
          final int filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          pendingFile = intent.getStringExtra(EXTRA_FILENAME);
          // Saving follows only when the flag is true and the filename is not empty; a null
          // filename passes this test and then makes savePlaylist report ERROR_SAVING.
          saveAfterExpanding =
            (!"".equals(pendingFile) &&
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          if (cancelled) {
            // Expanding was cancelled before it started
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id,
                      playlist.name);
              if (expander != null) {
                // Load resources
                final String[] files =
                  resources.getStringArray(filesResId);
                final String[] titles =
                  resources.getStringArray(titlesResId);
                final String[] descriptions =
                  resources.getStringArray(descriptionsResId);
                final String[] trackTypes =
                  resources.getStringArray(trackTypesResId);
                // Carry the playlist's metadata over to the expander
                expander.type = playlist.type;
                expander.shuffle = playlist.shuffle;
                expander.basePath = playlist.basePath;
                expander.repeat = playlist.repeat;
                // The four arrays are passed in matching order: files, titles, descriptions, track
                // types.
                final Playlist.PlaylistExpander compacter =
                  expander.addTracks(files, titles, descriptions, trackTypes);
                expandedPlaylist = compacter.build();
              }
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Checked after building, so a cancel that arrived during addTracks or build discards the
        // result.
        if ((expander != null) && (expander.isCancelled())) {
          // Expanding was cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Hand the expanded playlist to the audio service
            AudioService.onPlaylistExpanded(expandedPlaylist);
          // Notify any activities or services listening
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the shared playlist makes a later SAVE write the expanded version.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          // The save runs in this same worker call, so status moves from EXPANDED to SAVING and
          // then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, pendingFile);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist changes this to ERROR_SAVING and broadcasts an
        // error.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives rather than after earlier intents in the
   * worker queue, so a cancel reaches a running load or expansion right away. The cancel intent is
   * still passed to super and queued, where onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.cancelReason =
              Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy and its own cancellation of the
        // loader and expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
