/*
 * Constants fall into three groups, one per operation, each starting with its in-progress value;
 * UNKNOWN belongs to none of them.
 */
package com.mivorio.dev295341.app348891;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
