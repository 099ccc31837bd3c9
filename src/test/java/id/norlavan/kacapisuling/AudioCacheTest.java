/*
 * Exercises the audio cache under Robolectric against a local HTTP server that serves a fixed
 * 30000-byte file, an HTML page and a slow stream. AudioCacheService is built and started by hand.
 * Robolectric only records the services that code starts, so settle keeps idling every looper and
 * then creates and starts the next recorded service until none is left; this lets downloaders,
 * savers and loaders run to the end. Results are compared through describe, and sometimes against
 * a map loaded back from the saved file. setUp resets the shared statics (the two registry
 * entries, LocalBroadcastManager, java.io.tmpdir), and tearDown stops the server and restores
 * tmpdir.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as its callers drive it: AudioCacheService with the services it starts, run by
 * hand because Robolectric only records started services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * CACHE_FILE is the file the service is set to. OLD_FILE is a second file that only
     * mergeIntoCache reads.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio241887_cache.dat";
    /**
     * Prefix for intent extra keys such as FROM_URI and FILENAME.
     */
    private static final String EXTRA = "id.norlavan.kacapisuling.extra.";

    private final byte[] audio = new byte[30000];
    /**
     * Opens after the slow handler has flushed its first chunk, so the cancel case acts while a
     * download is running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private Application app;
    private String tmpDir;
    private HttpServer server;
    private ExecutorService executor;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder when the app starts.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // The registry and LocalBroadcastManager are statics that outlive a test; receivers of
        // services left running by earlier tests would otherwise take this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears any map other cases registered under these names, so each case starts from the
        // file.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap(OLD_FILE, null);
        for (int i = 0; i < audio.length; ++i) {
            // The cast wraps modulo 256: i = 40 gives 280, stored as 24. The bytes are not all
            // alike, so a misplaced or missing chunk fails assertArrayEquals.
            audio[i] = (byte) (i * 7);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", audio));
        server.createContext("/page.mp3", exchange ->
                respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.createContext("/slow.mp3", exchange -> {
            // 100 chunks, one every 50 ms, unless the client goes away.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring 100 chunks of 1000 bytes as a fixed length means the client is still
            // mid-body when it cancels.
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 100; ++i) {
                    body.write(new byte[1000]);
                    body.flush();
                    slowStarted.countDown();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // A write to a client that went away, or the interrupt from shutdownNow during
                // sleep, ends the slow answer here.
                exchange.close();
            }
        });
        // A cached pool gives each exchange its own thread, so the sleeping slow handler does not
        // hold up other requests. shutdownNow in tearDown interrupts it.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        // controller stays null in cases that never build the cache service.
        if (controller != null) {
            controller.destroy();
        }
        server.stop(0);
        executor.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Builds the cache service, bound as Audio241887's cacheConnection leaves it, and starts it. */
    private void startCacheService(Intent intent) throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        service = controller.get();
        service.setCurrentFile(CACHE_FILE);
        // settle runs whatever setting the file starts, so the map from CACHE_FILE is in place
        // before the start command is handled.
        settle();
        controller.startCommand(0, 1);
    }

    private Intent downloadIntent(String uri) {
        return new Intent("id.norlavan.kacapisuling.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> start(Intent intent) throws Exception {
        // The intent's component names the service class, and Class.forName turns that name into
        // the class buildService needs.
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs every started service and what it starts in turn, until nothing is left to do. */
    private void settle() throws Exception {
        Intent next;
        do {
            // Background loopers are idled before the main one, so results they post to the main
            // thread run in the same pass.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            // Starting a service can record further starts, so the loop goes on until the queue
            // comes back empty.
            if (next != null) {
                start(next);
            }
        } while (next != null);
    }

    private static String describe(AudioCacheMap map, String key) {
        CacheItem item = map.getItem(key);
        // Joining pinned, state, path and progress into one string lets a single assertEquals
        // compare all four.
        return item.pinned + " " + item.state + " " + item.path + " " + item.progress;
    }

    @Test
    public void downloadLandsInTheCacheFolderAndTheCacheFileIsSaved() throws Exception {
        String uri = url("/song.mp3");
        startCacheService(downloadIntent(uri));
        // A download in progress puts the service in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        settle();

        String path = service.getItemPath(uri);
        // The file lands in cacheDir/audio_cache under the URL's file name.
        assertEquals(new File(app.getCacheDir(), "audio_cache/song.mp3").getAbsolutePath(), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A fresh map loaded from disk has to describe the item the same way as the one in memory,
        // which shows the file was written after the download.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app.getFileStreamPath(CACHE_FILE));
        assertEquals(describe(service.cacheMap, uri), describe(saved, uri));
        // Asking again finds it in the cache and starts no download, so nothing goes foreground.
        assertTrue(service.download(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String uri = url("/page.mp3");
        startCacheService(downloadIntent(uri));
        settle();

        // A text/html content type gives ERROR, and no file is left behind.
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        startCacheService(downloadIntent(uri));
        // The downloader is started by hand and not settled, so it is still running while the
        // server streams.
        ServiceController<? extends Service> downloader = start(shadowOf(app).getNextStartedService());
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Lets state updates the downloader posted to the main thread land before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemState.DOWNLOADING, service.getItem(uri).state);

        service.cancelDownload(uri);
        // The running downloader gets the CANCEL, as Android hands it to the live service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        settle();

        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteOfAFileAlreadyGoneResetsTheItem() throws Exception {
        String uri = url("/gone.mp3");
        startCacheService(new Intent("id.norlavan.kacapisuling.AudioCache.action.START"));
        // The item is made pinned and DOWNLOADED with a path to a file that is never created.
        service.setItemFlag(uri, true);
        service.cacheMap.setPath(uri, new File(app.getCacheDir(), "audio_cache/gone.mp3").getPath());
        service.setItemState(uri, CacheItem.ItemState.DOWNLOADED);

        controller.withIntent(new Intent("id.norlavan.kacapisuling.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);

        assertFalse(service.isCached(uri));
        // A missing file sends the item back to READY, not to ERROR.
        assertEquals(CacheItem.ItemState.READY, service.getItem(uri).state);
    }

    @Test
    public void theFirstCacheFileTakesInTheEntriesAlreadyInMemory() throws Exception {
        String a = "http://example.com/a.mp3";
        String b = "http://example.com/b.mp3";
        AudioCacheMap onDisk = new AudioCacheMap(null);
        onDisk.setState(a, CacheItem.ItemState.NONE);
        // The file on disk holds only a; b is put into memory before any file is set.
        onDisk.save(app.getFileStreamPath(CACHE_FILE));
        // Built with no intent and not started, so no cache file is set yet.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setItemState(b, CacheItem.ItemState.QUEUED);

        service.setCurrentFile(CACHE_FILE);
        settle();

        assertTrue(service.cacheMap.contains(a));
        // After the file is set, a comes from disk and b keeps its in-memory QUEUED state.
        assertEquals(CacheItem.ItemState.QUEUED, service.getItem(b).state);
    }

    @Test
    public void saveThenLoadGivesBackTheSameMap() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag("http://example.com/a.mp3", true);
        map.setPath("http://example.com/a.mp3", "/cache/audio_cache/a.mp3");
        map.setState("http://example.com/a.mp3", CacheItem.ItemState.DOWNLOADED);
        map.setProgress("http://example.com/a.mp3", 100);
        map.setState("http://example.com/b.mp3", CacheItem.ItemState.QUEUED);
        map.setProgress("http://example.com/b.mp3", 30);
        // Registering the map under saved.dat lets the saver find it. It is unregistered
        // afterwards, so the loader has to read the file.
        AudioCacheService.registerCacheMap("saved.dat", map);
        start(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        settle();
        AudioCacheService.registerCacheMap("saved.dat", null);

        start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        settle();

        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        // A different instance shows the map came back from disk and not from the registry.
        assertNotSame(map, loaded);
        assertEquals(describe(map, "http://example.com/a.mp3"), describe(loaded, "http://example.com/a.mp3"));
        assertEquals(describe(map, "http://example.com/b.mp3"), describe(loaded, "http://example.com/b.mp3"));
        assertFalse(loaded.contains("http://example.com/c.mp3"));
    }

    @Test
    public void mergeIntoCacheTakesInAnotherFilesItems() throws Exception {
        String a = "http://example.com/a.mp3";
        String b = "http://example.com/b.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag(a, true);
        old.setPath(a, "/cache/audio_cache/a.mp3");
        old.setState(a, CacheItem.ItemState.DOWNLOADED);
        // In the old file b is only NONE, while the current map has it DOWNLOADED.
        old.setState(b, CacheItem.ItemState.NONE);
        old.save(app.getFileStreamPath(OLD_FILE));
        startCacheService(new Intent("id.norlavan.kacapisuling.AudioCache.action.START"));
        service.setItemFlag(b, true);
        service.cacheMap.setPath(b, "/cache/audio_cache/b.mp3");
        service.setItemState(b, CacheItem.ItemState.DOWNLOADED);

        service.mergeIntoCache(OLD_FILE);
        settle();

        assertTrue(service.isCached(a));
        assertEquals("/cache/audio_cache/a.mp3", service.getItemPath(a));
        assertTrue(service.isCached(b));
        assertEquals("/cache/audio_cache/b.mp3", service.getItemPath(b));
        // The merge did not overwrite b's DOWNLOADED state with the old file's NONE.
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(b).state);
        // The old file counts as merged: asking again starts nothing.
        service.mergeIntoCache(OLD_FILE);
        // Null means the second merge recorded no started service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
