/*
 * Drives the player screen end to end under Robolectric. A local HttpServer serves files from
 * stubs/, a Host runs the services the app starts, and each test taps or long-presses a sound in
 * the grid, then checks the cache file, playback, notification, dialogs or toast. Setup builds the
 * Host before the activity so that the activity's bind reaches host.cacheService. It then delivers
 * the intents queued during setup, so the saved playlist is loaded before any test reads the grid.
 * Teardown destroys the activity, then the cache service, and stops the server last.
 */
package com.calvatra.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private Host host;
    private HttpServer server;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    /**
     * The sounds server URL from resources. The local server listens on its port, every track URL
     * the tests build starts with it, and the playlist loaded at startup is expected to carry it
     * as basePath.
     */
    private String base;

    @Before
    public void startTheScreen() throws Exception {
        host = new Host();
        base = host.app.getString(R.string.sounds_server_url);
        // The sounds' server, as the README starts it: stubs/ over HTTP where the setting points.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", java.net.URI.create(base).getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to the relative directory stubs, so GET
            // /sounds/drum.wav reads stubs/sounds/drum.wav from the working directory. A missing
            // file throws out of the handler before any header is sent.
            byte[] body = Files.readAllBytes(Paths.get("stubs" + exchange.getRequestURI().getPath()));
            // Every file is labelled audio/wav whatever it holds, and the length is known up
            // front, so the body is sent with a fixed length.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        host.deliver();
    }

    @After
    public void stop() {
        controller.destroy();
        host.shutDown();
        server.stop(0);
    }

    /**
     * Forces a measure and layout at a fixed 480 by 800 px so the layout manager has views bound
     * for the visible positions. For a position that was not laid out, findViewByPosition returns
     * null and the caller gets a null Button.
     */
    private Button sound(int index) {
        RecyclerView grid = activity.findViewById(R.id.sound_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return (Button) grid.getLayoutManager().findViewByPosition(index);
    }

    /** Idles until the FetchTask's answer, which comes from another thread, has been shown. */
    private void await(BooleanSupplier shown) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all, and idles the
        // main looper each round so results posted from the worker run. On timeout it returns
        // quietly, and the assertions that follow fail instead.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
    }

    @Test
    public void startsWithTheSoundsOfItsSavedPlaylist() {
        // The four items come from the playlist loaded during setup: position 0 is Bell and
        // position 3 is Whistle.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.sound_grid)).getAdapter().getItemCount());
        assertEquals("Bell", sound(0).getText().toString());
        assertEquals("Whistle", sound(3).getText().toString());
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertEquals(base, PlaylistManager.getCurrentPlaylist().basePath);
    }

    @Test
    public void aTapDownloadsTheSoundThenPlaysIt() throws Exception {
        String url = base + "sounds/drum.wav";
        // The cache service maps the URL to a local file path. Media info is keyed by that path
        // rather than the URL, because playback is expected to read the cached copy.
        // MediaInfo(400, 0) is a 400 ms track with no preparation delay.
        String path = host.cacheService.getFilePath(url);
        // The host's media: what the player finds in the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(400, 0));

        sound(1).performClick();
        // The services started by the click run here until none are left, which is expected to
        // download the file and then start the soundboard.
        host.deliver();

        assertTrue(host.cacheService.isFileCached(url));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sounds/drum.wav")), Files.readAllBytes(Paths.get(path)));
        assertTrue(host.soundboard.player.isPlaying());
        assertEquals("Drum (playing)", shadowOf(host.soundboard).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Drum", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());

        // Once cached, a tap plays it at once; the panel hides when tapped.
        host.soundboard.onStartCommand(new android.content.Intent(host.soundboard.getStopAction()), 0, 1);
        // The stop just before means the isPlaying check below reflects this second tap, which
        // finds the file already cached.
        sound(1).performClick();
        host.deliver();
        assertTrue(host.soundboard.player.isPlaying());
        // A rotation keeps the panel and its title.
        controller.recreate();
        // recreate() replaces the activity instance, so the field is read again; the old reference
        // is the destroyed one.
        activity = controller.get();
        host.deliver();
        assertEquals("Drum", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
        SlidingPanel panel = activity.findViewById(R.id.sliding_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        // A one-second advance covers the panel's hide animation, which ViewsTest shows lasting
        // 500 ms with the panel still VISIBLE until it ends.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aLongPressShowsTheTracksTags() throws Exception {
        String url = base + "sounds/bell.wav";
        // Metadata is keyed by the remote URL together with an empty header map, so the key must
        // match exactly the source the retriever is given.
        DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bells");

        sound(0).performLongClick();
        // The progress dialog shows at once, before the tags fetched on another thread come back.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> activity.showingTrackInfo);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Bell", shadowOf(info).getTitle().toString());
        String message = shadowOf(info).getMessage().toString();
        // "A high ring" is expected from the track's playlist description, shown alongside the
        // three registered tags.
        assertTrue(message, message.contains("The Ringers") && message.contains("Chimes") && message.contains("Bells")
                && message.contains("A high ring"));
        assertTrue(activity.showingTrackInfo);

        // A sound with no tags shows its title and description alone.
        info.dismiss();
        // Idling lets the dismiss reach the activity, which clears showingTrackInfo so the next
        // await waits for the new dialog.
        host.idle();
        assertFalse(activity.showingTrackInfo);
        sound(2).performLongClick();
        await(() -> activity.showingTrackInfo);
        message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Position 2 has no registered tags, so the artist line is empty and the message still
        // ends with the description.
        assertTrue(message, message.startsWith("Artist: \n") && message.endsWith("A middle blast"));
    }

    @Test
    public void aTrackThatCannotBeReadGivesTheToast() throws Exception {
        String url = base + "sounds/horn.wav";
        // Every metadata read of horn.wav now throws, and the exception's message is expected to
        // end up in errorMessage.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
                new RuntimeException("unreadable"));

        sound(2).performLongClick();
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("unreadable", activity.errorMessage);
    }
}
