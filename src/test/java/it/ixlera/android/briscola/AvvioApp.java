/*
 * Finds the launcher activity from the package manager's launch intent, starts it and drains the
 * main looper, then lays the window's decor view out at a fixed 480x800, draws it into a bitmap
 * saved as PNG, and prints the visible non-empty texts of the screen and of any dialog that is
 * showing.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (the host's part, not a test of the suite): Robolectric creates the application and the
 * launcher activity named in the manifest, as a device would; this saves a picture of the screen in
 * target/avvio.png and prints the texts shown. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by the name in the intent's component; asSubclass throws if that
        // class is not an Activity.
        Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
        // Draining the looper runs the tasks posted while the activity started, so what they set
        // up is drawn.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // An explicit exact measure and layout give the view tree the same size as the bitmap
        // before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(bitmap));
        // The output path comes from the avvio.png system property, defaulting to
        // target/avvio.png; try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("avvio.png", "target/avvio.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + " (" + home.getSimpleName() + ")");
        stampaTesti(screen);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialogo");
            stampaTesti(dialog.getWindow().getDecorView());
        }
    }

    private static void stampaTesti(View view) {
        // Depth-first walk: a view that is not visible is skipped together with all of its
        // children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) stampaTesti(((ViewGroup) view).getChildAt(i));
        }
    }
}
