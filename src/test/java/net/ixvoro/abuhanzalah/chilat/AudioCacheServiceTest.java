/*
 * Checks AudioCacheService against a local HTTP server: a download is cached, a repeat request is
 * answered from the cache, and a delete removes the file. An HTML answer becomes an error, and a
 * saved index loads back. Each command goes straight to onStartCommand. The sub-service it starts
 * is then built and run by hand, and the test polls for the broadcast that reports the outcome.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action and extra name the cache service reads or sends.
     */
    private static final String P = "net.ixvoro.abuhanzalah.chilat";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before the service is created at the end of setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // Audio bodies echo the request's Accept header, so the cached file's contents show
            // which Accept value the downloader sent.
            byte[] body = (html ? "<html></html>" : "ID3 audio " + exchange.getRequestHeaders().getFirst("Accept")).getBytes();
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly, so the command is handled on the test thread before this
        // returns; the flags are 0 and the start id is 1.
        service.onStartCommand(new Intent(P + ".AudioCache.action." + action).putExtra(P + ".extra." + extra, value), 0, 1);
    }

    /** Runs the sub-service the cache service just started, waits for its worker, delivers its broadcasts. */
    private void runNext(Class<? extends Service> type) throws InterruptedException {
        // Takes the next start request the cache service queued and asserts it targets the
        // expected sub-service before running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms, about 5 s, until the sub-service has stopped itself,
        // since its work runs off the test thread.
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }

    private Intent awaitBroadcast(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Idles the main looper each round so that broadcasts posted by worker threads are
            // recorded before the search.
            ShadowLooper.idleMainLooper();
            // Searches every broadcast sent so far, so one sent earlier in the same test still
            // matches; savedIndexLoadsBack clears them before waiting for a second LOADED.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().equals(P + ".AudioCache.broadcast." + name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    @Test
    public void downloadIsCachedThenDeleted() throws Exception {
        String uri = base + "track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        String path = service.getPath(uri);
        assertEquals(path, downloaded.getStringExtra(P + ".extra.TO_PATH"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).getState());
        assertEquals("ID3 audio audio/*", new String(Files.readAllBytes(new File(path).toPath())));

        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + ".extra.TO_PATH"));
        // A URI already cached is answered at once, and no downloader is started.
        assertNull(shadowOf(app).getNextStartedService());

        start("DELETE", "FROM_URI", uri);
        assertEquals(uri, awaitBroadcast("DELETED").getStringExtra(P + ".extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        String uri = base + "page.html";
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        // The text/html content type makes the download fail, and the ERROR broadcast names the
        // URI in its FILE extra.
        assertEquals(uri, awaitBroadcast("ERROR").getStringExtra(P + ".extra.FILE"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // No file is left behind at the path the URI would have been cached under.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheLoader.class);
        awaitBroadcast("LOADED");
        // The entry is given a local name, a cached flag and a status, so that all three can be
        // checked after the round trip.
        service.setLocalName("http://host/a.mp3", "a");
        service.setCached("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", CacheState.DOWNLOADED);

        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheSaver.class);
        awaitBroadcast("SAVED");
        // Swapping in an empty map means the entry can only come back by reading the saved file.
        service.cache = new AudioCacheMap();
        // Cleared so that the earlier LOADED broadcast cannot satisfy the wait for the second
        // load.
        shadowOf(app).clearBroadcastIntents();
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheLoader.class);
        awaitBroadcast("LOADED");
        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(CacheState.DOWNLOADED, service.getStatus("http://host/a.mp3"));
        // A cached path is the cache directory joined with the entry's local name.
        assertEquals(service.getCacheDirectory() + "/a", service.getPath("http://host/a.mp3"));
    }
}
