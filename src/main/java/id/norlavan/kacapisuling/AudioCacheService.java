/*
 * Runs an Android service that keeps a map of downloadable audio items for one named cache file at
 * a time. It starts downloads, deletes, saves and loads through other services and reports each
 * outcome as a local broadcast. Callers reach it by binding and calling the AudioCacheApi methods,
 * or by start intents handled in onStartCommand; both paths end in startDownload, deleteItem,
 * saveCache and loadFile. Four inner receivers take the replies from the downloader, saver, loader
 * and updater services and update the shared state: the current map and file name, the
 * pending-download set and active count that hold the foreground notification, the in-flight save
 * and load names, and the change and save timestamps. Maps pass between services by file name
 * through a static registry, so a map is registered before a saver starts and looked up when a
 * loader reports LOADED. onCreate must run first, since it creates the broadcast manager that
 * every broadcast uses and registers the receivers.
 */
package id.norlavan.kacapisuling;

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

/**
 * Implements AudioCacheApi on whichever map is current. Each query or setter delegates to cacheMap
 * and, when it is null (as after onDestroy), returns false, an empty item or an empty path, or
 * does nothing.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
    /**
     * Each of the four receivers is registered in onCreate only while its field is null and is
     * unregistered and nulled in onDestroy, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built lazily and then kept, so each PROGRESS update changes the text and bar of the same
     * builder rather than making a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads this service started and has not yet seen end. startDownload adds one;
     * DOWNLOADED, CANCELLED and ERROR events for a pending key or the current file subtract one.
     * At zero or below it is clamped to 0, changes are saved and the foreground notification is
     * removed.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. Every removal sets the field back to null once the set is
     * empty, so readers must check for null first, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Shared by every instance of the service and created on first registration. startSaver
     * registers a map under the name it hands to the saver, and the loader receiver looks up a map
     * by the name the loader reports.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Stamped on every item state change, on a finished merge and on a plain LOADED, and compared
     * with lastSaveTime by isCacheChanged.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the pending save, so a cancelled or failed
     * save leaves the cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save for the same name
     * until a SAVED, CANCELLED or ERROR reply for it resets this to "".
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight, or empty; loadFile skips a request for this same name, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFile;
    /**
     * When a save reply arrives and this holds a name, the saver receiver starts a load of it;
     * loadFile and the plain LOADED handler clear it when they load that name.
     */
    private String queuedLoadFile;
    /**
     * Starts empty and is set by switchToFile. It goes with each download and cancel request as
     * AUDIO_CACHE_FILENAME, which FileDownloaderReceiver compares against to tell events for this
     * file from events for another.
     */
    private String currentFile;
    /**
     * Created in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    AudioCacheMap cacheMap;
    /**
     * If set, receives each item state change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.ItemStatusListener listener;
    /**
     * Turns a map's delete result into a DELETED or an error broadcast; created once and moved
     * onto each map that becomes current.
     */
    private AudioCacheMap.MapDeleteListener mapListener;
    /**
     * Created once in the constructor and attached to every map that becomes current, so state
     * changes on any of them stamp lastChangeTime and are broadcast.
     */
    private AudioCacheApi.ItemStatusListener itemStatusListener;

    /**
     * A null or empty name is ignored; a null map removes the entry for the name, and any other
     * map replaces it. For example, registerCacheMap("a", null) after registerCacheMap("a", m)
     * leaves getCacheMap("a") returning null.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap)
    {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        // Created on the first registration, so lookups before any registration find a null
        // registry and return null.
        if (AudioCacheService.audioCacheMaps == null) {
            AudioCacheService.audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.audioCacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            AudioCacheService.audioCacheMaps.put(fileName, cacheMap);
        }
        else {
            AudioCacheService.audioCacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if ((key != null) && (key.length() > 0) && (AudioCacheService.audioCacheMaps != null)) {
            return AudioCacheService.audioCacheMaps.get(key);
        }
        return null;
    }

    /**
     * Starts a save of the current file only when a change is newer than the last successful save.
     * It runs when the last active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (this.isCacheChanged()) {
            System.currentTimeMillis();
            // Passes through startSaver, so it does nothing while a save for the same name is
            // still pending or when the current file name is empty.
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Stores "notfound_<name>" in private preferences. apply writes it asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        // A null or empty name writes nothing. mergeIntoCache reads this flag and skips a name
        // once it has been set.
        if (fileName != null) {
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor edit = sharedPreferences.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + fileName, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty name, a map, and no save already pending for that name. The map is
     * registered before the saver starts because only the name goes in the intent.
     * ContextCompat.startForegroundService uses startForegroundService from API 26 and
     * startService before that.
     */
    private void startSaver(final String fileName, final AudioCacheMap audioCacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (audioCacheMap != null) && (!fileName.equals(this.pendingSaveFile))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, audioCacheMap);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
            this.pendingSaveFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each broadcast method builds a fresh intent with the DEFAULT category and sends it through
     * LocalBroadcastManager, so it reaches only receivers inside this app.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no error message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file delete fails, with the message built from the unable_to_delete_file string
     * and the path.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.norlavan.kacapisuling.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI holds the item key and TO_PATH its file path, the same extras the DOWNLOADED
     * broadcast uses.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
        intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
        intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the map already registered for this file and moves both listeners onto it. When
     * merge is true and a different map is current, its entries are merged into the reused one.
     * With no registered map, a fresh one (holding the current entries when merge is true) is
     * registered before loadFile starts. That is why the LOADED handler's own switchToFile call
     * finds a map for the name instead of creating a second one and loading again.
     */
    private void switchToFile(final String currentFile, final boolean merge) {
        final AudioCacheMap cacheMap = getCacheMap(currentFile);
        if (cacheMap == null) {
            // The constructor gives the new map the delete listener; the status listener is
            // attached right after, before the map is registered and its load begins.
            final AudioCacheMap fresh = new AudioCacheMap(this.mapListener);
            if (merge && this.cacheMap != null) {
                fresh.mergeFrom(this.cacheMap);
            }
            this.cacheMap = fresh;
            this.cacheMap.statusListener = this.itemStatusListener;
            registerCacheMap(currentFile, this.cacheMap);
            this.loadFile(currentFile);
        }
        else {
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.itemStatusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches, once the map for the new name is in place.
        this.currentFile = currentFile;
    }

    /**
     * Strictly greater: with a change at 2000 and a save at 1500 it is true; with the change at
     * 1000 it is false, and equal times also give false.
     */
    private boolean isCacheChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. Ongoing and
     * alert-once, so progress updates neither let the user swipe it away nor sound again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name is passed in.
     */
    private void saveCache(final String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * ArraySet holds each key once, so a key added both by startDownload and by a DOWNLOADING
     * event is still one entry and one remove clears it.
     */
    private void addPendingDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * False when the set is null, which is its state whenever no download is pending.
     */
    final boolean isPendingDownload(final String key) {
        return this.pendingDownloads != null && (key != null && this.pendingDownloads.contains(key));
    }

    /**
     * A null or empty name is ignored, and so is the name of the load already in flight.
     * loadingFile is set before the loader starts so a repeat call made meanwhile is skipped. The
     * loader is started with plain startService.
     */
    final void loadFile(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (fileName.equals(this.loadingFile)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            this.startService(intent);
            if (fileName.equals(this.queuedLoadFile)) {
                this.queuedLoadFile = "";
            }
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false with no map, an empty key, or no network. When overwrite is true the cached
     * copy is ignored. autoplay is passed on as AUTOPLAY.
     */
    @Override
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first, so a second request for a key already in flight returns true without
        // starting another download or raising activeDownloads.
        if (this.isPendingDownload(key)) {
            return true;
        }
        if (this.cacheMap != null && (key != null && key.length() > 0)) {
            // A key the map calls cached but whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && this.cacheMap.isCached(key)) {
                final String path = this.cacheMap.getPath(key);
                if (new File(path).exists()) {
                    // READY marks a cached file that is present; the ALREADY_IN_CACHE broadcast
                    // then gives callers the path without a download.
                    this.cacheMap.setState(key, CacheItem.ItemState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
                    intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                // The foreground notification is posted once a download is to start, with empty
                // text until the first PROGRESS broadcast fills it in.
                final Notification notification = this.getDownloadNotificationBuilder().setContentText("").build();
                // Raised before startForeground and matched by one decrement in the receivers when
                // this key's download ends.
                ++this.activeDownloads;
                // Uses the same id as the PROGRESS notify call, so later progress updates replace
                // this notification and do not add a second one.
                this.startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setState(key, CacheItem.ItemState.QUEUED);
                // The cache directory is created first, since the path made next lies inside it
                // and the downloader writes there.
                new File(this.cacheMap.getDirectory()).mkdirs();
                final String createPath = this.cacheMap.createPath(key);
                // The new path is stored in the map, and TO_PATH below reads it back from the map.
                this.cacheMap.setPath(key, createPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", this.cacheMap.getPath(key));
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now, so a later switch of
                // file sends the result through the updater branch instead.
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("id.norlavan.kacapisuling.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(downloadIntent);
                // Added after the service is started; the DOWNLOADING event adds the same key
                // again, which the set ignores.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Returns false when there is no map or key, when NetworkChecker forbids deletes, or when
        // the key is not cached.
        if ((this.cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        if (!NetworkChecker.isDeleteAllowed()) {
            return false;
        }
        if (!this.cacheMap.isCached(key)) {
            return false;
        }
        final String path = this.cacheMap.getPath(key);
        if ((path == null) || (path.length() <= 0)) {
            // An empty stored path counts as done: returns true and leaves the item's flag and
            // state as they were.
            return true;
        }
        // With the file present the delete runs as a FileDeleteTask, so true here means the delete
        // was started; success or failure arrives later in the callback.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(final boolean deleted) {
                    if (deleted) {
                        // On success the cached flag is cleared and the item set to READY before
                        // DELETED is broadcast; on failure only the error message is broadcast and
                        // the item keeps its flag.
                        AudioCacheService.this.cacheMap.setFlag(key, false);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.ItemState.READY);
                        AudioCacheService.this.broadcastDeleted(key, path);
                    }
                    else {
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[] { path });
            return true;
        }
        // With the file already gone, the item is cleared at once and no DELETED broadcast is
        // sent.
        this.cacheMap.setFlag(key, false);
        this.cacheMap.setState(key, CacheItem.ItemState.READY);
        return true;
    }

    @Override
    public final void cancelDownload(final String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled; for any other state, an unknown key or
        // no map nothing is sent. The state change comes back through the CANCELLED branch of
        // FileDownloaderReceiver.
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)) {
            final CacheItem.ItemState state = this.cacheMap.getState(key);
            if ((state == CacheItem.ItemState.QUEUED) || (state == CacheItem.ItemState.DOWNLOADING)) {
                final Intent intent = new Intent("id.norlavan.kacapisuling.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
                intent.putExtra("id.norlavan.kacapisuling.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    @Override
    public final boolean download(final String key) {
        // Same as startDownload with the cached copy honoured, no autoplay and no autoplay intent.
        return this.startDownload(key, false, false, null);
    }

    @Override
    public final void setItemState(final String key, final CacheItem.ItemState itemState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, itemState);
        }
    }

    @Override
    public final void setDownloadProgress(final String key, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final CacheItem getItem(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // A missing map yields CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String key) {
        return this.cacheMap != null && this.cacheMap.contains(key);
    }

    @Override
    public final boolean isCached(final String key) {
        return this.cacheMap != null && this.cacheMap.isCached(key);
    }

    @Override
    public final String getItemPath(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        // A missing map yields an empty path rather than null.
        return "";
    }

    @Override
    public final void setItemFlag(final String key, final boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final void setCurrentFile(final String currentFile) {
        // currentFile must not be null, and an empty name does nothing. The same name is a no-op.
        // When no file was set yet, the entries gathered so far are merged into the new file's
        // map. Otherwise the old map is saved under the old name and the new file is taken without
        // merging; for example, going from "a" to "b" saves "a" and then reuses or loads "b".
        if (currentFile.length() > 0) {
            if (this.cacheMap != null) {
                if (currentFile.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchToFile(currentFile, true);
                    return;
                }
                // Registered again under the old name so that the map the saver finds under "a" is
                // the one being left.
                registerCacheMap(this.currentFile, this.cacheMap);
                this.saveCache(this.currentFile);
            }
            // Also reached when cacheMap is null, which switches to the file without saving or
            // merging anything.
            this.switchToFile(currentFile, false);
        }
    }

    /**
     * fileName must not be null. Asks the loader to fold that file into the current cache and
     * delete it.
     * Skipped for the current file or a file already marked not found.
     */
    @Override
    public final void mergeIntoCache(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current file is never merged into itself, and a name already merged or reported
            // missing is not requested again.
            if (notFound || fileName.equals(this.currentFile)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
            // The loader receiver branches on this same extra in its LOADED, FILE_NOT_FOUND and
            // ERROR handling.
            intent.putExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }
    
    /**
     * Sets the initial file names to empty and creates the listeners and a first map before
     * onCreate. That map only gets its status listener in onCreate.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.queuedLoadFile = "";
        this.mapListener = new AudioCacheMap.MapDeleteListener() {
            @Override
            public final void onDelete(final String key, final String path, final boolean deleted) {
                // Called with the map's delete result, so a failed delete is reported with the
                // path that could not be removed.
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                }
                else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(this.mapListener);
        this.itemStatusListener = new ItemStatusListener() {
            @Override
            public final void onItemStateChanged(final String key, final CacheItem.ItemState itemState) {
                // Every state change marks the cache as changed, so isCacheChanged turns true
                // until the next successful save.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                final Intent intent = new Intent();
                intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("id.norlavan.kacapisuling.extra.STATUS", itemState.name());
                intent.putExtra("id.norlavan.kacapisuling.extra.FILE", key);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                // The listener hears the change after the local broadcast has been sent.
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onItemStateChanged(key, itemState);
                }
            }
            
        };
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receivers are registered and before any broadcast is sent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. A low importance makes no sound, and a secret
        // visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY map is replaced with a fresh one, so the status listener
        // set next is not attached to the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.itemStatusListener;
        if (this.downloaderReceiver == null) {
            // Listens for every FileDownloader event that FileDownloaderReceiver handles; each
            // filter adds the DEFAULT category that the matching broadcasts carry.
            final IntentFilter downloaderFilter = new IntentFilter("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Cleared when the saver receiver is registered, so startSaver's duplicate check
                // does not block the first save.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Cleared when the loader receiver is registered, so loadFile's duplicate check
                // does not block the first load.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            // Receives the results of SET_DOWNLOADED requests sent for downloads that belong to
            // another cache file.
            final IntentFilter updaterFilter = new IntentFilter("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED reply for that save no
        // longer reaches this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Cleared before saveIfChanged below, so the final save is not refused as a duplicate
            // of one still pending.
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs after the receivers are gone and before the map is released, so unsaved changes in
        // the current map are still handed to the saver.
        this.saveIfChanged();
        // The map can still be reachable through the static registry, so both listeners are
        // detached before it stops being current here.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Expects a non-null intent with an action. START_NOT_STICKY keeps the service from being
     * recreated after being killed. SET_ITEM is accepted and ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        // START does no work beyond creating the service, which runs onCreate and registers the
        // receivers.
        if (action.equals("id.norlavan.kacapisuling.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("id.norlavan.kacapisuling.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to the current file. With ONLY_IF_CHANGED set, the save
            // runs only when isCacheChanged is true; without it, it always runs, for example right
            // after a save that found nothing new.
            String currentFile = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
            if ((currentFile == null || currentFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                currentFile = this.currentFile;
            }
            if (!intent.getBooleanExtra("id.norlavan.kacapisuling.extra.ONLY_IF_CHANGED", false) || this.isCacheChanged()) {
                this.saveCache(currentFile);
            }
        }
        else if (action.equals("id.norlavan.kacapisuling.AudioCache.action.LOAD_CACHE")) {
            // An empty name falls back to the current file; if both are empty, loadFile ignores
            // the request.
            String currentFile = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
            if ((currentFile == null || currentFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                currentFile = this.currentFile;
            }
            this.loadFile(currentFile);
        }
        else if (!action.equals("id.norlavan.kacapisuling.AudioCache.action.SET_ITEM")) {
            if (action.equals("id.norlavan.kacapisuling.AudioCache.action.DOWNLOAD")) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                // AUTOPLAY_INTENT may be absent; startDownload then adds no autoplay intent to the
                // download request.
                final PendingIntent autoplayIntent = intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                this.startDownload(key, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("id.norlavan.kacapisuling.AudioCache.action.DELETE")) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                this.deleteItem(key);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * isCurrentFile is true when the broadcast's cache file is the current one. Events for other
     * cache files still update the current map when it already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every branch below needs a non-empty key and acts only when the event is for the
            // current file or the current map already holds the key.
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            if ("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    final String path = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.ItemState.DOWNLOADING);
                    // Adding the key here also counts as pending a download the current map holds
                    // that this service did not start itself.
                    AudioCacheService.this.addPendingDownload(key);
                    // Re-sent under the AudioCache action, so listeners only need to follow this
                    // service's broadcasts.
                    final Intent downloading = new Intent();
                    downloading.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", key);
                    downloading.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloading);
                }
            }
            if ("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                        // The flag marks the item as cached; isCached, deleteItem and
                        // startDownload all test it.
                        AudioCacheService.this.cacheMap.setFlag(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                        // The autoplay intent is sent only when AUTOPLAY is true and the intent is
                        // present; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        boolean activeDownload = false;
                        // Decided before the key is removed below, since isPendingDownload would
                        // be false after the removal.
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                            activeDownload = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the download was counted active.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (activeDownload) {
                            // For example, with two downloads active the first DOWNLOADED leaves 1
                            // and keeps the notification; the second gives 0, which starts a save
                            // of changes and removes the notification.
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the block above has already updated the current map for a key
                    // that it holds.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        final String path = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            final Intent update = new Intent("id.norlavan.kacapisuling.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the download event, AUTOPLAY and AUTOPLAY_INTENT among
                            // them, go with the request together with the explicit file, key and
                            // path.
                            update.putExtras(intent.getExtras());
                            update.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            update.putExtra("id.norlavan.kacapisuling.extra.KEY", key);
                            update.putExtra("id.norlavan.kacapisuling.extra.PATH", path);
                            // Started as a foreground service, as startSaver starts the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // Both byte counts default to 0 when missing and are cast to int for the
                    // progress bar; for example 1,500,000 of 3,000,000 bytes draws a half-full
                    // bar.
                    final long progressBytes = intent.getLongExtra("id.norlavan.kacapisuling.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("id.norlavan.kacapisuling.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        // Only the file name is shown, so "music/a.mp3" gives "a.mp3", and a path
                        // with neither '/' nor '\\' is shown whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            fileName = path.substring(separator + 1);
                        }
                    }
                    final Notification notification = AudioCacheService.this.getDownloadNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // The id matches the one given to startForeground, so this replaces the
                    // download notification.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("id.norlavan.kacapisuling.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // The state changes whenever the key qualifies, but pending and the counter
                    // change only when the event is for the current file or the key is pending.
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.ItemState.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // The state is set to ERROR first; with no error message in the event a plain
                    // error broadcast is sent.
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.ItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("id.norlavan.kacapisuling.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
                        error.addCategory("android.intent.category.DEFAULT");
                        error.putExtra("id.norlavan.kacapisuling.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(error);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Counted the same way as CANCELLED, so a failed download also releases the
                    // foreground notification once it was the last one.
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies whose name equals pendingSaveFile, so a reply for any other save is
     * ignored. Each outcome clears pendingSaveFile and then starts queuedLoadFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR the cache stays
                    // changed and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    final Intent saved = new Intent();
                    saved.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("id.norlavan.kacapisuling.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        // The load waits until the save has finished; loadFile clears
                        // queuedLoadFile when the names match, and the next line clears it in
                        // every case.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // A cancelled save is reported with the same CANCELLED broadcast that a
                    // cancelled load uses.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // A failed save is reported as a plain error broadcast with no message.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either finishes a merge requested by mergeIntoCache or, for the current file, makes
     * the loaded map current. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load act only on the
     * file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current entries into the loaded map, then delete the loaded file
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(AudioCacheService.this.currentFile)) {
                                // If no map is registered under the name, nothing happens and no
                                // LOADED broadcast is sent. Otherwise the loaded map takes the
                                // current entries and becomes current under the current name; for
                                // example, with current "a" holding x and merged "b" holding y,
                                // the map loaded for "b" ends up holding both and is registered as
                                // "a".
                                final AudioCacheMap cacheMap = getCacheMap(fileName);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteListener = AudioCacheService.this.mapListener;
                                        cacheMap.statusListener = AudioCacheService.this.itemStatusListener;
                                        if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = cacheMap;
                                        registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory; the delete result is not checked.
                                    final File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                    final String absolutePath = fileStreamPath.getAbsolutePath();
                                    if (fileStreamPath.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(final boolean deleted) {
                                            }
                                        }).execute(new String[] { absolutePath });
                                    }
                                    // Marked so that mergeIntoCache never asks for this file
                                    // again, and its registry entry is dropped since the map now
                                    // lives under the current name.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && AudioCacheService.audioCacheMaps != null) {
                                        AudioCacheService.audioCacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // The merged entries count as a change, so the next saveIfChanged
                            // writes them to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // Finds the map registered for this name and merges in the entries that
                        // were current while the load ran.
                        AudioCacheService.this.switchToFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedLoadFile)) {
                            AudioCacheService.this.queuedLoadFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                // During a merge a missing file is only marked so mergeIntoCache skips it later;
                // for a plain load of the loading file an error is broadcast and loadingFile is
                // cleared.
                if (intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                // An error during a merge is ignored; only the failed plain load of loadingFile is
                // reported.
                if (!intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Takes the results of SET_DOWNLOADED requests sent by FileDownloaderReceiver for downloads
     * tagged with another cache file. Only a pending key changes the pending set and
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("id.norlavan.kacapisuling.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                    // Autoplay is handled here rather than in the downloader branch, since that
                    // branch only sends it for keys held by the current map or the current file.
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // A pending key is removed and its count released; a key that is not pending
                    // still gets its DOWNLOADED broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                // A cancelled update for a pending key releases its count without any broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                // A failed update for a pending key releases its count; unlike other failures
                // here, no error broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
