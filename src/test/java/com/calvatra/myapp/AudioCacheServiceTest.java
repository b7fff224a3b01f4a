/*
 * Robolectric tests that drive AudioCacheService through its commands and public methods and check
 * the local broadcasts it sends. A local HttpServer serves the same 20000-byte body for every path
 * and records each requested path. On paths starting with /slow it sends 100 bytes and then waits
 * on a latch, so a test can catch a download midway. One receiver collects every broadcast with
 * the AudioCache prefix into a list, and await idles the main looper while polling that list.
 */
package com.calvatra.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.example.myapp.AudioCache.broadcast.";
    private static final byte[] SOUND = new byte[20000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Written from the server's handler threads and read from the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> requested = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Holds /slow responses after their first 100 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private Host host;
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // Only .html paths are served as text/html, which the unacceptable-type test relies
            // on; every other path is audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // Declares the full length even for slow paths, so the total is known while the body
            // is still held back.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush pushes the first 100 bytes out before a /slow wait, so the client has
                // data to read while the rest is held.
                out.write(SOUND, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most five seconds, so a test that never releases the latch does not
                    // hang the server.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(SOUND, 100, SOUND.length - 100);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Makes the body not all zeros, so assertArrayEquals checks real content and not only a
        // zero-filled file of the right length.
        SOUND[7] = 42;

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + name);
        }
        // Listed so that broadcasts carrying CATEGORY_DEFAULT, as FileDownloader's do, still match
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        host = new Host();
        service = host.cacheService;
    }

    /** The services stay registered with the process-wide LocalBroadcastManager until destroyed. */
    private AudioCacheService newService() {
        // create runs onCreate, but onStartCommand is left to each test.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Releasing the latch after the services are gone lets any held /slow handler finish
        // before the server stops.
        host.shutDown();
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
    }

    private void command(String action, String extra, String value) {
        // Delivers the command straight to onStartCommand with startId 1, bypassing startService,
        // and then calls deliver.
        service.onStartCommand(new Intent("com.example.myapp.AudioCache.action." + action)
                .putExtra("com.example.myapp.extra." + extra, value), 0, 1);
        deliver();
    }

    private void deliver() {
        host.deliver();
    }

    /** Idles the main looper until a broadcast of that name arrives, as a file task finishes. */
    private Intent await(String name) throws InterruptedException {
        // Polls for up to 200 rounds of idle plus a 10 ms sleep, about two seconds, before
        // failing. It scans the whole list, so an older broadcast of the same name also satisfies
        // it, which is why tests clear broadcasts before waiting for a repeat.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PREFIX + name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra("com.example.myapp.extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCacheOnceAndAnswersFromItAfter() throws Exception {
        String url = base + "sounds/bell.wav";
        command("DOWNLOAD", "FROM_URI", url);

        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra("com.example.myapp.extra.TO_PATH");
        assertEquals(url, downloaded.getStringExtra("com.example.myapp.extra.FROM_URI"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getExternalFilesDir("Music").getAbsolutePath()));
        // Only STATUS_CHANGE broadcasts are counted, in arrival order, and none may repeat.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isFileCached(url));

        command("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra("com.example.myapp.extra.TO_PATH"));
        // A cache hit starts no downloader service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", "FROM_URI", url);
        assertEquals(path, await("DELETED").getStringExtra("com.example.myapp.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(url));
    }

    @Test
    public void refusesOfflineAndAnUnacceptableMimeType() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, download returns false and starts nothing.
        assertFalse(service.download(base + "sounds/bell.wav", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());

        // Restores a connected Wi-Fi network, so the next download is attempted.
        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        String page = base + "page.html";
        command("DOWNLOAD", "FROM_URI", page);
        Intent error = await("ERROR");
        // The error text names the rejected content type, which is served only for the .html path.
        assertTrue(error.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra("com.example.myapp.extra.FILE"));
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(page).status);
        // No file is left at the path the cache assigned to the rejected URL.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelsADownloadUnderWay() throws Exception {
        String url = base + "slow.wav";
        assertTrue(service.download(url, false, false, null));
        Intent request = shadowOf(app).getNextStartedService();
        // The FileDownloader is built by hand from the started intent, and its onHandleIntent runs
        // on a separate thread so the main looper stays free for await.
        host.runningDownloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> host.runningDownloader.onHandleIntent(request));
        worker.start();
        // Waits until the downloader has begun this request; the server will hold the body back
        // after 100 bytes.
        await("DOWNLOADING");

        service.cancelDownload(url);
        deliver();
        // Releasing the body lets the blocked read return, so the read loop sees the cancel before
        // its next read, deletes the partial file and ends.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isFileCached(url));
    }

    @Test
    public void aCancelledQueuedDownloadIsNeverRequested() throws Exception {
        String queued = base + "sounds/queued.wav";
        assertTrue(service.download(base + "slow.wav", false, false, null));
        assertTrue(service.download(queued, false, false, null));
        // One downloader takes both requests through its own queue, as the system hands them on.
        host.runningDownloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Both requests go through onStartCommand in order, so the slow one runs first and the
        // second waits in the downloader's queue.
        host.runningDownloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        host.runningDownloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await("DOWNLOADING");

        // The queued URI is not the one being downloaded, so the cancel is remembered and applied
        // when that URI's turn comes.
        service.cancelDownload(queued);
        deliver();
        release.countDown();
        await("DOWNLOADED");
        // Polls for up to 200 rounds for the queued item's CANCELLED status, which comes after the
        // slow download's DOWNLOADED.
        for (int i = 0; i < 200 && service.getItem(queued).status != CacheItem.DownloadStatus.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getItem(queued).status);
        // Only the slow path reached the server, so the cancelled request never made a connection.
        assertEquals(List.of("/slow.wav"), requested);
        assertFalse(new File(service.getFilePath(queued)).exists());
    }

    @Test
    public void savesItsCacheFileAndLoadsItBackInANewService() throws Exception {
        String url = base + "sounds/horn.wav";
        // Selects the cache file before any download, so the download below is recorded in it.
        service.selectFile("saved.cache");
        deliver();
        command("DOWNLOAD", "FROM_URI", url);
        // The last download finished, so the changed cache was saved.
        assertEquals("saved.cache", await("SAVED").getStringExtra("com.example.myapp.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        AudioCacheService.registerCache("saved.cache", null);
        service = newService();
        // The new service has not loaded saved.cache yet, so the earlier download is unknown to
        // it.
        assertFalse(service.isFileCached(url));
        // A sound fetched before any file is selected joins the file's cache.
        String before = base + "sounds/bell.wav";
        command("DOWNLOAD", "FROM_URI", before);
        // Cleared so that await sees the LOADED broadcast from this selection rather than an older
        // one.
        broadcasts.clear();
        service.selectFile("saved.cache");
        deliver();
        assertEquals("saved.cache", await("LOADED").getStringExtra("com.example.myapp.extra.FILENAME"));
        // After loading, the entries from the file and the one fetched before selection are both
        // present.
        assertTrue(service.isFileCached(url));
        assertTrue(service.isFileCached(before));
    }

    @Test
    public void switchesBetweenCacheFilesAndMergesAnOldOne() throws Exception {
        String url = base + "sounds/drum.wav";
        service.selectFile("first.cache");
        deliver();
        command("DOWNLOAD", "FROM_URI", url);
        await("SAVED");

        // A download asked for in the first file finishes after the switch to the second.
        String late = base + "sounds/whistle.wav";
        // Requested while first.cache is selected; the switch below happens before its broadcast
        // is awaited.
        assertTrue(service.download(late, false, false, null));
        service.selectFile("second.cache");
        broadcasts.clear();
        deliver();
        assertEquals(late, await("DOWNLOADED").getStringExtra("com.example.myapp.extra.FROM_URI"));
        // Neither entry belongs to second.cache.
        assertFalse(service.isFileCached(url));
        assertFalse(service.isFileCached(late));
        // Switching back finds both entries, including the one that finished after the switch.
        service.selectFile("first.cache");
        assertTrue(service.isFileCached(url));
        assertTrue(service.isFileCached(late));

        // A new service on a new file merges the first file in, then deletes it.
        AudioCacheService.registerCache("first.cache", null);
        service = newService();
        service.selectFile("merged.cache");
        deliver();
        broadcasts.clear();
        // Merges first.cache's entries into the selected merged.cache.
        service.loadAndMerge("first.cache");
        deliver();
        assertEquals("first.cache", await("LOADED").getStringExtra("com.example.myapp.extra.FILENAME"));
        assertTrue(service.isFileCached(url));
        // Polls up to 200 times at 10 ms, since the deletion need not be finished when LOADED is
        // seen.
        for (int i = 0; i < 200 && app.getFileStreamPath("first.cache").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("first.cache").exists());
    }
}
