/*
 * Tests Audio497428 under Robolectric against a real AudioService, a real SetRingtoneService and,
 * in its last test, a real Audio497428_PlaylistManager. Each action on the screen is followed by
 * deliver, which passes started intents to the player and the sound setter and returns those meant
 * for the manager. Context-menu items are picked by group id. Track-info lookups are awaited
 * through the screen's pendingTask, and permission answers go back through the activity result.
 * The tests check playback, saved modes, shared text, default sounds and the manager's replies and
 * status.
 */
package com.belvalia.ringtonesofnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belvalia.ringtonesofnaruto.Audio447451Test.allowInDialog;
import static com.belvalia.ringtonesofnaruto.Audio447451Test.assertDefaultSound;
import static com.belvalia.ringtonesofnaruto.Audio447451Test.canWriteSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Screen Audio497428's jobs, driven as a user and the system would; the player is a real AudioService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio447451Test.ManagedDialogs.class)
public class Audio497428Test {
    /**
     * Without its trailing dot, this prefix is the manager's shared-preferences name, which holds
     * STATUS.
     */
    private static final String PM = "com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.";
    private static final String EXTRA = "com.belvalia.ringtonesofnaruto.PlaylistManager.extra.";
    private static final String FILE = "Audio497428_playlist.json";
    /**
     * The folder under which the set sounds are expected; assertDefaultSound is given it with each
     * file name.
     */
    private static final String FOLDER = "Audio497428/playlist_872804_731979_497428/";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private AudioService service;
    private ActivityController<Audio497428> controller;
    private Audio497428 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 10 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder comes from this same instance, so what the screen sends and what the test
        // asserts refer to one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio497428.class).setup();
        screen = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started intents of the player and the sound setter to them; returns the other ones. */
    private List<Intent> deliver() {
        List<Intent> others = new ArrayList<>();
        // Unlike a single idle at the end, the idle in the loop's update step lets each intent's
        // effects settle before the next intent is taken.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // Each sound request gets its own service built with that intent, and the job runs
                // at once on this thread.
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
            } else {
                others.add(i);
            }
        }
        return others;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row has to be laid out: for a position off screen findViewHolderForAdapterPosition
        // gives no holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the item of a group from the context menu shown. */
    private void rowMenu(int position, int group) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Only the first item of the wanted group is clicked; a group with no item ends in the
            // AssertionError below.
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Track info of a row: the dialog's title and SHOUTcast texts once the lookup ended. */
    private String info(int position) throws Exception {
        // Group 6 opens the track info dialog, whose texts are read below.
        rowMenu(position, 6);
        if (screen.pendingTask != null) {
            // When the screen started a background lookup, the test waits up to 10 s for it; a
            // timeout throws and fails the test.
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView shoutcast = dialog.findViewById(R.id.shoutcast_text);
        // The SHOUTcast text is appended after "|" only when visible, so for a plain file the
        // result is just the title.
        return ((TextView) dialog.findViewById(R.id.title_text)).getText()
                + (shoutcast.getVisibility() == View.VISIBLE ? "|" + shoutcast.getText() : "");
    }

    private String shared() {
        // Each call takes the next started activity, so two shares in a row read their own intents
        // in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void opensWithTracksAndRotationKeepsPositionDialogAndTitle() throws Exception {
        assertEquals("Tones", screen.getTitle().toString());
        assertEquals("Tone 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        tap(1);
        // Tone 1's info is a bundled asset, so only its title comes back.
        assertEquals("Tone 1", info(0));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        idle();
        // Only fully visible rows count, so this value stays exact when the screen is recreated.
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);

        controller.recreate();
        screen = controller.get();
        idle();
        list = screen.findViewById(R.id.recycler);
        // The same first fully visible row after recreation shows that the scroll position was
        // restored.
        assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone 2", text(R.id.track_title));

        // A rotation while an asset's info is looked up and the playlist manager loads the list:
        // the new screen has no list yet, and shows the track's title.
        dialog.dismiss();
        // The lookup is started but not awaited, so it is still running when the screen is
        // recreated.
        rowMenu(2, 6);
        // Marking the manager as loading leaves the recreated screen without a list, so the dialog
        // must fall back to the row's title.
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Tone 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void tapPlaysTheRowAndTheSeekBarMovesPlayback() {
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen seeks the player to 4000 ms, shown as 0:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        idle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheNotification() {
        click(R.id.play);
        // Play with nothing chosen starts the first row, Tone 1.
        assertEquals("Tone 1", service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio497428.class.getName(), opened.getComponent().getClassName());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from paused Tone 1 moves to Tone 2 and starts it.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Tone 1", service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndFollowedByThePlayer() {
        // A track is started first, so the mode changes below reach a player that is running.
        tap(0);
        SharedPreferences prefs =
                app.getSharedPreferences("com.belvalia.ringtonesofnaruto.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // One tap on the repeat indicator gives ONE_TRACK, both saved and in the player.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The menu items override the indicators' choices: sequential order and repeat of the
        // whole list.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // At the end of the last track the player goes round to the first.
        tap(2);
        // Tone 3 is last; 10100 ms passes its 10 s end, and with ALL_TRACKS the player goes round
        // to Tone 1 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertEquals("Tone 1", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        tap(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 2", shared());
        // Group 4 is the row's share item, shown by the shared text for row 2, Tone 3.
        rowMenu(2, 4);
        assertEquals("Listening to Tone 3", shared());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertion below maps the values as follows: the first to listeners, the fifth to
            // unique, the third to peak, the fourth to max, the sixth to the bitrate, and the last
            // to the song title.
            byte[] body = "<html><body>5,1,9,50,4,128,Kakashi - Theme</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String web = "http://127.0.0.1:" + server.getAddress().getPort();
            // A list with a remote file and a stream, handed to the screen as the manager does.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
            // The arrays run in parallel; "tone_1.ogg" is a bundled asset's name, while the others
            // are URLs on the local server.
            expander.addTracks(new String[] {"tone_1.ogg", web + "/song.ogg", web + "/;stream.mp3"},
                    new String[] {"Tone 1", "Song", "Radio"}, new String[] {"", "", ""},
                    new String[] {"asset", "file", "stream"});
            // The list is set where the screen reads it, then the loaded broadcast makes the
            // screen take it as if the manager had loaded it.
            Audio497428_PlaylistManager.setLastPlaylist(expander.build());
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            idle();

            assertEquals("Tone 1", info(0));
            assertEquals("Song", info(1));
            // Only the live stream gets the SHOUTcast block, each value on its own line after
            // "Online".
            assertEquals("Radio\n\nKakashi - Theme|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Max listeners: 50\nBitrate: 128 kbps", info(2));
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread do not
            // outlive the test.
            server.stop(0);
        }
    }

    /** The user grants the storage permission that the screen asks for; the system answers the screen. */
    private void grantStorage(int code) {
        // The screen's permission request shows up as a started activity for result, whose request
        // code must be the expected one.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The result carries the permission names and grants in the extras of the framework's
        // permission request, so the screen receives them as a permission answer.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED}));
        // With storage granted, the screen starts the sound setter, and deliver runs it here.
        deliver();
    }

    @Test
    public void setRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // With write-settings refused, the ringtone path has to go through the system settings
        // page first.
        canWriteSettings(app, AppOpsManager.MODE_ERRORED);
        // Ringtone: the system-settings permission first, then the storage permission.
        rowMenu(0, 1);
        allowInDialog();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(app, AppOpsManager.MODE_ALLOWED); // the user allows it on that page
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request for the ringtone uses code 1.
        grantStorage(1);
        assertDefaultSound(app, RingtoneManager.TYPE_RINGTONE, FOLDER, "tone_1.ogg");
        // Notification: the storage permission again, after its explanation.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        rowMenu(1, 2);
        allowInDialog();
        // The notification's storage request uses code 2.
        grantStorage(2);
        assertDefaultSound(app, RingtoneManager.TYPE_NOTIFICATION, FOLDER, "tone_2.ogg");
        // Alarm: both permissions held.
        rowMenu(2, 3);
        // Both permissions are held, so no dialog appears and the alarm request is started
        // directly.
        deliver();
        assertDefaultSound(app, RingtoneManager.TYPE_ALARM, FOLDER, "tone_3.ogg");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(2, 3);
        // With storage removed, only a toast appears; the check below shows that no service was
        // started.
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playlistManagerExpandsSavesLoadsAndCancels() throws Exception {
        Audio497428_PlaylistManager manager =
                Robolectric.buildService(Audio497428_PlaylistManager.class).create().get();
        List<Intent> replies = PlayerPlaylistManagerTest.recordReplies(app, PM);
        // No saved list: the screen asks for an expansion, which is saved.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        Intent expand = deliver().get(0);
        replies.clear();
        manager.onHandleIntent(expand);
        idle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", PlayerPlaylistManagerTest.replyNames(replies).toString());
        // After expanding, the status is SAVED, since the expanded list is written to the file.
        assertEquals("SAVED", app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).getString("STATUS", null));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // A fresh file loads; the screen takes the list and has it saved again.
        replies.clear();
        manager.onHandleIntent(Audio497428_PlaylistManager.createLoadIntent(app, FILE));
        idle();
        assertEquals(PlaylistStatus.FRESH, Audio497428_PlaylistManager.getStatus(app));
        // The screen answers the fresh load by asking the manager to save the list again.
        Intent save = deliver().get(0);
        assertEquals(PM + "action.SAVE", save.getAction());
        manager.onHandleIntent(save);
        idle();
        // Both replies were gathered since the last clear: the load's and then the save's.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", PlayerPlaylistManagerTest.replyNames(replies).toString());

        // A stale file and a missing one are not loaded; the screen then expands again.
        File file = app.getFileStreamPath(FILE);
        String json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .put("timestamp", 1).toString();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Intent load = new Intent(PM + "action.LOAD", null, app, Audio497428_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        replies.clear();
        manager.onHandleIntent(load);
        // The same load, run after the file is deleted, reports NOT_FOUND.
        assertTrue(file.delete());
        manager.onHandleIntent(load);
        idle();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]", PlayerPlaylistManagerTest.replyNames(replies).toString());
        // The not-loaded replies lead the screen to ask for a new expansion.
        assertEquals(PM + "action.EXPAND", deliver().get(0).getAction());

        // After CANCEL, the manager's jobs are reported as cancelled.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio497428_PlaylistManager.class), 0, 2);
        replies.clear();
        manager.onHandleIntent(expand);
        // The status names the last cancelled job: first expanding, then loading after the next
        // load.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio497428_PlaylistManager.getStatus(app));
        manager.onHandleIntent(load);
        idle();
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", PlayerPlaylistManagerTest.replyNames(replies).toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio497428_PlaylistManager.getStatus(app));
    }
}
