/*
 * Exercises DuoBaoService and DuobaoListActivity together against the local server. The test logs
 * in, creates the service and lets it poll, opens the list from the floating button, claims one
 * present, and then checks that a new service instance's poll no longer offers it. The private
 * idle pumps the main looper in 50 ms steps while also sleeping in real time, so both posted
 * main-thread work and background network threads get to run. The order matters: login first, then
 * service creation, then setActive before the button tap.
 */
package cn.qualelor.cartoon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.DuobaoListActivity;
import cn.qualelor.cartoon.ui.login.LoginHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Presents (夺宝): the service polls the open presents of the local server and shows its floating
 * button; the button opens the list, where reader01 claims the present of the book being read.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentsTest {

    /**
     * For the given wall-clock time, this alternates between advancing Robolectric's main looper
     * by 50 ms and sleeping 50 ms, so a 2000 ms call makes about 40 such steps.
     */
    private static void idle(long millis) throws InterruptedException {
        // The deadline is measured with nanoTime; multiplying by 1_000_000 converts milliseconds
        // to nanoseconds.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void serviceShowsPresentsAndTheBooksPresentIsClaimedOnce() throws Exception {
        // Logs in with area code 86; the wait lets the login request finish before the check.
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, "reader01", "reader123", "86", false);
        idle(2000);
        assertTrue(AppContext.getInstance().isUserLogged());

        // create() runs only onCreate; the poll it starts needs the idle below to complete.
        ServiceController<DuoBaoService> sc = Robolectric.buildService(DuoBaoService.class).create();
        DuoBaoService service = sc.get();
        idle(2000);
        // The server has two open presents at the start.
        assertEquals(2, service.getPresents().size());
        assertEquals(View.VISIBLE, service.overlayLayout.getVisibility());

        // reading comic 1: its present can be claimed, the other one only looked at
        service.setActive(1, 0);
        service.presentButton.performClick();
        // The service starts the list through the application context, so the intent is read from
        // the application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        ActivityController<DuobaoListActivity> c = Robolectric.buildActivity(DuobaoListActivity.class, opened).setup();
        ListView list = (ListView) c.get().findViewById(R.id.lv_duobao);
        // Rows are built directly through getView rather than taken from a laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("领奖", ((TextView) row.findViewById(R.id.btn_gotoaward)).getText().toString());
        assertEquals("围观", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.btn_gotoaward)).getText().toString());

        row.findViewById(R.id.btn_gotoaward).performClick();
        idle(2000);
        assertEquals("你获得了20虫坷垃", ((TextView) c.get().findViewById(R.id.tv_content1)).getText().toString());
        // The claimed present drops out of the list, leaving one.
        assertEquals(1, list.getAdapter().getCount());
        c.pause().stop().destroy();

        // the next poll no longer offers the claimed present
        sc.destroy();
        ServiceController<DuoBaoService> again = Robolectric.buildService(DuoBaoService.class).create();
        idle(2000);
        assertEquals(1, again.get().getPresents().size());
        again.destroy();
    }
}
