/*
 * Runs the app under Robolectric and picks the launcher activity whose class name ends in "." plus
 * the "screen" system property, falling back to the first launcher found. ScreenHost starts that
 * activity, and the test then prints its title, each recycler row, the now-playing texts and the
 * state of the transport controls. Nothing is asserted; the output is for reading.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host: lists the launcher's screens, starts the one named by the system
 * property "screen" (default: the first) and prints what it shows.
 * Run: mvn -B test -Dtest=StartScreen -Dscreen=Audio203841
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        ScreenHost host = new ScreenHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        // With the empty default, endsWith(".") never matches a class name, so the first launcher
        // is kept.
        String wanted = System.getProperty("screen", "");
        // If no launcher activity resolves, get(0) throws IndexOutOfBoundsException before
        // anything prints.
        String name = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            // Only the part after the last dot is printed, so "...jenggot.Audio203841" shows as
            // "Audio203841".
            System.out.println("launcher: " + info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1)
                    + " \"" + info.loadLabel(host.app.getPackageManager()) + "\"");
            // The leading dot stops "Audio" from matching "MyAudio". When several names match, the
            // last one wins.
            if (info.activityInfo.name.endsWith("." + wanted)) {
                name = info.activityInfo.name;
            }
        }
        Activity screen = host.launch((Class<? extends Activity>) Class.forName(name)).get();
        System.out.println("started: " + name + "\ntitle: " + screen.getTitle());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A recycler with no adapter is reported as zero rows.
        int rows = recycler.getAdapter() != null ? recycler.getAdapter().getItemCount() : 0;
        System.out.println("rows: " + rows);
        for (int i = 0; i < rows; i++) {
            TextView title = host.row(screen, i).findViewById(R.id.row_title);
            // The activated state marks the row for the current track.
            System.out.println("row " + i + ": " + title.getText() + (title.isActivated() ? "  <- current" : ""));
        }
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        // Every id must be present in the started layout, or findViewById gives null and the next
        // line throws.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = screen.findViewById(id);
            System.out.println(screen.getResources().getResourceEntryName(id) + ": "
                    + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (control.isEnabled() ? "" : ", disabled"));
        }
    }
}
