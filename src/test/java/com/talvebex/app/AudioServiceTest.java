/*
 * Drives AudioService with PLAY intents under Robolectric, with every media source given a fixed
 * duration. The first test saves a two-track playlist, sends PLAY for track index 1 with a
 * PendingIntent that loads the file, and checks that B plays in the foreground and that the
 * notification opens the activity marked as coming from it. The second sends PLAY with no load
 * intent and then has the playlist manager expand a playlist of that id from resource arrays. It
 * checks that the waiting PLAY picks up the expanded list.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService on its own: a PLAY for a playlist it does not hold, and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Host host = new Host();

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysInTheForeground() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio198885/playlist_1", null);
        // The arrays are files, titles, descriptions and types, one entry per track, so index 1 is
        // titled "B".
        final Playlist saved = expander.addTracks(new String[] { "https://example.com/a.mp3", "https://example.com/b.mp3" },
                new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "REMOTE_FILE", "REMOTE_FILE" }).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio198885_playlist.json");
        final AudioService service = host.service(AudioService.class);

        // The index counts from 0, so 1 is the second track.
        final Intent play = new Intent("com.talvebex.app.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.talvebex.app.extra.TRACK_INDEX", 1)
                .putExtra("com.talvebex.app.extra.PLAYLIST_ID", "Audio198885/playlist_1")
                .putExtra("com.talvebex.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio198885_PlaylistManager.createLoadIntent(host.app, "Audio198885_playlist.json"), 0));
        host.app.startService(play);
        host.run();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertEquals("Audio198885/playlist_1", service.getPlaylist().id);
        // The notification's content intent is unwrapped to the Intent it would send.
        final PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        final Intent opens = shadowOf(open).getSavedIntent();
        assertEquals(Audio198885.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playWaitingForItsPlaylistGetsTheExpandedOne() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        final AudioService service = host.service(AudioService.class);
        host.app.startService(new Intent("com.talvebex.app.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.talvebex.app.extra.TRACK_INDEX", 1)
                .putExtra("com.talvebex.app.extra.PLAYLIST_ID", "Audio198885/playlist_1"));
        host.run();
        // The manager is given a playlist with no tracks under the waiting id, ready to expand.
        Audio198885_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("Audio198885/playlist_1", null).build());
        // EXPAND fills the playlist from the four resource arrays, and the test expects index 1 to
        // be titled "Tone".
        host.app.startService(new Intent("com.talvebex.app.Audio198885.PlaylistManager.action.EXPAND", null, host.app, Audio198885_PlaylistManager.class)
                .putExtra("com.talvebex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198885_track_files)
                .putExtra("com.talvebex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198885_track_titles)
                .putExtra("com.talvebex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198885_track_descriptions)
                .putExtra("com.talvebex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198885_track_types));
        host.run();

        // The earlier PLAY, which waited for its playlist, now plays.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone", service.getNowPlayingText());
    }
}
