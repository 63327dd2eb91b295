/*
 * Robolectric tests that sign reader01 in, open pages from the mine tab with their intent extras,
 * and then check views, rows, the latest toast or rows in ApiServer.store(). Each action is
 * followed by an idle before its result is read. Saving is checked in the server's tables, for
 * example users.welcome_speech, book_notice and dndst_start, rather than on screen. Two tests open
 * a second copy of a screen for another user and check that the first copy's adapters keep their
 * counts.
 */
package cn.qualelor.cartoon.ui.mine;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.rows;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.InviteActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Pages the mine tab leads to, against the local API server as reader01 (1001, follows only
 * author01): another user's home page and following him, the daily tasks and the points bill, and
 * the follow-welcome and do-not-disturb settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MinePagesTest {

    /**
     * Reads the text of the view with this id as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // The row is built straight from the adapter with no view to reuse, so this works for rows
        // that are not on screen and needs no layout.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherUsersHomeShowsHimAndIsFollowed() throws Exception {
        signIn("reader01", "reader123");
        // targetid 1003 opens the home page of 路人甲.
        Intent intent = new Intent(RuntimeEnvironment.application, PersonalNewHomeActivity.class).putExtra("targetid", 1003);
        PersonalNewHomeActivity home = Robolectric.buildActivity(PersonalNewHomeActivity.class, intent).setup().get();
        idle(2500);
        assertEquals("路人甲", text(home, R.id.mine_title));
        assertEquals("关注", text(home, R.id.textview_sign));

        home.findViewById(R.id.textview_sign).performClick();
        idle(2000);
        assertEquals("已关注", text(home, R.id.textview_sign));
        // the new-user task 关注用户: the first follow earns its points
        assertEquals("积分+5 经验+5", ShadowToast.getTextOfLatestToast());
        // Scans every follows row; the or-assignment keeps follows true once any row links 1001 to
        // 1003.
        boolean follows = false;
        for (JsonElement e : ApiServer.store().table("follows")) {
            JsonObject row = e.getAsJsonObject();
            follows |= row.get("userid").getAsInt() == 1001 && row.get("target_id").getAsInt() == 1003;
        }
        assertTrue(follows);
    }

    @Test
    public void aPullUpUnderAnAuthorsComicsAddsNoneTwice() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, MoreBookListActivity.class).putExtra("more_type", 1)
                .putExtra("more_extra_id", 1).putExtra("is_except", false);
        MoreBookListActivity more = Robolectric.buildActivity(MoreBookListActivity.class, intent).setup().get();
        idle(2500);
        // The activity's listView field is read directly to reach the inner ListView.
        ListView list = more.listView.getRefreshableView();
        // All four comics fit on the first page, so a later pull-up has nothing left to add.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
        layOut(list);
        // After layout, the idle state alone triggers the end-of-list check; the count must stay
        // 4, so no row is appended twice.
        more.listView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(2500);
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void praisingAPostDoesTheDailyTaskAndTheBillListsItsPoints() throws Exception {
        signIn("reader01", "reader123");
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class).setup().get();
        idle(2500);
        ListView daily = (ListView) tasks.findViewById(R.id.task_refreshListView);
        // The fourth row of the daily tasks, index 3, is the post-praise task.
        assertEquals("为帖子点赞", rowText(daily, 3, R.id.task_name));
        // 260 exp: 160 of the 400 from level 2 (100) to level 3 (500)
        assertEquals("EXP:160/400", text(tasks, R.id.exp_txt));
        assertEquals("去完成", rowText(daily, 3, R.id.complete_btn));

        // work_id 3 opens a post that reader01 can praise.
        Intent intent = new Intent(RuntimeEnvironment.application, CardDetailActivity.class).putExtra("work_id", 3);
        CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        idle(2500);
        card.findViewById(R.id.btn_click_praise).performClick();
        idle(1500);

        // A new TaskActivity is built, so the task states are fetched again after the praise.
        tasks = Robolectric.buildActivity(TaskActivity.class).setup().get();
        idle(2500);
        daily = (ListView) tasks.findViewById(R.id.task_refreshListView);
        assertEquals("已完成", rowText(daily, 3, R.id.complete_btn));
        tasks.findViewById(R.id.bill_txt).performClick();
        // Tapping bill_txt starts PointBillActivity, and its intent is used to build the bill
        // screen.
        Intent next = shadowOf(tasks).getNextStartedActivity();
        assertEquals(PointBillActivity.class.getName(), next.getComponent().getClassName());
        PointBillActivity bill = Robolectric.buildActivity(PointBillActivity.class, next).setup().get();
        idle(2500);
        assertEquals("虫坷垃账单", text(bill, R.id.title_txt));
        ListView records = ((PullToRefreshListView) bill.findViewById(R.id.listview_point_bill)).getRefreshableView();
        // The praise is the first record in the bill.
        assertEquals("为帖子点赞", rowText(records, 0, R.id.point_bill_task));
    }

    @Test
    public void anEmptyWelcomeIsRefusedAndTheTextIsSaved() throws Exception {
        signIn("reader01", "reader123");
        ZpFocusWelcomeActivity welcome = Robolectric.buildActivity(ZpFocusWelcomeActivity.class).setup().get();
        idle(2000);
        EditText edit = (EditText) welcome.findViewById(R.id.editText);
        // A text made only of spaces is refused, so blank input counts as empty.
        edit.setText("  ");
        welcome.findViewById(R.id.sign_layout).performClick();
        idle(300);
        assertEquals("欢迎语不能为空", ShadowToast.getTextOfLatestToast());

        edit.setText("谢谢关注，一起追更！");
        welcome.findViewById(R.id.sign_layout).performClick();
        idle(2000);
        // A valid welcome is saved and the screen finishes.
        assertTrue(welcome.isFinishing());
        assertEquals("谢谢关注，一起追更！",
                ApiServer.store().find("users", "userid", 1001).get("welcome_speech").getAsString());

        // do-not-disturb switched on with the window the settings show by default is saved
        Robolectric.buildActivity(SoftwareSettingsActivity.class).setup();
        idle(2000);
        WorksUpdataRemindActivity remind = Robolectric.buildActivity(WorksUpdataRemindActivity.class).setup().get();
        ((CheckBox) remind.findViewById(R.id.dont_disturb_cb)).setChecked(true);
        // Switching do-not-disturb on shows a window that starts at 00:00 without any picking.
        assertEquals("00:00", text(remind, R.id.time_from_tv));
        // Leaving through back_layout is what saves the settings.
        remind.findViewById(R.id.back_layout).performClick();
        idle(2000);
        // With do-not-disturb on, the user's book_notice field is saved as 2.
        assertEquals(2, ApiServer.store().find("users", "userid", 1001).get("book_notice").getAsInt());
    }

    @Test
    public void doNotDisturbTimesPickedBeforeTogglingAreSaved() throws Exception {
        signIn("reader01", "reader123");
        Robolectric.buildActivity(SoftwareSettingsActivity.class).setup();
        idle(2000);
        WorksUpdataRemindActivity remind = Robolectric.buildActivity(WorksUpdataRemindActivity.class).setup().get();
        CheckBox dnd = (CheckBox) remind.findViewById(R.id.dont_disturb_cb);
        dnd.setChecked(true);
        remind.findViewById(R.id.time_ll).performClick();
        // The time row starts a picker for a result, and receiveResult hands its answer back as
        // that picker would.
        Intent pick = shadowOf(remind).getNextStartedActivityForResult().intent;
        shadowOf(remind).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("startTime", "22:30").putExtra("endTime", "07:00"));
        // switched off and on again before leaving: the picked window stays
        dnd.setChecked(false);
        dnd.setChecked(true);
        assertEquals("22:30", text(remind, R.id.time_from_tv));
        remind.findViewById(R.id.back_layout).performClick();
        idle(2000);
        // The start is saved as seconds after midnight: 22 times 3600 plus 30 times 60 is 81000.
        assertEquals(22 * 3600 + 30 * 60, ApiServer.store().find("users", "userid", 1001).get("dndst_start").getAsInt());
    }

    @Test
    public void aCollectionScreenKeepsItsUserWhenAnotherOpens() throws Exception {
        signIn("reader01", "reader123");
        Intent mine = new Intent(RuntimeEnvironment.application, TaCartoonCollecActivity.class)
                .putExtra("targetid", 1001).putExtra("type", 1);
        TaCartoonCollecActivity first = Robolectric.buildActivity(TaCartoonCollecActivity.class, mine).setup().get();
        idle(2000);
        RecyclerView grid = (RecyclerView) first.findViewById(R.id.r_high_distraction);
        assertEquals(1, grid.getAdapter().getItemCount());

        // the author's comics opened on top, the first screen still on the back stack
        Intent his = new Intent(RuntimeEnvironment.application, TaCartoonCollecActivity.class)
                .putExtra("targetid", 1002).putExtra("type", 0);
        TaCartoonCollecActivity second = Robolectric.buildActivity(TaCartoonCollecActivity.class, his).setup().get();
        idle(2000);
        // The second screen, for 1002 with type 0, lists four comics.
        assertEquals(4, ((RecyclerView) second.findViewById(R.id.r_high_distraction)).getAdapter().getItemCount());
        // The first screen's adapter still holds one item, so opening the second did not replace
        // its data.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void aShelfKeepsItsUsersComicsAndNovelsWhenAnotherShelfOpens() throws Exception {
        signIn("reader01", "reader123");
        Intent mine = new Intent(RuntimeEnvironment.application, TaBookShelfActivity.class)
                .putExtra("targetid", 1001).putExtra("iscartoon", true);
        TaBookShelfActivity first = Robolectric.buildActivity(TaBookShelfActivity.class, mine).setup().get();
        idle(2000);
        // Both shelf fragments, tab_bookself and tab_novel, have a favorGridView of their own.
        GridView grid = (GridView) first.getSupportFragmentManager().findFragmentById(R.id.tab_bookself)
                .getView().findViewById(R.id.favorGridView);
        GridView novels = (GridView) first.getSupportFragmentManager().findFragmentById(R.id.tab_novel)
                .getView().findViewById(R.id.favorGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, novels.getAdapter().getCount());

        // the author's shelf opened on top, the first one still on the back stack
        Intent his = new Intent(RuntimeEnvironment.application, TaBookShelfActivity.class)
                .putExtra("targetid", 1002).putExtra("iscartoon", true);
        Robolectric.buildActivity(TaBookShelfActivity.class, his).setup();
        idle(2000);
        // Neither grid of the first shelf changes when the shelf of 1002 is set up.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, novels.getAdapter().getCount());
    }

    @Test
    public void aNovelCollectionScreenListsTheUsersNovels() throws Exception {
        signIn("reader01", "reader123");
        Intent collect = new Intent(RuntimeEnvironment.application, TaNovelCollectActivity.class)
                .putExtra("targetid", 1001).putExtra("type", 1);
        TaNovelCollectActivity screen = Robolectric.buildActivity(TaNovelCollectActivity.class, collect).setup().get();
        idle(2000);
        // The novel zone lists the one novel reader01 has collected.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.r_novel_zone)).getAdapter().getItemCount());
    }

    @Test
    public void anInviteCodePastedWithATrailingSpaceIsVerified() throws Exception {
        signIn("reader01", "reader123");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ((EditText) invite.findViewById(R.id.invite_edit)).setText("1002 ");
        invite.findViewById(R.id.submit_btn).performClick();
        idle(2000);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("invites", "inviter", 1002));
    }
}
