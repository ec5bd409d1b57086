/*
 * Runs the sound-setting service against Robolectric's fake system and checks what it leaves
 * behind. `setSound` hands the service an `AudioItem`, a folder and a `RingtoneManager` type. It
 * calls `onHandleIntent` straight away, then drains the main looper so that local broadcasts reach
 * the receiver from `setUp`. Each test then reads the shadow resolver's first recorded insert. The
 * `_data` path in that insert locates the copied file, and the default sound URI must lie under
 * the insert URI.
 */
package com.belvalia.ringtonesofnaruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as a sound: the asset or the file at a URL is copied, entered in the media store and made the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Sent as `EXTRA_AUDIO_FOLDER`; the tests read assets at `FOLDER + "/" + name` and again from
     * `src/main/assets` on disk.
     */
    private static final String FOLDER = "Audio447451/playlist_872804_731979_447451";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time; only the
     * receiver registered in `setUp` fills it.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's fake media store acts as for apps with scoped storage and refuses _data; this
        // app targets API 28 (legacy storage), so the resolver only records the entry here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // The screens' filter: both actions, category DEFAULT.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        // The error action is added so that failures also land in `received` and can be asserted.
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Category matching only asks that each of the intent's categories be in the filter, so
        // this extra category still admits broadcasts that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // `LocalBroadcastManager.sendBroadcast` queues delivery on the main looper, so `onReceive`
        // runs only once that looper idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Title `"Ring"` is what `missingAssetIsAnError` expects to find in the error message.
     */
    private void setSound(String assetName, int type) {
        setSound(new AudioItem(assetName, "Ring", "", AudioItem.Type.ASSET), type);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // `create()` runs `onCreate`, then `onHandleIntent` is called on the test thread, so all
        // copying, inserting and broadcasting is done before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Delivers the queued local broadcasts into `received`.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultNotificationSound() throws Exception {
        setSound("ringtone_1.ogg", RingtoneManager.TYPE_NOTIFICATION);

        // Index 0 is this test's insert, since Robolectric resets the resolver between tests.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.getPath(), file.isFile());
        // The notification type picks the `"Notifications"` folder.
        assertEquals("Notifications", file.getParentFile().getName());
        // Compares byte counts: the copy must be as long as the asset.
        assertEquals(app.getAssets().openFd(FOLDER + "/ringtone_1.ogg").getLength(), file.length());
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default is the table URI the insert used plus `"/"` and the row, e.g. `<insert
        // uri>/5`.
        assertTrue(sound.toString(), sound.toString().startsWith(insert.getUri() + "/"));
        // Only the requested type is changed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.get(0).getAction());
    }

    @Test
    public void missingAssetIsAnError() {
        setSound("missing.mp3", RingtoneManager.TYPE_ALARM);

        // A failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, received.get(0).getAction());
        // The message names the item by its title, `"Ring"`.
        assertTrue(received.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("Ring"));
    }

    @Test
    public void fileAtAUrlBecomesDefaultAlarmSound() throws Exception {
        // This path is relative to the working directory, which must be the module root.
        byte[] bytes = Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/ringtone_2.ogg").toPath());
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/alarm.ogg", exchange -> {
            // The exact length is sent, so the body is not chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // With no executor set, handlers run on the server's own thread, so it can answer while
        // the test thread blocks in `onHandleIntent`.
        server.start();
        try {
            setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tones/alarm.ogg",
                    "Alarm", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopping with no delay is fine, because the download has already finished once
            // `setSound` returns; `finally` frees the port even if the service throws.
            server.stop(0);
        }

        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The file keeps the last segment of the URL path as its name and goes into the folder for
        // the alarm type.
        assertEquals("Alarms/alarm.ogg", file.getParentFile().getName() + "/" + file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertTrue(sound.toString(), sound.toString().startsWith(insert.getUri() + "/"));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.get(0).getAction());
    }
}
