/*
 * The upload server starts before any screen, so requests made while screens start get an answer,
 * and the finally stops it even when a screen fails. The package manager lists the launcher
 * activities. Robolectric drives each one through its lifecycle, the main looper is flushed so
 * that posted work runs, and the decor view is drawn into an ARGB bitmap at its laid-out size.
 */
package com.calrorel.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calrorel.ble.util.Constant;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uploadserver.UploadServer;

/**
 * The app's start, hosted by Robolectric as Android would host it: with the upload server stand-in
 * on 127.0.0.1, where the bletm.server setting points, MyApplication is made from the manifest,
 * then each launcher screen that the manifest names opens, and a PNG of it goes under target/.
 * Run by the README's start command; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from Constant.server, so the app's configured address reaches this
        // server; what it receives goes to target/uploads.txt.
        HttpServer server = UploadServer.start(URI.create(Constant.server).getPort(), Paths.get("target/uploads.txt"));
        try {
            // Limiting the intent to the app's package keeps other launcher activities out of the
            // query.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
                // asSubclass throws ClassCastException for a listed name that is not an Activity.
                Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // The launch intent is copied with its component set, so MAIN and LAUNCHER are
                // kept; setup runs create, start and resume and makes the screen visible.
                Activity activity = Robolectric.buildActivity(screen, new Intent(launch).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
                // Runs the work the screen posted while starting, so the drawing shows its settled
                // state.
                shadowOf(Looper.getMainLooper()).idle();
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("started " + info.activityInfo.name + ": target/" + screen.getSimpleName() + ".png");
            }
        } finally {
            // A delay of 0 stops the server at once and frees the port for the next run.
            server.stop(0);
        }
    }
}
