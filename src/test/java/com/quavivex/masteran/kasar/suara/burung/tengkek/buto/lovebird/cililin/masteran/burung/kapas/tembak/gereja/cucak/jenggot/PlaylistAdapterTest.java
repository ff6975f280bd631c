/*
 * Builds a two-track playlist, shows it through PlaylistAdapter in a RecyclerView inside a bare
 * Activity, and checks what each row shows, which row is marked as current, and that taps and long
 * presses report the row's position. The current row is marked by being activated and having a
 * bold title; row forces a layout pass before each lookup so rows reflect the adapter's latest
 * state.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Positions passed to the tap and context-menu listeners, in order.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private RecyclerView recycler;

    private View row(int position) {
        // A fixed 480 by 800 measure and layout makes the LinearLayoutManager bind view holders;
        // without a layout pass after setAdapter or setPlaylist, findViewHolderForAdapterPosition
        // finds no holder or a stale one.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean bold(View row) {
        // Bold is read from the title's typeface style, the second sign of the current row.
        return ((TextView) row.findViewById(R.id.row_title)).getTypefaceStyle() == Typeface.BOLD;
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Subtitles come from the descriptions array and both tracks are assets; the new
        // playlist's current index is expected to be 0.
        Playlist playlist = new Playlist.PlaylistExpander("p", "p").addTracks(new String[] {"a.wav", "b.wav"},
                new String[] {"One", "Two"}, new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                assertNotNull(menu);
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio203836);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);

        assertEquals(2, adapter.getItemCount());
        View second = row(1);
        assertEquals("Two", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_subtitle)).getText().toString());
        assertTrue(row(0).isActivated() && bold(row(0)));
        assertFalse(second.isActivated() || bold(second));

        second.performClick();
        // A long press must reach the context-menu listener with a non-null menu and the row's
        // position.
        second.performLongClick();
        assertEquals("[1]", clicks.toString());
        assertEquals("[1]", menus.toString());

        playlist.setCurrentIndex(1);
        // After the current index changes, setPlaylist lets the adapter rebind so the marking
        // moves to row 1.
        adapter.setPlaylist(playlist);
        assertTrue(row(1).isActivated() && bold(row(1)));
        assertFalse(row(0).isActivated() || bold(row(0)));
    }
}
