/*
 * Replaces Activity.showDialog so that a dialog which already exists gets onPrepareDialog, called
 * reflectively on the real activity with the same id and args, before ShadowActivity shows it.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Activity.showDialog as a device runs it. Robolectric's ShadowActivity calls
 * onPrepareDialog only when it creates a managed dialog; a device calls it at every show, and the
 * screens fill their track-info dialog there. Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowDialogPreparingActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        // A null dialog means a first show, which ShadowActivity prepares itself, so it is not
        // prepared twice.
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
