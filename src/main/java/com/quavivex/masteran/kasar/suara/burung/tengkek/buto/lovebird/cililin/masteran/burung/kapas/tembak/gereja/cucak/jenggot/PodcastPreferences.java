/*
 * Reads playback settings from the app's default SharedPreferences through static helpers; the
 * class cannot be instantiated.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, from the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type named by the "player_type" preference; STREAM when it is not set.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        // valueOf throws IllegalArgumentException when the stored string matches no PlayerType
        // constant, so the stored value must be an exact constant name.
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
