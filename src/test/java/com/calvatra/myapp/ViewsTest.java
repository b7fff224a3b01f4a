/*
 * Tests SlidingPanel and ColumnGridLayoutManager in the player layout, inflated into a plain
 * Activity so that none of the player screen's services start. The main looper is idled or
 * advanced to run layout passes and the panel's hide animation.
 */
package com.calvatra.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity showPlayerLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audioplayer);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void slidingPanelFadesOutAndKeepsItsVisibilityOverASaveAndRestore() {
        Activity activity = showPlayerLayout();
        SlidingPanel panel = activity.findViewById(R.id.sliding_panel);
        // hide() starts a 500 ms animation and leaves the panel VISIBLE until it ends, so after
        // 600 ms the panel is GONE.
        panel.hide();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // The saved state carries the GONE visibility into a freshly inflated panel, which starts
        // VISIBLE; the state is matched by the view id sliding_panel.
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        SlidingPanel restored = showPlayerLayout().findViewById(R.id.sliding_panel);
        assertEquals(View.VISIBLE, restored.getVisibility());
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());

        // show() takes effect at once, with no idle needed.
        restored.show();
        assertEquals(View.VISIBLE, restored.getVisibility());
    }

    /**
     * At mdpi one dp is one px, so the window is 640 px wide.
     */
    @Test
    @Config(qualifiers = "w640dp-h480dp-mdpi")
    public void columnGridFitsItsColumnsToTheGridsWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audioplayer);
        RecyclerView grid = activity.findViewById(R.id.sound_grid);
        // 3 is the desired column count the manager starts from.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        // Not measured yet: the desired count stands until the layout pass.
        assertEquals(3, layoutManager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // 640 px wide against a 360 px reference for 3 columns: 5 columns of 128 px fit best.
        assertEquals(640, grid.getWidth());
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Attached again, it counts from the 3 asked for, not from the 5 it computed.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Re-attaching runs another layout at the same 640 px width, and the count stays at 5.
        assertEquals(5, layoutManager.getSpanCount());
    }
}
