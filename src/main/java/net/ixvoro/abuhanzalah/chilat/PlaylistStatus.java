/*
 * Loading also has FRESH, STALE and NOT_FOUND; since values are stored by name, renaming one
 * breaks reading values saved earlier.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * State of a playlist manager's last load, expansion or save; kept in its preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
