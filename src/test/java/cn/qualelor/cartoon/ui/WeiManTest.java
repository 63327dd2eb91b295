/*
 * Tests the weiman screens against the local API server's data. Each test builds a screen with
 * Robolectric and waits with idle(ms) so that the server's replies reach the views. Lists are then
 * read through workAt and rows, which skip the header and footer rows. Tests that post a comment
 * sign in first, and they check the result in both places: in the screen's own fields and in the
 * row that ApiServer's store kept.
 */
package cn.qualelor.cartoon.ui;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.bean.CommentItem;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.task.CommentPostTask;

import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The old weiman screens on the works square's data (works 200001-200003, a comment of author01
 * on reader01's work 200003): the list and its sorts, the search, a work's pictures, a user's works
 * and the replies to a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiManTest {

    /**
     * Returns the work id of data row `row`. The header count is added because a ListView's
     * adapter puts its header rows ahead of the data, so row 0 is the first work and not a header.
     */
    private static int workAt(ListView list, int row) {
        return ((SquareWork) list.getAdapter().getItem(list.getHeaderViewsCount() + row)).getWorksId();
    }

    /**
     * Counts only data rows, by taking headers and footers off the adapter count. For example, one
     * header, three works and one footer give 5 - 1 - 1 = 3.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void listShowsNewestFirstAndTheHotSortPutsTheMostPraisedFirst() throws Exception {
        WeiManViewActivity screen = Robolectric.buildActivity(WeiManViewActivity.class).setup().get();
        // setup() runs the screen's create, start and resume, which only sends the first page
        // request; the wait lets the reply fill the list.
        idle(2500);
        ListView list = (ListView) screen.findViewById(R.id.weiman_list);
        assertEquals(3, rows(list));
        assertEquals(200003, workAt(list, 0));

        RadioButton sort = (RadioButton) screen.findViewById(R.id.sort_btn);
        // The tap shows sortPopup. Its content view's children sit at the positions named by the
        // SORT_* constants, so getChildAt(SORT_HOT) is the hot entry.
        sort.performClick();
        ViewGroup menu = (ViewGroup) screen.sortPopup.getContentView();
        menu.getChildAt(WeiManViewActivity.SORT_HOT).performClick();
        idle(2500);
        assertEquals("最热", sort.getText().toString());
        assertEquals(200001, workAt(list, 0));
        assertEquals(3, rows(list));
    }

    @Test
    public void searchButtonFindsTheWorksOfAKeyword() throws Exception {
        WeiManViewActivity screen = Robolectric.buildActivity(WeiManViewActivity.class).setup().get();
        idle(1500);
        screen.findViewById(R.id.search_btn).performClick();
        // The search prompt is the latest dialog shown, and its custom view is the keyword field.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("橘猫");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that whatever the OK tap posted has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not start the next screen by itself; the captured intent is built into
        // the result screen further down.
        Intent found = shadowOf(screen).getNextStartedActivity();
        assertEquals("橘猫", found.getStringExtra(WeiManSearchResultActivity.EXTRA_SEARCH));

        WeiManSearchResultActivity result = Robolectric.buildActivity(WeiManSearchResultActivity.class, found).setup().get();
        idle(2500);
        ListView list = (ListView) result.findViewById(R.id.weiman_list);
        assertEquals(1, rows(list));
        assertEquals(200003, workAt(list, 0));
    }

    @Test
    public void detailShowsTheWorksPicturesAndOpensOneFullScreen() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.application, WeiManDetailActivity.class)
                .putExtra(WeiManDetailActivity.EXTRA_WEIMAN_ID, 200001L);
        WeiManDetailActivity detail = Robolectric.buildActivity(WeiManDetailActivity.class, open).setup().get();
        idle(2500);
        ListView pictures = (ListView) detail.findViewById(R.id.weiman_list);
        assertEquals(2, rows(pictures));
        // Adapter position 0 is the header row, which is a TextView carrying the work's title.
        TextView header = (TextView) pictures.getAdapter().getView(0, null, pictures);
        assertTrue(header.getText().toString().contains("阿木的星海同人第一弹"));

        // Header count + 1 is the second picture, which is why the full-screen intent's url ends
        // in 2.jpg.
        pictures.performItemClick(null, pictures.getHeaderViewsCount() + 1, 0);
        Intent big = shadowOf(detail).getNextStartedActivity();
        assertEquals(WeiManBigImageActivity.class.getName(), big.getComponent().getClassName());
        assertTrue(big.getStringExtra("url").endsWith("works/200001/2.jpg"));
    }

    @Test
    public void myWorksListsTheUsersWorksAndTheTabOfWorksTheyPraised() throws Exception {
        // Signs in before the screen is built, so its first load is author01's own works.
        signIn("author01", "author123");
        MyWeiManActivity mine = Robolectric.buildActivity(MyWeiManActivity.class).setup().get();
        idle(2500);
        ListView list = (ListView) mine.findViewById(R.id.weiman_list);
        assertEquals(2, rows(list));
        assertEquals(200002, workAt(list, 0));
        assertEquals("作品 2", ((TextView) mine.findViewById(R.id.weiman_tab_works)).getText().toString());
        assertEquals("赞过 0", ((TextView) mine.findViewById(R.id.weiman_tab_good)).getText().toString());

        // The praised tab reloads the same ListView; author01 has praised nothing, which matches
        // the 赞过 0 label.
        mine.findViewById(R.id.weiman_tab_good).performClick();
        idle(2500);
        assertEquals(0, rows(list));
    }

    @Test
    public void commentScreenShowsTheCommentAndItsRepliesAndPostsAReply() throws Exception {
        signIn("reader01", "reader123");
        // a first reply to author01's comment 100003 on work 200003
        new CommentPostTask(RuntimeEnvironment.application, 1001, 200003, 100003, false, "谢谢喜欢",
                (type, work, user, replies, content, id) -> { }).start();
        // Gives the reply time to reach the server before the screen opens, so the screen starts
        // with one reply counted.
        idle(2000);

        Intent open = new Intent(RuntimeEnvironment.application, WeiManCommentDetailsActivity.class).putExtra("id", 200003L);
        WeiManCommentDetailsActivity screen = Robolectric.buildActivity(WeiManCommentDetailsActivity.class, open).setup().get();
        idle(2500);
        assertEquals("这只橘猫画得真可爱", ((TextView) screen.findViewById(R.id.comment_txt)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.comment_num_txt)).getText().toString());
        // Message 0 to the screen's handler loads the replies into comments; the wait lets that
        // reply arrive.
        screen.handler.sendEmptyMessage(0);
        idle(2000);
        assertEquals(1, screen.comments.size());
        assertEquals("谢谢喜欢", screen.comments.get(0).getContent());

        // The replies list is the inner ListView of the PullToRefreshListView that is child 0 of
        // place_layout_id.
        ListView list = ((PullToRefreshListView) ((ViewGroup) screen.findViewById(R.id.place_layout_id)).getChildAt(0))
                .getRefreshableView();
        // Tapping the first data row, reader01's reply, makes it the target of the next write.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ((EditText) screen.findViewById(R.id.comment_write_content)).setText("再画一张吧");
        screen.findViewById(R.id.write_btn).performClick();
        idle(2000);
        assertEquals("2", ((TextView) screen.findViewById(R.id.comment_num_txt)).getText().toString());
        CommentItem posted = null;
        // The position of the new item is not checked, so it is found by its content.
        for (CommentItem item : screen.comments) {
            if ("再画一张吧".equals(item.getContent())) posted = item;
        }
        assertNotNull(posted);
        JsonObject row = ApiServer.store().find("post_comments", "id", (int) posted.getId());
        // Although the tapped row was a reply, the stored row points at comment 100003 and work
        // 200003.
        assertEquals(100003, Store.num(row, "reply_id"));
        assertEquals(200003, Store.num(row, "work_id"));
        screen.finish();
    }

    @Test
    public void commentWrittenFromTheEditAreaWithoutAReplyTargetIsPosted() throws Exception {
        signIn("reader01", "reader123");
        Intent open = new Intent(RuntimeEnvironment.application, WeiManCommentDetailsActivity.class).putExtra("id", 200003L);
        WeiManCommentDetailsActivity screen = Robolectric.buildActivity(WeiManCommentDetailsActivity.class, open).setup().get();
        idle(2500);
        // The count is read first, and the check is that it rises by one rather than that it
        // reaches a fixed number.
        String before = ((TextView) screen.findViewById(R.id.comment_num_txt)).getText().toString();
        // Opening the write area this way picks no reply target.
        screen.findViewById(R.id.edit_layout).performClick();
        ((EditText) screen.findViewById(R.id.comment_write_content)).setText("画得真好");
        screen.findViewById(R.id.write_btn).performClick();
        idle(2000);
        assertEquals(String.valueOf(Integer.parseInt(before) + 1),
                ((TextView) screen.findViewById(R.id.comment_num_txt)).getText().toString());
        assertEquals("画得真好", screen.comments.get(0).getContent());
        screen.finish();
    }

    @Test
    public void aSortPickedWhileTheLastOneLoadsIsTheOneShown() throws Exception {
        WeiManViewActivity screen = Robolectric.buildActivity(WeiManViewActivity.class).setup().get();
        idle(2500);
        ListView list = (ListView) screen.findViewById(R.id.weiman_list);
        RadioButton sort = (RadioButton) screen.findViewById(R.id.sort_btn);
        sort.performClick();
        ViewGroup menu = (ViewGroup) screen.sortPopup.getContentView();
        // the hot sort, then back to all before the hot page is in: the hot page comes too late
        menu.getChildAt(WeiManViewActivity.SORT_HOT).performClick();
        // No idle runs between the two taps, so the hot request is still pending when 全部 is
        // picked.
        menu.getChildAt(WeiManViewActivity.SORT_ALL).performClick();
        idle(2500);
        assertEquals("全部", sort.getText().toString());
        // 200003 on top is the 全部 order; a late hot page would have put 200001 first, as the first
        // test shows.
        assertEquals(200003, workAt(list, 0));
    }
}
