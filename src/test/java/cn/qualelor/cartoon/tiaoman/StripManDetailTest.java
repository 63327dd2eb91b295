/*
 * Robolectric tests drive the strip detail activity for book 10 against the local API server and
 * check both what it shows and the rows it writes to the server's store. Each test calls open(),
 * which builds the activity and waits for its loads; close() tears it down after the test. The
 * helpers read and click rows of the single ListView by adapter position plus two, skipping the
 * two header views. Some tests seed store tables or log in before open(), because the activity
 * only fetches data once, while it starts. Server side effects are read back through rows() and
 * ApiServer.store().
 */
package cn.qualelor.cartoon.tiaoman;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.login;
import static cn.qualelor.cartoon.TestSupport.rows;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other version's strip detail (one list: description, directory or comments under the book
 * header) against the local API server; strip book 10 has chapters 1001, 1002 free and 1003 for
 * 30 coins.
 */
@RunWith(RobolectricTestRunner.class)
public class StripManDetailTest {

    /**
     * Set by open() so that close() can end the activity's lifecycle after each test.
     */
    private ActivityController<StripManDetailActivity> controller;

    /**
     * The book id goes in the "bookid" extra. setup() runs create, start and resume, and
     * idle(3000) then lets the book, directory and side data loaded from the server reach the
     * views before anything is asserted.
     */
    private StripManDetailActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.application, StripManDetailActivity.class).putExtra("bookid", 10);
        controller = Robolectric.buildActivity(StripManDetailActivity.class, intent).setup();
        idle(3000);
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            // Walks the lifecycle back down so that nothing from one test's activity carries over
            // into the next.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Directory, description and comments all share this one ListView, and the selected tab
     * decides which rows it holds.
     */
    private static ListView list(StripManDetailActivity detail) {
        return (ListView) detail.findViewById(R.id.chapter_listview);
    }

    /** The text of a view in the list's row at adapter position i (the two headers come first). */
    private static String rowText(StripManDetailActivity detail, int i, int id) {
        ListView list = list(detail);
        // Passing a null convertView builds a fresh row. i + 2 skips the two headers, so i = 0
        // reads adapter position 2.
        View row = list.getAdapter().getView(i + 2, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tapRow(StripManDetailActivity detail, int i) throws InterruptedException {
        // The click uses the same +2 header offset, with a null view and id i. The idle(1500)
        // covers any server round trip the tap starts, such as a price or purchase check.
        list(detail).performItemClick(null, i + 2, i);
        idle(1500);
    }

    private static String text(StripManDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBookAndItsDirectoryNewestFirst() throws Exception {
        StripManDetailActivity detail = open();
        assertEquals("雨巷邮差", text(detail, R.id.strip_des));
        assertEquals("画师阿木", text(detail, R.id.author_name));
        // Three chapters plus the two headers gives 5. Row 0 being chapter 3 and row 2 chapter 1
        // shows that the default order is newest first.
        assertEquals(3 + 2, list(detail).getAdapter().getCount());
        assertEquals("第3话 回信", rowText(detail, 0, R.id.tv_bookname));
        assertEquals("第1话 第一封信", rowText(detail, 2, R.id.tv_bookname));
    }

    @Test
    public void theSortButtonTurnsTheDirectoryAround() throws Exception {
        StripManDetailActivity detail = open();
        // One tap flips the order, and the button's label becomes 正序.
        detail.findViewById(R.id.sort_txt).performClick();
        assertEquals("正序", text(detail, R.id.sort_txt));
        assertEquals("第1话 第一封信", rowText(detail, 0, R.id.tv_bookname));
    }

    @Test
    public void aFreeChapterOpensInTheReader() throws Exception {
        StripManDetailActivity detail = open();
        // In the default newest-first order row 2 is chapter 1001, which is free, so the tap goes
        // straight to TiaomanReadActivity with no dialog.
        tapRow(detail, 2);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(TiaomanReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1001, reader.getIntExtra("cid", 0));
    }

    @Test
    public void theReadButtonStartsAtTheFirstChapter() throws Exception {
        StripManDetailActivity detail = open();
        // No read state has been saved in this test, so the read button starts at the first
        // chapter, 1001.
        detail.findViewById(R.id.read_btn).performClick();
        idle(1500);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(1001, reader.getIntExtra("cid", 0));
    }

    @Test
    public void aLockedChapterIsBoughtWithCoinsAndOpens() throws Exception {
        // The purchase needs a logged-in account. Row 0 is chapter 1003, priced at 30 coins.
        login("reader01", "reader123");
        StripManDetailActivity detail = open();
        tapRow(detail, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayReadDialog && dialog.isShowing());
        // Opening the dialog alone must not record a purchase.
        assertEquals(0, rows("chapter_buys", "cid", 1003));

        dialog.findViewById(R.id.btn_lock).performClick();
        idle(2000);
        assertEquals(1, rows("chapter_buys", "cid", 1003));
        // After the 30-coin charge the balance of user 1001 is 90, which implies a starting
        // balance of 120.
        assertEquals(90, Store.num(ApiServer.store().find("users", "userid", 1001), "coins"));
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(1003, reader.getIntExtra("cid", 0));
    }

    @Test
    public void aLockedChapterWithoutCoinsAsksForARecharge() throws Exception {
        // Nobody is logged in, so the balance is 0. That is below the 30-coin price, so
        // BuyChapterDialog appears instead of PayReadDialog.
        StripManDetailActivity detail = open();
        tapRow(detail, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyChapterDialog && dialog.isShowing());
        // the chapter's price, and the balance as the balance
        assertTrue(texts(dialog.getWindow().getDecorView()), texts(dialog.getWindow().getDecorView()).contains("需要 30 书币\n余额 0 书币"));
        // Nothing may open while the chapter is still unpaid.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void collectsAndUncollectsOnTheServer() throws Exception {
        login("reader01", "reader123");
        StripManDetailActivity detail = open();
        // The count is read first rather than assumed to be zero, because the seeded store may
        // already hold collects for book 10.
        int before = rows("collects", "bookid", 10);
        detail.findViewById(R.id.collect_btn).performClick();
        idle(1500);
        assertEquals("已收藏", text(detail, R.id.collect_btn));
        assertEquals(before + 1, rows("collects", "bookid", 10));

        // A second tap removes the collect row and brings the count back to where it started.
        detail.findViewById(R.id.collect_btn).performClick();
        idle(1500);
        assertEquals(before, rows("collects", "bookid", 10));
    }

    @Test
    public void theDescriptionTabShowsTheSummaryAndLabel() throws Exception {
        StripManDetailActivity detail = open();
        // The description tab holds a single row after the two headers, giving a count of 1 + 2 =
        // 3.
        detail.findViewById(R.id.des_relayout).performClick();
        assertEquals(1 + 2, list(detail).getAdapter().getCount());
        assertEquals("条漫：雨天里送信的邮差和一条长长的巷子。", rowText(detail, 0, R.id.des_txt));
        assertEquals("治愈", rowText(detail, 0, R.id.lable1));
    }

    @Test
    public void theCommentTabShowsTheBooksCommentsAndOpensOne() throws Exception {
        // The comment is seeded before open() so that the comment tab's load includes it.
        // chapterid 0 and reply_to 0 give a book-level comment that starts its own thread, and
        // comment_num_txt reading "1" means it is the only comment on book 10.
        JsonObject comment = new JsonObject();
        comment.addProperty("id", 9901);
        comment.addProperty("bookid", 10);
        comment.addProperty("chapterid", 0);
        comment.addProperty("userid", 1002);
        comment.addProperty("content", "邮差好温柔");
        comment.addProperty("time", 1700000300);
        comment.addProperty("support", 0);
        comment.addProperty("reply_to", 0);
        ApiServer.store().table("comments").add(comment);

        StripManDetailActivity detail = open();
        detail.findViewById(R.id.comment_relayout).performClick();
        assertEquals("1", text(detail, R.id.comment_num_txt));
        assertEquals("邮差好温柔", rowText(detail, 0, R.id.comment_txt));

        // Tapping the comment row opens its thread, with the comment's id 9901 passed as
        // "commentid".
        tapRow(detail, 0);
        Intent thread = shadowOf(detail).getNextStartedActivity();
        assertEquals(StripCommentDetailActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(9901, thread.getIntExtra("commentid", 0));
    }

    @Test
    public void showsWhoRewardedTheBook() throws Exception {
        // Seeds one reward: user 1001 spent 20 coins on two 催更卡 for book 10. Loading it makes the
        // contribution news block visible, fills in one top contributor and shows the goods name
        // in the first news row.
        JsonObject gift = new JsonObject();
        gift.addProperty("userid", 1001);
        gift.addProperty("bookid", 10);
        gift.addProperty("coin", 20);
        gift.addProperty("goods_name", "催更卡");
        gift.addProperty("goods_count", 2);
        gift.addProperty("time", 1700003000);
        ApiServer.store().table("coin_spends").add(gift);

        StripManDetailActivity detail = open();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_contribution_news).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.rv_contribution_top)).getChildCount());
        View news = ((android.view.ViewGroup) detail.findViewById(R.id.ll_contribution_news_content)).getChildAt(0);
        assertEquals("催更卡", ((TextView) news.findViewById(R.id.tv_goodsname)).getText().toString());
    }

    @Test
    public void downloadAndShareOpenTheirScreens() throws Exception {
        StripManDetailActivity detail = open();
        // The download button passes the book id to TiaomanDownloadActivity. The share button only
        // shows a dialog, so neither step needs to wait.
        detail.findViewById(R.id.iv_strip_man_detail_download).performClick();
        Intent download = shadowOf(detail).getNextStartedActivity();
        assertEquals(TiaomanDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(10, download.getIntExtra("bookid", 0));

        detail.findViewById(R.id.share_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
    }

    @Test
    public void theReadButtonBuysTheLockedChapterReadLastAndOpensIt() throws Exception {
        login("reader01", "reader123");
        cn.qualelor.cartoon.AppContext app = cn.qualelor.cartoon.AppContext.getInstance();
        // Saves a read state for book 10 at locked chapter 1003, position 3, for the logged-in
        // user. The read button then resumes at that chapter, so it asks for payment before
        // opening the reader.
        app.getApiClient().saveReadStates(app.getUserId(), java.util.Collections.singletonList(new com.google.gson.Gson()
                .fromJson("{\"bid\":10,\"cid\":1003,\"cpos\":3}", cn.qualelor.cartoon.bean.CartoonBookReadStateInfo.class)), false);
        StripManDetailActivity detail = open();
        detail.findViewById(R.id.read_btn).performClick();
        idle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayReadDialog && dialog.isShowing());

        dialog.findViewById(R.id.btn_lock).performClick();
        idle(2000);
        assertEquals(1, rows("chapter_buys", "cid", 1003));
        assertEquals(1003, shadowOf(detail).getNextStartedActivity().getIntExtra("cid", 0));
    }
}
