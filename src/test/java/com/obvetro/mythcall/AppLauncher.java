package com.obvetro.mythcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app": runs the manifest's MAIN/LAUNCHER activity (or -Dactivity=fully.qualified.Name),
 * prints the texts of the visible views and writes target/screenshots/launch.png.
 * Not a test (asserts nothing; its name keeps it out of a plain "mvn test"):
 *   mvn -q test -Dtest=AppLauncher
 * -Dqualifiers=w360dp-h740dp sets another screen; -Dclick=id1,id2 then clicks those views (by id name, or shown text) in
 * turn and shows what the clicks opened: the dialog or popup on top, or the activity they started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        String wanted = System.getProperty("activity");
        if (wanted != null && !wanted.isEmpty()) {
            intent = new Intent().setClassName(app, wanted);
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launching " + cls.getName());
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = c.get().getWindow().getDecorView();
            for (String id : System.getProperty("click", "").split(",")) {
                if (!id.isEmpty()) {
                    View root = topWindow(decor);
                    int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
                    View target = resId != 0 ? root.findViewById(resId) : withText(root, id);
                    while (!target.isClickable() && target.getParent() instanceof View) {
                        target = (View) target.getParent();
                    }
                    target.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    decor = topWindow(c.get().getWindow().getDecorView());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // let animations end
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && !System.getProperty("click", "").isEmpty()) {
                System.out.println("Started " + next.getComponent().getClassName());
                decor = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get().getWindow().getDecorView();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A view animation starts at its first drawing (and may start the next one when it ends):
            // draw a few times, letting each run, then draw the PNG.
            for (int i = 0; i < 3; i++) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            }
            dump(decor, 0);
            File png = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
            writePng(decor, png);
            System.out.println("Screenshot: " + png.getAbsolutePath()
                    + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        }
    }

    /** The last window shown above the activity (a dialog or popup), else the activity's own. */
    private static View topWindow(View activityDecor) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        View top = names.length == 0 ? null : windows.getRootView(names[names.length - 1]);
        return top != null && top.getWidth() > 0 ? top : activityDecor;
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void dump(View v, int depth) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return; // hidden, or scrolled / paged off screen
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName()
                    + " @" + xy[0] + "," + xy[1] + ": \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }

    /** Software-draws the view into a bitmap (needs @GraphicsMode(NATIVE)) and saves it as PNG. */
    static Bitmap writePng(View view, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed");
            }
        }
        return bitmap;
    }
}
