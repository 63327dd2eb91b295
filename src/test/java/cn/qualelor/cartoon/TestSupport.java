package cn.qualelor.cartoon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.login.LoginHelper;

import com.google.gson.JsonElement;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: letting the app run, signing in, counting the local server's rows. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Lets the main looper and the app's worker threads run for that many real milliseconds. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The threads that still run code of that class (callback threads left looping). */
    public static Set<Thread> threadsIn(Class<?> c) {
        Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> stack : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : stack.getValue()) {
                if (e.getClassName().startsWith(c.getName())) {
                    threads.add(stack.getKey());
                }
            }
        }
        return threads;
    }

    /** Signs in through the app's LoginHelper, as the login screen does. */
    public static void signIn(String account, String password) throws InterruptedException {
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, account, password, "86", false);
        idle(2000);
        assertTrue(AppContext.getInstance().isUserLogged());
    }

    /** Signs in with the login request itself and hands its reply to AppContext; returns the user. */
    public static UserInfo2 login(String account, String password) throws InterruptedException {
        final String[] reply = new String[1];
        HttpClient.post().url(ApiUrls.loginUrl).addParam("username", account)
                .addParam("pwd", CryptoUtils2.encode(password)).addParam("area", "86")
                .signExclude(true, "area").sign(true, null).build().execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        reply[0] = (String) response;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }
                });
        idle(1500);
        UserInfo2 user = UserInfo2.parseLogin(RuntimeEnvironment.application, reply[0], account, password, "86", false);
        AppContext.getInstance().updateUser(user);
        assertTrue(AppContext.getInstance().isUserLogged());
        return user;
    }

    /** The number of rows of the local server's table whose field has that value. */
    public static int rows(String table, String field, int value) {
        int n = 0;
        for (JsonElement e : ApiServer.store().table(table)) {
            if (Store.num(e.getAsJsonObject(), field) == value) {
                n++;
            }
        }
        return n;
    }

    /** The visible texts of a view tree, in order, each followed by '|'. */
    public static String texts(View v) {
        StringBuilder s = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** The visible texts of a screen. */
    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Lays the list out on a phone-sized screen, so that its rows stand as on one. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /**
     * Flings the scroll view back up from y as a finger does, moving the fling on each frame (16 ms)
     * as a device's drawing does, and lets it run out for 3 s; returns the offset at the lift.
     */
    public static int flingUpFrom(final View scroll, int y) {
        final Handler frames = new Handler(Looper.getMainLooper());
        frames.post(new Runnable() {
            @Override
            public void run() {
                scroll.computeScroll();
                frames.postDelayed(this, 16);
            }
        });
        scroll.scrollTo(0, y);
        long t = SystemClock.uptimeMillis();
        scroll.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        int lifted = scroll.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frames.removeCallbacksAndMessages(null);
        return lifted;
    }

    /** Clicks v as a finger does: a view without a size takes no tap. */
    public static void tap(View v) {
        assertTrue("no size: " + v, v.getWidth() > 0 && v.getHeight() > 0);
        v.performClick();
    }

    /** Fails unless the parts stand in shown in this order. */
    public static void assertInOrder(String shown, String... parts) {
        int at = -1;
        for (String p : parts) {
            int next = shown.indexOf(p, at + 1);
            assertTrue(p + " after " + at + " in " + shown, next > at);
            at = next;
        }
    }
}
