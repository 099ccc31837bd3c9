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

public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads that hold the foreground notification. When it drops to zero the cache is
     * saved if changed and the notification is removed. It is clamped at zero so surplus finish
     * reports never push it negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. The set is null rather than empty once drained, so every reader
     * checks for null first. startDownload returns early for a key already here.
     */
    private Set<String> pendingDownloads;
    /**
     * Static so a map can be fetched by file name through getCacheMap without a reference to this
     * service. The saver and loader intents carry only the file name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * The cache counts as changed while lastChangeTime is greater than lastSaveTime. Both come
     * from currentTimeMillis, so a change and a save in the same millisecond count as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the file a save is in flight for, or "" when none. startSaver drops a second save of
     * the same file until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String pendingSaveFile;
    /**
     * Holds the file being loaded, or "" when idle. loadFile ignores repeat requests for it until
     * a loader result clears it.
     */
    private String loadingFile;
    /**
     * A load to start once the pending save reports back. It is cleared when that load starts.
     */
    private String queuedLoadFile;
    private String currentFile;
    LocalBroadcastManager localBroadcastManager;
    AudioCacheMap cacheMap;
    private AudioCacheApi.ItemStatusListener listener;
    private AudioCacheMap.MapDeleteListener mapListener;
    private AudioCacheApi.ItemStatusListener itemStatusListener;

    /**
     * Maps a file name to its cache map; a null map removes the entry. Null or empty names are
     * ignored. The concurrent map is created on first use.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap)
    {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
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
     * Returns null for a null or empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if ((key != null) && (key.length() > 0) && (AudioCacheService.audioCacheMaps != null)) {
            return AudioCacheService.audioCacheMaps.get(key);
        }
        return null;
    }

    private void saveIfChanged() {
        if (this.isCacheChanged()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Stores "notfound_<name>" in private preferences, mode 0 being MODE_PRIVATE. apply writes it
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String s) {
        if (s != null) {
            if (s.length() > 0) {
                final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor edit = sharedPreferences.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + s, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Skipped for an empty name, a null map, or a file whose save is still in flight.
     */
    private void startSaver(final String s, final AudioCacheMap audioCacheMap) {
        if ((s != null) && (s.length() > 0) && (audioCacheMap != null) && (!s.equals(this.pendingSaveFile))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts because the intent below carries only the file
            // name.
            registerCacheMap(s, audioCacheMap);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", s);
            this.pendingSaveFile = s;
            // A service started this way must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastCancelled(final String s) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts go through LocalBroadcastManager and reach only receivers in this process.
     */
    final void broadcastLoaded(final String s) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.ERROR_MESSAGE", s2);
        intent.putExtra("id.norlavan.kacapisuling.extra.FILE", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the file that was removed.
     */
    final void broadcastDeleted(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", s);
        intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", s);
        intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the map already registered for this file and moves both listeners onto it. When b is
     * true and a different map is current, its entries are merged into the reused one. With no
     * registered map, a fresh one (holding the current entries when b is true) is registered
     * before loadFile starts. That is why the LOADED handler's own switchToFile call finds a map
     * for the name instead of creating a second one and loading again.
     */
    private void switchToFile(final String currentFile, final boolean b) {
        final AudioCacheMap cacheMap = getCacheMap(currentFile);
        if (cacheMap == null) {
            final AudioCacheMap fresh = new AudioCacheMap(this.mapListener);
            if (b && this.cacheMap != null) {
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
            if (b && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFile = currentFile;
    }

    private boolean isCacheChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same notification on the "audio_cache"
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCache(final String s) {
        this.startSaver(s, this.cacheMap);
    }

    /**
     * The set is created lazily; a key added twice is stored once.
     */
    private void addPendingDownload(final String e) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(e);
    }

    final boolean isPendingDownload(final String s) {
        return this.pendingDownloads != null && (s != null && this.pendingDownloads.contains(s));
    }

    /**
     * A repeated request for the file already loading is ignored. loadingFile is cleared by the
     * loader's result broadcasts.
     */
    final void loadFile(final String s) {
        if ((s != null) && (s.length() > 0)) {
            if (s.equals(this.loadingFile)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", s);
            this.loadingFile = s;
            this.startService(intent);
            if (s.equals(this.queuedLoadFile)) {
                this.queuedLoadFile = "";
            }
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false with no map, an empty key, or no network. When b is true the cached copy is
     * ignored. b2 is passed on as AUTOPLAY.
     */
    @Override
    public final boolean startDownload(final String s, final boolean b, final boolean b2, final PendingIntent pendingIntent) {
        if (this.isPendingDownload(s)) {
            return true;
        }
        if (this.cacheMap != null && (s != null && s.length() > 0)) {
            if (!b && this.cacheMap.isCached(s)) {
                final String path = this.cacheMap.getPath(s);
                // The cached flag alone is not enough; the file must still exist. Otherwise the
                // request falls through to a fresh download.
                if (new File(path).exists()) {
                    this.cacheMap.setState(s, CacheItem.ItemState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", s);
                    intent.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                // The foreground notification is posted once a download is to start, with empty
                // text until the first PROGRESS broadcast fills it in.
                final Notification build = this.getDownloadNotificationBuilder().setContentText("").build();
                ++this.activeDownloads;
                // The id is the same one passed to notify for progress, so those updates replace
                // this notification.
                this.startForeground(R.id.audio_download_notification, build);
                this.cacheMap.setState(s, CacheItem.ItemState.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new path is stored first so that TO_PATH is read back from the map.
                final String createPath = this.cacheMap.createPath(s);
                this.cacheMap.setPath(s, createPath);
                final Intent intent2 = new Intent(this, FileDownloader.class);
                intent2.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", s);
                intent2.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", this.cacheMap.getPath(s));
                intent2.putExtra("id.norlavan.kacapisuling.extra.ACCEPT_HEADER", "audio/*");
                intent2.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", b2);
                // Records which cache file was current when the download started.
                // FileDownloaderReceiver compares this value with currentFile to decide whether to
                // update the map in memory or hand the result to AudioCacheUpdater.
                intent2.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent2.putExtra("id.norlavan.kacapisuling.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent2.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent2.putExtra("id.norlavan.kacapisuling.extra.OVERWRITE", false);
                // A response of type text/html is refused rather than stored as audio.
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent2.putStringArrayListExtra("id.norlavan.kacapisuling.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent2);
                // The DOWNLOADING broadcast adds the key again; the set ignores the duplicate.
                this.addPendingDownload(s);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteItem(final String fileName) {
        if ((this.cacheMap == null) || (fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        if (!NetworkChecker.isDeleteAllowed()) {
            return false;
        }
        if (!this.cacheMap.isCached(fileName)) {
            return false;
        }
        final String path = this.cacheMap.getPath(fileName);
        if ((path == null) || (path.length() <= 0)) {
            // An empty path returns true without changing the item.
            return true;
        }
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(final boolean b) {
                    if (b) {
                        // The flag and state change only after the file is actually deleted.
                        AudioCacheService.this.cacheMap.setFlag(fileName, false);
                        AudioCacheService.this.cacheMap.setState(fileName, CacheItem.ItemState.READY);
                        AudioCacheService.this.broadcastDeleted(fileName, path);
                    }
                    else {
                        AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[] { path });
            return true;
        }
        // The file is already gone, so the item is reset directly without a broadcast.
        this.cacheMap.setFlag(fileName, false);
        this.cacheMap.setState(fileName, CacheItem.ItemState.READY);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the downloader's
     * CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(final String s) {
        if ((this.cacheMap != null) && (s != null) && (s.length() > 0)) {
            final CacheItem.ItemState state = this.cacheMap.getState(s);
            if ((state == CacheItem.ItemState.QUEUED) || (state == CacheItem.ItemState.DOWNLOADING)) {
                final Intent intent = new Intent("id.norlavan.kacapisuling.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", s);
                intent.putExtra("id.norlavan.kacapisuling.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    @Override
    public final boolean download(final String s) {
        return this.startDownload(s, false, false, null);
    }

    @Override
    public final void setItemState(final String s, final CacheItem.ItemState itemState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(s, itemState);
        }
    }

    @Override
    public final void setDownloadProgress(final String s, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(s, progress);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getItem(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(s);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String s) {
        return this.cacheMap != null && this.cacheMap.contains(s);
    }

    @Override
    public final boolean isCached(final String s) {
        return this.cacheMap != null && this.cacheMap.isCached(s);
    }

    /**
     * Returns "" when there is no map.
     */
    @Override
    public final String getItemPath(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(s);
        }
        return "";
    }

    @Override
    public final void setItemFlag(final String s, final boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(s, flag);
        }
    }

    /**
     * currentFile must not be null, and an empty name is ignored. If no file was chosen yet, the
     * in-memory map is merged into the new file's map. Otherwise the old map is saved under its
     * old name and the switch happens without merging. With no map at all, it switches without
     * saving.
     */
    @Override
    public final void setCurrentFile(final String currentFile) {
        if (currentFile.length() > 0) {
            if (this.cacheMap != null) {
                if (currentFile.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchToFile(currentFile, true);
                    return;
                }
                // The old map stays registered under its name, so switching back later reuses it
                // instead of loading the file again.
                registerCacheMap(this.currentFile, this.cacheMap);
                this.saveCache(this.currentFile);
            }
            this.switchToFile(currentFile, false);
        }
    }

    /**
     * s must not be null. Asks the loader to fold file s into the current cache and delete it.
     * Skipped for the current file or a file already marked not found.
     */
    @Override
    public final void mergeIntoCache(final String s) {
        if (s.length() > 0) {
            boolean b = false;
            if (s.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    b = sharedPreferences.getBoolean("notfound_" + s, false);
                }
            }
            if (b || s.equals(this.currentFile)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.norlavan.kacapisuling.extra.FILENAME", s);
            intent.putExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }
    
    /**
     * currentFile and queuedLoadFile start as "" so equals and length checks never see null. The
     * map created here gets its status listener in onCreate.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.queuedLoadFile = "";
        this.mapListener = new AudioCacheMap.MapDeleteListener() {
            @Override
            public final void onDelete(final String s, final String s2, final boolean b) {
                if (b) {
                    AudioCacheService.this.broadcastDeleted(s, s2);
                }
                else {
                    AudioCacheService.this.broadcastErrorMessage(s, AudioCacheService.this.getString(R.string.unable_to_delete_file, s2));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(this.mapListener);
        this.itemStatusListener = new ItemStatusListener() {
            @Override
            public final void onItemStateChanged(final String s, final CacheItem.ItemState itemState) {
                // Every state change marks the cache as changed, so the next saveIfChanged writes
                // it.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                final Intent intent = new Intent();
                intent.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("id.norlavan.kacapisuling.extra.STATUS", itemState.name());
                intent.putExtra("id.norlavan.kacapisuling.extra.FILE", s);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onItemStateChanged(s, itemState);
                }
            }
            
        };
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Channels exist only from API 26. Importance 2 is IMPORTANCE_LOW, so no sound, and -1 is
        // VISIBILITY_SECRET, which hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the EMPTY sentinel with a real map, then attaches the status listener, which
        // the constructor's map lacks.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.itemStatusListener;
        // Each receiver registered here is unregistered in onDestroy.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("id.norlavan.kacapisuling.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // A newly registered saver receiver starts with no save in flight.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // A newly registered loader receiver starts with no load in flight.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * The receivers are unregistered first so no late broadcast touches the map while it is
     * released. pendingSaveFile is cleared along the way, so the final saveIfChanged is not
     * dropped as a duplicate of an earlier save. startSaver registers the map statically, so the
     * saver can still look it up by name after cacheMap is set to null here.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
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
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Expects a non-null intent with an action. The return value 2 is START_NOT_STICKY, so the
     * service is not recreated after being killed. SET_ITEM is accepted and ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        final String action = intent.getAction();
        if (action.equals("id.norlavan.kacapisuling.AudioCache.action.START")) {
            // Used only to bring the service up.
            return 2;
        }
        if (action.equals("id.norlavan.kacapisuling.AudioCache.action.SAVE_CACHE")) {
            String currentFile = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
            // An empty FILENAME falls back to the current file.
            if ((currentFile == null || currentFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                currentFile = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed.
            if (!intent.getBooleanExtra("id.norlavan.kacapisuling.extra.ONLY_IF_CHANGED", false) || this.isCacheChanged()) {
                this.saveCache(currentFile);
            }
        }
        else if (action.equals("id.norlavan.kacapisuling.AudioCache.action.LOAD_CACHE")) {
            String currentFile = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
            if ((currentFile == null || currentFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                currentFile = this.currentFile;
            }
            this.loadFile(currentFile);
        }
        else if (!action.equals("id.norlavan.kacapisuling.AudioCache.action.SET_ITEM")) {
            if (action.equals("id.norlavan.kacapisuling.AudioCache.action.DOWNLOAD")) {
                final String stringExtra = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                final boolean booleanExtra = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.OVERWRITE", false);
                final boolean booleanExtra2 = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                final PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                this.startDownload(stringExtra, booleanExtra, booleanExtra2, autoplayIntent);
            }
            else if (action.equals("id.norlavan.kacapisuling.AudioCache.action.DELETE")) {
                final String stringExtra2 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                this.deleteItem(stringExtra2);
            }
        }
        return 2;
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
     * b is true when the broadcast's cache file is the current one. Events for other cache files
     * still update the current map when it already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String stringExtra = intent.getStringExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME");
            final boolean b = stringExtra != null && stringExtra.equals(AudioCacheService.this.currentFile);
            if ("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && (b || AudioCacheService.this.cacheMap.contains(stringExtra2))) {
                    final String stringExtra3 = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(stringExtra2, CacheItem.ItemState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(stringExtra2);
                    final Intent intent2 = new Intent();
                    intent2.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", stringExtra2);
                    intent2.putExtra("id.norlavan.kacapisuling.extra.TO_PATH", stringExtra3);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("id.norlavan.kacapisuling.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    // A key that is in the current map but belongs to another cache file goes
                    // through this block and also through the updater hand-off below.
                    if (b || AudioCacheService.this.cacheMap.contains(stringExtra4)) {
                        final String stringExtra5 = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setFlag(stringExtra4, true);
                        AudioCacheService.this.cacheMap.setState(stringExtra4, CacheItem.ItemState.DOWNLOADED);
                        final boolean booleanExtra = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                        if (booleanExtra) {
                            final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // If the autoplay target is gone, the download still counts as
                                // complete.
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Records whether this download counted toward activeDownloads before its
                        // key is removed from the pending set.
                        boolean activeDownload = false;
                        if (b || AudioCacheService.this.isPendingDownload(stringExtra4)) {
                            activeDownload = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (activeDownload) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!b) {
                        // The download belongs to another cache file; let the updater record it there
                        final String stringExtra6 = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                        // The hand-off needs all three of cache file name, key and path to be
                        // non-empty. Otherwise the result is not recorded anywhere.
                        if (stringExtra != null && stringExtra.length() > 0 && stringExtra4 != null && stringExtra4.length() > 0 && stringExtra6 != null && stringExtra6.length() > 0) {
                            final Intent intent3 = new Intent("id.norlavan.kacapisuling.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All extras are copied, so the updater also receives AUTOPLAY and
                            // AUTOPLAY_INTENT.
                            intent3.putExtras(intent.getExtras());
                            intent3.putExtra("id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME", stringExtra);
                            intent3.putExtra("id.norlavan.kacapisuling.extra.KEY", stringExtra4);
                            intent3.putExtra("id.norlavan.kacapisuling.extra.PATH", stringExtra6);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                        }
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra7 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && (b || AudioCacheService.this.cacheMap.contains(stringExtra7))) {
                    final long longExtra = intent.getLongExtra("id.norlavan.kacapisuling.extra.PROGRESS_BYTES", 0L);
                    final long longExtra2 = intent.getLongExtra("id.norlavan.kacapisuling.extra.TOTAL_BYTES", 0L);
                    final String stringExtra8 = intent.getStringExtra("id.norlavan.kacapisuling.extra.TO_PATH");
                    String substring = "";
                    if (stringExtra8 != null) {
                        substring = stringExtra8;
                        // 47 is '/' and 92 is '\\'. Only the file name is shown, so "music/a.mp3"
                        // gives "a.mp3", and a path with neither separator is shown whole.
                        int n = stringExtra8.lastIndexOf(47);
                        if (n < 0) {
                            n = stringExtra8.lastIndexOf(92);
                        }
                        if (n >= 0) {
                            substring = stringExtra8.substring(n + 1);
                        }
                    }
                    final Notification build = AudioCacheService.this.getDownloadNotificationBuilder().setContentText(substring).setProgress((int)longExtra2, (int)longExtra, false).build();
                    // Same id as startForeground, so this updates the foreground notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
                }
            }
            else if ("id.norlavan.kacapisuling.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra9 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && (b || AudioCacheService.this.cacheMap.contains(stringExtra9))) {
                    // State is always set. The counter is settled only for downloads counted here.
                    AudioCacheService.this.cacheMap.setState(stringExtra9, CacheItem.ItemState.CANCELLED);
                    if (b || AudioCacheService.this.isPendingDownload(stringExtra9)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra9);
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
                final String stringExtra10 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FROM_URI");
                if (stringExtra10 != null && stringExtra10.length() > 0 && (b || AudioCacheService.this.cacheMap.contains(stringExtra10))) {
                    AudioCacheService.this.cacheMap.setState(stringExtra10, CacheItem.ItemState.ERROR);
                    final String stringExtra11 = intent.getStringExtra("id.norlavan.kacapisuling.extra.ERROR_MESSAGE");
                    if (stringExtra11 != null && stringExtra11.length() > 0) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.ERROR");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The error message travels in the FILE extra; broadcastError sends an
                        // empty FILE instead.
                        intent4.putExtra("id.norlavan.kacapisuling.extra.FILE", stringExtra11);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent4);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (b || AudioCacheService.this.isPendingDownload(stringExtra10)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra10);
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
     * Ignores results that do not name the save in flight. Every matching result clears it and
     * starts any queued load. Only SAVED moves lastSaveTime, so after a cancel or an error the
     * cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Marks the cache clean, so isCacheChanged stays false until the next state
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    final Intent intent2 = new Intent();
                    intent2.setAction("id.norlavan.kacapisuling.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("id.norlavan.kacapisuling.extra.FILENAME", stringExtra);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.pendingSaveFile)) {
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
     * Handles loader results. With MERGE_AND_DELETE the loaded file is folded into the current
     * cache and removed. Without it, only a load of the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current entries into the loaded map, then delete the loaded file
                        boolean b = false;
                        if (stringExtra != null && stringExtra.length() > 0) {
                            if (!stringExtra.equals(AudioCacheService.this.currentFile)) {
                                // Nothing happens unless a map is registered under this name, and
                                // then no LOADED broadcast is sent.
                                final AudioCacheMap cacheMap = getCacheMap(stringExtra);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteListener = AudioCacheService.this.mapListener;
                                        cacheMap.statusListener = AudioCacheService.this.itemStatusListener;
                                        if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                        // The loaded map takes over as the current map and is
                                        // registered under the current file's name.
                                        AudioCacheService.this.cacheMap = cacheMap;
                                        registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                    }
                                    final File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                                    final String absolutePath = fileStreamPath.getAbsolutePath();
                                    if (fileStreamPath.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(final boolean deleted) {
                                            }
                                        }).execute(new String[] { absolutePath });
                                    }
                                    // Marked not found so a later mergeIntoCache for this name is
                                    // skipped.
                                    markNotFound(AudioCacheService.this, stringExtra);
                                    if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.audioCacheMaps != null) {
                                        AudioCacheService.audioCacheMaps.remove(stringExtra);
                                    }
                                    b = true;
                                }
                            }
                        }
                        if (b) {
                            // Marks the merged result as changed so the next saveIfChanged writes
                            // it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(stringExtra);
                        }
                    }
                    else if (stringExtra.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchToFile(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.queuedLoadFile)) {
                            AudioCacheService.this.queuedLoadFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(stringExtra);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                // A missing file during a merge only records the not-found flag and sends no error
                // broadcast.
                if (intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, stringExtra3);
                }
                else if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("id.norlavan.kacapisuling.extra.FILENAME");
                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra("id.norlavan.kacapisuling.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads handed off because they belonged to
     * another cache file. Only keys still pending here settle activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    final String stringExtra2 = intent.getStringExtra("id.norlavan.kacapisuling.extra.PATH");
                    final boolean booleanExtra = intent.getBooleanExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                    if (booleanExtra) {
                        final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(stringExtra)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        // This key was not counted here, so the download is only announced.
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                    }
                }
            }
            else if ("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isPendingDownload(stringExtra3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra3);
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
                final String stringExtra4 = intent.getStringExtra("id.norlavan.kacapisuling.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && AudioCacheService.this.isPendingDownload(stringExtra4)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra4);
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
