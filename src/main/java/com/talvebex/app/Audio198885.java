/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks which tracks are downloaded. The
 * playlist is built directly from four string-array resources in onCreate, or, when it is
 * expandable, loaded, expanded and saved by Audio198885_PlaylistManager, which hands results back
 * through a static slot and local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop unregisters them again. The playback controls follow service state on
 * connection and on each service broadcast, and shuffle and repeat modes are kept in
 * SharedPreferences. A per-row context menu covers track info, setting the track as a ringtone,
 * notification or alarm sound, sharing, and cache actions.
 */
package com.talvebex.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the playback controls and the context-menu provider and
 * item-click listener for the list adapter. Much of its state is shared between the two
 * ServiceConnections, the receivers and the menu handlers, so a change in one path usually affects
 * the others.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Audio198885 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuProvider, AudioListAdapter.OnItemClickListener {
    // The list of tracks. Its adapter is created by rebuildPlaylistView, and many paths call
    // notifyDataSetChanged on it to redraw row states.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    // Decides in onCreateOptionsMenu whether the refresh item is kept. It is set for expandable
    // playlists and saved in the instance state bundle.
    private boolean needRefreshAction;
    // Held only while needRefreshAction is set, so that startRefreshing and stopRefreshing can
    // expand and collapse its action view.
    private MenuItem refreshMenuItem;
    // Records that a refresh was requested before the menu existed; onCreateOptionsMenu then
    // starts the progress view. It is also saved in the bundle.
    private boolean startProgressWhenReady;
    // Chooses the playlist source: when set, onCreate, onRestart and onStop go through
    // Audio198885_PlaylistManager instead of the resource arrays.
    private boolean playlistIsExpandable;
    // The screen's own playlist. It can be replaced by the service's instance on connection, or by
    // the manager's result on a load or expand broadcast.
    private Playlist playlist;
    private InfoLoader infoLoader;
    // Filled in by audioConnection from the binder. Most methods check it for null before use,
    // since it is unset until the first connection.
    private AudioService audioService;
    private AudioCacheService cacheService;
    // Handles the bind made in onStart and playTrackAt. On connection it reconciles the two
    // playlists and may start a queued track.
    private ServiceConnection audioConnection;
    // Handles the cache-service bind from onStart. On connection it selects the shared cache file
    // and starts a cache sync.
    private ServiceConnection cacheConnection;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Each receiver field is non-null only while that receiver is registered, between onStart and
    // onStop.
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // All four receivers use this local manager, so they only hear broadcasts sent inside the app
    // process.
    private LocalBroadcastManager broadcastManager;

    // True while the track-info dialog is meant to be shown. It is cleared by that dialog's OK
    // button or by cancelling it, and it survives rotation through the bundle.
    boolean showingTrackInfo;
    private View trackInfoView;
    // The vertical scroll of the track-info dialog, read from the live view when state is saved
    // and reapplied in onPrepareDialog.
    int trackInfoScrollY;
    // These strings are the rows of the track-info dialog. onPrepareDialog hides any row whose
    // string is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The track whose info is being fetched for the progress dialog. It is kept in the bundle so a
    // rotation during the lookup restarts it.
    AudioItem pendingItem;
    // The running lookup, so it can be cancelled from the progress dialog or in onDestroy.
    TrackInfoTask infoTask;
    // The URI of the last live stream whose lookup came back empty. isNewBadHtml compares against
    // it so that the same stream is not queried twice in a row.
    volatile String lastBadHtml;

    // When set, track 0 is played once both the playlist and the service are ready, in whichever
    // of onServiceConnected or rebuildPlaylistView runs first.
    private boolean restartPlayback;
    // The track to start once ready, taken from the "AutoPlayTrack" intent extra. -1 means none,
    // and it is reset to -1 after one use.
    private int autoPlayIndex;

    // Colours for the control bar. applyThemeColors replaces the initial accent and indicator
    // values with theme colours.
    private int backgroundColor;
    private int accentColor;
    private int indicatorColor;
    // The last text given to setTrackTitle. Several paths compare it with the no_track string to
    // decide whether to overwrite the title.
    private String statusText;

    // serviceBound is set in onServiceConnected. bindRequested marks a bind that has been issued
    // but may not have connected yet; onStop clears both.
    private boolean serviceBound;
    // Guards onStart against binding the cache service a second time while it is still bound.
    private boolean cacheServiceBound;
    private boolean bindRequested;
    // When false, onCreateOptionsMenu removes the share action instead of pinning it to the
    // toolbar.
    private boolean showShareAction;
    private PlayerType playerType;

    // These flags gate both the context-menu entries and their handlers. Only sharing starts
    // enabled.
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    // A single Toast is reused, so a new message replaces the one on screen instead of queuing
    // behind it.
    private Toast toast;
    // A string resource id for the app name, used as the fallback share text. It stays -1 until
    // onCreate looks it up.
    int defaultListTitle;
    // The sound request (1 ringtone, 2 notification, 3 alarm) and its row, kept across the
    // permission and settings screens. -1 means nothing is pending.
    private int pendingRequestCode;
    private int pendingItemIndex;

    // Drives the blinking of the current-time text while playback is paused; see startTimeBlink
    // and resetTimeBlink.
    private BlinkTimer blinkTimer;
    // Refreshes the seek bar and time label once a second while the service is playing.
    private Runnable progressUpdater;
    // Tracks the phase of the blink, so each tick shows the opposite of the last one.
    private boolean blinkVisible;
    // Created in the constructor, so posted work runs on the thread that built the activity.
    // showTrackInfo and the dialog code post through it.
    private final Handler handler;
    // The only sync that may report; startCacheSync cancels an older one before starting a new
    // one.
    private CacheSyncTask cacheSyncTask;

    private static boolean startupPending;

    private int lastRotation;

    // One checker shared by all instances; isAccessAllowed asks it with "none".
    private static AndromoActivity.AccessChecker accessChecker;

    static {
        Audio198885.startupPending = true;
        Audio198885.accessChecker = new AndromoActivity.AccessChecker();
    }

    // Sets defaults: -1 means "none" for the list title, the pending request and the auto-play
    // index. It also builds the two ServiceConnections, the blink task and the progress updater
    // that the rest of the class relies on.
    public Audio198885() {
        this.defaultListTitle = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.indicatorColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service is read from its serviceRef.
                // The checks below allow for a null result.
                Audio198885.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio198885.this.serviceBound = true;
                Audio198885.this.updatePlaybackControls();
                // A paused session of this playlist resumes blinking the time label, so the paused
                // state is visible again after rebinding.
                if ((Audio198885.this.audioService != null) && Audio198885.this.isPlayingThisPlaylist() && (Audio198885.this.audioService.getState() == AudioService.State.Paused)) {
                    Audio198885.this.startTimeBlink();
                }
                // If the service already holds a non-empty playlist that isSameAs this one, the
                // screen adopts the service's instance so both share one current index and shuffle
                // order. If the service holds none, or an empty one, this playlist is handed to
                // the service. A different non-empty playlist in the service is left untouched.
                if ((Audio198885.this.playlist != null) && (Audio198885.this.audioService != null)) {
                    final Playlist servicePlaylist = Audio198885.this.audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (Audio198885.this.playlist.isSameAs(servicePlaylist)) {
                            Audio198885.this.playlist = servicePlaylist;
                            Audio198885.this.audioService.retryCount = 0;
                            Audio198885.this.audioService.setPausedByUser(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Audio198885.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio198885.this.audioService.setPlaylist(Audio198885.this.playlist);
                        Audio198885.this.audioService.retryCount = 0;
                        Audio198885.this.audioService.setPausedByUser(false);
                    }
                    // A queued auto-play index wins over restartPlayback. Both are cleared, so the
                    // start happens only once, even though rebuildPlaylistView checks the same
                    // fields.
                    if (Audio198885.this.autoPlayIndex >= 0) {
                        Audio198885.this.playTrackAt(Audio198885.this.autoPlayIndex);
                        Audio198885.this.autoPlayIndex = -1;
                        Audio198885.this.restartPlayback = false;
                    }
                    else if (Audio198885.this.restartPlayback) {
                        // With no explicit index, a restart plays from the first track.
                        Audio198885.this.playTrackAt(0);
                        Audio198885.this.restartPlayback = false;
                    }
                }
                // Run after connecting, because getShuffleMode and getRepeatMode can fall back to
                // the service's modes.
                Audio198885.this.refreshShuffleAndRepeat();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio198885.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio198885.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio198885.this.cacheServiceBound = true;
                final AudioCacheService cacheService = Audio198885.this.cacheService;
                // Makes "audio_cache.dat" the service's current cache. A map already loaded under
                // another non-empty key is registered and saved under that key before switching
                // with false. With no key, the switch passes true, and with no map loaded it
                // passes false.
                if ("audio_cache.dat".length() > 0) {
                    if (cacheService.cacheMap != null) {
                        if (!"audio_cache.dat".equals(cacheService.currentKey)) {
                            if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                                cacheService.switchCache("audio_cache.dat", true);
                            }
                            else {
                                AudioCacheService.registerCacheMap(cacheService.currentKey, cacheService.cacheMap);
                                cacheService.saveCache(cacheService.currentKey);
                                cacheService.switchCache("audio_cache.dat", false);
                            }
                        }
                    }
                    else {
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
                // If a screen-specific cache file is present and is not the current one,
                // AudioCacheLoader is started with it and the MERGE_AND_DELETE extra set.
                if ("Audio198885_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio198885_cache.dat") && !"Audio198885_cache.dat".equals(cacheService.currentKey)) {
                    final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.talvebex.app.extra.FILENAME", "Audio198885_cache.dat");
                    intent.putExtra("com.talvebex.app.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
                // The sync starts only after the cache file has been chosen, so it reads the
                // selected map.
                Audio198885.this.startCacheSync();
            }

            // Only the flag is cleared; the cacheService reference itself is kept.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio198885.this.cacheServiceBound = false;
                Audio198885.this.infoLoader = null;
            }
        };
        // Each tick flips the current-time text between VISIBLE and INVISIBLE. INVISIBLE
        // keeps the view's space, so the controls do not shift while it blinks. blinkVisible
        // starts false, so the first tick hides the text.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio198885.this.timeCurrentView != null) {
                    TextView timeCurrentView;
                    int visibility;
                    if (Audio198885.this.blinkVisible) {
                        timeCurrentView = Audio198885.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        timeCurrentView = Audio198885.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    timeCurrentView.setVisibility(visibility);
                    Audio198885.this.blinkVisible = !Audio198885.this.blinkVisible;
                }
            }
        });
        // Each run copies the service position into the seek bar and label. A position of -1 shows
        // "0:00". It reposts itself after 1000 ms only while the service reports playing, so the
        // chain ends by itself when playback stops or pauses.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio198885.this.audioService != null && Audio198885.this.seekBar != null) {
                    final int position = Audio198885.this.audioService.getPosition();
                    // For -1 the seek bar is still given -1, unlike updatePlaybackControls, which
                    // uses 0.
                    if (position != -1) {
                        Audio198885.this.seekBar.setProgress(position);
                        Audio198885.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio198885.this.seekBar.setProgress(position);
                        Audio198885.this.setCurrentTimeText("0:00");
                    }
                    if (Audio198885.this.audioService.isPlaying()) {
                        Audio198885.this.seekBar.postDelayed(Audio198885.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    // Before Android M, writing system settings needed no runtime grant, so the check passes.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Shows the refresh progress, or remembers to show it once the menu item exists.
    private void startRefreshing() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    // Clearing the flag stops a later onCreateOptionsMenu from restarting the progress view.
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    // The playlist travels through the manager's static setLastPlaylist slot, not through the
    // intent. It must be set before startService so the manager finds it when handling SAVE.
    private void savePlaylist() {
        final Intent intent = new Intent("com.talvebex.app.Audio198885.PlaylistManager.action.SAVE", null, this, Audio198885_PlaylistManager.class);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.FILENAME", "Audio198885_playlist.json");
        Audio198885_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    // The seek bar is looked up again on each call because onStop clears the cached reference.
    // When this playlist is the one playing, the controls are filled from the service. Otherwise
    // they are reset to the no-track state and the rows are redrawn.
    private void updatePlaybackControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // A service that is playing a different playlist counts as "not ours", so the controls
            // show no track rather than another screen's session.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing is cached or it shows nothing or
                    // no_track, so metadata or an error set by a broadcast is kept. playTrackAt
                    // nulls trackTitleView to force this refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 from the service is shown as "0:00" rather than formatted.
                    this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. It reacts only to user drags, so the
                // programmatic setProgress calls from the updater and the receiver do not seek.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
                        // The service is asked to seek only if this playlist is still the one
                        // playing when the drag happens; the label follows the drag either way.
                        if (fromUser && Audio198885.this.audioService != null) {
                            if (Audio198885.this.isPlayingThisPlaylist()) {
                                Audio198885.this.audioService.seekTo(position);
                            }
                            Audio198885.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();
                // Rows show per-track play state, so they are redrawn when playback of this
                // playlist ends.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The time text is left VISIBLE whenever blinking stops.
    private void resetTimeBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // The BlinkTimer fields are used directly. The running flag keeps a second call from posting
    // another chain while one is active; resetTimeBlink stops it.
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            final BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    // Also used by the Stopped broadcast, when the seek bar may not have been looked up yet.
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    // Builds share text as the title with any artist, album and year in brackets. For example,
    // title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song
    // (B)". When the item says its URI should be shared, " " plus the URI is appended. The result
    // is always passed through the listening_to format.
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUri()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // With no title, the URI alone is used. With neither a title nor a URI, the format
                // receives an empty string.
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    // The age limit is passed as MAX_AGE_MILLISECS. onCreate and onRestart pass one day.
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.talvebex.app.Audio198885.PlaylistManager.action.LOAD", null, this, Audio198885_PlaylistManager.class);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.FILENAME", "Audio198885_playlist.json");
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // May be called from a lookup task's listener, so the UI work is posted to the handler.
    // Clearing infoTask and pendingItem first keeps a later state save from restarting the lookup.
    // The progress dialog is removed and the info dialog is shown; onPrepareDialog reads the
    // fields set here.
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio198885.this.removeDialog(3);
                    String s;
                    // Rich info is used only when the result is non-null and not the shared
                    // StreamInfo.empty() instance.
                    if (info != null && info != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes two line separators below the track
                        // title. The stats line is built from five string resources: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        Audio198885.this.trackInfoTitle = ((info.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title);
                        s = Audio198885.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio198885.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Audio198885.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Audio198885.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Audio198885.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Audio198885.this.trackInfoTitle = item.title;
                        s = "";
                        // An empty lookup is recorded, so the same live stream is not queried again.
                        if (Audio198885.this.isNewBadHtml(item.uri)) {
                            Audio198885.this.lastBadHtml = item.uri;
                        }
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those rows
                    // for lookups shown through this path.
                    Audio198885.this.trackInfoShoutcast = s;
                    Audio198885.this.trackInfoArtist = "";
                    Audio198885.this.trackInfoAlbum = "";
                    Audio198885.this.trackInfoYear = "";
                    Audio198885.this.trackInfoDescription = item.description;
                    Audio198885.this.trackInfoScrollY = 0;
                    Audio198885.this.showingTrackInfo = true;
                    Audio198885.this.showDialog(2);
                }
            });
        }
    }

    // Needs the cache service to turn a cache file name into a path. It returns false without the
    // service or for a null or empty name.
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // True for any non-null URI other than the last stream that returned nothing, including the
    // first lookup when none is recorded.
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
    private void adoptLoadedPlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                final Playlist own = this.playlist;
                // same starts true for the identical object. Otherwise it stays true only when all
                // ten listed fields match between the screen's playlist and the service's,
                // compared with ObjectUtils.equal.
                boolean same = true;
                if (own != current) {
                    if (own instanceof Playlist) {
                        if (!ObjectUtils.equal(current.path, own.path) || !ObjectUtils.equal(current.id, own.id)
                                || !ObjectUtils.equal(current.updateMode, own.updateMode) || !ObjectUtils.equal(current.folder, own.folder)
                                || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.timestamp, own.timestamp)
                                || !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.currentIndex, own.currentIndex)
                                || !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                // When the two differ, the loaded list is used only if the service's playlist
                // isSameAs it; otherwise the method returns without touching the service.
                if (!same) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept only if its item still matches the item the
                    // service is playing. Otherwise the loaded list is searched for that item,
                    // first by equals and then by a case-insensitive URI match.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (loaded.items != null) {
                                final int size = loaded.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (item.equals(loaded.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            // For example, if the service is playing URI "x.mp3" and in the loaded
                            // list it now sits at position 5, the loaded index becomes 5. If it is
                            // not found, index stays -1 and the loaded list keeps its own index.
                            if (index == -1) {
                                final String uri = item.uri;
                                if (loaded.items != null && uri != null) {
                                    final int size = loaded.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's play state, so the row indicators
                // remain correct after the swap.
                loaded.state = this.audioService.getState();
            }
            // Reached even when the service had no playlist, in which case no index or state is
            // carried over.
            this.audioService.setPlaylist(loaded);
            this.audioService.retryCount = 0;
        }
    }

    // Applies the mode to the screen's playlist, the service's playlist, the indicator and the
    // stored preference, then shows the toast if there is text. Only SHUFFLE re-orders a list;
    // SEQUENTIAL just changes the mode field.
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final Playlist ownPlaylist = this.playlist;
                boolean orderCopied = false;
                if (ownPlaylist != null) {
                    // The screen's shuffle order is copied when it exists and its size matches the
                    // service's item count, or when the service has no items, so both play the
                    // same order. For example, an order of 10 against 10 service items is copied,
                    // but against 12 items the service shuffles on its own.
                    if (ownPlaylist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || ownPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(ownPlaylist.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode already reads the new value.
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    // SHUFFLE keeps the current drawable and uses the accent tint. SEQUENTIAL and any other value
    // reset to the plain shuffle icon with the dimmer indicator tint.
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // The service gets the mode directly, unlike shuffle, where its playlist field is changed. The
    // preference is written the same way as for shuffle.
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent tint; OFF
    // and any other value use the dim indicator tint.
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // The Toast is created lazily with empty text and reused afterwards. Null or empty text is
    // ignored.
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // The view is looked up on first use and cached. Nothing happens when the layout has no
    // total-time view.
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    // Pause is shown only while playing this playlist; otherwise play is shown. GONE removes
    // the hidden button from the layout so the two swap in place.
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // The view is looked up on first use and cached, and the blink timer uses the same cached
    // view.
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    // The text is recorded before the view is checked, so comparisons against no_track still work
    // when the layout has no title view.
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    // A named, app-wide preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
    // from the activity-private getPreferences file used for the list position.
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.talvebex.app.AudioActivity", Context.MODE_PRIVATE);
    }

    // Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
    // the stored name matches no constant.
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // The stored preference wins. The playlist, the service and then SEQUENTIAL are consulted only
    // when loadShuffleMode returns null.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Re-reads both modes and repaints the two indicators.
    private void refreshShuffleAndRepeat() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Creates the adapter on first use and otherwise swaps in the current playlist, then restores
    // the scroll position. With both the playlist and the service present, it consumes a queued
    // auto-play index or restart request.
    private void rebuildPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        // Playback starts only if the service is stopped, or paused on another playlist, so a
        // session already running on this list is not interrupted. For example, if the service is
        // paused on this same list, an auto-play index of 3 is dropped without playing.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else if (this.restartPlayback) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            else {
                return;
            }
            this.restartPlayback = false;
        }
    }

    // Reads the position that saveListState wrote; 0 (the top) is used when nothing was saved.
    private void restoreListIndex() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Called from onPause and before a refresh. -1 from the layout manager, when no row is fully
    // visible, is stored as 0. The playlist's state name and current index are written alongside.
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // The index is set before anything else, so even when the adapter yields no item the selection
    // moves. With an item and a service, the playlist is handed over and a play intent carries
    // TRACK_INDEX.
    private void playTrackAt(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        final Object item = (adapter != null) ? adapter.getItem(currentTrack) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPausedByUser(false);
            // The action and target class come from the service instance, so the intent reaches
            // the same service class that is bound.
            final Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.talvebex.app.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Forces updatePlaybackControls to refresh the title for the new track.
            this.trackTitleView = null;
            // If not bound, the bind delivers the update through onServiceConnected; if bound, the
            // controls are updated at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackControls();
            }
        }
    }

    // isSameAs decides identity, so an equal playlist held by the service counts as this one even
    // when it is a different object.
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // Takes RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    // Any other value throws IllegalArgumentException.
    private String getSoundTypeLabel(final int type) {
        int labelId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
        }
        return this.getString(labelId);
    }

    // Only a read-write mount counts here, unlike CacheSyncTask, which also accepts read-only.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A device without a TelephonyManager is treated as able to take calls.
    private boolean isCallsEnabled() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Makes sure storage access is granted before the track is set as a ringtone, notification or alarm sound.
    private void startSetSound(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // Three outcomes: if the permission is granted, the sound is set at once and the pending
        // pair cleared. If a rationale is due, a confirm dialog asks first. Otherwise the
        // permission is requested directly. Both requests answer in onRequestPermissionsResult
        // under the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Any other button drops the pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio198885.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio198885.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio198885.this.pendingRequestCode = -1;
                                Audio198885.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio198885.this.pendingRequestCode = -1;
                        Audio198885.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            return;
        }
        // Codes outside 1 to 3 set nothing but still clear the pending pair.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    // Stores the pending pair, then asks before opening the system write-settings screen. The
    // screen returns under request code 50, where onActivityResult resumes through startSetSound.
    private void requestWriteSettingsAccess(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this package, so the settings screen opens on the
                        // app's own toggle.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvebex.app"));
                        Audio198885.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio198885.this.pendingRequestCode = -1;
                        Audio198885.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio198885.this.pendingRequestCode = -1;
                Audio198885.this.pendingItemIndex = -1;
            }
        });
    }

    // The same listener serves OK and Cancel; it tells them apart by the button argument, where
    // only BUTTON_POSITIVE proceeds. Back or an outside tap goes to the cancel listener.
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
    // track is not a live stream, and the device can take calls when a ringtone is wanted. The
    // work is then handed to SetRingtoneService together with the playlist folder; each failed
    // check shows its own long toast.
    private void setAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no fixed file to install, so they are refused for every
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.isCallsEnabled() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvebex.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvebex.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.talvebex.app.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static String audioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Seeds the manager's static slot with a playlist shell that carries the path, modes and owner
    // class but no items. The resource ids and file name go in the intent so the manager can fill
    // the tracks and save afterwards. The result comes back as PLAYLIST_EXPANDED.
    private void expandPlaylist() {
        final Intent intent = new Intent("com.talvebex.app.Audio198885.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio198885_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio198885/playlist_1";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio198885_PlaylistManager.setLastPlaylist(playlistExpander.build());
        // These four arrays are the same ones onCreate reads directly for non-expandable
        // playlists.
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198885_track_files);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198885_track_titles);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198885_track_descriptions);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198885_track_types);
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.FILENAME", "Audio198885_playlist.json");
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    // -1 means the accent is taken from the toolbar theme's foreground. If no toolbar theme is
    // set, accentColor keeps its earlier value. Controls and text get the accent, and the shuffle
    // and repeat indicators get a dimmed version of it.
    private void applyThemeColors(int n) {
        if (n == -1) {
            final int e = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                n = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, e));
                this.accentColor = n;
            }
        }
        else {
            this.accentColor = n;
        }
        // Without a toolbar theme, the indicator colour equals the accent, so the indicators are
        // not dimmed.
        n = this.accentColor;
        this.indicatorColor = n;
        final int e2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.indicatorColor = ThemeUtils.getDimmedForegroundColor(ThemeUtils.getThemedContext(this, e2), n);
        }
        final ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(n);
        }
        final TextView textView2 = this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(n);
        }
        final ImageView imageView3 = this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(n);
        }
    }

    // A background of -1 leaves the control bar background as it is; the second colour is passed
    // on to applyThemeColors, where -1 has its own meaning.
    @Override
    protected final void applyColors(final int backgroundColor, final int n) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // Negative positions are ignored, so an adapter that reports "no position" starts nothing.
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        audioEventName();
        this.getString(R.string.Audio198885_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio198885_activity_title);
    }

    // Uses the shared checker with the key "none".
    @Override
    protected final boolean isAccessAllowed() {
        return Audio198885.accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setupContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
    }

    // The group id encodes the action and the item id carries the row index; onContextItemSelected
    // dispatches on the group. Nothing is added for an invalid row.
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        // The track-info entry is added only when the row has an item; otherwise a generic header
        // is used.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification and alarm entries each depend on their flag, and the ringtone
            // entry also needs call support.
            if (this.ringtoneAllowed && this.isCallsEnabled()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // The cache and player actions, each where its handler in onContextItemSelected acts.
            if (b != null) {
                final CacheItem.Status status = this.cacheService != null ? this.cacheService.getItem(b.uri).status : CacheItem.Status.NONE;
                final boolean cached = this.cacheService != null && this.cacheService.isCached(b.uri);
                final boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(n);
                if (b.isDownloadable() && !b.type.isLiveStream()) {
                    contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                // Group 15 for cached tracks and 14 otherwise; onContextItemSelected handles both
                // the same way.
                contextMenu.add(cached ? 15 : 14, n, 0, R.string.audio_context_menu_play);
                if (current) {
                    contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    // Request code 50 is the write-settings screen. The result code is not consulted; the grant is
    // re-checked directly, and a refusal drops the pending pair.
    @Override
    public void onActivityResult(final int n, final int resultCode, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.startSetSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
    // to OFF, each with a toast.
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle: {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // While this playlist is playing, next and previous go to the service.
                    // Otherwise only the local selection moves and the rows are redrawn; without a
                    // playlist a toast reports it.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.previousAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Hands over the playlist and plays its current index, or index 0 without a
                // playlist. Unlike playTrackAt, it does not bind or refresh the controls itself.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        final Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
                        int currentTrack;
                        if (this.playlist != null) {
                            currentTrack = this.playlist.getCurrentIndex();
                        }
                        else {
                            currentTrack = 0;
                        }
                        intent.putExtra("com.talvebex.app.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.talvebex.app.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        audioEventName();
                        this.getString(R.string.Audio198885_activity_title);
                    }
                    break;
                }
            }
        }
    }

    // An item id of -1 carries no row and goes to super. Every group handled here returns true;
    // unknown groups go to super.
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog for dialog
        // 3 starts the actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem b2 = this.playlist.getItem(itemId);
                if (b2 != null) {
                    this.pendingItem = b2;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 check write-settings access first, then go through storage permission
            // in startSetSound. The pending pair carries the request across both screens.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetSound(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsAccess(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetSound(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsAccess(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetSound(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsAccess(3, itemId);
                }
                break;
            }
            // Share text comes from buildListeningText, with the app name as a fallback. A missing
            // item or playlist shows an error toast instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent8 = null;
                    if (this.playlist != null) {
                        final AudioItem b7 = this.playlist.getItem(itemId);
                        if (b7 != null) {
                            String s = this.buildListeningText(b7);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultListTitle));
                            }
                            intent8 = new Intent(Intent.ACTION_SEND);
                            intent8.setType("text/plain");
                            intent8.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent8 != null) {
                        this.startActivity(intent8);
                    }
                }
                break;
            }
            // Download-and-play builds a PendingIntent that will start AudioService playback of
            // this row, and gives it to the cache service to fire once the file is downloaded.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem b3 = this.playlist.getItem(itemId);
                if (b3 == null || !b3.isDownloadable() || b3.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from RequestCodes.next. With flags
                // 0, Android would otherwise reuse a matching earlier PendingIntent whose extras
                // differ.
                final int a = RequestCodes.next();
                final Playlist playlist = this.playlist;
                final String c = b3.title;
                final Intent intent = new Intent("com.talvebex.app.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.talvebex.app.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.talvebex.app.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.talvebex.app.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.talvebex.app.extra.PLAYLIST_MANAGER_PREFIX", Audio198885_PlaylistManager.getPrefix());
                if (c != null && !c.isEmpty()) {
                    intent.putExtra("com.talvebex.app.extra.TITLE", c);
                }
                final Intent loadIntent = Audio198885_PlaylistManager.createLoadIntent(this, "Audio198885_playlist.json");
                // The nested load intent lets the player reload this screen's saved playlist file
                // when it starts.
                intent.putExtra("com.talvebex.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, a, intent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When the cache service is not bound, the same download is requested by intent,
                // with the autoplay PendingIntent as an extra.
                if (this.cacheService != null) {
                    this.cacheService.download(b3.uri, false, true, service);
                }
                else {
                    final Intent intent2 = new Intent("com.talvebex.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.talvebex.app.extra.FROM_URI", b3.uri);
                    intent2.putExtra("com.talvebex.app.extra.AUTOPLAY", true);
                    intent2.putExtra("com.talvebex.app.extra.AUTOPLAY_INTENT", service);
                    this.startService(intent2);
                }
                audioEventName();
                this.getString(R.string.Audio198885_activity_title);
                break;
            }
            // Download only: the same checks as above, but with no autoplay.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem b4 = this.playlist.getItem(itemId);
                if (b4 == null || !b4.isDownloadable() || b4.type.isLiveStream()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadItem(b4.uri);
                    break;
                }
                final Intent intent3 = new Intent("com.talvebex.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.talvebex.app.extra.FROM_URI", b4.uri);
                intent3.putExtra("com.talvebex.app.extra.AUTOPLAY", false);
                this.startService(intent3);
                break;
            }
            // Cancels only a download that is queued or running, sending the URI, the current time
            // and the current cache key to FileDownloader.
            case 13: {
                if (this.playlist == null || this.cacheService == null) {
                    break;
                }
                final AudioItem b5 = this.playlist.getItem(itemId);
                if (b5 != null) {
                    final AudioCacheService cacheService = this.cacheService;
                    final String uri = b5.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        final CacheItem.Status d = cacheService.cacheMap.getStatus(uri);
                        if (d == CacheItem.Status.QUEUED || d == CacheItem.Status.DOWNLOADING) {
                            final Intent intent4 = new Intent("com.talvebex.app.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                            intent4.putExtra("com.talvebex.app.extra.FROM_URI", uri);
                            intent4.putExtra("com.talvebex.app.extra.TIMESTAMP", System.currentTimeMillis());
                            intent4.putExtra("com.talvebex.app.extra.AUDIO_CACHE_FILENAME", cacheService.currentKey);
                            cacheService.startService(intent4);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                audioEventName();
                this.getString(R.string.Audio198885_activity_title);
                break;
            }
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing, so a stale menu on another row does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPausedByUser(false);
                    this.startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPausedByUser(false);
                    this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // If the row is the current track, restart seeks to 0. In both cases with a cache
            // service, its cache priority is set to 0 and the rows are redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPausedByUser(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemPriority(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemPriority(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound and otherwise by a
            // DELETE intent.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem b6 = this.playlist.getItem(itemId);
                if (b6 == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(b6.uri);
                    break;
                }
                final Intent intent5 = new Intent("com.talvebex.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent5.putExtra("com.talvebex.app.extra.FROM_URI", b6.uri);
                this.startService(intent5);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    // Sets up the controls and list, restores dialog and title state from the bundle, reads any
    // auto-play request, then picks the playlist source. When the manager is already loading, the
    // result is left to PlaylistManagerReceiver once onStart registers it.
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setupToolbar(R.string.Audio198885_activity_title);
        // The controls layout is inflated into the stub's place; if inflating yields nothing, the
        // stub is hidden.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id it declares.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once; the app-name resource feeds the share fallback.
        if (this.defaultListTitle == -1) {
            this.defaultListTitle = AppInfo.getAppNameResId(this);
        }
        boolean pendingItem = false;
        // pendingItem here is a local flag noting that a track-info lookup was in flight when
        // state was saved.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingItem = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // -1 when the launching intent has no "AutoPlayTrack" extra.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.restartPlayback = false;
        // Only when the manager is not already loading: expandable playlists are loaded
        // asynchronously, and others are built here from the resource arrays and shown at once.
        if (!Audio198885_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long n;
                // One day, but while the track info dialog is being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !pendingItem) {
                    n = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                // Builds the fixed playlist from the files, titles, descriptions and types arrays,
                // which are matched by index.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio198885/playlist_1";
                playlistExpander.state = Playlist.PlaylistExpander.State.IDLE;
                final Resources resources = this.getResources();
                final String[] stringArray = resources.getStringArray(R.array.Audio198885_track_files);
                final String[] stringArray2 = resources.getStringArray(R.array.Audio198885_track_titles);
                final String[] stringArray3 = resources.getStringArray(R.array.Audio198885_track_descriptions);
                final String[] stringArray4 = resources.getStringArray(R.array.Audio198885_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.State.IDLE;
                fill: {
                    // All four arrays must exist and share one length. Otherwise items stays null,
                    // while the timestamp and FINISHED state are still set; for example, 5 files
                    // with 4 titles give a playlist with no items.
                    if (stringArray != null && stringArray2 != null && stringArray3 != null && stringArray4 != null && stringArray.length == stringArray2.length && stringArray.length == stringArray3.length && stringArray.length == stringArray4.length) {
                        playlistExpander.items = new ArrayList<>(stringArray.length);
                        for (int length = stringArray.length, i = 0; i < length; ++i) {
                            if (playlistExpander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break fill;
                            }
                            final String s = stringArray[i];
                            // valueOf throws IllegalArgumentException for a type string that names
                            // no AudioItem.Type constant.
                            final AudioItem.Type type = AudioItem.Type.valueOf(stringArray4[i]);
                            final AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = s;
                            builder.title = stringArray2[i];
                            builder.description = stringArray3[i];
                            builder.type = type;
                            playlistExpander.items.add(builder.build());
                        }
                    }
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.State.FINISHED;
                }
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClass = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.rebuildPlaylistView();
            }
        }
        else {
            // A fresh start while loading still needs the expandable flag for the menu. A restart
            // with a bundle keeps the saved flags instead.
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio198885_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    // Cancels a track-info lookup still running and drops the service reference before the
    // activity goes away.
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // The refresh item is kept so a refresh requested before
    // the menu existed can start its progress now.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed entirely.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action, the item is removed and the reference cleared, so
        // startRefreshing only sets its deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.finishOptionsMenu(menuInflater, menu);
    }

    // b is true when this screen consumed the item; otherwise super also sees it. The repeat items
    // act only with a playlist.
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            // The shuffle items leave b false, so they are also passed to super after changing the
            // mode.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            // The scroll position is saved before expanding, so the rebuilt list can return to it.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                audioEventName();
                this.getString(R.string.Audio198885_activity_title);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service supplies the now-playing text and possibly the URI. Otherwise
                // the playlist's current item is used, and if that gives nothing the app name is
                // shared.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultListTitle));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    // Managed dialogs: 2 is the track-info dialog and 3 the "getting track info" progress dialog.
    // Other ids go to super.
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio198885.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio198885.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio198885.this.infoTask != null) {
                            Audio198885.this.infoTask.cancel(true);
                            Audio198885.this.infoTask = null;
                            Audio198885.this.pendingItem = null;
                            Audio198885.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    // Dialog 2 fills each row from the saved fields and hides (GONE) the heading, line and text
    // of any empty one.
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // An empty title falls back to the track_has_no_title string.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier would have no content to move.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio198885.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
        else if (n == 3) {
            // Preparing the progress dialog is what starts the lookup, so a restored dialog after
            // rotation restarts it. With no pending item, removal is posted so it happens after
            // the dialog shows.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio198885.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams are queried only if the URI is not the last one that came back empty;
            // that one goes straight to the empty result.
            if (pendingItem.type.isLiveStream()) {
                if (this.isNewBadHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public final void onInfo(final StreamInfo info) {
                            Audio198885.this.showTrackInfo(pendingItem, info);
                        }
                    });
                    this.infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { pendingItem.uri });
                    return;
                }
                this.showTrackInfo(pendingItem, StreamInfo.empty());
                return;
            }
            this.pendingItem = pendingItem;
            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public final void onInfo(final StreamInfo info) {
                    Audio198885.this.showTrackInfo(pendingItem, info);
                }
            };
            // Assets are opened from the playlist folder; for example, folder "music" and URI
            // "a.mp3" open "music/a.mp3", and an empty folder opens the URI alone.
            if (pendingItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                this.infoTask = assetInfoTask;
                try {
                    final String uri = pendingItem.uri;
                    final String folder = this.playlist.folder;
                    final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                    return;
                }
                catch (IOException ex) {
                    // If the asset cannot be opened, the lookup state is cleared and removal of
                    // the progress dialog is posted.
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio198885.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
            }
            // Tracks that are neither live streams nor assets are read from their URI by a remote
            // lookup.
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            this.infoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { pendingItem.uri });
        }
    }

    // The list position is saved on each pause, so returning to the screen restores it.
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    // Checks the submenu radio items that match the current modes; repeat modes other than
    // ALL_TRACKS and ONE_TRACK show as off.
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n2 = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        n2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
    // An empty result array, as after an interrupted request, sets nothing. The pending pair is
    // cleared in every case.
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    // For expandable playlists, the manager's status decides: EXPANDED triggers a new expansion,
    // and SAVED reloads the file, accepting one that is up to a day old. Other statuses do
    // nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            final PlaylistStatus readStatus = Audio198885_PlaylistManager.readStatus(this);
            // Ads are reset first, then the manager's status is read.
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // The dialog scroll is read from the live view only while the info dialog is showing;
    // otherwise the saved value is not updated.
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Read from the live view here because the dialog view is rebuilt after a configuration
        // change.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    // Binds with Context.BIND_AUTO_CREATE. bindRequested stops a second bind while one is
    // pending. Each receiver is registered only while its field is null, and onStop nulls them
    // again.
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.talvebex.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvebex.app.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.talvebex.app.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter4.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter4.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.talvebex.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvebex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvebex.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvebex.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvebex.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.talvebex.app.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.talvebex.app.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.talvebex.app.Audio198885.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Run last, so the controls show the no-track state until the service connection fills
        // them in.
        this.updatePlaybackControls();
    }

    // Saves the playlist unless the manager is already saving. The cached views are cleared so the
    // next start looks them up again. The service is unbound when bound or when a bind is pending.
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio198885_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    // A running sync is cancelled, so only the latest one reports.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly through this reference rather than copying
        // them.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist items in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio198885 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Returns true when any cache entry was changed, which tells onPostExecute to redraw
            // the rows.
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.cacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since existing files can be checked on it.
                final boolean storageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                final boolean autoDownload = DownloadPolicy.canAutoDownload();
                // With a service, each row is also compared with the track the service is playing.
                // Comparison is case-insensitive on normalized URIs, and only when this playlist
                // is the service's; otherwise AudioItem.empty() stands in for the playing track.
                if (this.activity.audioService != null) {
                    final boolean a = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem b2;
                    if (a) {
                        b2 = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        b2 = AudioItem.empty();
                    }
                    final int n2 = this.activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a newer sync ends an older one
                    // early.
                    for (int i = 0; i < n2 && !this.isCancelled(); ++i) {
                        final AudioItem b3 = this.activity.playlist.getItem(i);
                        if (b3 != null) {
                            final String uri = b3.uri;
                            boolean b4 = false;
                            // For example, "A.MP3" and "a.mp3" match once both are normalized.
                            if (b2 != null && b3.uri != null && b2.uri != null) {
                                b4 = AudioItem.normalizeUri(b3.uri).equalsIgnoreCase(AudioItem.normalizeUri(b2.uri));
                            }
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem item = this.activity.cacheService.getItem(uri);
                                // A saved entry whose file is gone loses its keep flag. A
                                // downloaded entry with its file gets the keep flag; without the
                                // file it goes back to NONE.
                                if (item.saved) {
                                    if (!(storageReady && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.cacheService.setItemKeepFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setItemKeepFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    b = true;
                                }
                                // Queued entries are re-issued when auto-download is allowed.
                                // Entries marked PLAYING or STREAMING that are not the current
                                // track of this playlist are reset to STOPPED.
                                final CacheItem.Status j = item.status;
                                if (autoDownload && j == CacheItem.Status.QUEUED) {
                                    if (b3.isDownloadable() && !b3.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(b3.uri);
                                    }
                                }
                                else if ((j == CacheItem.Status.PLAYING || j == CacheItem.Status.STREAMING) && (!a || !b4)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    b = true;
                                }
                            }
                            // Only the current track of the playlist the service is playing gets a
                            // live status: STREAMING or PLAYING while playing, PAUSED when paused,
                            // and no change otherwise.
                            if (!a || !b4) {
                                continue;
                            }
                            AudioCacheService audioCacheService;
                            CacheItem.Status b7;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    audioCacheService = this.activity.cacheService;
                                    b7 = CacheItem.Status.STREAMING;
                                }
                                else {
                                    audioCacheService = this.activity.cacheService;
                                    b7 = CacheItem.Status.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService = this.activity.cacheService;
                                b7 = CacheItem.Status.PAUSED;
                            }
                            audioCacheService.setItemStatus(uri, b7);
                            b = true;
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run, and no play-state statuses are
                    // touched.
                    final int n2 = this.activity.playlist.size();
                    for (int j2 = 0; j2 < n2 && !this.isCancelled(); ++j2) {
                        final AudioItem b8 = this.activity.playlist.getItem(j2);
                        if (b8 != null) {
                            final String uri = b8.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem item2 = this.activity.cacheService.getItem(uri);
                                if (item2.saved) {
                                    if (storageReady && this.activity.cachedFileExists(item2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemKeepFlag(uri, false);
                                }
                                else {
                                    if (item2.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(item2.fileName)) {
                                        this.activity.cacheService.setItemKeepFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            // b stays false when there was no playlist or no cache service, so nothing is redrawn.
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // A cancelled sync never redraws, so only the latest sync updates the list.
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Keeps the controls in step with the service. Broadcasts are ignored unless this playlist is
    // the one being played.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every action is filtered this way, so another playlist's session cannot change these
            // controls.
            if (!Audio198885.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.talvebex.app.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.talvebex.app.extra.STATE");
                intent.getIntExtra("com.talvebex.app.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that matches no
                // constant.
                switch (AudioService.State.valueOf(stringExtra)) {
                    case Stopped: {
                        Audio198885.this.resetSeekBar();
                        Audio198885.this.updatePlayPauseButtons(false);
                        Audio198885.this.resetTimeBlink();
                        // When stopped, the title is blanked unless it already shows no_track.
                        if (Audio198885.this.statusText != null && !Audio198885.this.statusText.equals(Audio198885.this.getString(R.string.no_track))) {
                            Audio198885.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // The pause button shows from Preparing onward, so the user can interrupt
                        // while buffering.
                        if (Audio198885.this.audioService != null) {
                            Audio198885.this.setTrackTitle(Audio198885.this.audioService.getNowPlayingText());
                        }
                        Audio198885.this.updatePlayPauseButtons(true);
                        Audio198885.this.resetTimeBlink();
                        if (Audio198885.this.seekBar != null) {
                            Audio198885.this.seekBar.setProgress(0);
                        }
                        Audio198885.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio198885.this.updatePlaybackControls();
                        Audio198885.this.updatePlayPauseButtons(true);
                        Audio198885.this.resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio198885.this.updatePlayPauseButtons(false);
                        Audio198885.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio198885.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talvebex.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio198885.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int n = intent.getIntExtra("com.talvebex.app.extra.SEEK_POSITION", 0);
                    Audio198885.this.seekBar.setProgress(n);
                    Audio198885.this.setCurrentTimeText(TimeFormatter.format(n));
                }
            }
            else if ("com.talvebex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, non-empty text blanks
                // the title instead, unless it already shows no_track.
                String s = intent.getStringExtra("com.talvebex.app.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio198885.this.getString(R.string.no_track);
                }
                else if (Audio198885.this.audioService != null && Audio198885.this.audioService.getState() == AudioService.State.Stopped && Audio198885.this.statusText != null && !Audio198885.this.statusText.equals(Audio198885.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio198885.this.setTrackTitle(s);
            }
            else if (!"com.talvebex.app.broadcast.TRACK_CHANGED".equals(action) && "com.talvebex.app.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message, when one is supplied.
                final String stringExtra2 = intent.getStringExtra("com.talvebex.app.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio198885.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    // A download, deletion or status change redraws the rows and brings them in step with the cache.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = Audio198885.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Audio198885.this.startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.talvebex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvebex.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Applies the manager's results. Both LOADED and EXPANDED take the new list from the static
    // slot, reapply the stored modes so preferences win over the file, hand it to the service and
    // rebuild the list. NOT_LOADED triggers an expansion, and ERROR_EXPANDING stops the refresh
    // progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b = true;
                // Decided before the playlist is replaced: b is true only with a service whose
                // playlist is absent or isSameAs the old list, so the service is then given the
                // new one.
                if (Audio198885.this.audioService == null || (Audio198885.this.audioService.getPlaylist() != null && !Audio198885.this.audioService.getPlaylist().isSameAs(Audio198885.this.playlist))) {
                    b = false;
                }
                // The modes are read before the swap so the new playlist inherits them.
                final Playlist.RepeatMode repeatMode = Audio198885.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio198885.this.getShuffleMode();
                final Playlist lastPlaylist = Audio198885_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    // Nothing changes when the slot is empty.
                    Audio198885.this.playlist = lastPlaylist;
                    Audio198885.this.playlist.repeatMode = repeatMode;
                    Audio198885.this.playlist.shuffleMode = shuffleMode;
                    Audio198885.this.adoptLoadedPlaylist(Audio198885.this.playlist);
                    Audio198885.this.rebuildPlaylistView();
                    Audio198885.this.refreshShuffleAndRepeat();
                    // The loaded list is saved straight back, after the modes have been applied.
                    Audio198885.this.savePlaylist();
                    if (b) {
                        Audio198885.this.audioService.setPlaylist(Audio198885.this.playlist);
                        Audio198885.this.audioService.retryCount = 0;
                    }
                    Audio198885.this.updatePlaybackControls();
                    if (Audio198885.this.audioService != null && Audio198885.this.isPlayingThisPlaylist() && Audio198885.this.audioService.getState() == AudioService.State.Paused) {
                        Audio198885.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds no playlist falls back to expanding from the resource arrays.
                Audio198885.this.expandPlaylist();
                return;
            }
            if ("com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b2 = true;
                // The same handover as for LOADED, but without saving; the refresh progress is
                // stopped whether or not a playlist arrived.
                if (Audio198885.this.audioService == null || (Audio198885.this.audioService.getPlaylist() != null && !Audio198885.this.audioService.getPlaylist().isSameAs(Audio198885.this.playlist))) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio198885.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio198885.this.getShuffleMode();
                final Playlist lastPlaylist2 = Audio198885_PlaylistManager.getLastPlaylist();
                if (lastPlaylist2 != null) {
                    Audio198885.this.playlist = lastPlaylist2;
                    Audio198885.this.playlist.repeatMode = repeatMode2;
                    Audio198885.this.playlist.shuffleMode = shuffleMode2;
                    Audio198885.this.adoptLoadedPlaylist(Audio198885.this.playlist);
                    Audio198885.this.rebuildPlaylistView();
                    Audio198885.this.refreshShuffleAndRepeat();
                    if (b2) {
                        Audio198885.this.audioService.setPlaylist(Audio198885.this.playlist);
                        Audio198885.this.audioService.retryCount = 0;
                    }
                }
                Audio198885.this.stopRefreshing();
                return;
            }
            // Only ERROR broadcasts carrying the ERROR_EXPANDING status change anything here;
            // SAVED needs no action.
            if (!"com.talvebex.app.Audio198885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvebex.app.Audio198885.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.talvebex.app.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio198885.this.stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
