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
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Starts the app as a user would, under Robolectric (the host), against the local API server:
 * the manifest's launcher activity with the real AppContext, following the activities the app
 * starts, then the steps given in app.steps. Not a test (no Surefire pattern matches the name):
 *
 *   mvn -q test -Dtest=LaunchApp -Dapp.steps="wait:3;tap:tab_mine_Layout;type:edit_id=text;back"
 *
 * Steps, separated by ';' (a view out of sight is first scrolled into sight by its scrolling ancestor):
 *   tap:ID            click the view with that R.id name (the first visible one, top to bottom)
 *   text:TEXT         touch the visible view showing that text (the first, top to bottom), as a finger does
 *   type:ID=TEXT      type TEXT into the view with that R.id name
 *   sms:ID=MOBILE     type the SMS code last sent to MOBILE into that view
 *   row:ID=N          item click of row N (from 0) of the list or grid with that id (or the one it wraps)
 *   tab:ID=N          select tab N (from 0) of the tab bar with that id
 *   enter:ID          send the field's editor action (the keyboard's search/done/next key)
 *   touch:ID          touch the centre of the view (down and up)
 *   back              press the back key; a screen that finishes returns to the one below it
 *   wait:S            let the app run for S seconds (its clock runs with the wall clock, a frame at a time)
 *   open:CLASS[?k=v&...]  start that activity; a value is s:TEXT, i:NUMBER, l:LONG or b:true|false
 * Afterwards it prints the current activity, the visible texts with their id names, any dialog,
 * the latest toast, and saves a PNG (app.screenshot, default target/app-run.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    private final StringBuilder report = new StringBuilder();
    /** The started screens, the current one on top, and the request that started each. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, IntentForResult> requests = new HashMap<>();
    private Activity current;

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("app.seconds", 2L);
        String screenshotPath = System.getProperty("app.screenshot", "target/app-run.png");
        Application app = RuntimeEnvironment.getApplication();
        line("application: " + app.getClass().getName());
        line("api server: " + TestCartoonApp.serverUrl());
        // as on a device, the app's clock moves on while the main thread works, a frame (16 ms) at a time
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            }
        });
        clock.setDaemon(true);
        clock.start();

        String steps = System.getProperty("app.steps", "");
        if (!steps.trim().startsWith("open:")) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            line("launcher activity: " + intent.getComponent().getClassName());
            start(intent, null);
            // its splash shows for a while by the app's clock (at most 15 s here), then starts the next screen
            Activity launcher = current;
            long until = SystemClock.uptimeMillis() + 15_000;
            while (current == launcher && SystemClock.uptimeMillis() < until) {
                runMainLooper(500);
                follow(app, seconds);
            }
        }
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            line("step " + step);
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
            boolean onView = !step.equals("back") && !step.startsWith("wait:") && !step.startsWith("open:");
            View v = !onView ? null : step.startsWith("text:")
                    ? find(x -> x instanceof TextView && ((TextView) x).getText().toString().trim().equals(arg))
                    : find(app, arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg);
            boolean field = step.startsWith("type:") || step.startsWith("sms:") || step.startsWith("enter:");
            if (field && v instanceof TextView) {
                v.requestFocus(); // a finger on a field focuses it first
            }
            // the window's focused view is the activity's current focus, as on a device (the host's
            // Activity.getCurrentFocus reads only this)
            if (current != null) {
                shadowOf(current).setCurrentFocus(current.getWindow().getDecorView().findFocus());
            }
            if (onView && v == null) {
                line("  no such view on screen");
            } else if (field && !(v instanceof TextView)) {
                line("  no text field");
            } else if (step.startsWith("tap:")) {
                line("  click -> " + v.performClick());
            } else if (step.startsWith("type:") || step.startsWith("sms:")) {
                String text = step.startsWith("sms:") ? ApiServer.lastSmsCode(value) : value;
                line(step.startsWith("sms:") ? "  SMS code of " + value + ": " + text : "  typed");
                ((TextView) v).setText(text);
            } else if (step.startsWith("row:")) {
                row(v, Integer.parseInt(value));
            } else if (step.startsWith("tab:")) {
                int n = Integer.parseInt(value);
                if (v instanceof TabLayout) {
                    ((TabLayout) v).getTabAt(n).select();
                } else {
                    line("  click -> " + ((ViewGroup) v).getChildAt(n).performClick());
                }
            } else if (step.startsWith("enter:")) {
                EditorInfo editor = new EditorInfo();
                v.onCreateInputConnection(editor);
                ((TextView) v).onEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
            } else if (step.startsWith("touch:") || step.startsWith("text:")) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                    // the window's root hands it to the activity or dialog, as a finger's touch
                    line("  " + MotionEvent.actionToString(action) + " at " + x + "," + y + " -> " + v.getRootView()
                            .dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)));
                }
            } else if (step.equals("back")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                Window.Callback target = dialog != null && dialog.isShowing() ? dialog : current;
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.startsWith("wait:")) {
                runMainLooper(Long.parseLong(arg) * 1000);
                continue;
            } else if (step.startsWith("open:")) {
                start(openIntent(app, arg), null);
            }
            runMainLooper(seconds * 1000);
            follow(app, seconds);
            while (current.isFinishing() && stack.size() > 1) {
                returnToPrevious();
                runMainLooper(seconds * 1000);
                follow(app, seconds);
            }
        }

        View decor = current.getWindow().getDecorView();
        frame(decor);
        line("current activity: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        line("visible texts:");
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
        clock.interrupt();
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

    /** The visible view with that id name (see below). */
    private View find(Application app, String name) throws InterruptedException {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id == 0 ? null : find(v -> v.getId() == id);
    }

    /**
     * The first visible view, top to bottom, that matches, in a showing dialog first, then in the
     * activity: one in sight, else one out of sight that its scrolling ancestors scroll into sight,
     * as a finger would.
     */
    private View find(Predicate<View> match) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View[] roots = dialog != null && dialog.isShowing()
                ? new View[] { dialog.getWindow().getDecorView(), current.getWindow().getDecorView() }
                : new View[] { current.getWindow().getDecorView() };
        for (boolean inSight : new boolean[] { true, false }) {
            for (View root : roots) {
                View v = first(root, match, inSight);
                if (v != null && !inSight) {
                    v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                    runMainLooper(100);
                    boolean seen = v.getGlobalVisibleRect(new Rect());
                    line("  scrolled into sight: " + seen);
                    return seen ? v : null;
                }
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The top-most (then left-most) visible view in v that matches. */
    private static View first(View v, Predicate<View> match, boolean inSight) {
        List<View> found = new ArrayList<>();
        collect(v, match, inSight, found);
        return found.stream().min(Comparator.comparingLong(x -> {
            int[] at = new int[2];
            x.getLocationOnScreen(at);
            return (long) at[1] << 32 | at[0];
        })).orElse(null);
    }

    private static void collect(View v, Predicate<View> match, boolean inSight, List<View> found) {
        if (v.getVisibility() != View.VISIBLE || inSight && !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (match.test(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), match, inSight, found);
            }
        }
    }

    /** Row n of the list or grid in v (or that v wraps), scrolled into sight, clicked as a tap on it is. */
    private void row(View v, int n) throws InterruptedException {
        View wrapped = first(v, x -> x instanceof AdapterView || x instanceof RecyclerView, false);
        v = wrapped != null ? wrapped : v; // a pull-to-refresh frame holds its list below a header
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            list.setSelection(n);
            runMainLooper(100);
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            line("  item click -> " + list.performItemClick(row, n, list.getItemIdAtPosition(n)));
        } else if (v instanceof RecyclerView) {
            ((RecyclerView) v).scrollToPosition(n);
            runMainLooper(100);
            RecyclerView.ViewHolder row = ((RecyclerView) v).findViewHolderForLayoutPosition(n);
            line(row == null ? "  no row " + n : "  click -> " + row.itemView.performClick());
        } else {
            line("  not a list: " + v.getClass().getName());
        }
    }

    /** Starts, in turn, every activity the app asked for with startActivity(ForResult). */
    private void follow(Application app, long seconds) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
            if (started == null) {
                return;
            }
            Intent next = started.intent;
            line("started: " + next + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            if (next.getComponent() == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
                if (ri == null) {
                    line("  (no activity of this app handles it; not followed)");
                    continue;
                }
                next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            start(next, started);
            runMainLooper(seconds * 1000);
        }
    }

    /**
     * Starts an activity in Android's order: old onPause, new onCreate..onResume with window
     * focus, old onStop (and onDestroy when it finished).
     */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, IntentForResult request) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        line("starting " + cls.getName());
        ActivityController<? extends Activity> old = stack.peek();
        if (old != null) {
            old.windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(controller.windowFocusChanged(true));
        requests.put(controller.get(), request);
        if (old != null) {
            old.stop();
            if (old.get().isFinishing()) {
                stack.remove(old.destroy());
            }
        }
        current = controller.get();
    }

    /**
     * The current screen finished: the one below it (skipping finished ones) restarts, gets the
     * result if it asked for one, resumes with window focus; the finished one stops and goes.
     */
    private void returnToPrevious() {
        ActivityController<? extends Activity> done = stack.pop();
        done.windowFocusChanged(false).pause();
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().destroy();
        }
        ActivityController<? extends Activity> below = stack.peek().restart();
        IntentForResult request = requests.remove(done.get());
        if (request != null && request.requestCode >= 0) {
            shadowOf(below.get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(),
                    shadowOf(done.get()).getResultIntent());
        }
        below.resume().topActivityResumed(true).windowFocusChanged(true);
        done.stop().destroy();
        current = below.get();
        line("back to " + current.getClass().getName());
    }

    /**
     * Runs the paused main looper that long by the app's clock, a frame at a time as a device does:
     * each frame runs the messages due by its start (one that reposts itself runs again once the
     * clock has moved on, so an animation ends when its time is up), then draws the current window
     * when something in it asked to be drawn again.
     */
    private void runMainLooper(long millis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; Thread.sleep(16)) {
            long frameTime = SystemClock.uptimeMillis();
            while (!main.isIdle() && main.getNextScheduledTaskTime().toMillis() <= frameTime) {
                main.runOneTask();
            }
            if (current.getWindow().getDecorView().isDirty()) {
                frame(current.getWindow().getDecorView());
            }
        }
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

    /**
     * Draws the window once. Nothing draws it by itself under Robolectric, and a device draws the
     * frames it is asked for: pagers' scrolls, view animations and Fresco's fades run on drawing.
     */
    private static Bitmap frame(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            // the frame's time, as the window sets it before a draw: animations draw where they are
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void saveScreenshot(View root, File out) throws Exception {
        frame(root);
        runMainLooper(500);
        Bitmap bitmap = frame(root);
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
