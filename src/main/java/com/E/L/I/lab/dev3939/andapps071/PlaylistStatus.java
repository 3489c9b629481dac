package com.E.L.I.lab.dev3939.andapps071;

/**
 * Where a playlist manager stands with its playlist; stored by name in its preferences and sent
 * with its broadcasts, so the constants keep their names.
 */
public enum PlaylistStatus {
    /**
     * Renaming any constant breaks values already stored or broadcast under its old name.
     */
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
