package com.telretra.orthodoxmezmur;

/**
 * The state of a playlist manager's last load, expand or save request.
 */
public enum PlaylistStatus {
    /**
     * Reordering these values changes their ordinal() and values() order.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
