/*
 * Tests the audio cache service end to end under Robolectric, against a local HTTP server. The
 * server sends a fixed tone body, a 404 for /missing paths, and a /slow answer that stops partway
 * until released. Every cache and downloader broadcast is recorded in `got`. run() hands each
 * intent to one instance per service class and calls an IntentService's onHandleIntent on the test
 * thread, so work finishes before it returns. drain() then idles the main looper and starts queued
 * services until none are left. Tests check the last broadcast and the files on disk.
 */
package com.belvalia.ringtonesofnaruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Drives the cache services as the app starts them, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix. X prefixes every extra, and AC prefixes the cache service's actions
     * and broadcasts, for example AC + "broadcast.DOWNLOADED".
     */
    static final String P = "com.belvalia.ringtonesofnaruto.", X = P + "extra.", AC = P + "AudioCache.";
    /**
     * This is the body for every path other than /missing and /slow, so a finished download must
     * match it byte for byte.
     */
    static final byte[] TONE = "RIFF-a-short-tone".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class, as Android keeps a started service. stopAll()
     * destroys them and empties the map.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holds the matching local broadcasts in the order they were delivered. last() reads the
     * newest one.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * slowStarted opens once the /slow handler has flushed its first 1 MiB, so the test knows the
     * download is under way. slowGoOn lets the handler send the rest, and its 20 s timeout frees
     * the handler if the release never comes.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1), slowGoOn = new CountDownLatch(1);
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The services see external storage as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the thread that executes them instead of on a pool, so their
        // background work is done when execute returns, and only what they post waits for the
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port. url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool is used so that a /slow handler held on its latch does not block other requests,
        // such as /next.mp3 in the cancel test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends a 404 with no body.
                ex.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Declares 3 << 20 = 3,145,728 bytes but writes only 1 << 20 before waiting, so
                // the client is mid-transfer when the test cancels. Write errors after the client
                // hangs up are swallowed below.
                ex.sendResponseHeaders(200, 3 << 20);
                OutputStream out = ex.getResponseBody();
                out.write(new byte[1 << 20]);
                out.flush();
                slowStarted.countDown();
                try {
                    slowGoOn.await(20, TimeUnit.SECONDS);
                    out.write(new byte[2 << 20]);
                } catch (Exception stoppedByClient) { }
            } else {
                // .html paths get a 200 and the same bytes with a text/html type, so only the
                // content type marks the page as wrong.
                boolean html = path.endsWith(".html");
                ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                ex.sendResponseHeaders(200, TONE.length);
                ex.getResponseBody().write(TONE);
            }
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"})
            filter.addAction(AC + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver to the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Services are destroyed before the server goes away, so the next test starts with an
        // empty map.
        stopAll();
        // Releases a /slow handler that a test left waiting, instead of letting it sit out its 20
        // s timeout.
        slowGoOn.countDown();
        server.stop(0);
    }

    void stopAll() {
        for (Service s : services.values())
            s.onDestroy();
        services.clear();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An intent for AudioCacheService; arg is the URL or the cache file name. */
    Intent acs(String action, String arg) {
        // The same argument goes into both FROM_URI and FILENAME, so one helper builds URL actions
        // such as DOWNLOAD and DELETE, and file actions such as LOAD_CACHE.
        return new Intent(AC + "action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", arg).putExtra(X + "FILENAME", arg);
    }

    /** Hands an intent to its service (one instance per class), as Android would. */
    Service run(Intent intent) throws Exception {
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service s = services.get(c);
        if (s == null)
            services.put(c, s = Robolectric.buildService(c, intent).create().get());
        // onHandleIntent is protected and is invoked through reflection, so queued work runs now
        // on the calling thread. A FileDownloader CANCEL is the one exception: it goes through
        // onStartCommand like a plain service's intents.
        if (s instanceof IntentService && !(P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(s, intent);
        } else {
            s.onStartCommand(intent, 0, 1);
        }
        return s;
    }

    /** Delivers broadcasts and runs started services until nothing is left. */
    void drain() throws Exception {
        // Each round idles the main looper first, so that posted broadcasts and callbacks run and
        // can start further services. It then runs the next started service, and returns once the
        // started-service queue is empty.
        for (Intent i; ; run(i)) {
            shadowOf(getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null)
                return;
        }
    }

    AudioCacheService download(String url) throws Exception {
        AudioCacheService acs = (AudioCacheService) run(acs("DOWNLOAD", url));
        drain();
        return acs;
    }

    Intent last() {
        return got.get(got.size() - 1);
    }

    static void assertNoFile(String path) {
        // Neither the finished file nor its .part companion may be left at the path.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void downloadLandsInCacheFolderUnderProgressNotification() throws Exception {
        String u = url("/one.mp3");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // DOWNLOAD runs without drain() here, so the notification can be checked while the
        // downloader start is still queued.
        AudioCacheService acs = (AudioCacheService) run(acs("DOWNLOAD", u));
        // Exactly one notification is shown, and it is the service's foreground notification with
        // id audio_download_notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());
        drain();
        Intent done = last();
        assertEquals(AC + "broadcast.DOWNLOADED", done.getAction());
        assertEquals(u, done.getStringExtra(X + "FROM_URI"));
        File file = new File(done.getStringExtra(X + "TO_PATH"));
        // The file lands directly in the cache directory of the service's audioCache, and the
        // notification is gone once the download has finished.
        assertEquals(new File(acs.audioCache.getDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // A second DOWNLOAD of the same URL is answered with ALREADY_IN_CACHE and posts no
        // notification.
        run(acs("DOWNLOAD", u));
        drain();
        assertEquals(AC + "broadcast.ALREADY_IN_CACHE", last().getAction());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void htmlPageOrMissingFileGivesErrorAndNoFile() throws Exception {
        // A page served as text/html and a 404 both end in ERROR, and neither leaves a file or
        // .part at the cache path.
        for (String u : new String[] {url("/page.html"), url("/missing.mp3")}) {
            AudioCacheService acs = download(u);
            assertEquals(AC + "broadcast.ERROR", last().getAction());
            assertNoFile(acs.getCachePath(u));
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndQueueGoesOn() throws Exception {
        String slow = url("/slow.mp3"), next = url("/next.mp3");
        // Two DOWNLOADs queue two downloader starts. They are taken off the queue in order as
        // first and second.
        AudioCacheService acs = (AudioCacheService) run(acs("DOWNLOAD", slow));
        run(acs("DOWNLOAD", next));
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        // The downloader is built by hand and put in the map, so run() sends the later CANCEL to
        // this same instance.
        FileDownloader fd = Robolectric.buildService(FileDownloader.class).create().get();
        services.put(FileDownloader.class, fd);
        // The first download blocks on the held /slow response, so it runs on its own thread while
        // the test goes on.
        Thread worker = new Thread(() -> fd.onHandleIntent(first));
        worker.start();
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        // Lets the main looper deliver what the service and downloader have posted so far, before
        // the cancel is sent.
        shadowOf(getMainLooper()).idle();
        // cancelDownload queues a CANCEL for the downloader, which run() hands to onStartCommand
        // on the test thread while the worker is still reading.
        acs.cancelDownload(slow);
        run(shadowOf(app).getNextStartedService());
        // Releasing the server lets the worker's read end, so join returns. The second download
        // then runs on the same downloader.
        slowGoOn.countDown();
        worker.join(20000);
        run(second);
        drain();
        assertEquals(CacheItem.Status.CANCELLED, acs.getCacheItem(slow).status);
        assertNoFile(acs.getCachePath(slow));
        // Exactly one CANCELLED broadcast is expected. The queued download still finishes, and the
        // service leaves the foreground.
        int cancels = 0;
        for (Intent i : got)
            cancels += i.getAction().endsWith("CANCELLED") ? 1 : 0;
        assertEquals(1, cancels);
        assertEquals(AC + "broadcast.DOWNLOADED", last().getAction());
        assertTrue(new File(acs.getCachePath(next)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsWhyNot() throws Exception {
        String u = url("/gone.mp3");
        AudioCacheService acs = download(u);
        String path = acs.getCachePath(u);
        run(acs("DELETE", u));
        drain();
        assertEquals(AC + "broadcast.DELETED", last().getAction());
        assertEquals(path, last().getStringExtra(X + "TO_PATH"));
        assertNoFile(path);

        // A non-empty directory now sits at the file's path with the entry's flag set, so the
        // second DELETE cannot remove it. Its ERROR carries unable_to_delete_file formatted with
        // that path.
        assertTrue(new File(path, "inside").mkdirs());
        acs.setItemFlag(u, true);
        run(acs("DELETE", u));
        drain();
        assertEquals(AC + "broadcast.ERROR", last().getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, path), last().getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheFilesLoadInNewServiceAndMerge() throws Exception {
        // START creates the service with no URL. selectCacheFile decides which cache file the
        // following item edits go to, so u2 ends up in b.dat and u1 in a.dat.
        AudioCacheService one = (AudioCacheService) run(acs("START", null));
        one.selectCacheFile("b.dat");
        one.setItemStatus("u2", CacheItem.Status.READY);
        one.selectCacheFile("a.dat");
        one.setItemStatus("u1", CacheItem.Status.DOWNLOADED);
        one.setItemFlag("u1", true);
        // SAVE_CACHE writes the edited maps. Stopping, then draining, runs whatever the service's
        // destruction starts.
        run(acs("SAVE_CACHE", ""));
        drain();
        stopAll();
        drain();
        // Both names' static registrations are set to null before a second service starts, so what
        // it knows comes from LOAD_CACHE and the merge.
        AudioCacheService.registerCacheMap("a.dat", null);
        AudioCacheService.registerCacheMap("b.dat", null);

        AudioCacheService two = (AudioCacheService) run(acs("LOAD_CACHE", "a.dat"));
        drain();
        two.selectCacheFile("a.dat");
        // After loading a.dat, u1's file entry is known and u2 is not.
        assertTrue(two.hasCacheFile("u1"));
        assertFalse(two.isTracked("u2"));
        // Merging b.dat adds u2 and removes b.dat from app storage. The next save writes u2 into
        // a.dat.
        two.mergeCacheFile("b.dat");
        drain();
        assertTrue(two.hasCacheFile("u1") && two.isTracked("u2"));
        assertFalse(app.getFileStreamPath("b.dat").exists());
        run(acs("SAVE_CACHE", ""));
        drain();
        assertTrue(AudioCacheMap.load(app, "a.dat").hasItem("u2"));
    }

    @Test
    public void aChangeWhileTheCacheIsSavedIsSavedWhenTheServiceStops() throws Exception {
        AudioCacheService acs = (AudioCacheService) run(acs("START", null));
        acs.selectCacheFile("c.dat");
        drain();
        acs.setItemStatus("u1", CacheItem.Status.READY);
        run(acs("SAVE_CACHE", ""));
        // Only the saver is run, not drain(), so the u2 change below happens after c.dat is
        // written but before the save's reply is handled.
        run(shadowOf(app).getNextStartedService()); // the saver writes c.dat; its SAVED is still on its way
        Thread.sleep(5);
        acs.setItemStatus("u2", CacheItem.Status.READY);
        drain();
        stopAll();
        drain();
        // u2 has to reach c.dat through the save that runs when the service stops.
        assertTrue(AudioCacheMap.load(app, "c.dat").hasItem("u2"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        String u = url("/other.mp3");
        AudioCacheService acs = (AudioCacheService) run(acs("START", null));
        // The DOWNLOAD is queued while first.dat is selected, and the selection moves to
        // second.dat before the download runs. The result is recorded in first.dat and not in the
        // current map.
        acs.selectCacheFile("first.dat");
        run(acs("DOWNLOAD", u));
        acs.selectCacheFile("second.dat");
        drain();
        assertFalse(acs.isTracked(u));
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isCached(u) && new File(first.getPath(u)).exists());
    }
}
