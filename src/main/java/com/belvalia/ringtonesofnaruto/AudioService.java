/*
 * Runs one MediaPlayer over the tracks of the Playlist it holds, either from assets under the
 * list's folder or from a URI. Commands arrive through onStartCommand, bound screens call the
 * public methods directly, and the static hooks post loaded lists to the main thread; each path
 * ends in play, pause or stop. play releases the old player and prepares a new one asynchronously,
 * and the MediaPlayer callbacks then start it, move to the next track or fail. Every state change
 * goes through setState, which mirrors the state into the Playlist, toggles the foreground
 * notification and broadcasts it. A play for a list the service does not yet hold waits in
 * pendingPlaylistId until offer sees that list.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer, for all audio screens. Screens bind to it (action START) to
 * read its state and hand it their list, and start it with the actions of get*Action() to control
 * it. It tells them about changes by local broadcasts (category DEFAULT) and shows a notification
 * that opens the playing screen while a track plays. Runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";

    /** The names are sent in the STATE extra and stored by the screens, so they must not change. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.belvalia.ringtonesofnaruto.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Launch extra of the screen opened from the notification. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks; touched on the main thread only. */
    private static AudioService instance;
    /**
     * Bound to the main looper, so offer runs its work on the thread where the service and its
     * MediaPlayer callbacks live.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where (ms) the next track starts; screens set 0 when they hand over a list. */
    public int startPosition;

    /**
     * Null when no track is loaded; play creates a new one for each track and releasePlayer drops
     * it.
     */
    private MediaPlayer player;
    /**
     * setState copies this into the held Playlist's playerState, so the list's row state follows
     * it.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Read only while no playlist is held; setRepeatMode also copies it into the list, so the mode
     * carries over.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set from EXTRA_PLAYER_TYPE on each command and returned with every STATE_CHANGED broadcast.
     */
    private int playerType;
    private boolean altTitleColor;
    /** A PLAY for a list the service does not hold yet: played when that list is loaded. */
    private String pendingPlaylistId;
    /**
     * Index of the waiting play, used by offer; it is -1 when the PLAY had no TRACK_INDEX.
     */
    private int pendingIndex;

    /** A screen's playlist was loaded from its file (called on the playlist manager's thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A screen's playlist was rebuilt (called on the playlist manager's thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(final Playlist playlist) {
        // Posted rather than run at once, because the hooks are called off the main thread and
        // instance and the player are touched on the main thread only.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Acts only on the list the waiting PLAY asked for, and only if its index fits;
                // other lists are ignored. pendingPlaylistId is cleared first, so if play fails,
                // stop can then call stopSelf.
                if (instance != null && playlist != null && playlist.id != null
                        && playlist.id.equals(instance.pendingPlaylistId)
                        && playlist.isValidIndex(instance.pendingIndex)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(playlist);
                    instance.play(instance.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks reach the service only while it
        // exists.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Every command with an action updates playerType; without the extra, the old value
            // stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous has no result to check, unlike next: whatever index the list now holds
                // is played, and play calls stop if that index is invalid.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A MANUAL trigger; when next returns false, the current track keeps going.
            if (playlist != null && playlist.next(Playlist.TriggerType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // A command that leaves nothing playing and no list awaited ends the service; a screen
        // still bound keeps it alive.
        if (state == PlayerState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track TRACK_INDEX (else the current one, else the first); the track that is
     * loaded and paused resumes. With a PLAYLIST_ID of another list, the play waits until that
     * list is loaded through the PLAYLIST_LOAD_INTENT.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another list, or any list while none is held, waits here; the
        // PLAYLIST_LOAD_INTENT asks for that list, and offer finishes the play.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Playlist load intent cancelled", e);
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: TRACK_INDEX -1 with current index 3 in a 5-track list plays 3; if the current
        // index is also invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Same item with a live player: a paused track resumes where it stopped, and one playing
        // or preparing is left alone, so a repeated PLAY never restarts it.
        boolean loaded = player != null && AudioItem.areSame(currentItem, playlist.getItem(index));
        if (!loaded) {
            play(index);
        } else if (state == PlayerState.Paused) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void play(int index) {
        // Released first so at most one MediaPlayer exists; if a step below fails, fail calls
        // stop, which releases the new player again.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        // Screens learn the new track and title before preparation starts, so they update while it
        // loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks live at folder/uri inside the app's assets; openFd gives that
                // entry's descriptor, offset and length.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even when setDataSource
                    // throws.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, so onPrepared, which sets Playing, always
            // comes after it.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies only to the first track prepared after it is set, then resets, so later tracks
        // start at 0; for example 42000 seeks once to 42 s.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track: the next one by the repeat mode, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // An AUTOMATIC trigger, so the list's repeat mode decides; false ends playback.
        if (playlist != null && playlist.next(Playlist.TriggerType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        // Sent after stop, so screens get STATE_CHANGED Stopped before the ERROR that names the
        // track.
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error_cannot_play, title)));
    }

    private void pause() {
        // Ignored while Preparing or Stopped, when player is null or not yet started.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /** Stops playing; the service then lives on only while a screen is bound or a play waits. */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // While a play waits, the service must live until offer delivers the list.
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, the list's playerState, the notification, and broadcasts STATE_CHANGED. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Foreground only while playing; calling startForeground again with the same id also
            // refreshes the notification's title for a new track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Preparing and Paused keep the notification with stopForeground(false); Stopped
            // removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playing track's notification; it opens the screen named by the list's id. */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no effect beyond updating its name, so
            // this runs on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The list's id is used as the Activity class name to open, so ids must be class names
            // in this app.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true);
            // FLAG_IMMUTABLE exists from API 23, hence the check; FLAG_UPDATE_CURRENT replaces the
            // extras of an earlier intent with request code 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only if it is still this service, so a newer instance set in its own onCreate is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play next; it takes the player's state, and a list it replaces is Stopped. */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same list, by isSame, keeps its state; only a different list is reset.
        if (this.playlist != null && !this.playlist.isSame(playlist)) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The list takes the current state at once, so a list handed over mid-play shows that
            // state immediately.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Kept for the screens; nothing here draws the title. */
    public void setAltTitleColor(boolean altTitleColor) {
        this.altTitleColor = altTitleColor;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUri();
    }

    /** A track is ready: playing or paused. */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Track length in ms, -1 if unknown. */
    public int getDuration() {
        // -1 also while Preparing, when the player exists but has no duration yet.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Position in ms, -1 if unknown. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Sent only when a track is loaded, so screens hear of the new position.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
