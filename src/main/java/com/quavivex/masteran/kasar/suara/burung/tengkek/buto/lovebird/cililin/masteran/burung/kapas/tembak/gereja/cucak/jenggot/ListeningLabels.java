/*
 * pickLabelId looks up the calling component's manifest entry and falls back to the application's
 * label id; getLabel then turns the chosen id into text.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the listening_to text names when the track gives no text of its own: the screen's label.
 */
final class ListeningLabels {
    private ListeningLabels() {
    }

    /**
     * The string id of the calling screen's label (the app's label if the screen has none).
     */
    static int pickLabelId(Context context) {
        int labelId = 0;
        try {
            labelId = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, context.getClass()), 0).labelRes;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Not a screen of the manifest: the app's label stands.
        }
        // A labelRes of 0 means no label was set, so a missing manifest entry and an unlabelled
        // screen both fall back.
        return labelId != 0 ? labelId : context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
