package id.norlavan.kacapisuling;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks by key (the track's uri). The methods are synchronized because the saver, the
 * updater and the screen's sync task use a map off the main thread. The listeners are called
 * outside the lock.
 */
class AudioCacheMap {

    interface MapDeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.ItemStatusListener statusListener;
    public MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder downloads go to: "audio_cache" in the app's cache folder. No Context reaches the
     * map, so it reads java.io.tmpdir, which Android sets to the app's cache folder when the app
     * starts.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() that neither exists nor belongs to another item, named after the
     * uri's last segment: "song.mp3", then "song-1.mp3" and so on.
     */
    synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        String ending = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            ending = name.substring(dot);
            name = name.substring(0, dot);
        }
        File file = new File(getDirectory(), name + ending);
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); ++n) {
            file = new File(getDirectory(), name + "-" + n + ending);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() for a key the map does not hold.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * "" for a key the map does not hold.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized CacheItem.ItemState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    /** The setters add the item when the map does not hold the key yet. */
    synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    synchronized void setFlag(String key, boolean flag) {
        itemFor(key).pinned = flag;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Tells statusListener when the state really changes.
     */
    void setState(String key, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = (item.state != state);
            item.state = state;
        }
        AudioCacheApi.ItemStatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onItemStateChanged(key, state);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's items this one lacks. For a key both hold, the other map's item wins
     * when it is downloaded (flag set); a different file this map had downloaded for the key is
     * then deleted, and deleteListener told of the result.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        final List<String> replacedKeys = new ArrayList<String>();
        final List<String> replacedPaths = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem otherItem = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    items.put(entry.getKey(), otherItem);
                } else if (otherItem.pinned) {
                    if (item.pinned && (item.path.length() > 0) && !item.path.equals(otherItem.path)) {
                        replacedKeys.add(entry.getKey());
                        replacedPaths.add(item.path);
                    }
                    items.put(entry.getKey(), otherItem);
                }
            }
        }
        for (int i = 0; i < replacedKeys.size(); ++i) {
            final String key = replacedKeys.get(i);
            final String path = replacedPaths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Adds the items stored in the file, a JSON object of items by key.
     */
    void load(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        synchronized (this) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject stored = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.ItemState.valueOf(stored.getString("state"));
                item.path = stored.getString("path");
                item.progress = stored.getInt("progress");
                item.pinned = stored.getBoolean("pinned");
                items.put(key, item);
            }
        }
    }

    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject stored = new JSONObject();
                stored.put("state", item.state.name());
                stored.put("path", item.path);
                stored.put("progress", item.progress);
                stored.put("pinned", item.pinned);
                json.put(entry.getKey(), stored);
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
