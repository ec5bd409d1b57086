/*
 * Tests AudioService as the screens drive it, through onStartCommand intents, and watches the
 * STATE extras of its STATE_CHANGED broadcasts. Robolectric's shadow media player treats every
 * source as a 1000 ms track with no preparation delay. setUp gives the service the Audio447451
 * playlist built from its resource arrays. send() idles the main looper after each command, so
 * preparation, playback callbacks and broadcasts have run before the asserts.
 */
package com.belvalia.ringtonesofnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's rules as the screens use them: intents in, STATE_CHANGED broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAudioServiceTest {
    /**
     * This is the class name that the notification's content intent must open, and the playlist's
     * id.
     */
    private static final String ID = "com.belvalia.ringtonesofnaruto.Audio447451";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source is a 1 s track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // As Audio447451.onCreate builds its fixed list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio447451/playlist_872804_731979_447451";
        expander.fromResources(app, R.array.Audio447451_track_files, R.array.Audio447451_track_titles,
                R.array.Audio447451_track_descriptions, R.array.Audio447451_track_types);
        expander.id = ID;
        playlist = expander.build();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.belvalia.ringtonesofnaruto.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.STATE"));
            }
        }, filter);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, for commands that act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseNextPreviousAndTheNotification() throws Exception {
        // Index 1 is the second track, so the text shown is "Ringtone 2", with the 1000 ms
        // duration set by the media info provider.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Playing", states.get(states.size() - 1));
        assertEquals("Ringtone 2", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // The foreground notification's PendingIntent opens the ID class with fromNotification set
        // to true.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(ID, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        assertEquals("Paused", states.get(states.size() - 1));
        states.clear();
        // Playing the same index while paused resumes it, so only "Playing" is broadcast and no
        // "Preparing".
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states); // resumed, not prepared again

        // Next goes from index 1 to 2 ("Ringtone 3"). Two previous steps go 2 → 1 → 0, and
        // playback continues.
        send(service.getNextAction(), -1);
        assertEquals("Ringtone 3", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    private void playToTheEnd(Playlist.RepeatMode mode, int track) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), track);
        states.clear();
        // Running the looper 1100 ms passes the 1000 ms track end, so the completion handling has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // ONE_TRACK prepares index 1 again. ALL_TRACKS wraps from the last index 2 to 0. OFF at
        // the last track stops and broadcasts only "Stopped".
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, playlist.getCurrentIndex());

        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, playlist.getCurrentIndex());

        playToTheEnd(Playlist.RepeatMode.OFF, 2);
        assertEquals(Arrays.asList("Stopped"), states);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void playOfAListNotHeldWaitsForItsLoad() throws Exception {
        // With no playlist held, a PLAY that names a playlist id and carries a PendingIntent for
        // its load starts that load service instead of playing.
        service.setPlaylist(null);
        Intent load = Audio447451_PlaylistManager.createLoadIntent(app, "Audio447451_playlist.json");
        Intent play = new Intent("com.belvalia.ringtonesofnaruto.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.belvalia.ringtonesofnaruto.extra.TRACK_INDEX", 2)
                .putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYLIST_ID", ID)
                .putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // The loaded list is handed to the service through the static onPlaylistLoaded. The
        // waiting play then starts at index 2, "Ringtone 3".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Ringtone 3", service.getNowPlayingText());
    }
}
