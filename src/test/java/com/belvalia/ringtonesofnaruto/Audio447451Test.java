/*
 * Drives the Audio447451 screen through Robolectric as a user would, tapping rows, buttons and
 * menus, then checks its views, toasts, preferences, sent intents and the state of a real
 * AudioService. setUp registers that service's binder so the screen binds to it, then builds the
 * activity. Robolectric only records started services, so run() hands each one to AudioService or
 * SetRingtoneService and idles the main looper; most actions end with it. screen.recreate() plays
 * the part of a rotation, and the ManagedDialogs shadow keeps the screen's dialogs across it.
 */
package com.belvalia.ringtonesofnaruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the screen Audio447451, driven as a user does, with the player bound as the system binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio447451Test.ManagedDialogs.class)
public class Audio447451Test {
    /**
     * Asset folder of the screen's tracks; tagSecondAsset and assertDefaultSound open assets
     * through it.
     */
    private static final String FOLDER = "Audio447451/playlist_872804_731979_447451/";
    /**
     * The permission the ringtone jobs need; tests deny it, grant it and match requests against
     * this one array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The real service the screen binds to; tests read its playback state directly.
     */
    private AudioService player;
    private ActivityController<Audio447451> screen;
    private HttpServer server;

    /**
     * The screen's dialogs as Android manages them: prepared at each show, saved and restored with
     * the activity (Robolectric's own prepare a dialog only when it is made, and keep none).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to, filled in by Robolectric.
         */
        @RealObject
        private Activity activity;

        /**
         * Each override sends the call straight to Activity's own code through the reflector, so
         * the framework's managed-dialog bookkeeping runs instead of ShadowActivity's.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    @Before
    public void setUp() {
        // Every track lasts 3 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service is created but not started. Its binder is registered so the screen's
        // bindService reaches this very instance, and run() later starts it with the screen's
        // intents.
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        screen = Robolectric.buildActivity(Audio447451.class).setup();
        // Lets work posted during setup run before any test acts.
        idle();
    }

    @After
    public void tearDown() {
        // Only the track-info test starts a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Always the current instance: after screen.recreate() it is the new activity, so views must
     * be looked up again through it.
     */
    private Audio447451 a() {
        return screen.get();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Hands each started intent to its service, as the system would. */
    private void run() {
        idle();
        // The looper is idled after each intent, since a service's work may start further
        // services. The loop ends when no started intent is left, and intents for other services
        // are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(i, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // A new SetRingtoneService is built for each intent, and its onHandleIntent is
                // called directly, so its work is done before run() returns.
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private void click(int id) {
        a().findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) a().findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return a().findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // visible rows can be tapped.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    /** Long-presses a row and picks the item of a group from the context menu shown. */
    private void rowMenu(int row, int group) {
        // Tests use the groups 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
        // Clicking an item does not call run(), so callers do that when services must act.
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no item of group " + group);
    }

    private void menu(int id) {
        shadowOf(a()).clickMenuItem(id);
        run();
    }

    private String pref(String key) {
        // Mode 0 is private; the result is null when the key was never stored.
        return app.getSharedPreferences("com.belvalia.ringtonesofnaruto.AudioActivity", 0).getString(key, null);
    }

    /** Track info of a row: waits for its lookup and gives the dialog shown. */
    private Dialog trackInfo(int row) throws Exception {
        rowMenu(row, 6);
        // When the screen holds no task there is nothing to wait for. Otherwise the test waits up
        // to 20 seconds for the background result and fails with TimeoutException; idle then lets
        // the main looper handle what the finished task posted.
        MetadataLoadTask task = a().metadataTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Asset ringtone_2.ogg has tags (a file descriptor's data source is told by its offset). */
    private void tagSecondAsset() throws Exception {
        // Every file-descriptor data source is keyed "asset@" plus its offset. The key built here
        // matches the one made when the screen opens the same asset, while assets at other offsets
        // stay untagged.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "ringtone_2.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The key is a plain string, so the descriptor can be closed before the tags are added.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Team 7");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Naruto Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
    }

    /**
     * A screen of 320 by 360 dp must be small enough that scrolling to row 2 moves the first fully
     * visible row past 0; the test expects that position back after recreate.
     */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void opensWithTheTracksAndComesBackAfterRotation() throws Exception {
        assertEquals("Ringtones", a().getSupportActionBar().getTitle().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title))
                    .getText().toString());
        }
        assertEquals(Arrays.asList("Ringtone 1", "Ringtone 2", "Ringtone 3"), rows);

        // Plays row 1, so the now-playing title must also survive the recreate.
        tapRow(1);
        list().scrollToPosition(2);
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        int top = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue("scrolled: " + top, top > 0);
        tagSecondAsset();
        trackInfo(1);

        // After the recreate, the scroll position, the open info dialog with the new activity as
        // its owner, and the playing track must all come back.
        screen.recreate();
        idle();
        assertEquals(top, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(a(), info.getOwnerActivity());
        assertEquals("Ringtone 2", shown(info, R.id.title_text));
        assertEquals("Team 7", shown(info, R.id.artist_text));
        assertEquals("Ringtone 2", text(R.id.track_title));

        // A rotation while an asset's info is looked up and the playlist manager loads the list:
        // the new screen has no list yet, and shows the track's title.
        info.dismiss();
        rowMenu(0, 6);
        app.getSharedPreferences("com.belvalia.ringtonesofnaruto.Audio447451.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        screen.recreate();
        idle();
        // The dialog still carries the row's title even though its lookup was cut off.
        assertEquals("Ringtone 1", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void tappedRowPlaysAndTheSeekBarMovesIt() {
        tapRow(1);
        assertEquals("Ringtone 2", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, a().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a().findViewById(R.id.play).getVisibility());
        assertEquals("Ringtone 2", text(R.id.track_title));
        // The total time comes from the 3000 ms media info of setUp: 3000 / 1000 = 3 s, shown as
        // "0:03".
        assertEquals("0:03", text(R.id.time_total));
        // Advancing the looper clock by one second lets the screen's progress updates run, so the
        // current time reads "0:01".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        SeekBar bar = a().findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. 2500 ms seeks the player
        // and shows 2500 / 1000 = 2 s, "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        idle();
        // The check uses >= because the player's clock may move on after the seek.
        assertTrue(player.getCurrentPosition() >= 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheNotification() {
        click(R.id.play);
        assertEquals("Ringtone 1", text(R.id.track_title));
        assertTrue(player.isPlaying());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, a().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Ringtone 2", text(R.id.track_title));
        click(R.id.prev);
        // From Ringtone 2, the first prev goes to Ringtone 1 and the second wraps round to the
        // last row, Ringtone 3.
        click(R.id.prev);
        assertEquals("Ringtone 3", text(R.id.track_title));
        assertTrue(player.isPlaying());

        // The service's foreground notification opens this screen with fromNotification set.
        Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio447451.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is saved to preferences and passed on to the service.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tapRow(1);
        // 3500 ms is past the 3000 ms track, so with one-track repeat the same track starts again
        // and its position is under one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Ringtone 2", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        tapRow(2);
        // From the last row, Ringtone 3, all-tracks repeat goes on to the first row once the track
        // ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Ringtone 1", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(a()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Ringtone 2", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares the long-pressed row's track, not the one playing.
        rowMenu(2, 4);
        sent = shadowOf(a()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Ringtone 3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndLiveStream() throws Exception {
        // Counts status-page requests, so the test can tell when the screen reuses an earlier
        // answer.
        AtomicInteger requests = new AtomicInteger();
        // A one-element array, so the handler serves whatever body the test sets later.
        String[] page = {"<html><body>12,1,30,100,9,128,Team 7 - Blue Bird</body></html>"};
        // Port 0 lets the system pick a free port on loopback; base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tags are keyed by the URL the retriever is given. No album is added, so the album field
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(base + "/blue_bird.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ikimono");
        ShadowMediaMetadataRetriever.addMetadata(base + "/blue_bird.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2008");
        // The screen takes a loaded list as the playlist manager hands it over.
        Audio447451_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio447451.class.getName(), null)
                .addTracks(new String[] {"ringtone_1.ogg", "ringtone_2.ogg", base + "/blue_bird.mp3", base + "/;stream.mp3", "missing.ogg"},
                        new String[] {"Ringtone 1", "Ringtone 2", "Blue Bird", "Naruto Radio", "Missing"},
                        new String[] {"", "A two-note beep", "", "Live", ""},
                        new String[] {"asset", "asset", "file", "stream", "asset"}).build());
        // The five rows mix assets, a remote file and a stream. The lookup of missing.ogg fails,
        // as the end of the test shows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.belvalia.ringtonesofnaruto.Audio447451.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();

        tagSecondAsset();
        Dialog info = trackInfo(1);
        assertEquals("Ringtone 2", shown(info, R.id.title_text));
        assertEquals("Team 7", shown(info, R.id.artist_text));
        assertEquals("Naruto Tones", shown(info, R.id.album_text));
        assertEquals("2002", shown(info, R.id.year_text));
        assertEquals("A two-note beep", shown(info, R.id.description_text));
        info.dismiss();

        info = trackInfo(2);
        assertEquals("Blue Bird", shown(info, R.id.title_text));
        assertEquals("Ikimono", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("2008", shown(info, R.id.year_text));
        info.dismiss();

        info = trackInfo(3);
        // The stream's row title is followed by the song from the status page. The asserted
        // numbers read 12 listeners, 9 unique, 30 peak, 100 max and 128 kbps.
        assertEquals("Naruto Radio\n\nTeam 7 - Blue Bird", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text), shown(info, R.id.shoutcast_text).startsWith(
                "Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("Live", shown(info, R.id.description_text));
        info.dismiss();

        // A page that is not a status page is not asked for again.
        page[0] = "<html><body><h1>Naruto Radio</h1></body></html>";
        // Requests end at 2: one for the first stream lookup, one for the first lookup in this
        // loop, and none for the second.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(3);
            assertEquals("Naruto Radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            info.dismiss();
        }
        assertEquals(2, requests.get());

        // A rotation while the lookup of a missing asset ends: its info is lost.
        rowMenu(4, 6);
        // The failure must surface on the new screen as a toast, with no progress dialog left
        // showing.
        screen.recreate();
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissions() throws Exception {
        // Makes the media store authority known to Robolectric's content resolver, whose recorded
        // inserts assertDefaultSound reads.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes Settings.System.canWrite false, so the first job must send the user
        // to the write-settings page.
        canWriteSettings(app, AppOpsManager.MODE_ERRORED);

        rowMenu(0, 1);
        // Confirms the screen's explanation dialog, which leads on to the settings page.
        allowInDialog();
        Intent settings = shadowOf(a()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.belvalia.ringtonesofnaruto"), settings.getData());
        canWriteSettings(app, AppOpsManager.MODE_ALLOWED); // the user allows it on that page
        shadowOf(a()).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is asked for and granted next, after which the ringtone is set.
        grantStorage();
        assertDefaultSound(app, RingtoneManager.TYPE_RINGTONE, FOLDER, "ringtone_1.ogg");

        shadowOf(app).denyPermissions(STORAGE);
        // Storage is taken back and a rationale requested, so the notification job must explain
        // again before asking; write-settings stays allowed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        rowMenu(1, 2);
        allowInDialog();
        grantStorage();
        assertDefaultSound(app, RingtoneManager.TYPE_NOTIFICATION, FOLDER, "ringtone_2.ogg");

        // With both permissions held no dialog comes up; run() just hands the job to
        // SetRingtoneService.
        rowMenu(2, 3);
        run();
        assertDefaultSound(app, RingtoneManager.TYPE_ALARM, FOLDER, "ringtone_3.ogg");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(0, 3);
        run();
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the job stops at a toast and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The user grants the storage permission that the screen asks for; the system answers the screen. */
    private void grantStorage() {
        // The request goes out as an activity for result carrying the permission names. The answer
        // built below has the shape of the system's reply, which the activity routes to its
        // permission-result callback.
        Intent request = shadowOf(a()).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(a()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        // Delivers the ringtone job that the granted permission lets the screen start.
        run();
    }

    /** Whether the app may change system settings (Settings.System.canWrite). */
    static void canWriteSettings(Context app, int mode) {
        // The op is set for this process's uid and the app's package, the pair the write check
        // looks up.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Clicks the positive button of the latest support-library alert dialog and lets the main
     * looper run its result.
     */
    static void allowInDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The default sound of the type is the last sound entered in the media store: a copy of folder + asset. */
    static void assertDefaultSound(Context app, int type, String folder, String asset) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert counts, since one test sets several sounds.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // E.g. the third insert of a test is expected at its table URI plus "/3".
        assertEquals(insert.getUri() + "/" + inserts.size(), String.valueOf(sound)); // the id the store gave it
        File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(asset, file.getName());
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder + asset)) {
            // A length equal to the asset's shows that the whole asset was copied.
            assertEquals(afd.getLength(), file.length());
        }
    }
}
