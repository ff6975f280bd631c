package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSmokeTest {
    @Test
    public void opens() {
        ScreenHost host = new ScreenHost();
        Activity a = host.launch(Audio203836.class).get();
        RecyclerView r = a.findViewById(R.id.recycler);
        System.out.println("TITLE " + a.getTitle() + " rows " + r.getAdapter().getItemCount());
        assertEquals(4, r.getAdapter().getItemCount());
    }
}
