/*
 * Exercises the playlist screen end to end through the activity launched by StartTest with this
 * test's Host. It checks the playlist file kept in the app's files dir, the manager's saved
 * status, toolbar menus, toasts and shared preferences. Tests launch more than once within one
 * Host, so a later start sees the file and preferences that the earlier one left.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * The playlist screen's jobs through the real activity and playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Host host = new Host();

    private File playlistFile() {
        return new File(host.app.getFilesDir(), "Audio198885_playlist.json");
    }

    private MenuItem menuItem(Audio198885 activity, int id) {
        // Items are looked up in the toolbar's own menu, the one the activity fills.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    // Rewrites the saved file's first title and its saved time, hours ago.
    private void editSavedPlaylist(String firstTitle, long hoursAgo) throws Exception {
        // savedTime is in epoch milliseconds, so 23 hours ago is now minus 82,800,000; the changed
        // title tells whether the next start read the file or built the list again.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
        json.put("savedTime", System.currentTimeMillis() - hoursAgo * 3600000L);
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        Files.write(playlistFile().toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsAndSavesThenLoadsWhileFreshAndExpandsWhenStale() throws Exception {
        StartTest.launch(host, null);
        assertTrue(playlistFile().exists());
        assertEquals(PlaylistStatus.SAVED, Audio198885_PlaylistManager.readStatus(host.app));

        // At 23 hours old the file is loaded and keeps the title Kept; at 25 hours old it is
        // expanded anew, the first title is Chime again and the file is saved once more.
        editSavedPlaylist("Kept", 23);
        final Audio198885 fresh = StartTest.launch(host, null);
        assertEquals("Kept", ((AudioListAdapter) fresh.recyclerView.getAdapter()).getItem(0).title);
        assertEquals(6, fresh.recyclerView.getAdapter().getItemCount());

        editSavedPlaylist("Old", 25);
        final Audio198885 stale = StartTest.launch(host, null);
        assertEquals("Chime", ((AudioListAdapter) stale.recyclerView.getAdapter()).getItem(0).title);
        assertEquals(PlaylistStatus.SAVED, Audio198885_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilTheResult() {
        final Audio198885 activity = StartTest.launch(host, null);
        final MenuItem refresh = menuItem(activity, R.id.refresh);
        // The refresh item shows its action view while expanding, and collapses once run() has
        // delivered the result.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio198885_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void shuffleAndRepeatChangeModeToastTintAndPreferenceAndSurviveANewStart() {
        final Audio198885 activity = StartTest.launch(host, null);
        final ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        final ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // Compared by equality, so any change of filter shows that the tint moved.
        final Object offTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // Repeat goes from off to the current song, then to all songs; the modes are stored in
        // preferences by their names.
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.talvebex.app.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.talvebex.app.AudioActivity", 0).getString("REPEAT_MODE", null));

        // A new start in the same Host reads the stored modes, so its buttons match the first
        // activity's tints.
        final Audio198885 again = StartTest.launch(host, null);
        assertEquals(shuffle.getColorFilter(), ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeat.getColorFilter(), ((ImageButton) again.findViewById(R.id.indicator_repeat)).getColorFilter());

        assertTrue(shadowOf(again).clickMenuItem(R.id.repeat_mode_off));
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("OFF", again.getSharedPreferences("com.talvebex.app.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", again.getSharedPreferences("com.talvebex.app.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // Called directly so the menu's check marks are set from the modes just chosen.
        again.onPrepareOptionsMenu(((Toolbar) again.findViewById(R.id.toolbar)).getMenu());
        assertTrue(menuItem(again, R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menuItem(again, R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsListeningToAndGotoShowsItsToastAndNoAdIsShown() {
        final Audio198885 activity = StartTest.launch(host, null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Talvebex Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // With nothing playing, going to the current track reports that in a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        activity.refreshAds();
        // Under the test, the ad layout gets no children.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
