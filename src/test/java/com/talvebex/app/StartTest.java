/*
 * Launches the main activity the way the launcher does and gives other tests helpers to read and
 * drive it. launch is the shared entry point for the playback and screen tests. The one test here
 * prints the first screen and checks its idle state.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with the host's part done by Host, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Audio198885 launch(Host host, Intent extras) {
        // The package's launch intent names the main activity; setup() takes it through create,
        // start and resume, and run() then handles the services it started.
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        final Audio198885 activity = Robolectric.buildActivity(Audio198885.class, launch).setup().get();
        host.run();
        return activity;
    }

    // Long-presses a row as the list does and picks the context menu's item of that group.
    static boolean chooseFromRowMenu(Audio198885 activity, int position, int group) {
        final RecyclerView recycler = activity.recyclerView;
        // Rows get view holders only once they are laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        // The row fills the builder through its own context menu listener; the first item with the
        // group id is chosen, and false comes back if none has it.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    static String text(Audio198885 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String screen(Audio198885 activity) {
        // The first line is the action bar title, and the last line is the control bar's title and
        // times.
        final StringBuilder out = new StringBuilder(activity.getSupportActionBar().getTitle() + "\n");
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // One line per row, numbered from 1, in the form n. title - description.
            out.append(i + 1).append(". ").append(adapter.getItem(i).title).append(" - ").append(adapter.getItem(i).description).append('\n');
        }
        return out.append(text(activity, R.id.track_title)).append("  ").append(text(activity, R.id.time_current))
                .append(" / ").append(text(activity, R.id.time_total)).toString();
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        // This class has no Host field, so the test makes its own.
        final Audio198885 activity = launch(new Host(), null);
        System.out.println(screen(activity));
        assertEquals("Audio Playlist", activity.getSupportActionBar().getTitle().toString());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("no track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
    }
}
