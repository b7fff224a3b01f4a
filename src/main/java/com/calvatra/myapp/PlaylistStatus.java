/*
 * Status values grouped by stage: loading with its outcomes, expanding, and saving. Each stage has
 * a value for work under way and one for an error, and UNKNOWN belongs to none of them.
 */
package com.calvatra.myapp;

/**
 * What the playlist service last did, as it stores it in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
