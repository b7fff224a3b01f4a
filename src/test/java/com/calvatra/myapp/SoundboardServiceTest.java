/*
 * Exercises SoundboardService by calling onStartCommand on one instance and idling the main looper
 * after each command. Setup hands a two-track playlist to AudioService.onPlaylistLoaded before the
 * service is created, and registers 5000 ms media for both track URLs. Playback therefore runs on
 * the shadow player, and its position follows the looper's clock. Checks read the player, the
 * title of the last foreground notification and the shadow AudioManager's focus requests.
 */
package com.calvatra.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private SoundboardService service;

    @Before
    public void startWithAPlaylist() {
        // The parallel arrays line up by index: track 0 is bell.wav titled Bell, and track 1 is
        // drum.wav titled Drum, both with empty descriptions.
        Playlist playlist = new Playlist.PlaylistExpander("sounds", "Sounds")
                .addTracks(new String[] {"bell.wav", "drum.wav"}, new String[] {"Bell", "Drum"},
                        new String[] {"", ""}, new String[] {"audio/wav", "audio/wav"})
                .build();
        playlist.basePath = "http://localhost/";
        for (String path : Arrays.asList("bell.wav", "drum.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/" + path),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        AudioService.onPlaylistLoaded(playlist);
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, int track) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK, track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Returns null when no notification has been put in the foreground.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playsATrackInTheForegroundWithFocusAndRestartsItWhenPlayedAgain() {
        send(service.getPlayAction(), 0);
        assertTrue(service.player.isPlaying());
        assertEquals("Bell (playing)", notificationTitle());
        assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);
        assertNotNull(audioManager().getLastAudioFocusRequest());

        // Advancing the clock 1500 ms moves the shadow player to 1500; playing the same track
        // again restarts it at 0 rather than carrying on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, service.player.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertTrue(service.player.isPlaying());
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void pausesResumesRewindsSkipsAndStops() {
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        send(service.getPauseAction(), 0);
        assertFalse(service.player.isPlaying());
        assertEquals("Bell", notificationTitle());
        // The pause dropped the playing suffix from the title, and this literal action resumes the
        // paused player.
        send("com.calvatra.myapp.soundboard.action.PLAY_IF_PAUSED", 0);
        assertTrue(service.player.isPlaying());

        send(service.getRewindAction(), 0);
        assertEquals(0, service.player.getCurrentPosition());

        // Skip moves from track 0 to track 1, so the title becomes Drum's.
        send(service.getSkipAction(), 0);
        assertTrue(service.player.isPlaying());
        assertEquals("Drum (playing)", notificationTitle());

        // Stop releases the player to null, leaves the foreground and gives audio focus back.
        send(service.getStopAction(), 0);
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aSourceThatCannotBeSetGivesFocusBack() {
        // Setting this path as the data source throws FileNotFoundException. The focus that was
        // requested must then be abandoned, with the state left at NO_FOCUS.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone/bell.wav"), new FileNotFoundException("/gone/bell.wav"));
        service.onStartCommand(new Intent("com.calvatra.myapp.soundboard.action.URL")
                .putExtra(AudioService.EXTRA_URL, "/gone/bell.wav"), 0, 1);
        assertEquals(AudioService.AudioFocusState.NO_FOCUS, service.audioFocusState);
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void unpluggedHeadphonesAndLostFocusPause() {
        send(service.getPlayAction(), 0);
        // The noisy broadcast goes through the application, and the service's receiver runs only
        // once the looper idles.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.player.isPlaying());

        send("com.calvatra.myapp.soundboard.action.PLAY_IF_PAUSED", 0);
        assertTrue(service.player.isPlaying());
        // Calls the listener from the last focus request directly, so the pause happens without
        // any idling.
        audioManager().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.player.isPlaying());
    }
}
