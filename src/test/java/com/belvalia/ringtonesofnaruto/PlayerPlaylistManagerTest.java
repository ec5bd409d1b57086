/*
 * Tests the playlist managers by calling onHandleIntent or onStartCommand directly and collecting
 * the local broadcasts they send. recordReplies listens for five results under each manager
 * prefix. handle() clears the list, runs a job, idles the main looper so posted broadcasts arrive,
 * and returns each reply as its name plus its STATUS. Some tests build UrlManager subclasses whose
 * track file and type arrays name paths on a local server. Latches can hold that server's answer,
 * so a CANCEL lands during an expansion.
 */
package com.belvalia.ringtonesofnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio447451_PlaylistManager's jobs, driven by the intents the screen sends, and the expander. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaylistManagerTest {
    /**
     * PM is the Audio447451 manager's action and broadcast prefix, and EXTRA prefixes every
     * manager extra. FILE is the saved playlist's name in app storage.
     */
    private static final String PM = "com.belvalia.ringtonesofnaruto.Audio447451.PlaylistManager.";
    private static final String EXTRA = "com.belvalia.ringtonesofnaruto.PlaylistManager.extra.";
    private static final String ID = "com.belvalia.ringtonesofnaruto.Audio447451";
    private static final String KEY = "Audio447451/playlist_872804_731979_447451";
    private static final String FILE = "Audio447451_playlist.json";
    private static final String PM_497428 = "com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.";

    private Application app;
    private Audio447451_PlaylistManager manager;
    private List<Intent> replies;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio447451_PlaylistManager.class).create().get();
        // Both prefixes are recorded, so the Audio497428 manager's replies land in the same list.
        replies = recordReplies(app, PM, PM_497428);
    }

    /** Records the replies of the playlist managers with these action prefixes, as the screens hear them. */
    static List<Intent> recordReplies(Context context, String... prefixes) {
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            for (String prefix : prefixes) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        return replies;
    }

    /** Each reply as its broadcast's name, followed by the status it carries, e.g. "PLAYLIST_NOT_LOADED STALE". */
    static List<String> replyNames(List<Intent> replies) {
        List<String> names = new ArrayList<>();
        for (Intent reply : replies) {
            String status = reply.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending ".PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE". Without a STATUS, only the name is kept.
            names.add(reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        return names;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** As Audio447451.expandPlaylist: the current list is an empty one with key and id. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = KEY;
        expander.id = ID;
        // The manager expands into the static current playlist, so an empty list with the right
        // key and id is put there first.
        Audio447451_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, app, Audio447451_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio447451_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio447451_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio447451_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio447451_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With SAVE_AFTER_EXPANDING, PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the list is
        // written to FILE.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** As Audio447451.requestPlaylistLoad. */
    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PM + "action.LOAD", null, app, Audio447451_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private List<String> handle(Intent intent) throws Exception {
        return handle(() -> {
            manager.onHandleIntent(intent);
            return null;
        });
    }

    /** The broadcasts that a job of a manager sends. */
    private List<String> handle(Callable<?> job) throws Exception {
        replies.clear();
        job.call();
        shadowOf(Looper.getMainLooper()).idle();
        return replyNames(replies);
    }

    private PlaylistStatus status() {
        return Audio447451_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandSavesAndLoadAnswersWithTheSavedList() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio447451_PlaylistManager.getCurrentPlaylist();
        // The three resource tracks are expanded. openFd throws if folder plus the item's URI does
        // not name an existing asset.
        assertEquals(3, expanded.size());
        assertEquals("Ringtone 2", expanded.getItem(1).title);
        // The asset folder comes out right on the manager's path too.
        app.getAssets().openFd(expanded.folder + "/" + expanded.getUri(2)).close();

        // The current list is cleared, so the load must rebuild it from FILE. It must match the
        // expanded list, keep KEY as its folder, and report FRESH.
        Audio447451_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                handle(Audio447451_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Audio447451_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(KEY, loaded.folder);
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(ID, replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /** A play that waits for its list (see AudioService.onPlay) starts on the list each manager expands. */
    @Test
    public void aWaitingPlayStartsOnTheExpandedList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Audio497362_PlaylistManager manager497362 = Robolectric.buildService(Audio497362_PlaylistManager.class).create().get();
        Audio497428_PlaylistManager manager497428 = Robolectric.buildService(Audio497428_PlaylistManager.class).create().get();
        // For each screen, a PLAY with that screen's playlist id is sent before its list exists.
        // An empty list with that key then becomes each manager's current (or, for 497428, last)
        // list, and the screen's own manager expands it. Afterwards the player holds that list and
        // is playing its second track.
        for (String screen : new String[] {"447451", "497362", "497428"}) {
            String id = ID.replace("447451", screen);
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, id), 0, 1);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
            expander.key = "Audio" + screen + "/playlist_872804_731979_" + screen;
            Playlist empty = expander.build();
            Audio447451_PlaylistManager.setCurrentPlaylist(empty);
            Audio497362_PlaylistManager.setCurrentPlaylist(empty);
            Audio497428_PlaylistManager.setLastPlaylist(empty);
            // The EXPAND intent has no component because it is handed straight to onHandleIntent.
            // Its resource ids are looked up by the name "Audio<screen>_track_<kind>".
            Intent expand = new Intent("com.belvalia.ringtonesofnaruto.Audio" + screen + ".PlaylistManager.action.EXPAND");
            for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                    {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                expand.putExtra(EXTRA + array[0] + "_RES_ID", app.getResources().getIdentifier(
                        "Audio" + screen + "_track_" + array[1], "array", app.getPackageName()));
            }
            if (screen.equals("447451")) {
                manager.onHandleIntent(expand);
            } else if (screen.equals("497362")) {
                manager497362.onHandleIntent(expand);
            } else {
                manager497428.onHandleIntent(expand);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, player.getPlaylist().id);
            assertTrue(player.isPlaying());
            assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier(
                    "Audio" + screen + "_track_titles", "array", app.getPackageName()))[1], player.getCurrentItem().title);
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        handle(expandIntent());
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is moved 25 hours back, past a maximum age of 86400000 ms (24 h), so the
        // load answers STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(loadIntent(86400000L)));
        assertEquals(PlaylistStatus.STALE, status());

        // Without the file, the load answers NOT_FOUND, and no load is left marked as running.
        assertTrue(file.delete());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(loadIntent(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertFalse(Audio447451_PlaylistManager.isLoading(app));
    }

    /** The manager with track arrays that name the test's server (the app's own are all assets). */
    public static class UrlManager extends Audio447451_PlaylistManager {
        /**
         * files and types are static, so they must be set before the manager is built and before
         * it reads its resources.
         */
        static String[] files, types;

        @Override
        public Resources getResources() {
            return urlArrays(super.getResources());
        }

        /** Any screen's track files and types are the test's; its other track arrays are empty. */
        static Resources urlArrays(Resources res) {
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String name = getResourceEntryName(id);
                    // Only the files and types arrays come from the test. Any other track array is
                    // a null-filled array of the same length. Each call returns a clone, so
                    // changes by a caller never reach the static arrays.
                    String[] array = name.endsWith("_track_files") ? files
                            : name.endsWith("_track_types") ? types : new String[files.length];
                    return array.clone();
                }
            };
        }
    }

    public static class UrlManager497428 extends Audio497428_PlaylistManager {
        @Override
        public Resources getResources() {
            return UrlManager.urlArrays(super.getResources());
        }
    }

    /**
     * One server is started lazily and shared by every path. Each path's handler counts requested
     * down, waits up to 10 s for release, then sends body. A latch of count 0 answers at once.
     */
    private String serve(String path, String body, CountDownLatch requested, CountDownLatch release)
            throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void playlistEntriesAtUrlsExpandIntoTheirTracks() throws Exception {
        CountDownLatch open = new CountDownLatch(0);
        // Two list URLs sit around an asset: an M3U with a stream line and a relative file line,
        // and a PLS with one stream. Expanded, they give 2 + 1 + 1 = 4 tracks.
        UrlManager.files = new String[] {
                serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.invalid/live\n"
                        + "#EXTINF:12,Song\nsongs/a.ogg\n", open, open),
                "ringtone_1.ogg",
                serve("/list.pls", "[playlist]\nFile1=http://radio.invalid/b\nLength1=-1\n", open, open)};
        UrlManager.types = new String[] {"playlist", "asset", "playlist"};
        manager = Robolectric.buildService(UrlManager.class).create().get();
        assertEquals("PLAYLIST_EXPANDED", handle(expandIntent()).get(0));

        Playlist playlist = Audio447451_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, playlist.size());
        assertEquals("Radio", playlist.getItem(0).title);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(0).type);
        // The relative "songs/a.ogg" is resolved against the M3U's URL, giving the same host and
        // port.
        assertEquals(UrlManager.files[0].replace("list.m3u", "songs/a.ogg"), playlist.getUri(1));
        assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
        assertEquals("http://radio.invalid/b", playlist.getUri(3));
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(3).type);
    }

    /**
     * Runs an expansion of the test's one list on a worker while the server holds its answer; a
     * CANCEL reaches the manager's onStartCommand on the main thread meanwhile, as the screen sends it.
     */
    private List<String> cancelHeldExpansion(Service manager, Runnable expand, String pm)
            throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The single entry is a list whose answer the server holds, so the expansion blocks on the
        // open request.
        UrlManager.files = new String[] {serve("/slow.m3u", "http://radio.invalid/x\n", requested, release)};
        UrlManager.types = new String[] {"playlist"};
        return handle(() -> {
            Thread worker = new Thread(expand);
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // The status is read from the shared preferences named after the prefix without its
            // trailing dot, and it must be EXPANDING while the request is held.
            assertEquals("EXPANDING", app.getSharedPreferences(pm.substring(0, pm.length() - 1), 0)
                    .getString("STATUS", null));
            // The CANCEL reaches onStartCommand on the test thread while the worker waits. Only
            // after that is the server's answer released and the worker joined.
            manager.onStartCommand(new Intent(pm + "action.CANCEL", null, app, manager.getClass()), 0, 2);
            release.countDown();
            worker.join(10000);
            return null;
        });
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        manager = Robolectric.buildService(UrlManager.class).create().get();
        Intent expand = expandIntent();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
                cancelHeldExpansion(manager, () -> manager.onHandleIntent(expand), PM));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void audio497428ManagerReportsACancelDuringTheExpansionOnce() throws Exception {
        Audio497428_PlaylistManager.setLastPlaylist(
                new Playlist.PlaylistExpander(ID.replace("447451", "497428"), null).build());
        Intent expand = new Intent(PM_497428 + "action.EXPAND", null, app, Audio497428_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio497428_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio497428_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio497428_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio497428_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio497428_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Audio497428_PlaylistManager cancelled = Robolectric.buildService(UrlManager497428.class).create().get();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
                cancelHeldExpansion(cancelled, () -> cancelled.onHandleIntent(expand), PM_497428));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio497428_PlaylistManager.getStatus(app));
        assertFalse(app.getFileStreamPath("Audio497428_playlist.json").exists());

        // The cancelled manager has stopped; the next EXPAND starts a new one, which expands.
        Audio497428_PlaylistManager next = Robolectric.buildService(UrlManager497428.class).create().get();
        // The release latch for /slow.m3u is already open, so the new manager's request is
        // answered at once. Its one URL line gives a saved one-track list.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(() -> {
            next.onHandleIntent(expand);
            return null;
        }));
        assertEquals(1, Audio497428_PlaylistManager.getLastPlaylist().size());
    }

    /** A cancel that meets the answer on the open connection: no exception escapes the worker. */
    @Test
    public void expanderCancelledWhileItsFetchIsOpenCountsAsCancelled() throws Exception {
        // The cut-off connection fails at a point that varies from run to run, so the cancel is repeated.
        for (int i = 0; i < 60; i++) {
            // Each round serves a new path and cancels right after releasing the answer, so the
            // cancel meets the read at a different point.
            CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
            String url = serve("/held" + i + ".m3u", "http://radio.invalid/x\n", requested, release);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
            List<Throwable> escaped = new ArrayList<>();
            Thread worker = new Thread(() -> expander.addTracks(new String[] {url}, new String[] {"List"},
                    new String[] {""}, new String[] {"playlist"}));
            worker.setUncaughtExceptionHandler((thread, e) -> escaped.add(e));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            release.countDown();
            expander.cancel();
            worker.join(10000);
            // Nothing may reach the worker's uncaught exception handler, and the expander must
            // report itself cancelled.
            assertEquals("[]", escaped.toString());
            assertTrue(expander.isCancelled());
        }
    }
}
