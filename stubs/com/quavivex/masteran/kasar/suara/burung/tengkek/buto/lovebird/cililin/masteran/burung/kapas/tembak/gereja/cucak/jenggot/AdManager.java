// Stand-in for the ad service, which is not rebuilt: it loads and shows no ad, so the screens run without one.
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /**
     * Would load an ad into container; the stand-in leaves the container as it is.
     */
    static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would load a fresh ad; nothing to do here.
     */
    static void refresh() {
    }
}
