package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks a screen keeps in one field: Fetcher (a live stream's status page),
 * AssetTrackInfoTask and StreamTrackInfoTask (a track's tags). Params are Objects, so execute works on a
 * raw reference too. Results reach the listener in onPostExecute, on the main thread; a cancelled task
 * calls back nothing.
 */
abstract class TrackInfoLoader<R> extends AsyncTask<Object, Void, R> {
}
