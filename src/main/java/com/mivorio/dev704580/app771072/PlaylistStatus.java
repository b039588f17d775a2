package com.mivorio.dev704580.app771072;

/**
 * State of a playlist manager's last job; the names are stored in preferences and sent in the
 * managers' STATUS extra.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
