/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI, saves and loads it by
 * starting the AudioCacheSaver and AudioCacheLoader services under a filename, and hands downloads
 * to FileDownloader. Each of those components answers with local broadcasts, which the four inner
 * receivers turn into item status changes, pending-download bookkeeping and the service's own
 * AudioCache broadcasts. currentKey names the cache in use. savingFilename and loadingFilename
 * track the one save and one load in flight. lastModifiedTime against lastSavedTime decides
 * whether a save is due. The static cacheMaps registry maps filenames to maps, so maps can be
 * handed between this service and other code by filename.
 */
package com.talvebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This class wraps a AudioCacheMap object and automatically saves / loads the cache to / from internal storage.
// It also downloads files by using FileDownloader.
public class AudioCacheService extends Service implements AudioCacheProvider {
  /**
   * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
   * none of them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Reacts only when the result's filename matches savingFilename, so results for a save that was
   * superseded by a save under another filename are ignored. In all three outcomes it clears
   * savingFilename and then starts the load named in pendingLoadFilename, if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.talvebex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          // Only a successful save moves lastSavedTime, to the time the save started, so changes
          // made while it ran stay unsaved. After CANCELLED or ERROR the changes stay unsaved too,
          // and the next saveIfModified writes them again.
          lastSavedTime = savingStartTime;
          broadcastSaved(filename);
          // startSaving skips a filename equal to savingFilename, so clearing it here is what lets
          // the same file be saved again.
          savingFilename = "";
          // A load waiting in pendingLoadFilename starts only after the save finishes, so it
          // cannot read a file that is still being written.
          if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          } // EndIf
        } // EndIf
      } // EndIf
    }
  } // End Of AudioCacheSaverReceiver inner class

  /**
   * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. In merge
   * mode, a map loaded for another filename is folded into the current key and its file is
   * removed. In normal mode, the loaded map is applied only if its filename is still currentKey.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.talvebex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.length() > 0) {
          if(intent.getBooleanExtra("com.talvebex.app.extra.MERGE_AND_DELETE", false)) {
            boolean deleteFile = false;
            // Merge mode never merges the current key into itself; a LOADED for currentKey with
            // MERGE_AND_DELETE set changes nothing.
            if(filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
              // Uses whatever map is registered under filename; when none is registered, nothing
              // changes and no LOADED broadcast is sent.
              AudioCacheMap filenameCacheMap = AudioCacheService.getCacheMap(filename);
              if(filenameCacheMap != null) {
                filenameCacheMap.deleteListener = deleteListener;
                filenameCacheMap.statusListener = broadcastListener;
                // The current map is passed to replaceItems on the loaded map, and then the loaded
                // map becomes the current one. The same-object check skips replaceItems when both
                // are already the same map.
                if(filenameCacheMap != cacheMap && cacheMap != null) {
                  filenameCacheMap.replaceItems(cacheMap);
                } // EndIf
                cacheMap = filenameCacheMap;
                // Registering under currentKey means the next save of currentKey writes this
                // merged map.
                AudioCacheService.registerCacheMap(currentKey, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs in a FileDeleteTask and its result is ignored.
                File cacheFile = getFileStreamPath(filename);
                final String filePath = cacheFile.getAbsolutePath();
                if(cacheFile.exists()) {
                  new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean deleted) {
                    } // End Of onComplete() method
                  }).execute(filePath);
                } // EndIf
                // Records the filename in preferences, so isNotFound reports true for it from now
                // on.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                  // Only the registry entry under filename is dropped; the same map object stays
                  // registered under currentKey.
                  cacheMaps.remove(filename);
                } // EndIf
                deleteFile = true;
              } // EndIf
            } // EndIf
            if(deleteFile) {
              // Bumping lastModifiedTime makes hasUnsavedChanges true, so the merged map is
              // written by the next saveIfModified. For example, modified 9000 against saved 8000
              // means the merge will be saved.
              lastModifiedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            } // EndIf
          } else {
            if(filename.equals(currentKey)) {
              // loadingFilename still equals filename at this point, so if switchCache finds no
              // registered map and calls loadCache for the same name, that call starts nothing.
              switchCache(filename, true);
              if(filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
              } // Endif
              lastModifiedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            } else if(filename.equals(loadingFilename)) {
              loadingFilename = "";
            } // EndIf
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        } // EndIf
      } else if("com.talvebex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // In merge mode a missing file is only recorded in preferences; no error is broadcast and
        // loadingFilename is left alone.
        if(intent.getBooleanExtra("com.talvebex.app.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors from merge-mode loads are dropped silently.
        if(!intent.getBooleanExtra("com.talvebex.app.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          } // EndIf
        } // EndIf
      } // EndIf
    }
  } // End Of AudioCacheLoaderReceiver inner class

  /**
   * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME carries the currentKey that was set
   * when download() queued the request. A result is applied here if that key is still current, or
   * if the current map holds the URI. A DOWNLOADED result for any other key is also forwarded to
   * AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.talvebex.app.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentKey = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));
      if ("com.talvebex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrentKey || cacheMap.containsItem(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // pendingUrls is a set, so adding a URI that download() already added leaves one
            // entry.
            addPendingUrl(fromUri);
            broadcastDownloading(fromUri, toPath);
          } // EndIf
        } // EndIf
      } // EndIf
      if ("com.talvebex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrentKey || cacheMap.containsItem(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            // The autoplay PendingIntent is read back from this broadcast; if it has been
            // cancelled, the exception is swallowed and the download still completes normally.
            if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if(autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                } // Try-Catch
              } // EndIf
            } // EndIf
            // Must be computed before the URI is removed from pendingUrls below, because
            // isDownloadPending would then return false and the counter would never be
            // decremented.
            boolean isDownloadActive = isCurrentKey || isDownloadPending(fromUri);
            // Remove from the list of pending downloads.
            if(pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if(pendingUrls.isEmpty()) {
                pendingUrls = null;
              } // EndIf
            } // EndIf
            broadcastDownloaded(fromUri, toPath);
            // Example: two downloads started, so activeDownloads is 2. The first result brings it
            // to 1; the second brings it to 0, which saves if needed and drops the foreground
            // notification. The clamp keeps the count from going below zero.
            if(isDownloadActive) {
              activeDownloads--;
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfModified();
                hideForegroundNotification();
              } // EndIf
            } // EndIf
          } // EndIf
          // A download started under another cache filename is passed to AudioCacheUpdater as a
          // SET_DOWNLOADED request carrying that filename, the key and the path. Its SAVED,
          // CANCELLED and ERROR broadcasts are handled by AudioCacheUpdaterReceiver.
          if(!isCurrentKey) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // All three strings must be non-empty; otherwise nothing is forwarded.
            if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("com.talvebex.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if(intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              } // EndIf
              // These are put after the copied extras, so they win over any same-named extras from
              // the downloader's broadcast.
              updaterIntent.putExtra("com.talvebex.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.talvebex.app.extra.KEY", fromUri);
              updaterIntent.putExtra("com.talvebex.app.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            } // EndIf
          } // EndIf
        } // EndIf
      } else if ("com.talvebex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrentKey || cacheMap.containsItem(fromUri)) {
            long progressBytes = intent.getLongExtra("com.talvebex.app.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.talvebex.app.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // Shows only the last path segment. "/data/x/a.mp3" gives "a.mp3", "C:\x\b.ogg" falls
            // back to the backslash and gives "b.ogg", and "song" stays "song". A null path shows
            // an empty text.
            String filename = "";
            if(toPath != null) {
              filename = toPath;
              int i = filename.lastIndexOf('/');
              if(i < 0) {
                i = filename.lastIndexOf('\\');
              } // EndIf
              if(i >= 0) {
                filename = filename.substring(i + 1);
              } // EndIf
            } // EndIf
            // Reuses the shared builder and the notification id passed to startForeground, so the
            // progress updates the foreground notification in place instead of adding a new one.
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false);
            Notification notification = builder.build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          } // EndIf
        } // EndIf
      } else if ("com.talvebex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrentKey || cacheMap.containsItem(fromUri)) {
            // Marks the item CANCELLED, then does the same pending and counter bookkeeping as
            // DOWNLOADED, but sends no broadcast of its own.
            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
            if(isCurrentKey || isDownloadPending(fromUri)) {
              // Remove from the list of pending downloads.
              if (pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                } // EndIf
              } // EndIf
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfModified();
                hideForegroundNotification();
              } // EndIf
            } // EndIf
          } // EndIf
        } // EndIf
      } else if ("com.talvebex.app.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrentKey || cacheMap.containsItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // With a message, the error broadcast names the URI. Without one, broadcastError sends
            // an empty EXTRA_FILE and no message.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As in broadcastErrorMessage, the message goes under EXTRA_ERROR_MESSAGE and the
              // key under EXTRA_FILE.
              errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
              errorIntent.putExtra(EXTRA_FILE, fromUri);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            } // EndIf
            if(isCurrentKey || isDownloadPending(fromUri)) {
              // Remove from the list of pending downloads.
              if(pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if(pendingUrls.isEmpty()) {
                  pendingUrls = null;
                } // EndIf
              } // EndIf
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfModified();
                hideForegroundNotification();
              } // EndIf
            } // EndIf
          } // EndIf
        } // EndIf
      } // EndIf
    } // End Of onReceive() method
  } // End Of FileDownloaderReceiver inner class

  /**
   * Handles results of downloads that were passed on to AudioCacheUpdater. SAVED fires any
   * autoplay intent and broadcasts DOWNLOADED whether or not the key was pending. All three
   * outcomes decrement activeDownloads only for keys still in pendingUrls.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.talvebex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.talvebex.app.extra.KEY");
        if(key != null && key.length() > 0) {
          String pathname = intent.getStringExtra("com.talvebex.app.extra.PATH");
          if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) {
              } // Try-Catch
            } // EndIf
          } // EndIf
          if(isDownloadPending(key)) {
            // Remove from the list of pending downloads.
            if(pendingUrls != null) {
              pendingUrls.remove(key);
              if(pendingUrls.isEmpty()) {
                pendingUrls = null;
              } // EndIf
            } // EndIf
            broadcastDownloaded(key, pathname);
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfModified();
              hideForegroundNotification();
            } // EndIf
          } else {
            broadcastDownloaded(key, pathname);
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.talvebex.app.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isDownloadPending(key)) {
            // Remove from the list of pending downloads.
            if(pendingUrls != null) {
              pendingUrls.remove(key);
              if(pendingUrls.isEmpty()) {
                pendingUrls = null;
              } // EndIf
            } // EndIf
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfModified();
              hideForegroundNotification();
            } // EndIf
          } // EndIf
        } // EndIf
      } else if("com.talvebex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.talvebex.app.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isDownloadPending(key)) {
            // Remove from the list of pending downloads.
            if(pendingUrls != null) {
              pendingUrls.remove(key);
              if(pendingUrls.isEmpty()) {
                pendingUrls = null;
              } // EndIf
            } // EndIf
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfModified();
              hideForegroundNotification();
            } // EndIf
          } // EndIf
        } // EndIf
      } // EndIf
    } // End Of onReceive() method
  } // End Of AudioCacheUpdaterReceiver inner class

  /**
   * Actions broadcast to the rest of the app through localBroadcastManager; the private ones can
   * only be matched by code that repeats the string.
   */
  public static final String BROADCAST_DOWNLOADED = "com.talvebex.app.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING = "com.talvebex.app.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DELETED = "com.talvebex.app.AudioCache.broadcast.DELETED";
  private static final String BROADCAST_ALREADY_IN_CACHE = "com.talvebex.app.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_SAVED = "com.talvebex.app.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_LOADED = "com.talvebex.app.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_STATUS_CHANGE = "com.talvebex.app.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_LOAD_CANCELLED = "com.talvebex.app.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.talvebex.app.AudioCache.broadcast.ERROR";
  public static final String EXTRA_FILENAME = "com.talvebex.app.extra.FILENAME";
  public static final String EXTRA_FROM_URI = "com.talvebex.app.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.talvebex.app.extra.TO_PATH";
  public static final String EXTRA_FILE = "com.talvebex.app.extra.FILE";
  private static final String EXTRA_ERROR_MESSAGE = "com.talvebex.app.extra.ERROR_MESSAGE";
  public static final String EXTRA_STATUS = "com.talvebex.app.extra.STATUS";
  /**
   * onStartCommand accepts ACTION_START and ACTION_SET_ITEM without doing anything beyond starting
   * the service.
   */
  private static final String ACTION_START = "com.talvebex.app.AudioCache.action.START";
  public static final String ACTION_DOWNLOAD = "com.talvebex.app.AudioCache.action.DOWNLOAD";
  public static final String EXTRA_OVERWRITE = "com.talvebex.app.extra.OVERWRITE";
  public static final String EXTRA_AUTOPLAY = "com.talvebex.app.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.talvebex.app.extra.AUTOPLAY_INTENT";
  public static final String ACTION_DELETE = "com.talvebex.app.AudioCache.action.DELETE";
  private static final String ACTION_SAVE_CACHE = "com.talvebex.app.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.talvebex.app.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM = "com.talvebex.app.AudioCache.action.SET_ITEM";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.talvebex.app.extra.ONLY_IF_CHANGED";
  /**
   * Receives each status change after broadcastListener has broadcast it; it is skipped while
   * null.
   */
  private AudioCacheProvider.StatusListener statusListener;
  // Marks the cache as modified, broadcasts the status change and forwards it to the status listener.
  private AudioCacheProvider.StatusListener broadcastListener = new AudioCacheProvider.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      lastModifiedTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, key);
      localBroadcastManager.sendBroadcast(intent);
      if(statusListener != null) {
        statusListener.onStatusChanged(key, status);
      } // EndIf
    } // End Of onStatusChanged() method
  };
  /**
   * Each receiver is created and registered in onCreate, then unregistered and nulled in
   * onDestroy; the null checks keep a second onCreate from registering twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Milliseconds from System.currentTimeMillis; moved forward by status changes and by loads or
   * merges.
   */
  private long lastModifiedTime;
  private long lastSavedTime;
  /**
   * Set by startSaving; it becomes lastSavedTime only when a SAVED result arrives for the same
   * filename.
   */
  private long savingStartTime;
  /**
   * Static, so it outlives any one service instance. It is null until the first registerCacheMap,
   * and getCacheMap returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Empty until switchCache sets it. While it is empty, saveIfModified starts nothing, because
   * startSaving rejects an empty filename.
   */
  String currentKey = "";
  /**
   * Filename of the save in flight, or "" when none is running. It is null until onCreate sets it,
   * and a null never equals a real filename in startSaving.
   */
  private String savingFilename;
  /**
   * Filename of the load in flight, or "" when none is running; loadCache uses it to skip a repeat
   * request for the same file.
   */
  private String loadingFilename;
  private String pendingLoadFilename = "";
  /**
   * Attached to every map this service creates or adopts; it turns a delete result into a DELETED
   * broadcast or a localized error message.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(String fromUri, String toPath, boolean deleteResult) {
      if(deleteResult) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      } // EndIf
    } // End Of onDeleteResult() method
  };
  /**
   * The map in use. The field initializer builds one before onCreate; onCreate replaces it only
   * when it is null or NO_OP, and then attaches broadcastListener. It is null after onDestroy.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
  /**
   * Null whenever empty, because every removal that empties it sets it back to null; addPendingUrl
   * recreates it on demand.
   */
  private Set<String> pendingUrls;
  /**
   * Incremented only by showForegroundNotification, decremented by the receivers and clamped at 0;
   * reaching 0 triggers a save and stopForeground.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Capacity handed to every new AudioCacheMap this service creates.
   */
  static int getDefaultCapacity() {
    return 1024;
  } // End Of getDefaultCapacity() method

  /**
   * Built once and reused, so callers change only its content text and progress. On Android O and
   * later, the "audio_cache" channel it posts to is created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    } // EndIf
    return notificationBuilder;
  } // End Of getNotificationBuilder() method

  /**
   * Every download handed to FileDownloader comes through here and increments activeDownloads;
   * calls that return false or find the file already cached do not. The receivers decrement it
   * only for downloads that were pending or carried the current key.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    // Uses the same id as the progress updates in FileDownloaderReceiver, so there is one
    // notification per service and not one per download.
    startForeground(R.id.audio_download_notification, notification);
  } // End Of showForegroundNotification() method

  private void hideForegroundNotification() {
    // Passing true also removes the notification.
    stopForeground(true);
  } // End Of hideForegroundNotification() method

  /**
   * A null map removes the entry for the key, and a null or empty key is ignored. Registering
   * again under the same key replaces the earlier map.
   */
  public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
    if (key != null && key.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      } // EndIf
      if(cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(key, cacheMap);
        } else {
          cacheMaps.remove(key);
        } // EndIf
      } // EndIf
    } // EndIf
  } // End Of registerCacheMap() method

  /**
   * The key must not be null, because length() is called on it. The flag lives in the private
   * "AudioCacheService" preferences under "notfound_" plus the key, so key "a" reads "notfound_a".
   * Missing flags read as false.
   */
  static boolean isNotFound(Context context, String key) {
    if (key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        return prefs.getBoolean("notfound_" + key, false);
      } // EndIf
    } // EndIf
    return false;
  } // End Of isNotFound() method

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * later isNotFound sees the flag straight away.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        } // EndIf
      } // EndIf
    } // EndIf
  } // End Of markNotFound() method

  /**
   * Only one save is tracked at a time. A request for the filename already being saved is dropped,
   * while a different filename takes over savingFilename. Only the filename travels in the intent;
   * the map goes into the static registry under that name first.
   */
  private void startSaving(String filename, final AudioCacheMap cacheMap) {
    if(filename != null && filename.length() > 0) {
      if(cacheMap != null) {
        if(!filename.equals(savingFilename)) {
          Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
          // Register the cache map that will be saved under this filename.
          registerCacheMap(filename, cacheMap);
          intent.putExtra(EXTRA_FILENAME, filename);
          savingFilename = filename;
          savingStartTime = System.currentTimeMillis();
          ContextCompat.startForegroundService(AudioCacheService.this, intent);
        } // EndIf
      } // EndIf
    } // EndIf
  } // End Of startSaving() method

  /**
   * Unlike saveIfModified, this saves even when nothing changed since the last save.
   */
  final void saveCache(String filename) {
    if(cacheMap != null) {
      startSaving(filename, cacheMap);
    } // EndIf
  } // End Of saveCache() method

  /**
   * Returns null for a null or empty key, before anything is registered, or when nothing is
   * registered under the key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key): null;
  } // End Of getCacheMap() static method

  /**
   * Whatever happens, currentKey becomes filename. With no registered map, an empty map is
   * installed, registered under filename and loaded, and the old current map's items are not
   * carried over even when merging was asked for. With a registered map, the listeners are
   * attached and, if merging, the current map is passed to replaceItems before the registered map
   * takes over.
   */
  final void switchCache(String filename, boolean mergeWithCurrentCache) {
    AudioCacheMap filenameCacheMap = getCacheMap(filename);
    if(filenameCacheMap == null) {
      cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
      cacheMap.statusListener = broadcastListener;
      registerCacheMap(filename, cacheMap);
      loadCache(filename);
    } else {
      filenameCacheMap.deleteListener = deleteListener;
      filenameCacheMap.statusListener = broadcastListener;
      if(mergeWithCurrentCache && cacheMap != null && filenameCacheMap != cacheMap) {
        filenameCacheMap.replaceItems(cacheMap);
      } // EndIf
      cacheMap = filenameCacheMap;
    } // EndIf
    currentKey = filename;
  } // End Of switchCache() method

  /**
   * A request for the file already loading is ignored until the loader receiver clears
   * loadingFilename. The load runs through plain startService, unlike saves, which go through
   * startForegroundService.
   */
  final void loadCache(String filename) {
    if(filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFilename)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(pendingLoadFilename)) {
          pendingLoadFilename = "";
        } // Endif
      } // EndIf
    } // EndIf
  } // End Of loadCache method

  /**
   * Always saves under currentKey, so it does nothing until a key has been set.
   */
  private void saveIfModified() {
    if(hasUnsavedChanges()) {
      startSaving(currentKey, cacheMap);
    } // EndIf
  } // End Of saveIfModified() method

  final void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastSaved() method

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastLoaded() method

  /**
   * Used for both cancelled saves and cancelled loads; listeners tell them apart only by the
   * filename.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOAD_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastCancelled() method

  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, file);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastErrorMessage() method

  final void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastDownloading() method

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastDownloaded() method

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastDeleted() method

  /**
   * Sends an empty EXTRA_FILE and no message, unlike broadcastErrorMessage, which names the item
   * and adds a message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastError() method

  final void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  } // End Of broadcastAlreadyInCache() method

  /**
   * e.g. lastModifiedTime 5000 and lastSavedTime 4000 means unsaved changes. A successful save
   * sets lastSavedTime to the time it started.
   */
  private boolean hasUnsavedChanges() {
    return lastModifiedTime > lastSavedTime;
  } // End Of hasUnsavedChanges() method

  /**
   * The set ignores duplicates, so adding a URI twice still leaves one entry.
   */
  private void addPendingUrl(String url) {
    if(pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    } // EndIf
    pendingUrls.add(url);
  } // End Of addPendingUrl() method

  /**
   * False for a null key and whenever no download is pending.
   */
  final boolean isDownloadPending(String key) {
    return pendingUrls != null && key != null && pendingUrls.contains(key);
  } // End Of isDownloadPending() method

  /**
   * Returns true when the URI is already pending, when a cached copy exists and overwriting is off
   * (the item is set READY and ALREADY_IN_CACHE is broadcast), or when a new request is queued.
   * Returns false for a missing map or URI, or when CacheAccess does not allow it. Only the queued
   * case starts FileDownloader and increments activeDownloads.
   */
  public final boolean download(String fromUri, boolean overwriteIfAlreadyDownloaded, boolean autoplay, PendingIntent autoplayIntent) {
    if(isDownloadPending(fromUri)) {
      return true;
    } // EndIf
    if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
      return false;
    } // EndIf
    // If the file is mapped, check whether it should be downloaded again.
    if (!overwriteIfAlreadyDownloaded && cacheMap.isCached(fromUri)) {
      String pathName = cacheMap.getItemPath(fromUri);
      File cachedFile = new File(pathName);
      if (cachedFile.exists()) {
        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        broadcastAlreadyInCache(fromUri, pathName);
        return true;
      } // EndIf
    } // EndIf
    if (!CacheAccess.isAllowed()) {
      return false;
    } // EndIf
    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
    // Create the folder for the cached files if necessary.
    File cacheFolder = new File(cacheMap.getDirectory());
    cacheFolder.mkdirs();
    String fileExtension = cacheMap.getFileExtension(fromUri);
    cacheMap.setFileExtension(fromUri, fileExtension);
    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromUri));
    intent.putExtra("com.talvebex.app.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // The key travels with the request so FileDownloaderReceiver can tell whether the result still
    // belongs to the cache in use.
    intent.putExtra("com.talvebex.app.extra.AUDIO_CACHE_FILENAME", currentKey);
    long timestamp = System.currentTimeMillis();
    intent.putExtra("com.talvebex.app.extra.TIMESTAMP", timestamp);
    if(autoplayIntent != null) {
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    } // EndIf
    intent.putExtra(EXTRA_OVERWRITE, false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.talvebex.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
    notificationBuilder.setContentText("");
    // Goes foreground and increments activeDownloads before the downloader starts, so a fast
    // result cannot decrement the counter before it has been raised.
    showForegroundNotification(notificationBuilder.build());
    startService(intent);
    // Marked pending only after the request is sent, so a second download() for the same URI
    // returns true at once without sending a second request.
    addPendingUrl(fromUri);
    return true;
  } // End Of download() method

  /**
   * No overwrite and no autoplay: a cached copy whose file exists is reported with
   * ALREADY_IN_CACHE instead of being downloaded again.
   */
  public final boolean downloadItem(String fromUri) {
    return download(fromUri, false, false, null);
  } // End Of downloadItem() method

  /**
   * Returns true whenever access is allowed and the key is cached, even though the file delete
   * then runs asynchronously and may still fail. When the file is already gone, the item is marked
   * uncached and READY at once, without a DELETED broadcast. Returns false for keys that are not
   * cached.
   */
  public final boolean deleteItem(String key) {
    if(cacheMap != null && key != null && key.length() > 0) {
      if (CacheAccess.isAllowed()) {
        // If the file is mapped, delete it.
        if (cacheMap.isCached(key)) {
          final String filePath = cacheMap.getItemPath(key);
          if ((filePath != null && filePath.length() > 0)) {
            File cacheFile = new File(filePath);
            if(cacheFile.exists()) {
              new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean deleted) {
                  if (deleted) {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, filePath);
                  } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                  } // EndIf
                } // End Of onComplete() method
              }).execute(filePath);
            } else {
              cacheMap.setCached(key, false);
              cacheMap.setStatus(key, CacheItem.Status.READY);
            } // EndIf
          } // EndIf
          return true;
        } // EndIf
      } // EndIf
    } // EndIf
    return false;
  } // End Of deleteItem() method

  public final void setItemStatus(String key, CacheItem.Status status) {
    if(cacheMap != null) {
      cacheMap.setStatus(key, status);
    } // EndIf
  } // End Of setItemStatus() method

  public final void setItemStatusWithOffset(String key, int index, CacheItem.Status status) {
    if(cacheMap != null) {
      cacheMap.setStatusWithOffset(key, index, status);
    } // EndIf
  } // End Of setItemStatusWithOffset() method

  /**
   * The keep flag is stored as the cached flag, the same one download() and deleteItem() test.
   */
  public final void setItemKeepFlag(String key, boolean keep) {
    if(cacheMap != null) {
      cacheMap.setCached(key, keep);
    } // EndIf
  } // End Of setItemKeepFlag() method

  public final void setItemPriority(String key, int index) {
    if(cacheMap != null) {
      cacheMap.setPriority(key, index);
    } // EndIf
  } // End Of setItemPriority

  /**
   * Falls back to CacheItem.empty(), "" or false when no map is set, as happens after onDestroy.
   */
  public final CacheItem getItem(String key) {
    return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
  } // End Of getItem() method

  public final boolean containsItem(String key) {
    return (cacheMap != null) ? cacheMap.containsItem(key) : false;
  } // End Of containsItem() method

  public final boolean isCached(String key) {
    return (cacheMap != null) ? cacheMap.isCached(key) : false;
  } // End Of isCached() method

  public final String getItemPath(String key) {
    return (cacheMap != null) ? cacheMap.getItemPath(key) : "";
  } // End Of getItemPath() method

  public final String getItemFileName(String key) {
    return (cacheMap != null) ? cacheMap.getItemFileName(key) : "";
  } // End Of getItemFileName() method

  /**
   * With no map the directory is "", so "a.mp3" becomes "/a.mp3".
   */
  public final String getFilePath(String fileName) {
    return getCacheDirectory() + "/" + fileName;
  } // End Of getFilePath() method

  public final String getCacheDirectory() {
    return (cacheMap != null) ? cacheMap.getDirectory() : "";
  } // End Of getCacheDirectory() method

  /**
   * Dispatches on the intent's action. For save and load, a missing filename falls back to
   * currentKey. With ONLY_IF_CHANGED set, a save happens only when hasUnsavedChanges is true; for
   * example, modified 5000 against saved 5000 skips it. START_NOT_STICKY means the system does not
   * restart the service with a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if(action.equals(ACTION_START)) {
    } else if(action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if((filename == null || filename.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
        filename = currentKey;
      } // EndIf
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      boolean saveCache = !onlyIfChanged || hasUnsavedChanges();
      if(saveCache) {
        saveCache(filename);
      } //EndIf
    } else if(action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if((filename == null || filename.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
        filename = currentKey;
      } // EndIf
      loadCache(filename);
    } else if(action.equals(ACTION_SET_ITEM)) {
    } else if(action.equals(ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if(action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteItem(fromUri);
    } // EndIf
    return START_NOT_STICKY;
  } // End Of onStartCommand() method

  @Override
  public IBinder onBind(Intent intent) {
    // The binder hands bound clients this service instance.
    return new ServiceBinder<AudioCacheService>(this);
  } // End Of onBind() method

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  } // End Of onUnbind() method

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // On Android O and later, the channel must exist before the first foreground notification; it
    // is low importance, hidden on the lock screen, with no badge, lights or vibration.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    } // EndIf
    if(cacheMap == null || cacheMap == AudioCacheMap.NO_OP) {
      cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
    } // EndIf
    cacheMap.statusListener = broadcastListener;
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talvebex.app.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.talvebex.app.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.talvebex.app.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.talvebex.app.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.talvebex.app.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      } // EndIf
    } // EndIf
    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talvebex.app.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.talvebex.app.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.talvebex.app.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // savingFilename and loadingFilename start as "" once their receivers are registered, so
        // no save or load counts as in flight.
        savingFilename = "";
      } // EndIf
    } // EndIf
    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talvebex.app.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.talvebex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.talvebex.app.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.talvebex.app.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      } // EndIf
    } // EndIf
    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talvebex.app.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.talvebex.app.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.talvebex.app.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      } // EndIf
    } // EndIf
  } // End Of onCreate() method

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no result broadcast can reach the service while it
    // tears down.
    if(downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    } // EndIf
    if(saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFilename before saveIfModified below keeps startSaving from skipping a save
      // of currentKey as a duplicate of an earlier one.
      savingFilename = "";
    } // EndIf
    if(loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    } // EndIf
    if(updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    } // EndIf
    // Must run before cacheMap is nulled, because startSaving needs the map; the SAVED result is
    // not received any more, since the saver receiver is already unregistered.
    saveIfModified();
    // Detaching the listeners keeps the map, which may stay in the static registry, from calling
    // into this destroyed service.
    if(cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    } // EndIf
    cacheMap = null;
    super.onDestroy();
  } // End Of onDestroy() method

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  } // End Of onTaskRemoved() method

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  } // End Of onLowMemory() method
}
