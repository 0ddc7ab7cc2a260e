/*
 * Robolectric tests for the track info dialog opened from a playlist row's context menu. Each test
 * starts a local HTTP server that serves /7.html, saves a three-track playlist pointing at it,
 * launches the activity through StartTest and picks menu item 6 on a row. It then idles the main
 * looper until the dialog shows and reads its text views. The release latch can hold the server's
 * answer back so a test can cancel the progress dialog first, and the last test calls the status
 * page parser directly.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Track info from the row context menu, against a stream server the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Awaited by the handler in slow mode; both the cancel test and stopServer count it down, so a
     * held handler thread always finishes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    private Audio198885 launchWithServer(String page, boolean slow) throws Exception {
        // Port 0 lets the system pick a free port, and base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (slow) {
                    release.await();
                }
            } catch (InterruptedException ignored) {
            }
            final byte[] body = page.getBytes("UTF-8");
            // An empty page becomes a 500 with length -1 (no body), so the empty byte array
            // written next adds nothing; any other page is a 200 with its exact length.
            exchange.sendResponseHeaders(page.isEmpty() ? 500 : 200, page.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The parallel arrays give each track's URL, title, description and type, and their order
        // fixes the row indexes 0, 1 and 2 used below. The playlist is saved before the launch so
        // the new activity loads it.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio198885/playlist_1", null);
        new Playlist.PlaylistLoader(expander.addTracks(new String[] { base + "/stream", "chime.wav", base + "/a.mp3" },
                new String[] { "Radio", "Chime", "Remote" }, new String[] { "On air", "Bundled", "" },
                new String[] { "LIVE_STREAM", "ASSET", "REMOTE_FILE" }).build()).save(host.app, "Audio198885_playlist.json");
        return StartTest.launch(host, null);
    }

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    // Idles until the track info dialog shows, for at most five seconds.
    private Dialog awaitInfoDialog(Audio198885 activity) throws InterruptedException {
        // Sleeping gives the background task time to finish, and idling runs whatever it posted to
        // the main thread.
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // The "(hidden)" marker lets assertions tell a hidden view from a visible but empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void liveStreamShowsTheServerFigures() throws Exception {
        // Fields map as 12 listeners, status 1, peak 40, max 100, 9 unique and 128 kbps, and
        // everything after the sixth comma, "Song, Live", is the song.
        final Audio198885 activity = launchWithServer("<html><body>12,1,40,100,9,128,Song, Live</body></html>", false);
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 6));
        final Dialog dialog = awaitInfoDialog(activity);
        final String lines = System.getProperty("line.separator");
        assertEquals("Radio" + lines + lines + "Song, Live", shown(dialog, R.id.title_text));
        assertEquals("Status: online" + lines + "Listeners: 12 (9 unique)" + lines + "Peak listeners: 40" + lines
                + "Max listeners: 100" + lines + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertEquals("On air", shown(dialog, R.id.description_text));
    }

    @Test
    public void failingStreamShowsTitleAndDescriptionAlone() throws Exception {
        // The server answers 500, so only the playlist's own title and description are shown and
        // the stream section and its heading disappear.
        final Audio198885 activity = launchWithServer("", false);
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 6));
        final Dialog dialog = awaitInfoDialog(activity);
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertEquals("(hidden)", shown(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("(hidden)", shown(dialog, R.id.artist_text));
        assertEquals("On air", shown(dialog, R.id.description_text));
    }

    @Test
    public void assetAndRemoteFileShowWhatTheirTasksGave() throws Exception {
        final Audio198885 activity = launchWithServer("0,0,0,0,0,0,x", false);
        assertTrue(StartTest.chooseFromRowMenu(activity, 1, 6));
        Dialog dialog = awaitInfoDialog(activity);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bundled", shown(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        final Audio198885 next = StartTest.launch(host, null);

        // Metadata is registered for the remote URL before the menu choice. A bitrate of 192000 is
        // shown as 192 kbps, and the empty description leaves that view hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/a.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/a.mp3"), MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        assertTrue(StartTest.chooseFromRowMenu(next, 2, 6));
        dialog = awaitInfoDialog(next);
        final String lines = System.getProperty("line.separator");
        assertEquals("Remote" + lines + lines + "Tagged", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
        assertEquals("(hidden)", shown(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheTask() throws Exception {
        // In slow mode the server holds its reply, so the progress dialog is still up when it is
        // read.
        final Audio198885 activity = launchWithServer("1,1,1,1,1,1,Never", true);
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 6));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.infoTask == null);
        // The held reply is let through only after cancelling. The dialog never switches to track
        // info, and the progress dialog stays the latest one.
        release.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageParserNeedsSevenNumericFields() {
        // Six fields, a non-numeric second field and an empty page all give the same shared empty
        // instance.
        assertSame(StreamInfo.empty(), StreamInfoTask.parse("1,1,1,1,1,1"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parse("<body>1,x,1,1,1,1,Song</body>"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parse(""));
        // Surrounding tags and spaces are stripped, status 0 is kept, and commas after the sixth
        // field stay in the song title.
        final StreamInfo info = StreamInfoTask.parse("<html><body> 5,0,6,7,8,64,A, B, C </body></html>");
        assertEquals(0, info.status);
        assertEquals(8, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getSongTitle());
    }
}
