package com.Solbera.PengabdiSetan;

/**
 * Status of a playlist manager's last operation; its name is stored in shared preferences and sent
 * in the manager's broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are stored and broadcast, so renaming or removing a constant breaks values saved
     * earlier.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
