/*
 * Static lookups of two grid resources, an on/off flag and a reference width converted to whole
 * pixels; the private constructor keeps the holder from being instantiated.
 */
package com.calvatra.myapp;

import android.content.Context;

/**
 * Display settings that the grid reads from the resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the column count follows the width of the grid.
     */
    static boolean isGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_enabled);
    }

    /**
     * The width, in pixels, that the desired number of columns is meant to fill.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
