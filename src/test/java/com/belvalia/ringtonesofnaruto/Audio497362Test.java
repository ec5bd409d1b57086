/*
 * Tests Audio497362 under Robolectric against a real AudioService and a real
 * Audio497362_PlaylistManager. The service is bound through the shadow application, and the
 * manager's reply broadcasts are recorded. Each test acts on the screen through clicks, long-press
 * context menus, option items and recreation. No service runs by itself here, so after each action
 * deliver passes the started intents on by hand. The tests then check the player's state, the
 * visible texts, the saved preferences and the manager's status.
 */
package com.belvalia.ringtonesofnaruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio497362's jobs, driven through the screen as a user would, with the player and manager it joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio447451Test.ManagedDialogs.class)
public class Audio497362Test {
    /**
     * With its trailing dot removed, this prefix is also the name of the manager's shared
     * preferences, which is how the first test sets STATUS.
     */
    private static final String PM = "com.belvalia.ringtonesofnaruto.Audio497362.PlaylistManager.";
    /**
     * The same extras prefix serves both screens' managers; only the action prefix differs.
     */
    private static final String EXTRA = "com.belvalia.ringtonesofnaruto.PlaylistManager.extra.";
    /**
     * This name is resolved in the app's files directory through getFileStreamPath in the loading
     * test.
     */
    private static final String FILE = "Audio497362_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio497362_PlaylistManager manager;
    private ActivityController<Audio497362> controller;
    private Audio497362 screen;
    /**
     * Filled with the manager's replies under PM; handle clears it before each job so replyNames
     * sees only that job's answers.
     */
    private List<Intent> replies;
    /**
     * Only the track-info test assigns it, so tearDown stops a server only when one was started.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Every track lasts 3 s and is ready at once; metadata tasks run on the calling thread.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bound binder comes from this same instance, so the screen's calls and the test's
        // assertions reach one player.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // The manager is only created; its jobs run when a test calls onHandleIntent itself.
        manager = Robolectric.buildService(Audio497362_PlaylistManager.class).create().get();
        replies = PlayerPlaylistManagerTest.recordReplies(app, PM);
        controller = Robolectric.buildActivity(Audio497362.class).setup();
        screen = controller.get();
        // Setup leaves posted work on the main looper, and the first assertions need it done.
        idle();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        // This runs every task already due but does not advance the clock; a track's end needs
        // idleFor past its 3000 ms length.
        shadowOf(getMainLooper()).idle();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands the screen's started services on: the player's intents to the player; returns the rest. */
    private List<Intent> deliver() {
        List<Intent> others = new ArrayList<>();
        // The loop runs until the queue is empty, so intents started while earlier ones are
        // handled are also drained before it returns.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                // The start id is always 1.
                service.onStartCommand(i, 0, 1);
            } else {
                others.add(i);
            }
        }
        // A single idle after the whole queue lets the player's callbacks update the screen before
        // the caller asserts.
        idle();
        return others;
    }

    private void tap(int row) {
        // getChildAt counts attached views, not adapter positions, so after a scroll row 0 is the
        // first visible row.
        list().getChildAt(row).performClick();
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** Long-presses a row and picks the item titled title from its context menu. */
    private void pick(int row, int title) {
        assertTrue(list().getChildAt(row).performLongClick());
        idle();
        // The context menu comes up as a framework AlertDialog whose list items are MenuItems.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // There is no bound here, so the title has to be in the menu; otherwise getItemAtPosition
        // fails once i passes the last item.
        while (!screen.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
            i++;
        }
        shadowOf(items).performItemClick(i);
        idle();
    }

    /** Accepts the permission dialog on screen. */
    private void accept() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission explanation is a support-library AlertDialog, unlike the context menu;
        // its positive button moves the request on.
        idle();
    }

    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This fails when the latest dialog was dismissed, which keeps a stale dialog from
        // passing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String prefs(String key) {
        // The screen saves its shuffle and repeat modes under this shared preferences name.
        return app.getSharedPreferences("com.belvalia.ringtonesofnaruto.AudioActivity", 0).getString(key, null);
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void opensWithTracksAndTitleAndRotationKeepsListDialogAndNowPlaying() {
        assertEquals("More Ringtones", screen.getTitle().toString());
        // At this start the screen shows three tracks, A to C.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Ringtone A", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());
        tap(1);
        assertEquals("Ringtone B", text(R.id.track_title));
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Ringtone A", infoText(R.id.title_text));
        // The qualifiers make the screen short, so scrolling to row 2 moves the first visible row
        // off 0 and lets the restore be checked.
        list().scrollToPosition(2);
        idle();
        // After a refresh the manager holds a list, yet a new screen must still show its tracks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The first intent that is not for the player is the refresh's request to the manager, and
        // handling it leaves the manager holding a list.
        manager.onHandleIntent(deliver().get(0));

        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals(3, list().getAdapter().getItemCount());
        // A first visible row above 0 shows that the scroll position came back through recreation.
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals("Ringtone A", infoText(R.id.title_text));
        assertEquals("A low tone", infoText(R.id.description_text));
        assertEquals("Ringtone B", text(R.id.track_title));
        // The player outlives the activity, so the track tapped before recreation is still
        // playing.
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        // A rotation while an asset's info is looked up and the playlist manager loads the list:
        // the new screen has no list yet, and shows the track's title.
        screen.removeDialog(2);
        // From here on, background tasks are dropped unrun, so the info lookup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        CharSequence title = ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText();
        pick(0, R.string.audio_context_menu_track_info);
        // Marking the manager as loading means the recreated screen finds no finished list.
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        idle();
        // With the lookup stuck and no list, the dialog can only show the title taken before
        // recreation.
        assertEquals(title, infoText(R.id.title_text));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowAndSeek() {
        tap(2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Ringtone C", service.getCurrentItem().title);
        assertEquals("Ringtone C", text(R.id.track_title));
        // A 3000 ms length is shown as 0:03, minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds.
        assertEquals(3000, seekBar.getMax());
        // fromUser is true, so the screen treats this as a user drag and seeks the player to 2000
        // ms, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheNotificationOpensThisScreen() {
        // Play with nothing chosen starts the first track, A.
        click(R.id.play);
        assertEquals("Ringtone A", service.getNowPlayingText());
        // Visibility 0 is View.VISIBLE: while playing, the pause button is shown.
        assertEquals(0, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification's content intent is read back to check that it opens this
        // screen.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio497362.class.getName(), opened.getComponent().getClassName());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(0, screen.findViewById(R.id.play).getVisibility());
        // Next from paused A moves to B.
        click(R.id.next);
        assertEquals("Ringtone B", text(R.id.track_title));
        click(R.id.prev);
        // From B, the first prev goes to A and the second wraps to the last track, C, which is
        // then playing.
        click(R.id.prev);
        assertEquals("Ringtone C", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSavedAndFollowed() {
        // One tap from the starting mode turns on repeat for the current track.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        tap(1);
        // Idling 3100 ms runs past B's 3000 ms end; with ONE_TRACK the player restarts B instead
        // of moving on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Ringtone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Each mode change is checked twice, once in the preferences and once in the player, so
        // the screen must both save it and pass it on.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Shuffle is back to sequential, so B's end leads to C; C's end with repeat off leaves the
        // player stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Ringtone C", service.getCurrentItem().title);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARowMenu() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the playing track's title.
        assertEquals("Listening to Ringtone C", share.getStringExtra(Intent.EXTRA_TEXT));
        // A row's share uses that row's track, B, not the one playing.
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertion below reads the first value as listeners, the fifth as unique
            // listeners and the last as the song title.
            byte[] body = "<html><body>5,1,8,50,4,64,Blue Bird</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // A bundled track's info comes from the list alone, without the server.
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Ringtone A", infoText(R.id.title_text));
        // Robolectric prepares a managed dialog only when it creates it: start each lookup afresh.
        screen.removeDialog(2);

        // A list with a remote file and a live stream, saved and loaded through the screen's manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        // The four arrays run in parallel: each index gives one track's URL, title, description
        // and type.
        Audio497362_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {host + "/b.ogg", host + "/;stream"},
                new String[] {"Remote", "Radio"}, new String[] {"A file", "Live"}, new String[] {"file", "stream"}).build());
        manager.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The load sends its reply as a broadcast; idle lets the screen receive it and show the
        // new list.
        manager.onHandleIntent(Audio497362_PlaylistManager.createLoadIntent(app, FILE));
        idle();
        assertEquals("Remote", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());

        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Remote", infoText(R.id.title_text));
        assertEquals("A file", infoText(R.id.description_text));
        // The same managed dialog is removed again so the stream's lookup fills a new one.
        screen.removeDialog(2);
        pick(1, R.string.audio_context_menu_track_info);
        // For a stream, the song title from 7.html follows the station title after a blank line.
        assertEquals("Radio\n\nBlue Bird", infoText(R.id.title_text));
        // Only the first lines are checked; further lines of the status text are not compared
        // here.
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With write-settings refused, the screen has to send the user to the system settings page
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Because a rationale is expected, the storage request is preceded by an explanation
        // dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        pick(1, R.string.audio_context_menu_ringtone);
        // This first dialog explains the settings permission; accepting it opens the system page.
        accept();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        idle();
        // The second accept is the storage explanation, which leads to the request with code 1.
        accept();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // The screen's handler is called directly with the grant, as the system would do after the
        // request.
        screen.onRequestPermissionsResult(1, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        // With both permissions held, the screen starts SetRingtoneService with row 1's track, B.
        Intent set = deliver().get(0);
        assertEquals("Ringtone B", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // The service copies the asset from this screen's folder and makes it the ringtone.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        // After the service runs, the default ringtone URI is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        pick(2, R.string.audio_context_menu_notification_sound);
        pick(0, R.string.audio_context_menu_alarm_sound);
        // Both permissions are now held, so no dialog appears; the two set requests are queued in
        // the order they were picked.
        List<Intent> sets = deliver();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sets.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(RingtoneManager.TYPE_ALARM, sets.get(1).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio497362/playlist_872804_731979_497362", sets.get(1).getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));

        // Without storage, the screen shows a toast and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(deliver().isEmpty());
    }

    private List<String> handle(Intent intent) {
        replies.clear();
        manager.onHandleIntent(intent);
        // Idling delivers the broadcasts the job sent, so replies is complete before the names are
        // taken.
        idle();
        return PlayerPlaylistManagerTest.replyNames(replies);
    }

    private Intent load(long maxAge) {
        // maxAge is in milliseconds; a saved file older than that counts as stale.
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String status() {
        return app.getSharedPreferences("com.belvalia.ringtonesofnaruto.Audio497362.PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void playlistManagerExpandsSavesLoadsAndCancels() throws Exception {
        // The screen's refresh asks the manager to expand; the expanded list is saved and shown.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Expanding the list produces two replies, in order: expanded, then saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(deliver().get(0)));
        assertEquals("SAVED", status());
        // assertSame shows that the adapter holds the very items of the manager's current list.
        assertSame(Audio497362_PlaylistManager.getCurrentPlaylist().getItem(2), ((AudioListAdapter) list().getAdapter()).getItem(2));

        // 86400000 ms is one day, and the file was just saved, so it loads as FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(86400000L)));
        assertEquals("FRESH", status());
        // The screen shows the loaded list and writes it back.
        assertEquals(PM + "action.SAVE", deliver().get(0).getAction());
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp set 25 hours back is older than the one-day limit, so the next load reports
        // STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L)
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load(86400000L)));
        assertEquals("STALE", status());
        // The screen answers a list it could not load by expanding it again.
        assertEquals(PM + "action.EXPAND", deliver().get(0).getAction());
        assertTrue(file.delete());
        // Once the file is deleted, the reason given is NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(86400000L)));

        // CANCEL goes through onStartCommand, not the job queue; the load after it then reports
        // the cancel even with maxAge 0 and no file.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(load(0)));
        assertEquals("CANCELLED_LOADING", status());
        // After the cancel, the manager no longer reports loading.
        assertFalse(Audio497362_PlaylistManager.isLoading(app));
    }
}
