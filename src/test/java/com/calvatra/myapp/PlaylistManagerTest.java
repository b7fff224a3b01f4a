/*
 * Tests PlaylistManager's load, save, expand and cancel handling by running intents directly on
 * service instances and recording every local broadcast they send. The receiver from listen()
 * appends to broadcasts, so tests read results through last() or by index, while the stored status
 * is read back through readStatus. The current playlist is static and is reset to null before each
 * test. The cancel tests drive onStartCommand and onHandleIntent on one instance to show that a
 * cancel outlives the call it interrupts.
 */
package com.calvatra.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlaylistManager.ACTION_PLAYLIST_LOADED, PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                PlaylistManager.ACTION_PLAYLIST_SAVED, PlaylistManager.ACTION_PLAYLIST_EXPANDED, PlaylistManager.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // When the filter lists a category, a broadcast matches only if each of its categories is
        // listed, so broadcasts carrying the default category are caught too; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so a value left by an earlier test would otherwise feed
        // the expand and save cases.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the intent on a new PlaylistManager as the system would, its work on this thread. */
    private PlaylistManager handle(Intent intent) {
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so they reach the list only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Parallel resource arrays give the tracks' files, titles, descriptions and types, and the
     * expanded playlist is then saved under filename.
     */
    private Intent expandIntent(String filename) {
        return new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The expand is expected to keep this basePath and repeat flag, as the first test asserts.
     */
    private Playlist basePlaylist() {
        Playlist base = new Playlist("sounds", "Sounds");
        base.basePath = "http://localhost/";
        base.repeat = true;
        return base;
    }

    @Test
    public void expandsFromTheResourceArraysSavesAndLoadsItBackFresh() {
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        handle(expandIntent("sounds.json"));

        // Expanding reports first and the save that follows reports last, which leaves the stored
        // status at SAVED.
        assertEquals(PlaylistManager.ACTION_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(PlaylistManager.ACTION_PLAYLIST_SAVED, last().getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.tracks.size());
        assertEquals("Drum", expanded.tracks.get(1).title);
        assertEquals("sounds/drum.wav", expanded.tracks.get(1).path);
        assertEquals("http://localhost/", expanded.basePath);
        assertTrue(expanded.repeat);
        // Playback walks the expanded tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/sounds/drum.wav"),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.onStartCommand(new Intent(soundboard.getPlayAction()).putExtra(AudioService.EXTRA_TRACK, 1), 0, 1);
        assertNotNull(soundboard.player);

        // Clearing the static playlist makes the load below come from the saved file rather than
        // from memory.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "sounds.json"));

        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, last().getAction());
        assertEquals("sounds", last().getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // A load records FRESH, where the save before it recorded SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.tracks.size());
        assertEquals("A low thump", loaded.tracks.get(1).description);
        assertEquals("audio/wav", loaded.tracks.get(3).type);
        assertTrue(loaded.repeat);
    }

    @Test
    public void aStaleFileAndAMissingFileAreNotLoaded() throws Exception {
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        handle(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old.json"));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_SAVED, last().getAction());
        // Sleeping 30 ms makes the file older than the 10 ms maximum age passed below, so the load
        // reports STALE instead of loading.
        Thread.sleep(30);

        handle(PlaylistManager.createLoadIntent(app, "old.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("STALE", last().getStringExtra(PlaylistManager.EXTRA_STATUS));

        // A missing file gives NOT_FOUND and echoes back the filename that was asked for.
        handle(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals("missing.json", last().getStringExtra(PlaylistManager.EXTRA_FILENAME));
    }

    @Test
    public void anEmptyFilenameOrNoPlaylistIsAnError() {
        handle(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistManager.ACTION_ERROR, last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(PlaylistManager.EXTRA_STATUS));

        // No current playlist has been set, so expanding reports ERROR_EXPANDING, and the save
        // after it writes no file.
        handle(expandIntent("sounds.json"));
        assertEquals(PlaylistManager.ACTION_ERROR, last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(PlaylistManager.EXTRA_STATUS));

        handle(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "none.json"));
        assertEquals("ERROR_SAVING", last().getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void aCancelThatReachesASaveIsNotReportedAsSaved() {
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The cancel comes in while the save writes the tracks out.
        PlaylistManager.setCurrentPlaylist(new Playlist("sounds", "Sounds", new ArrayList<AudioItem>() {
            @Override
            public Iterator<AudioItem> iterator() {
                manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 2);
                return super.iterator();
            }
        }));
        manager.onHandleIntent(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "cancelled.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistManager.ACTION_ERROR, last().getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void aCancelStopsTheLoadThatFollows() {
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        handle(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "sounds.json"));
        PlaylistManager.setCurrentPlaylist(null);

        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The cancel arrives before any work is done, on the same instance that then handles the
        // load.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "sounds.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistManager.ACTION_ERROR, last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertNull(PlaylistManager.getCurrentPlaylist());

        // An expand after the cancel is reported cancelled once, and stays so.
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        // Exactly one broadcast follows: the save requested after expanding never reports, and the
        // status stays CANCELLED_EXPANDING.
        int before = broadcasts.size();
        manager.onHandleIntent(expandIntent("sounds.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }
}
