package cn.qualelor.cartoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app as a user would, under Robolectric (the host), against the local API server:
 * the manifest's launcher activity with the real AppContext, following the activities the app
 * starts, then the steps given in app.steps. Not a test (no Surefire pattern matches the name):
 *
 *   mvn -q test -Dtest=LaunchApp -Dapp.steps="wait:3;tap:tab_mine_layout;type:edit_id=text;back"
 *
 * Steps, separated by ';':
 *   tap:ID            click the view with that R.id name (the top-most visible one)
 *   type:ID=TEXT      type TEXT into the view with that R.id name
 *   back              press back
 *   wait:S            let the app run for S seconds
 *   open:CLASS[?k=v&...]  start that activity; a value is s:TEXT, i:NUMBER, l:LONG or b:true|false
 * Afterwards it prints the current activity, the visible texts with their id names, any dialog,
 * the latest toast, and saves a PNG (app.screenshot, default target/app-run.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    private final StringBuilder report = new StringBuilder();
    private ActivityController<? extends Activity> controller;
    private Activity current;

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("app.seconds", 2L);
        String screenshotPath = System.getProperty("app.screenshot", "target/app-run.png");
        Application app = RuntimeEnvironment.getApplication();
        line("application: " + app.getClass().getName());
        line("api server: " + TestCartoonApp.serverUrl());

        String steps = System.getProperty("app.steps", "");
        if (!steps.trim().startsWith("open:")) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            line("launcher activity: " + intent.getComponent().getClassName());
            start(intent);
            runMainLooper(seconds);
            follow(app, seconds);
        }
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            line("step " + step);
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (step.startsWith("tap:")) {
                View v = find(app, arg);
                line(v == null ? "  no such view on screen" : "  click -> " + v.performClick());
            } else if (step.startsWith("type:")) {
                String id = arg.substring(0, arg.indexOf('='));
                View v = find(app, id);
                if (v instanceof TextView) {
                    ((TextView) v).setText(arg.substring(arg.indexOf('=') + 1));
                } else {
                    line("  no text field " + id);
                }
            } else if (step.equals("back")) {
                current.onBackPressed();
            } else if (step.startsWith("wait:")) {
                runMainLooper(Long.parseLong(arg));
                continue;
            } else if (step.startsWith("open:")) {
                start(openIntent(app, arg));
            }
            runMainLooper(seconds);
            follow(app, seconds);
            if (current.isFinishing() && previous != null) {
                current = previous;
            }
        }

        line("current activity: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        line("visible texts:");
        View decor = current.getWindow().getDecorView();
        dumpTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            line("dialog on top: " + dialog.getClass().getName());
            dumpTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > 0) {
            line("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(screenshotPath);
        saveScreenshot(decor, png);
        line("screenshot: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        System.out.print(report);
        Files.write(new File(png.getParentFile(), "app-run.txt").toPath(),
                report.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent openIntent(Application app, String spec) {
        String cls = spec.contains("?") ? spec.substring(0, spec.indexOf('?')) : spec;
        Intent intent = new Intent().setClassName(app, cls);
        if (spec.contains("?")) {
            for (String kv : spec.substring(spec.indexOf('?') + 1).split("&")) {
                String key = kv.substring(0, kv.indexOf('='));
                String value = kv.substring(kv.indexOf('=') + 1);
                if (value.startsWith("i:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(2)));
                } else if (value.startsWith("l:")) {
                    intent.putExtra(key, Long.parseLong(value.substring(2)));
                } else if (value.startsWith("b:")) {
                    intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
                } else {
                    intent.putExtra(key, value.startsWith("s:") ? value.substring(2) : value);
                }
            }
        }
        return intent;
    }

    /** The visible view with that id name: in a showing dialog first, then in the activity. */
    private View find(Application app, String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View v = visible(dialog.getWindow().getDecorView(), id);
            if (v != null) {
                return v;
            }
        }
        return visible(current.getWindow().getDecorView(), id);
    }

    private static View visible(View v, int id) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = visible(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity previous;

    /** Starts, in turn, every activity the app asked for with startActivity. */
    private void follow(Application app, long seconds) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                return;
            }
            line("started: " + next);
            if (next.getComponent() == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
                if (ri == null) {
                    line("  (no activity of this app handles it; not followed)");
                    continue;
                }
                next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            start(next);
            runMainLooper(seconds);
        }
    }

    /** Starts an activity in Android's order: old onPause, new onCreate..onResume, old onStop. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        line("starting " + cls.getName());
        ActivityController<? extends Activity> old = controller;
        if (old != null) {
            old.pause();
        }
        controller = Robolectric.buildActivity(cls, intent).setup();
        if (old != null) {
            old.stop();
            if (old.get().isFinishing()) {
                old.destroy();
            } else {
                previous = old.get();
            }
        }
        current = controller.get();
    }

    /** Runs the paused main looper in step with the wall clock, so background threads can post back. */
    private static void runMainLooper(long seconds) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            main.idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        main.idle();
    }

    private void dumpTexts(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        CharSequence text = null;
        if (v instanceof TextView) {
            text = ((TextView) v).getText();
            if ((text == null || text.length() == 0) && v instanceof EditText) {
                text = ((EditText) v).getHint() == null ? null : "(hint) " + ((EditText) v).getHint();
            }
        } else if (v.getContentDescription() != null) {
            text = "[" + v.getContentDescription() + "]";
        }
        if (text != null && text.length() > 0) {
            String id = "";
            if (v.getId() != View.NO_ID) {
                try {
                    id = "#" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    id = "#0x" + Integer.toHexString(v.getId());
                }
            }
            line("  " + v.getClass().getSimpleName() + id + ": " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpTexts(g.getChildAt(i));
            }
        }
    }

    static void saveScreenshot(View root, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Nothing draws the window by itself under Robolectric; Fresco fades in from its first draw.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private void line(String s) {
        report.append(s).append('\n');
    }
}
