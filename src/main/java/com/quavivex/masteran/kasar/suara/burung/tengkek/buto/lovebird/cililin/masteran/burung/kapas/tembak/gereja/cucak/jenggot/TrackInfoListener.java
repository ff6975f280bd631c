/*
 * One callback through which a screen gets tag results from either task, without knowing which one
 * ran.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Receives the tags AssetTrackInfoTask or StreamTrackInfoTask read; null when the track could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
