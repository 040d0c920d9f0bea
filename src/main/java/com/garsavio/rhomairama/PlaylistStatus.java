/*
 * Lists the outcome states of a manager's playlist operations, one group each for loading,
 * expanding and saving, plus UNKNOWN.
 */
package com.garsavio.rhomairama;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE got to. The managers keep its name in their
 * preferences.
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
