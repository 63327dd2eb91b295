/*
 * Tests the comic detail page and the screens it opens against the local API server, checking both
 * what each screen shows and the rows it leaves in ApiServer's store. Every screen is built
 * through open(), which records its controller so that @After can take it through pause, stop and
 * destroy, and which waits 3000 ms for the first replies. When a test signs in with login, it does
 * so before opening the screen that should load as that user. Helpers read back state: text for
 * one view, texts to flatten a view tree, and row to look up a store row by two numeric fields.
 */
package cn.qualelor.cartoon.ui.cartoon;

import static cn.qualelor.cartoon.TestSupport.flingUpFrom;
import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.threadsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.widget.CustomNestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.http.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The comic detail page against the local API server: comic 1 "星海旅人" (3 chapters, rated by
 * reader01 1001 and 路人甲 1003, coins given by both), collecting, reading on from the catalog,
 * rating and reviewing, the reviews of others and the fans' contribution ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicDetailTest {

    /**
     * Runs before each test, ahead of any screen being built, so ApiUrls' values such as
     * BOOK_DETAIL are set when screens send requests.
     */
    @Before
    public void readHostSetting() {
        ApiUrls.init();
    }

    /**
     * Signs in through TestSupport and copies the returned mobile onto AppContext.
     */
    private static void login(String account, String password) throws InterruptedException {
        AppContext.getInstance().setMobile(TestSupport.login(account, password).getMobile());
    }

    /**
     * Holds every controller that open built in this test, in opening order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setClass points the intent at `screen` even when it came from getNextStartedActivity, so
        // a captured intent can be opened as it is.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.application, screen)).setup();
        opened.add(c);
        idle(3000);
        return c.get();
    }

    @After
    public void closeScreens() {
        // Ends the lifecycle of each opened screen, in the order they were opened.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * The page reads the book as the int extra "BookId".
     */
    private static CartoonDetailsActivity detail(ComicDetailTest t, int bookId) throws InterruptedException {
        return t.open(CartoonDetailsActivity.class, new Intent().putExtra("BookId", bookId));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Scans the table in order and returns the first row whose two numeric fields match, or null
     * if none match; for example, row("collects", "userid", 1001, "bookid", 2) is null once
     * reader01 uncollects book 2. Callers also edit or remove the returned object to change the
     * store.
     */
    private static JsonObject row(String table, String f1, int v1, String f2, int v2) {
        for (JsonElement e : ApiServer.store().table(table)) {
            JsonObject r = e.getAsJsonObject();
            if (Store.num(r, f1) == v1 && Store.num(r, f2) == v2) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void detailShowsTheBookItsRatingAnnouncementAndChapterCount() throws Exception {
        CartoonDetailsActivity page = detail(this, 1);
        assertEquals("星海旅人", text(page, R.id.cartoon_name_tv));
        assertEquals("画师阿木", text(page, R.id.cartoon_author_tv));
        assertEquals("4.3", text(page, R.id.cartoon_starbar_tv));
        assertEquals("  冒险", text(page, R.id.cartoon_label_tv));
        assertEquals("星海旅人同好会招新啦，快来专区聊聊", text(page, R.id.t_announcement));
        assertEquals("2", text(page, R.id.tv_score_number));
        assertEquals("贡献战力70", text(page, R.id.cartoon_details_power_tv));
        // The chapter count is in the custom view of tab 1, not in a view of its own.
        TextView count = (TextView) ((android.support.design.widget.TabLayout) page.findViewById(R.id.tablayout))
                .getTabAt(1).getCustomView().findViewById(R.id.tab_custom_number_tv);
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void catalogMarksTheChapterReadLastAndReadingGoesOnThere() throws Exception {
        login("reader01", "reader123");
        // Moves reader01's history for book 1 to chapter 102 before the page loads, so 续看 names
        // 第2话.
        row("read_history", "userid", 1001, "bid", 1).addProperty("cid", 102);
        CartoonDetailsActivity page = detail(this, 1);
        RecyclerView catalog = (RecyclerView) page.findViewById(R.id.catalog_rv);
        assertEquals(3, catalog.getAdapter().getItemCount());
        assertEquals("续看 第2话 暗礁", text(page, R.id.cartoon_details_start_read_tv));

        page.findViewById(R.id.cartoon_details_start_read_tv).performClick();
        idle(1500);
        // The reader's intent is read from the application's shadow, not the page's.
        Intent reader = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(102, reader.getIntExtra("cid", 0));

        // leaving 第1话 at 2/2, 续看 opens it at 2/2 again
        ImagePagerActivity read = open(ImagePagerActivity.class, new Intent(reader).putExtra("cid", 101));
        ((ViewPager) read.findViewById(R.id.pager)).setCurrentItem(1);
        read.findViewById(R.id.back_layout).performClick();
        idle(1000);
        // The page is opened again so it reloads the history that the reader just wrote.
        page = detail(this, 1);
        assertEquals("续看 第1话 启航", text(page, R.id.cartoon_details_start_read_tv));
        // whichever of the reader's replies comes first: here the book's detail a second after the images
        HttpClient.initClient(HttpClient.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
            if (chain.request().url().toString().startsWith(ApiUrls.BOOK_DETAIL)) {
                LockSupport.parkNanos(1_000_000_000L);
            }
            return chain.proceed(chain.request());
        }).build());
        page.findViewById(R.id.cartoon_details_start_read_tv).performClick();
        idle(1500);
        read = open(ImagePagerActivity.class, shadowOf(RuntimeEnvironment.application).getNextStartedActivity());
        // The saved page 2/2 must still be restored with the replies arriving in that order.
        assertEquals("2/2", text(read, R.id.progress_num));

        // so it does in list mode (上下滑动), whose row 0 is a header
        read.findViewById(R.id.tv_vertical_move).performClick();
        read.findViewById(R.id.back_layout).performClick();
        idle(1000);
        page = detail(this, 1);
        page.findViewById(R.id.cartoon_details_start_read_tv).performClick();
        idle(1500);
        read = open(ImagePagerActivity.class, shadowOf(RuntimeEnvironment.application).getNextStartedActivity());
        assertEquals(View.VISIBLE, read.findViewById(R.id.stock_readmode_layout).getVisibility());
        assertEquals("2/2", text(read, R.id.progress_num));
    }

    @Test
    public void collectAndUncollect_aGuestKeepsItOnTheDeviceOnly() throws Exception {
        // Not signed in: the collect is kept by the ApiClient under user 0, and the server gets no
        // row.
        CartoonDetailsActivity guest = detail(this, 2);
        guest.findViewById(R.id.cartoon_details_collect_tv).performClick();
        idle(1000);
        assertEquals("已收藏", text(guest, R.id.cartoon_details_collect_tv));
        assertTrue(AppContext.getInstance().getApiClient().hasCollect(2, 0));
        assertNull(row("collects", "userid", 0, "bookid", 2));

        login("reader01", "reader123");
        CartoonDetailsActivity page = detail(this, 2);
        page.findViewById(R.id.cartoon_details_collect_tv).performClick();
        idle(2000);
        assertEquals("已收藏", text(page, R.id.cartoon_details_collect_tv));
        assertNotNull(row("collects", "userid", 1001, "bookid", 2));

        page.findViewById(R.id.cartoon_details_collect_tv).performClick();
        idle(2000);
        assertEquals("收藏", text(page, R.id.cartoon_details_collect_tv));
        assertNull(row("collects", "userid", 1001, "bookid", 2));
    }

    @Test
    public void aCollectThatFailsLeavesTheButtonForTheNextTap() throws Exception {
        login("reader01", "reader123");
        CartoonDetailsActivity page = detail(this, 2);
        // With the server stopped the collect fails, and the label must stay 收藏 so that the tap
        // after restarting still collects.
        ApiServer.stop();
        page.findViewById(R.id.cartoon_details_collect_tv).performClick();
        idle(2000);
        assertEquals("收藏", text(page, R.id.cartoon_details_collect_tv));

        ApiServer.start(0);
        page.findViewById(R.id.cartoon_details_collect_tv).performClick();
        idle(2000);
        assertEquals("已收藏", text(page, R.id.cartoon_details_collect_tv));
        assertNotNull(row("collects", "userid", 1001, "bookid", 2));
    }

    @Test
    public void ratingWithAReview_noStarsIsRefusedThenTheReviewIsListed() throws Exception {
        // author01 is user 1002, the userid of the rows checked below.
        login("author01", "author123");
        CartoonDetailsActivity page = detail(this, 1);
        page.findViewById(R.id.tv_score_to_send).performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(ScoreSendActivity.class.getName(), send.getComponent().getClassName());

        ScoreSendActivity score = open(ScoreSendActivity.class, send);
        ((TextView) score.findViewById(R.id.et_score_content)).setText("配色很舒服");
        // Submitting text without stars gives a toast and writes no row.
        score.findViewById(R.id.tv_score_submit).performClick();
        idle(1000);
        assertEquals("你还没有评分哦", ShadowToast.getTextOfLatestToast());
        assertNull(row("book_scores", "userid", 1002, "bookid", 1));

        ((RatingBar) score.findViewById(R.id.rb_score_cartoon_starbar)).setRating(4);
        score.findViewById(R.id.tv_score_submit).performClick();
        idle(2000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Four stars are stored as score 8, twice the star count; the edit test below stores 5
        // stars as 10.
        assertEquals(8, Store.num(row("book_scores", "userid", 1002, "bookid", 1), "score"));

        ScoreActivity all = open(ScoreActivity.class, new Intent().putExtra("bookid", 1).putExtra("cartoontype", 1));
        // newest first, the new review heads the list
        all.findViewById(R.id.tv_score_header_newst_sort).performClick();
        idle(2000);
        String shown = texts(all.findViewById(R.id.rcv_score));
        assertTrue(shown, shown.contains("配色很舒服"));
    }

    @Test
    public void aSubmittedRatingLeavesNoThreadBehind() throws Exception {
        login("author01", "author123");
        ScoreSendActivity score = open(ScoreSendActivity.class, new Intent().putExtra("bookid", 1));
        ((TextView) score.findViewById(R.id.et_score_content)).setText("配色很舒服");
        ((RatingBar) score.findViewById(R.id.rb_score_cartoon_starbar)).setRating(4);
        // threads of earlier tests wait on a clock that each test starts again
        Set<Thread> earlier = threadsIn(ScoreSendActivity.class);
        score.findViewById(R.id.tv_score_submit).performClick();
        idle(6000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Set<Thread> left = threadsIn(ScoreSendActivity.class);
        left.removeAll(earlier);
        assertTrue(left.toString(), left.isEmpty());
    }

    @Test
    public void theFirstRatingOfAComicShowsItsCountInPlaceOfTheEmptyScore() throws Exception {
        login("author01", "author123");
        // 猫咪侦探社 without its one rating
        ApiServer.store().table("book_scores").remove(row("book_scores", "userid", 1001, "bookid", 2));
        CartoonDetailsActivity page = detail(this, 2);
        // texts ends each TextView's text with '|', so this exact string is the panel's two
        // TextViews in order.
        assertEquals("还没有人评分，快来抢第一个吧|我要评分|", texts(page.findViewById(R.id.rl_no_person_score)));
        page.findViewById(R.id.tv_score_to_send2).performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        ScoreSendActivity score = open(ScoreSendActivity.class, send);
        ((TextView) score.findViewById(R.id.et_score_content)).setText("推理很巧妙");
        ((RatingBar) score.findViewById(R.id.rb_score_cartoon_starbar)).setRating(4);
        score.findViewById(R.id.tv_score_submit).performClick();
        idle(2000);
        assertEquals(8, Store.num(row("book_scores", "userid", 1002, "bookid", 2), "score"));
        // The score screen was built on its own, so its result code and intent are handed to the
        // page by hand.
        shadowOf(page).receiveResult(send, shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
        assertEquals(View.GONE, page.findViewById(R.id.rl_no_person_score).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_has_person_score).getVisibility());
        assertEquals("1", text(page, R.id.tv_score_number));
    }

    /**
     * Walks the tree depth first, appending each TextView's text and a '|'. ViewGroups are
     * recursed into, and other views add nothing; for example, a layout holding TextViews "a" and
     * "b" gives "a|b|".
     */
    private static String texts(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('|');
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    @Test
    public void praisesAnothersReviewAndReportsItOnce() throws Exception {
        login("author01", "author123");
        // Opens user 1003's review of book 1 as author01, so the menu offers 举报 rather than 修改.
        ScoreDetailActivity review = open(ScoreDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("userid", 1003).putExtra("cartoontype", 1));
        review.findViewById(R.id.iv_score_item_praise).performClick();
        idle(1500);
        assertEquals("1", text(review, R.id.tv_scrore_item_praise_num));
        assertNotNull(row("score_praises", "cid", 2, "userid", 1002));

        // Reports twice, each time picking reason position 1; the store must end with a single
        // report row.
        for (int i = 0; i < 2; i++) {
            review.findViewById(R.id.rl_go_home_right).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertEquals("举报", ((TextView) menu.findViewById(R.id.btn_report)).getText().toString());
            menu.findViewById(R.id.btn_report).performClick();
            ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_list);
            reasons.performItemClick(reasons.getChildAt(1), 1, 1);
            idle(1500);
        }
        assertEquals(1, ApiServer.store().table("score_reports").size());
    }

    @Test
    public void editsOwnReviewFromItsPage() throws Exception {
        login("reader01", "reader123");
        ScoreDetailActivity review = open(ScoreDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("userid", 1001).putExtra("cartoontype", 1));
        review.findViewById(R.id.rl_go_home_right).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // On one's own review the same menu button reads 修改 and opens ScoreSendActivity filled
        // with the existing text.
        assertEquals("修改", ((TextView) menu.findViewById(R.id.btn_report)).getText().toString());
        menu.findViewById(R.id.btn_report).performClick();
        Intent edit = shadowOf(review).getNextStartedActivity();
        ScoreSendActivity send = open(ScoreSendActivity.class, edit);
        assertEquals("画面很干净，剧情节奏也好。", ((TextView) send.findViewById(R.id.et_score_content)).getText().toString());
        ((TextView) send.findViewById(R.id.et_score_content)).setText("后面更精彩");
        ((RatingBar) send.findViewById(R.id.rb_score_cartoon_starbar)).setRating(5);
        send.findViewById(R.id.tv_score_submit).performClick();
        idle(2000);
        JsonObject mine = row("book_scores", "userid", 1001, "bookid", 1);
        assertEquals("后面更精彩", Store.str(mine, "content"));
        assertEquals(10, Store.num(mine, "score"));
    }

    @Test
    public void topContributorsWearTheBadgeOfTheirPlace() throws Exception {
        // A 10-coin gift by user 1002 adds a third giver to book 1, so adapter positions 0 to 2
        // each carry a place badge.
        JsonObject gift = new JsonObject();
        gift.addProperty("userid", 1002);
        gift.addProperty("bookid", 1);
        gift.addProperty("coin", 10);
        gift.addProperty("time", 1700003300);
        ApiServer.store().table("coin_spends").add(gift);
        CartoonDetailsActivity page = detail(this, 1);
        RecyclerView top = (RecyclerView) page.findViewById(R.id.cartoon_details_total_give_ll);
        int[] badges = {R.mipmap.icon_one, R.mipmap.icon_two, R.mipmap.icon_thr};
        for (int i = 0; i < badges.length; i++) {
            ImageView badge = (ImageView) top.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.head_v_iv);
            // getCreatedFromResId gives the resource the drawable was loaded from, which
            // identifies the badge.
            assertEquals(badges[i], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void contributionRankListsTheFansByCoinsGiven() throws Exception {
        CartoonDetailsActivity page = detail(this, 1);
        page.findViewById(R.id.ll_dashang).performClick();
        Intent rank = shadowOf(page).getNextStartedActivity();
        assertEquals(ContributionRankActivity.class.getName(), rank.getComponent().getClassName());

        ContributionRankActivity board = open(ContributionRankActivity.class, rank);
        ListView list = (ListView) board.findViewById(R.id.rlv_contribution_rank);
        String shown = texts(list);
        // The indexOf >= 0 check makes sure 小读者 is listed at all before its order against 路人甲 is
        // compared.
        assertTrue(shown, shown.indexOf("小读者") >= 0 && shown.indexOf("小读者") < shown.indexOf("路人甲"));
    }

    @Test
    public void theScrollStopListenerWaitsUntilAFlingHasEnded() throws Exception {
        CartoonDetailsActivity page = detail(this, 1);
        final CustomNestedScrollView scroll = (CustomNestedScrollView) page.findViewById(R.id.srcoll_cartoon_detail);
        // The array lets the listener write the position it was called at; -1 means it was never
        // called.
        final int[] stoppedAt = { -1 };
        scroll.setScrollChangeListener(new CustomNestedScrollView.NestedScrollChangeListener() {
            @Override
            public void onScrollChanged() {
                stoppedAt[0] = scroll.getScrollY();
            }
        });
        // a fling back up from further down the page, which runs to the top
        int lifted = flingUpFrom(scroll, 1000);
        assertTrue(scroll.getScrollY() < lifted);
        assertEquals(scroll.getScrollY(), stoppedAt[0]);
    }
}
