/*
 * Started and bound service that owns one MediaPlayer at a time and drives it from start commands.
 * For a playlist id it does not hold, PLAY sends the caller's load intent and waits for handOver;
 * otherwise it resumes or prepares a track. Each new track releases the old player, picks its data
 * source and moves through Preparing to Playing once onPrepared fires. Completion asks the
 * playlist for the next index. Every state change is copied into the playlist and broadcast
 * locally. The static instance field lets the playlist callbacks reach the running service.
 */
package com.talvebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of one playlist with MediaPlayer: assets from the playlist's folder, items the
 * audio cache holds from their file, anything else streamed from its uri. Its state goes out as
 * local broadcasts, and it runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.talvebex.app.audio.action.START";
    static final String ACTION_PLAY = "com.talvebex.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.talvebex.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.talvebex.app.audio.action.STOP";
    static final String ACTION_NEXT = "com.talvebex.app.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.talvebex.app.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.talvebex.app.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.talvebex.app.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.talvebex.app.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talvebex.app.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.talvebex.app.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.talvebex.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.talvebex.app.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.talvebex.app.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.talvebex.app.broadcast.ERROR";
    // The cache map that Audio198885 keeps its downloads in.
    static final String CACHE_KEY = "audio_cache.dat";

    // The running instance and the PLAY request that waits for its playlist to be loaded.
    private static AudioService instance;
    /**
     * Cleared once a matching playlist is handed over or the load intent turns out cancelled; a
     * newer PLAY for another id overwrites both fields.
     */
    private static String awaitedPlaylistId;
    private static int awaitedTrackIndex;

    int retryCount;
    private boolean pausedByUser;
    /**
     * Tied to the main looper, so work posted from the playlist manager's thread runs on the
     * thread where onStartCommand and the player's callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Reset before each data source is chosen; true only for the remote uri branch.
     */
    private boolean streaming;

    String playAction() {
        return ACTION_PLAY;
    }

    String pauseAction() {
        return ACTION_PAUSE;
    }

    String stopAction() {
        return ACTION_STOP;
    }

    String nextAction() {
        return ACTION_NEXT;
    }

    String previousAction() {
        return ACTION_PREVIOUS;
    }

    State getState() {
        return state;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    // Playing from a remote uri rather than an asset or a cached file.
    boolean isStreaming() {
        return streaming;
    }

    // Milliseconds, or -1 when nothing is prepared.
    int getPosition() {
        // Asked only of a player that has finished preparing; while Preparing or Stopped these
        // give -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek while Preparing or Stopped is dropped and nothing is broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.talvebex.app.extra.SEEK_POSITION", position));
        }
    }

    // The current item's title, or its uri without one; empty while stopped.
    String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return "";
        }
        // An item with an empty title shows its uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // Called from the playlist manager's worker thread: a playlist with items and the awaited id
    // is played on the main thread from the awaited index.
    private static void handOver(final Playlist newPlaylist) {
        // instance is read once into a local, so the posted task keeps the service that was
        // running when the playlist arrived.
        final AudioService service = instance;
        // Empty playlists and other ids are ignored and leave the wait in place. A match clears
        // awaitedPlaylistId at once, so a second callback for the same id plays nothing.
        if (service == null || newPlaylist == null || newPlaylist.size() == 0 || awaitedPlaylistId == null
                || !awaitedPlaylistId.equals(newPlaylist.id)) {
            return;
        }
        // Copied before posting, since a later PLAY can change awaitedTrackIndex before the task
        // runs.
        final int index = awaitedTrackIndex;
        awaitedPlaylistId = null;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlist = newPlaylist;
                service.playTrack(index);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command arrives, so handOver can find the service; onDestroy clears it
        // only while it still points at this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android 8 on; creating one whose id already exists keeps the
        // existing channel, so this can run on every creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and the service only returns.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there
            // is no playlist.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // A PLAY without a playlist id always refers to the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our list: ask for it to be loaded and play once onPlaylistLoaded hands it over.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // send throws CanceledException for a cancelled pending intent; the wait
                        // is then dropped, so nothing plays.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        awaitedPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(State.Playing);
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                pausedByUser = true;
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Passes MANUAL where onCompletion passes AUTOMATIC, so Playlist can tell a skip from
            // a track that ended.
            playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playTrack(playlist.previous());
        }
        // With NOT_STICKY, the system does not restart the service after its process is killed
        // until a new command arrives.
        return START_NOT_STICKY;
    }

    // Prepares the item at index; an index outside the playlist stops playback.
    private void playTrack(int index) {
        // The previous player is released first, even when the index then turns out invalid.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        // The playlist's current index moves before the source is opened, so after a failure it
        // still points at the failed track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset always comes from the bundle. A remote item uses the cached file only while
            // it is marked saved and still exists; otherwise it is streamed from its uri.
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_KEY);
            streaming = false;
            if (currentItem.isAsset()) {
                final AssetFileDescriptor descriptor = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cacheMap != null && cacheMap.hasCachedFile(currentItem.uri)) {
                player.setDataSource(cacheMap.getItemPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // These broadcasts go out before prepareAsync, so listeners see Preparing and the new
            // index before onPrepared can fire.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.talvebex.app.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.talvebex.app.extra.NOW_PLAYING_TEXT", ""));
    }

    // The track cannot be played: stopped, with the reason in an ERROR broadcast.
    private void fail() {
        // Read first so the message names the failed item; with no item the title is empty.
        final String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.talvebex.app.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist object holds a copy of the state as well.
        if (playlist != null) {
            playlist.state = newState;
        }
        // Playing posts the ongoing notification and goes foreground. Paused keeps both. Preparing
        // and Stopped leave the foreground and remove the notification.
        if (newState == State.Playing) {
            // A fresh request code from RequestCodes.next() keeps this PendingIntent from matching
            // an earlier one.
            final Intent open = new Intent(this, Audio198885.class).putExtra("fromNotification", true);
            final Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true)
                    .build();
            startForeground(R.id.audio_playback_notification, notification);
        } else if (newState != State.Paused) {
            stopForeground(true);
        }
        // The player type sent is STREAM for every source.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.talvebex.app.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation ends.
        mediaPlayer.start();
        setState(State.Playing);
    }

    // The end of a track moves on as the playlist's repeat and shuffle modes say.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 from the playlist means nothing is left to play, and playback stops.
        final int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stopPlayback();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
