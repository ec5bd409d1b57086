/*
 * Playlist manager states grouped by stage (loading the saved file, expanding sources, saving),
 * each with its outcomes.
 */
package com.belvalia.ringtonesofnaruto;

/**
 * Where a screen's playlist manager stands. The name is kept in the manager's preferences and sent
 * in its STATUS extra, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved file is older than the age limit. */
    STALE,
    /** The saved file was loaded. */
    FRESH,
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
