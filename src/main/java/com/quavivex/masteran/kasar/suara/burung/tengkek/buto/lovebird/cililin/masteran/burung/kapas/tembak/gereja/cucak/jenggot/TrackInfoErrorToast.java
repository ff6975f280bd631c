/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained, using the owner as the toast's context.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio203842 owner;

    TrackInfoErrorToast(Audio203842 owner)
    {

        this.owner = owner;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Toast toast = Toast.makeText(owner,
                                     R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG
                                    );

        toast.show();
    }
}
