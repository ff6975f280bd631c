/*
 * Callback for an InfoFetchTask tied to one AudioItem: fetched stream info goes to
 * Audio204035.access$3100 with the activity and item, while an error stores its message in
 * streamErrorMessage.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio204035$16 implements InfoFetchTask.Listener {
    final Audio204035 outer;
    final AudioItem item;

    Audio204035$16(Audio204035 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoFetched(StreamInfo streamInfo) {
        Audio204035.access$3100(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message; any other code is ignored, leaving
        // streamErrorMessage unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                outer.streamErrorMessage = errorMessage;
                break;
        }
    }
}
