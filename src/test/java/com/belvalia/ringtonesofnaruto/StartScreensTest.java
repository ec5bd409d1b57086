/*
 * Finds every `MAIN`/`LAUNCHER` activity of this package and starts each one. For each screen it
 * lays the window out at 480×800, draws it into a bitmap and saves a PNG in `target/` named after
 * the class. It then prints the title and the text of each list row. The `AudioService` binder is
 * registered once beforehand, so any screen that binds to it gets a connection. Every launcher
 * screen must contain `R.id.recycler`.
 */
package com.belvalia.ringtonesofnaruto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start: each launcher screen of the manifest, started as the launcher does, pictured under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

    @Test
    public void startsEachLauncherScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Without this check, an empty result would let the loop pass having tested nothing.
        assertFalse(screens.isEmpty());
        // Robolectric binds nothing by itself: the player service is handed in as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        for (ResolveInfo info : screens) {
            // `activityInfo.name` is the fully qualified class name; `asSubclass` throws if it is
            // not an `Activity`.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // `setup()` drives create, start, postCreate, resume and visible, using an explicit
            // copy of the launcher intent.
            Activity screen = Robolectric.buildActivity(type, new Intent(main).setClassName(
                    info.activityInfo.packageName, info.activityInfo.name)).setup().get();
            // Runs work posted during startup, such as the service connection callback, before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // There is no display, so the decor view is measured with exact sizes.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // Graphics mode `NATIVE` makes this a real rendering rather than a blank bitmap.
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The `target` directory must already exist under the working directory, or
            // `FileOutputStream` throws.
            File file = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder shown = new StringBuilder(type.getSimpleName() + ": \"" + screen.getTitle() + "\"");
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertNotNull(list);
            // Only attached children are listed, i.e. the rows laid out within the 800-pixel
            // height.
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.append("\n  ").append(text(list.getChildAt(i)));
            }
            System.out.println(shown.append("\n  picture: ").append(file.getAbsolutePath()));
        }
    }

    /**
     * Walks the tree depth-first. A `TextView`, including `Button` and `EditText`, returns its own
     * text. A group joins the non-empty texts of its children with `" | "`, e.g. a row holding
     * "Ring 1" and "0:05" gives "Ring 1 | 0:05". Any other view gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (part.length() > 0) all.append(all.length() > 0 ? " | " : "").append(part);
            }
        }
        return all.toString();
    }
}
