/*
 * Launches the player screen with a Host running its services, as the activity test does. It then
 * taps the first sound, prints whether the soundboard ended up playing, and draws the window's
 * decor view into a PNG file.
 */
package com.calvatra.myapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, as the README says: the player screen loads its playlist,
 * plays the first sound from the sounds' server, and a picture of the screen goes to
 * target/audioplayer.png. Run on its own, with stubs/ served (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioplayerLauncher {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.deliver();

        String first = PlaylistManager.getCurrentPlaylist().basePath + PlaylistManager.getCurrentPlaylist().tracks.get(0).path;
        // The host's media: what the player finds in the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cacheService.getFilePath(first)),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        android.support.v7.widget.RecyclerView grid = activity.findViewById(R.id.sound_grid);
        // No measure or layout is forced here. If position 0 has not been laid out,
        // findViewByPosition returns null and the click throws.
        grid.getLayoutManager().findViewByPosition(0).performClick();
        host.deliver();
        // soundboard stays null unless a SoundboardService intent was delivered, hence the check.
        System.out.println("Playing " + first + ": " + (host.soundboard != null && host.soundboard.player.isPlaying()));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist or the stream throws; the quality value of 100
        // is ignored for lossless PNG.
        try (OutputStream out = new FileOutputStream("target/audioplayer.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
