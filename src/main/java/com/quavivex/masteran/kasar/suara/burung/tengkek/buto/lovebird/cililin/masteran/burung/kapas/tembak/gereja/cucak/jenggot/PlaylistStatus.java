/*
 * Steps of a playlist's load, expand and save work, each with its outcomes. The values are stored
 * by name, so renaming a constant changes what is stored.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * What a PlaylistManager is doing or last did; stored by name() in its preferences and in EXTRA_STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
