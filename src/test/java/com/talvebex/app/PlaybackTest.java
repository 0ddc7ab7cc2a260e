/*
 * Plays tracks as a user would, by tapping rows, buttons and menu items of the launched activity.
 * It then checks both the AudioService that Host cached and the control bar's text and visibility.
 * Every helper ends with host.run(), so the intents an action starts and the updates it posts are
 * handled before the asserts. Time passes only by idling the main looper, so a 90 s track ends
 * after idle(91).
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through the real activity and AudioService, with the media player's sources given a
 * duration of 90 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private Audio198885 activity;
    private AudioService service;

    @Before
    public void start() {
        // Every source reports 90000 ms, shown as 1:30, and no prepare delay, so playback starts
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        activity = StartTest.launch(host, null);
        // Fetched after launch, so this is the same cached instance the activity bound to.
        service = host.service(AudioService.class);
    }

    private void tapRow(int position) {
        final RecyclerView recycler = activity.recyclerView;
        // A row has a view holder only once it is laid out; the 480 by 1600 area must fit the row
        // asked for, or the lookup returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    private String bar() {
        return StartTest.text(activity, R.id.track_title) + " " + StartTest.text(activity, R.id.time_current) + " / "
                + StartTest.text(activity, R.id.time_total);
    }

    @Test
    public void tapPlaysPauseBlinksPlayResumesStopReturnsToIdle() {
        tapRow(2);
        idle(3);
        // Three seconds of looper time can show 0:02 or 0:03, depending on where the progress tick
        // falls.
        assertTrue(bar(), bar().matches("Morning 0:0[23] / 1:30"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        final RecyclerView.ViewHolder row = activity.recyclerView.findViewHolderForAdapterPosition(2);
        // The holder was bound before playback started, so it is rebound to pick up the activated
        // state.
        activity.recyclerView.getAdapter().bindViewHolder((AudioListAdapter.ViewHolder) row, 2);
        assertTrue(row.itemView.isActivated());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final View time = activity.findViewById(R.id.time_current);
        // The paused time text blinks, so two half-second steps must show different visibility;
        // which comes first is not checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("no track 0:00", bar().substring(0, 13));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveInOrderWithAndWithoutTheService() {
        // While the service is on another list, next and previous move our selection only.
        final Playlist ours = Audio198885_PlaylistManager.getLastPlaylist();
        service.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(0, ours.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getState());
        // Tapping a row hands our list to the service: from row 3, next gives row 4, Example
        // Radio, and two previous give row 2, Morning.
        tapRow(3);
        click(R.id.next);
        assertEquals("Example Radio", service.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        final Playlist playlist = service.getPlaylist();
        // Next should take the entry after the current one in the shuffle order, wrapping with % 6
        // over the six tracks, so from position 5 it goes to position 0.
        final int position = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(playlist.shuffleOrder.get((position + 1) % 6), (Integer) playlist.getCurrentIndex());
        assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Row 5 is the last one, so with repeat off the end of the track leaves nothing to play.
        tapRow(5);
        idle(91);
        assertEquals(AudioService.State.Stopped, service.getState());

        // One click repeats the current song, so row 5 starts over; the click at the second toggle
        // repeats all songs, so the end of row 5 wraps to row 0, Chime.
        click(R.id.indicator_repeat);
        tapRow(5);
        idle(91);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Example Jazz", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        idle(90);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chime", service.getCurrentItem().title);
    }

    @Test
    public void seekBarMovesThePositionAndARejectedSourceShowsTheError() {
        tapRow(2);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Calling the listener with fromUser true acts as a drag to 60000 ms, which shows as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", StartTest.text(activity, R.id.time_current));

        // The shadow player throws this IOException when it is given that source, the one row 3
        // plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.com/audio/evening.mp3"), new IOException("rejected"));
        tapRow(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Evening", StartTest.text(activity, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceConnected() {
        // AutoPlayTrack 1 should start row 1 once the service connects, which the run() inside
        // launch delivers.
        final Audio198885 auto = StartTest.launch(host, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone", service.getCurrentItem().title);
        assertEquals("Tone", StartTest.text(auto, R.id.track_title));
    }
}
