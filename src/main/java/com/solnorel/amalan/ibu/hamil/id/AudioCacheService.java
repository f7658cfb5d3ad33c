/*
 * Keeps track of which remote audio files are cached on the device and coordinates the worker
 * services that download them and persist the cache state. It works both as a started service
 * driven by action intents and as a bound service exposing AudioCacheApi. The live state is an
 * AudioCacheMap for the selected cache file, and a static registry holds maps by file name, which
 * saves and merged loads go through. Requests go out as intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater; their results return as local
 * broadcasts, are folded into the map and the counters, and are re-broadcast as AudioCache events.
 * While downloads started by download() are outstanding the service stays in the foreground with a
 * progress notification, and when the last one ends it saves the map if it changed and leaves the
 * foreground.
 */
package com.solnorel.amalan.ibu.hamil.id;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance of the service in the process and created lazily by putCacheMap;
     * keys are cache file names and values the in-memory maps for those files, including the one
     * published just before a save starts.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file that cacheMap belongs to; empty until a file is selected. download()
     * tags each request with it, and FileDownloaderReceiver compares the tag against it to tell
     * downloads for this file from downloads for another one.
     */
    private String currentFile;
    /**
     * A file name waiting to be loaded once the save in flight ends; each saver reply (saved,
     * cancelled or error) loads it and resets it to empty.
     */
    private String queuedFile;
    /**
     * Items of the selected cache file; replaced when switching or merging files and set to null
     * in onDestroy, so the public accessors test it before use.
     */
    AudioCacheMap cacheMap;

    /**
     * Wall-clock millis of the latest status change or completed load; compared with lastSaveTime
     * by hasChanged.
     */
    private long lastChangeTime;
    /**
     * Set to savingTime when the saver confirms a save, so it holds the start time of the last
     * successful save. Example: save starts at 1500, a status change arrives at 1700, the save is
     * confirmed at 2000; lastSaveTime becomes 1500, so 1700 still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied into lastSaveTime only when that save succeeds.
     */
    private long savingTime;
    /**
     * Name of the file whose save is in flight, empty when none; saver replies for any other name
     * are ignored, and saveMap will not start a second save of this name.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, empty when none; loadFile will not request it twice, and
     * cancel and error replies count only when they match it.
     */
    private String loadingFile;
    /**
     * Downloads started by download() that have not yet ended. Each end event decrements it; on
     * reaching zero it is clamped there, the map is saved if changed and the foreground
     * notification removed.
     */
    private int activeDownloads;

    /**
     * Source keys of downloads in progress. Kept null rather than empty when none are left, so
     * every removal is followed by a null-out when the set empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional listener told of each status change after the STATUS_CHANGE broadcast; null means
     * no one is told.
     */
    private StatusListener externalListener;

    /**
     * Built once and reused, so progress updates and the foreground notification share one
     * configuration and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep each registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate and used both to receive worker results and to send AudioCache events; the
     * broadcast helpers rely on it being set.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service uses, so a file deleted by the map is reported as a
     * DELETED broadcast, or as an ERROR carrying the path when deletion fails.
     */
    private AudioCacheMap.DeleteListener deleteListener;

    /**
     * Stores a map under a cache file name, or removes the entry when the map is null; a null or
     * empty name does nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheRegistry == null) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheRegistry != null) {
                // ConcurrentHashMap rejects null values, so a null map is turned into a removal
                // instead of a put.
                if (map != null) {
                    AudioCacheService.cacheRegistry.put(fileName, map);
                }
                else {
                    AudioCacheService.cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has ever been registered, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && AudioCacheService.cacheRegistry != null)?
            AudioCacheService.cacheRegistry.get(fileName) : null;
    }

    /**
     * Starts with empty file names so the equals checks in the receivers never see null, and with
     * a fresh map that has the delete listener but not the status listener yet; onCreate attaches
     * that.
     */
    public AudioCacheService() {
        currentFile = "";
        queuedFile = "";

        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    // getString needs a Context, which is available once the service is attached;
                    // the listener only runs later, when the map deletes a file.
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on when its download was tagged with
     * currentFile, or when the current map reports the key through isDownloaded; events for other
     * keys of other files are dropped, except the DOWNLOADED hand-off to AudioCacheUpdater below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFile into the request, so a match means the download was
            // started for the map now in use.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

            // Marks the item as downloading and records it as pending, so a repeated download()
            // call for the key returns at once; the event is then relayed as an AudioCache
            // DOWNLOADING broadcast with the same source and target.
            if ("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.DownloadState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // Pins the finished item, marks it downloaded, fires any autoplay intent, clears the
            // pending entry and relays the result; the download counter is touched only for
            // downloads this service counted.
            if ("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        String path = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH");
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.DownloadState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the key is removed from the pending set, because isPending
                        // would be false afterwards.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // stopForeground(true) also removes the notification; the save runs first
                        // so the finished state is written once no download is left.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a different cache file, so AudioCacheUpdater is
                    // asked to record it in that file's map; file name, key and path must all be
                    // non-empty for the request to be sent.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, such as the autoplay flag and
                                // intent, before the explicit file name, key and path are set on
                                // top.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Redraws the download notification with the target file's name and the byte counts
            // from the downloader.
            if ("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    long downloadedBytes = intent.getLongExtra("com.solnorel.amalan.ibu.hamil.id.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.solnorel.amalan.ibu.hamil.id.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        // Takes the text after the last '/', or after the last '\' when there is
                        // no '/', or the whole path when neither occurs; for example
                        // "dir/song.mp3" gives "song.mp3".
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = path.substring(index + 1);
                        }
                        else {
                            displayName = path;
                        }
                    }

                    Notification downloadNotification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) fileSize, (int) downloadedBytes, false)
                        .build();
                    // Uses the same id as the foreground notification from download(), so progress
                    // replaces that notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            }

            // Records the cancellation and does the same pending and counter bookkeeping as a
            // finished download, but sends no relayed broadcast.
            if ("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.DownloadState.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Relays the downloader's message with the key as FILE; without a message a generic
            // error with an empty FILE is sent instead. The pending and counter bookkeeping then
            // matches a cancellation.
            if ("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.DownloadState.ERROR);
                    String errorMessage = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the file in savingFile counts, so
     * replies for older saves are ignored; each counted reply frees savingFile and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the start time of the save, not the time of the reply, so changes made
                    // while the save ran still count as unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // A cancelled or failed save leaves lastSaveTime unchanged, so the next saveIfChanged
            // tries again.
            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, for both plain loads from loadFile and merge-and-delete
     * loads from preloadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the map registered under the loaded name absorbs the
                    // current map's items and becomes the map of currentFile; the loaded file is
                    // then deleted from disk, flagged as not found and dropped from the registry.
                    // Example: current "A", preloaded "B"; B's items plus A's become A's map and
                    // B's stored file goes away.
                    if (intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
                            if (newMap != null) {
                                // Maps in the registry may still have the listeners of an earlier
                                // instance, or none after onDestroy, so both are reattached.
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = statusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                AudioCacheService.putCacheMap(currentFile, cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs as a task and its result is ignored; the
                                    // entry is flagged and unregistered either way.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the name so preloadFile will not ask for this file again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }
                                // Stamping the change time makes the merged map count as unsaved,
                                // so it is written under currentFile at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        switchToFile(filename, true);
                        loadingFile = "";
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                }
            }

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // A missing file asked for by a merge-and-delete load is flagged so it is not
            // preloaded again; a missing file for the load in loadingFile is reported as an error.
            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                if (intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors of merge-and-delete loads produce no broadcast; only the load named in
            // loadingFile reports one.
            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.MERGE_AND_DELETE", false);
                if (!isMergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads handed off for other cache files, using the
     * same pending and counter bookkeeping as FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.PATH");
                    if (intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // The downloaded broadcast is sent in both branches; only a key in the pending
                    // set also lowers the download counter.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancel and error replies count only for keys still pending; other keys are ignored.
            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reports a deleted cached file with its source key and former local path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", key);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file's contents are now in the map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but FILE carries the key, so receivers can tell an item error
     * from a generic one.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source key and local path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", from);
        intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both a missing set and a missing key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading; the result
     * arrives at AudioCacheLoaderReceiver. A null or empty name does nothing, and a name that was
     * queued is taken off the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Writes the current map under the given name, which may differ from currentFile when a
     * SAVE_CACHE intent names another file.
     */
    private void saveFile(String filename) {
        saveMap(filename, cacheMap);
    }

    /**
     * Sets the "notfound_" flag that preloadFile reads; apply() updates the preferences in memory
     * at once and writes to disk in the background.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Makes the named file current. A map already in the registry is reused with this service's
     * listeners reattached, and with merge set the old map's items are merged into it. Otherwise a
     * new empty map is registered under the name and a load is started, which fills it when the
     * loader replies.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);

            loadFile(filename);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Starts AudioCacheSaver for the name unless a save of that same name is in flight. The intent
     * carries only the file name, so the map is published in the registry under that name first.
     * The start time is kept for the SAVED reply.
     */
    private void saveMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCacheMap(filename, map);
            saverIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on Android O and later and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private boolean hasChanged() {
        // A change counts as unsaved when it is newer than the start of the last save acknowledged
        // by AudioCacheSaver.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; when no file is selected the empty name makes saveMap do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveMap(currentFile, cacheMap);
        }
    }

    /**
     * Attached to each map this service uses. Each change stamps lastChangeTime, so the map counts
     * as unsaved, broadcasts STATUS_CHANGE with the state name and key, then calls the external
     * listener through a local copy read once.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.STATUS", status.name());
            intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            StatusListener listener = externalListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder holding this service, through which bound clients use the AudioCacheApi
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything below, since receiver registration and every status
        // broadcast use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the channel is low importance, hidden on the
        // lock screen, without badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Add the channel
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a private one before the listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The constructor builds cacheMap without the status listener, so it is attached here.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a receiver that was just registered, so the marker
                // starts empty; loadingFile is reset the same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solnorel.amalan.ibu.hamil.id.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first so late worker replies cannot touch the service while
        // it is torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving here starts AudioCacheSaver, but its reply is no longer received because the
        // saver receiver is already gone.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are cleared to keep it from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
        // no name is given; SAVE_CACHE with ONLY_IF_CHANGED saves only when hasChanged reports
        // unsaved changes.
        String action = intent.getAction();
        if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.START")) {
            // Starting the service is all this action does.
        }
        else if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            if (!intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        }
        else if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.SET_ITEM")) {
            // Not handled.
        }
        else if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DOWNLOAD")) {
            // Passes the download options through to download(); the autoplay intent may be
            // absent.
            String from = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.solnorel.amalan.ibu.hamil.id.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI");
            deleteCached(from);
        }
        // START_NOT_STICKY tells the system not to restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * These accessors return false, an empty item or an empty path when cacheMap is null, and the
     * setters then do nothing.
     */
    public final boolean isDownloaded(String fromURL) {
        return cacheMap != null && cacheMap.isDownloaded(fromURL);
    }

    public final boolean isCached(String fromURL) {
        return cacheMap != null && cacheMap.isCached(fromURL);
    }

    public final CacheItem getItem(String fromURL) {
        return cacheMap != null? cacheMap.getItem(fromURL) : CacheItem.empty();
    }

    public final void setPinned(String fromURL, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromURL, pinned);
        }
    }

    public final void setStatus(String fromURL, CacheItem.DownloadState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromURL, state);
        }
    }

    public final void setProgress(String fromURL, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURL, progress);
        }
    }

    public final String getLocalPath(String fromURL) {
        return (cacheMap != null)? cacheMap.getLocalPath(fromURL) : "";
    }

    /**
     * Switching with no file selected yet adopts the named file and merges in the items collected
     * so far; otherwise the current map is registered and saved under its old name before
     * switching without merge. Example: no current file and two items in memory, selectFile("A")
     * gives A's map those two items. Selecting the current file does nothing.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge-and-delete mode, so the loader
     * receiver folds its items into the current map. Names flagged as not found and the current
     * file itself are skipped.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, when a usable local copy exists (READY plus an
     * ALREADY_IN_CACHE broadcast), or when a download was started; it returns false with no map,
     * an empty key, or caching disabled.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }

        // The builder is shared with progress updates, so the content text is cleared before the
        // foreground notification is built.
        Notification downloadNotification = getNotificationBuilder()
            .setContentText("")
            .build();

        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                // Downloads when overwrite is asked, when the key is not cached, or when the
                // cached path no longer exists on disk; for example, a cached item whose file was
                // removed is fetched again.
                if ((overwrite || !cacheMap.isCached(from))
                    || !(new File(cacheMap.getLocalPath(from))).exists()) {

                    if (CacheSettings.isEnabled()) {
                        cacheMap.setState(from, CacheItem.DownloadState.QUEUED);

                        // Makes sure the cache directory exists before a new temporary path inside
                        // it is assigned to the item.
                        new File(cacheMap.getDirectory()).mkdirs();

                        String to = cacheMap.newTempPath(from);
                        cacheMap.setPath(from, to);

                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", from);
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH", cacheMap.getLocalPath(from));
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY", autoplay);
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUDIO_CACHE_FILENAME", currentFile);
                        long timestamp = System.currentTimeMillis();
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TIMESTAMP", timestamp);
                        if (autoplayIntent != null) {
                            downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloaderIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.OVERWRITE", false);

                        // The downloader is told to refuse HTML responses, while the Accept header
                        // asks for audio.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.solnorel.amalan.ibu.hamil.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // The counter is raised before foreground starts so the end events bring
                        // it back to zero and leave the foreground.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, downloadNotification);
                        startService(downloaderIntent);
                        addPending(from);

                        return true;
                    }
                }
                else {
                    cacheMap.setState(from, CacheItem.DownloadState.READY);
                    String to = cacheMap.getLocalPath(from);
                    Intent intent = new Intent();
                    intent.setAction("com.solnorel.amalan.ibu.hamil.id.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", from);
                    intent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TO_PATH", to);
                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    public final boolean downloadSilently(String fromURL) {
        return download(fromURL, false, false, null);
    }

    /**
     * Returns false with no map, an empty key, caching disabled, or an item not cached. Otherwise
     * returns true, before any file deletion finishes: a missing file just resets the item to
     * unpinned and READY, and an existing file is deleted as a task whose callback resets the item
     * and broadcasts the result.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        if (!cacheMap.isCached(key)) {
            return false;
        }
        final String localPath = cacheMap.getLocalPath(key);
        // An item with no local path has nothing to delete, and its state is left as it is.
        if (localPath == null || localPath.length() == 0) {
            return true;
        }
        File localFile = new File(localPath);
        if (localFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (success) {
                        cacheMap.setPinned(key, false);
                        cacheMap.setState(key, CacheItem.DownloadState.READY);
                        broadcastDeleted(key, localPath);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, localPath));
                    }
                }
            });
            deleteTask.execute(localPath);
        }
        else {
            cacheMap.setPinned(key, false);
            cacheMap.setState(key, CacheItem.DownloadState.READY);
        }
        return true;
    }

    /**
     * Only queued or downloading items are cancelled; FileDownloader is sent a CANCEL request with
     * the key, a timestamp and currentFile, and its CANCELLED broadcast then updates state and
     * counters.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.DownloadState state = cacheMap.getState(key);
            if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.solnorel.amalan.ibu.hamil.id.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.FROM_URI", key);
                long timestamp = System.currentTimeMillis();
                serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.TIMESTAMP", timestamp);
                serviceIntent.putExtra("com.solnorel.amalan.ibu.hamil.id.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(serviceIntent);
            }
        }
    }

}
