/*
 * Robolectric tests that drive the strip-comic screens against the local ApiServer: the feed, the
 * detail page, the vertical reader, downloads and the catalogue. They check both the views and the
 * server's Store. read launches the reader through TiaomanReadActivity.launchReader for book 10,
 * picks up the intent recorded by the application's shadow, and builds the activity from it, so
 * the real launch extras are used. The reader's RecyclerView holds the chapter's pages followed by
 * one tail item with chapter buttons and authors, which tapInTail and tailAuthors scroll to.
 * Several tests stop the server partway through to check cached chapter lists, kept authors and a
 * failed collect.
 */
package cn.qualelor.cartoon.tiaoman;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.login;
import static cn.qualelor.cartoon.TestSupport.rows;
import static cn.qualelor.cartoon.TestSupport.tap;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.cartoon.ScoreSendActivity;
import cn.qualelor.cartoon.ui.download.DownloadDetailsActivity;
import cn.qualelor.cartoon.ui.download.OffLineDownLoadActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Strip comics against the local API server: the strip feed, the detail page with its chapter
 * directory, reading chapter after chapter in the vertical reader, and a paid chapter that opens
 * only when the server sells it for coins.
 */
@RunWith(RobolectricTestRunner.class)
public class StripComicTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the reader as the directory and the history do. */
    private static TiaomanReadActivity read(int cid) throws InterruptedException {
        // The application context is the caller, so the start is recorded on the application's
        // shadow rather than on any activity.
        TiaomanReadActivity.launchReader(10, cid, 0, false, RuntimeEnvironment.application, "雨巷邮差", "", null, false);
        Intent intent = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        TiaomanReadActivity reader = Robolectric.buildActivity(TiaomanReadActivity.class, intent).setup().get();
        // The wait lets the chapter request fill the page list before the caller asserts.
        idle(3000);
        return reader;
    }

    /** Scrolls the reader to its tail and taps a view there. */
    private static void tapInTail(TiaomanReadActivity reader, int id) throws InterruptedException {
        RecyclerView pages = (RecyclerView) reader.findViewById(R.id.tiaomanRecyclerView);
        // The tail is the adapter's last item; it has to be scrolled into view before findViewById
        // can reach its buttons.
        pages.scrollToPosition(pages.getAdapter().getItemCount() - 1);
        idle(300);
        reader.findViewById(id).performClick();
        idle(2000);
    }

    /** Scrolls the reader to its tail and returns the authors it lists there. */
    private static String tailAuthors(TiaomanReadActivity reader) throws InterruptedException {
        RecyclerView pages = (RecyclerView) reader.findViewById(R.id.tiaomanRecyclerView);
        pages.scrollToPosition(pages.getAdapter().getItemCount() - 1);
        idle(1000);
        // texts joins the visible texts under a view with | after each one, as in 画师阿木|+关注|.
        return texts(reader.findViewById(R.id.author_recyclerView));
    }

    /**
     * Item count minus one: chapter 1001 has two pages, so its adapter holds 3 items and this
     * returns 2.
     */
    private static int pageCount(TiaomanReadActivity reader) {
        // the pages and the tail
        return ((RecyclerView) reader.findViewById(R.id.tiaomanRecyclerView)).getAdapter().getItemCount() - 1;
    }

    @Test
    public void theFeedListsTheStripsNewestFirstAndOpensTheDetail() throws Exception {
        TiaomanHomePagerActivity home = Robolectric.buildActivity(TiaomanHomePagerActivity.class).setup().get();
        idle(2000);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // The feed is newest first, so 雨巷邮差 and its latest chapter, 第3话, head the list.
        assertEquals("雨巷邮差", ((TextView) list.getChildAt(0).findViewById(R.id.update_name)).getText().toString());
        assertEquals("第3话 回信", ((TextView) list.getChildAt(0).findViewById(R.id.update_pre)).getText().toString());
        assertEquals("天台上的猫", ((TextView) list.getChildAt(1).findViewById(R.id.update_name)).getText().toString());

        // Tapping the second row's title opens the detail of book 11, the strip in that row.
        list.getChildAt(1).findViewById(R.id.rl_title_name).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TiaomanNewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(11, detail.getIntExtra("bookid", 0));
    }

    @Test
    public void unlocksTheNewestChapterFromTheFeedWithCoins() throws Exception {
        login("reader01", "reader123");
        TiaomanHomePagerActivity home = Robolectric.buildActivity(TiaomanHomePagerActivity.class).setup().get();
        idle(2000);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // the newest chapter of 雨巷邮差 is locked: the unlock dialog asks first
        list.getChildAt(0).findViewById(R.id.cover_img).performClick();
        idle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayReadDialog && dialog.isShowing());
        assertEquals(0, rows("chapter_buys", "cid", 1003));

        // btn_lock buys the chapter: the server records one purchase and takes 30 of the user's
        // 120 coins, leaving 90, and only then is the reader started on 1003.
        dialog.findViewById(R.id.btn_lock).performClick();
        idle(2000);
        assertEquals(1, rows("chapter_buys", "cid", 1003));
        assertEquals(90, Store.num(ApiServer.store().find("users", "userid", 1001), "coins"));
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TiaomanReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra("cid", 0));
    }

    @Test
    public void theDetailShowsTheBookAndItsDirectoryOpensTheReader() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        assertEquals("雨巷邮差", text(detail, R.id.cartoon_name_tv));
        // the similar works: books like this one
        assertTrue(((RecyclerView) detail.findViewById(R.id.ry_similar_works)).getAdapter().getItemCount() > 0);

        // the directory, newest first; its last row is the first chapter
        RecyclerView chapters = (RecyclerView) detail.findViewById(R.id.recyclerView);
        // Three chapters, newest first, so position 2 holds the first chapter, 1001.
        assertEquals(3, chapters.getAdapter().getItemCount());
        // Scrolling first makes sure the holder at position 2 is laid out; otherwise
        // findViewHolderForAdapterPosition could return null.
        chapters.scrollToPosition(2);
        idle(300);
        chapters.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(TiaomanReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1001, reader.getIntExtra("cid", 0));
    }

    @Test
    public void aCommentOnTheDetailOpensItsThreadUnderTheBooksTitle() throws Exception {
        // The comment is added straight to the server's store before the detail loads, so it is
        // the first row of the comments list.
        JsonObject comment = new JsonObject();
        comment.addProperty("id", 9902);
        comment.addProperty("bookid", 10);
        comment.addProperty("chapterid", 0);
        comment.addProperty("userid", 1001);
        comment.addProperty("content", "雨夜的信");
        comment.addProperty("time", 1700000300);
        comment.addProperty("reply_to", 0);
        ApiServer.store().table("comments").add(comment);
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.ry_comments);
        comments.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent thread = shadowOf(detail).getNextStartedActivity();
        assertEquals(TiaomanCommentDetailActivity.class.getName(), thread.getComponent().getClassName());
        // The thread screen receives the book's name as an extra.
        assertEquals("雨巷邮差", thread.getStringExtra("bookname"));
    }

    @Test
    public void readsChapterAfterChapter() throws Exception {
        // Chapter 1001 is the first chapter of book 10 and has two pages.
        TiaomanReadActivity reader = read(1001);
        assertEquals(2, pageCount(reader));
        assertEquals("第1话 第一封信", text(reader, R.id.title_txt));

        // a harmless mistake: there is no chapter before the first
        tapInTail(reader, R.id.before_chapter);
        // The failed move shows a toast and keeps the current chapter.
        assertEquals("已经是第一话了", ShadowToast.getTextOfLatestToast());
        assertEquals("第1话 第一封信", text(reader, R.id.title_txt));

        // Moving on replaces the pages in the same reader; chapter 1002 has one page.
        tapInTail(reader, R.id.next_chapter);
        assertEquals("第2话 没有地址", text(reader, R.id.title_txt));
        assertEquals(1, pageCount(reader));

        // the chapter read is kept, so the detail page can continue from it
        assertEquals(1002, AppContext.getInstance().getApiClient()
                .getReadState(AppContext.getInstance().getUserId(), 10).getCid());
    }

    @Test
    public void aPaidChapterOpensOnlyWhenTheServerSellsIt() throws Exception {
        login("reader01", "reader123");
        TiaomanReadActivity reader = read(1003);
        // the preview page only, behind the unlock dialog
        assertEquals(1, pageCount(reader));
        // The unlock dialog is the most recently created dialog once the chapter response arrives.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyDialog && dialog.isShowing());
        // the chapter's price and the user's balance; the comments label keeps its name
        assertTrue(texts(dialog.getWindow().getDecorView()), texts(dialog.getWindow().getDecorView()).matches("本章需要 30 书币解锁\n余额 120 书币\\|解锁本章\\|看看评论(\\(\\d+\\))?\\|关闭\\|"));
        // Showing the dialog buys nothing.
        assertEquals(0, rows("chapter_buys", "cid", 1003));

        // with auto-unlock on for the book the reader buys it with the user's coins
        JsonObject auto = new JsonObject();
        auto.addProperty("userid", 1001);
        auto.addProperty("bookid", 10);
        // As in the comic reader, auto-unlock is switched on by writing directly into the server's
        // store.
        ApiServer.store().table("auto_unlock").add(auto);
        reader = read(1003);
        idle(2000);
        // After the purchase the reader holds both pages of 1003, and the balance drops from 120
        // to 90.
        assertEquals(2, pageCount(reader));
        assertEquals(1, rows("chapter_buys", "cid", 1003));
        assertEquals(90, Store.num(ApiServer.store().find("users", "userid", 1001), "coins"));
    }

    @Test
    public void withoutCoinsNothingIsSoldAndTheRechargeChoicesShow() throws Exception {
        // User 1003 has a balance of 0, below the 30-coin price.
        login("13800000003", "phone123");
        JsonObject auto = new JsonObject();
        auto.addProperty("userid", 1003);
        auto.addProperty("bookid", 10);
        ApiServer.store().table("auto_unlock").add(auto);
        TiaomanReadActivity reader = read(1003);
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CoinDialog && dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()), texts(dialog.getWindow().getDecorView()).matches("解锁需要 30 书币, 余额 0 书币\n请先充值\\|.*看看评论(\\(\\d+\\))?\\|关闭\\|"));
        // Still only the preview page, and nothing is sold.
        assertEquals(1, pageCount(reader));
        assertEquals(0, rows("chapter_buys", "cid", 1003));
    }

    @Test
    public void twoChaptersDownloadFromTheStripDownloadScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        detail.findViewById(R.id.cartoon_title_download_iv).performClick();
        TiaomanDownloadActivity down = Robolectric.buildActivity(TiaomanDownloadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        idle(2000);
        // all three, then the paid newest one (the first row) unselected by its row
        tap(down.findViewById(R.id.rl_select_all_chapter));
        // Select-all counts all three chapters.
        assertEquals("3个章节共", text(down, R.id.chapterCount));
        idle(300);
        RecyclerView rows = (RecyclerView) down.findViewById(R.id.recycleView);
        // Row 0 is the newest, paid chapter; tapping its ll_process area deselects it, leaving 2.
        tap(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_process));
        assertEquals("2个章节共", text(down, R.id.chapterCount));
        tap(down.findViewById(R.id.rl_start_down));
        idle(3000);
        // The local store now keeps a download group of two for book 10, whose first item is
        // chapter 1001.
        DownloadGroup done = AppContext.getInstance().getApiClient().getDownloadGroup(10);
        assertEquals(2, done.getCount());
        assertEquals(1001, done.getItems().get(0).getId());
        assertEquals("雨巷邮差", done.getItems().get(0).getBookTitle());

        // 下载管理 › the strip › a chapter opens the strip reader, not the page reader
        OffLineDownLoadActivity downloads = Robolectric.buildActivity(OffLineDownLoadActivity.class).setup().get();
        idle(1000);
        RecyclerView books = (RecyclerView) downloads.findViewById(R.id.download_recycleView);
        // layOut makes the list measure and lay out its children, so view holders exist to tap.
        layOut(books);
        tap(books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_item));
        DownloadDetailsActivity details = Robolectric.buildActivity(DownloadDetailsActivity.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get();
        RecyclerView chapters = (RecyclerView) details.findViewById(R.id.recycle_View);
        layOut(chapters);
        tap(chapters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_item));
        idle(500);
        // A downloaded strip chapter opens TiaomanReadActivity.
        assertEquals(TiaomanReadActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theComicDetailKeepsTheChapterListAsTheStripScreensReadIt() throws Exception {
        // a strip found by search opens the comic detail, whose catalogue fills the book's chapter cache
        Robolectric.buildActivity(CartoonDetailsActivity.class, new Intent().putExtra("BookId", 10)).setup();
        // The wait lets the comic detail's catalogue request finish and fill the cache before the
        // reader opens.
        idle(3000);
        // the strip reader (as a chapter downloaded there opens) reads that cache first
        assertEquals(2, pageCount(read(1001)));
        // with the server gone, both details show the chapters from the cache the reader kept
        ApiServer.stop();
        // Both detail screens are built only after the stop, so their chapter lists can come only
        // from the local cache.
        CartoonDetailsActivity comic = Robolectric.buildActivity(CartoonDetailsActivity.class,
                new Intent().putExtra("BookId", 10)).setup().get();
        idle(1000);
        assertEquals(3, ((RecyclerView) comic.findViewById(R.id.catalog_rv)).getAdapter().getItemCount());
        StripManDetailActivity strip = Robolectric.buildActivity(StripManDetailActivity.class,
                new Intent().putExtra("bookid", 10)).setup().get();
        idle(1000);
        // The strip detail's list counts the three cached chapters plus two more adapter rows,
        // written as 3 + 2.
        assertEquals(3 + 2, ((ListView) strip.findViewById(R.id.chapter_listview)).getAdapter().getCount());
    }

    @Test
    public void withTheServerGoneTheTailListsOnlyTheBooksOwnAuthors() throws Exception {
        // With the server up, book 10's tail lists its one author followed by a follow button.
        assertEquals("画师阿木|+关注|", tailAuthors(read(1001)));
        ApiServer.stop();
        // 天台上的猫's author has no account here: none is listed, not the other strip's
        TiaomanReadActivity.launchReader(11, 1101, 0, false, RuntimeEnvironment.application, "天台上的猫", "", null, false);
        TiaomanReadActivity cat = Robolectric.buildActivity(TiaomanReadActivity.class,
                shadowOf(RuntimeEnvironment.application).getNextStartedActivity()).setup().get();
        idle(3000);
        // Empty: with no server and no kept authors for book 11, the reader lists nobody instead
        // of book 10's author.
        assertEquals("", tailAuthors(cat));
        // the strip's own authors stay kept for it
        assertEquals("画师阿木|+关注|", tailAuthors(read(1001)));
    }

    @Test
    public void collectsTheStripFromItsDetail() throws Exception {
        login("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        View collect = detail.findViewById(R.id.collect_btn);
        collect.performClick();
        idle(2000);
        // The button text and the server's row both change after the first tap.
        assertEquals("已收藏", text(detail, R.id.collect_btn));
        assertEquals(1, rows("collects", "bookid", 10));
        // the first collect's points show; the app's second add of the book is no refusal after them
        assertEquals("积分+5 经验+5", ShadowToast.getTextOfLatestToast());

        // A second tap removes the collect: the button text goes back to 收藏 and the server row is
        // gone.
        collect.performClick();
        idle(2000);
        assertEquals("收藏", text(detail, R.id.collect_btn));
        assertEquals(0, rows("collects", "bookid", 10));
    }

    @Test
    public void theFirstRatingOfAStripShowsItsCountInPlaceOfTheEmptyScore() throws Exception {
        login("reader01", "reader123");
        // the profile the rating asks for (the sex page keeps it)
        AppContext.getInstance().setNickname("1");
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        // Before any rating, the empty-score panel shows its label and its button.
        assertEquals("还没有人评分，快来抢第一个吧|我要评分|", texts(detail.findViewById(R.id.rl_no_person_score)));
        // The tap starts ScoreSendActivity; the intent is kept so the result can be matched to it
        // later.
        detail.findViewById(R.id.tv_score_to_send2).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity();
        ScoreSendActivity score = Robolectric.buildActivity(ScoreSendActivity.class, send).setup().get();
        ((RatingBar) score.findViewById(R.id.rb_score_cartoon_starbar)).setRating(4);
        ((EditText) score.findViewById(R.id.et_score_content)).setText("画得真好");
        // Submits a 4-star rating with text; the server then holds one score row for book 10.
        score.findViewById(R.id.tv_score_submit).performClick();
        idle(2000);
        assertEquals(1, rows("book_scores", "bookid", 10));
        // Activities built separately do not pass results to each other, so receiveResult hands
        // the score screen's result code and intent to the detail, as onActivityResult would
        // receive them.
        shadowOf(detail).receiveResult(send, shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
        // The empty panel no longer shows any text, and the scored panel shows a count of 1 and
        // the user's 4 stars.
        assertEquals("", texts(detail.findViewById(R.id.rl_no_person_score)));
        assertTrue(texts(detail.findViewById(R.id.rl_has_person_score)), texts(detail.findViewById(R.id.rl_has_person_score)).contains("1|人评分|，已评4星|"));
    }

    @Test
    public void aCollectThatFailsLeavesTheButtonForTheNextTap() throws Exception {
        login("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, TiaomanNewDetailActivity.class).putExtra("bookid", 10);
        TiaomanNewDetailActivity detail = Robolectric.buildActivity(TiaomanNewDetailActivity.class, intent).setup().get();
        idle(3000);
        View collect = detail.findViewById(R.id.collect_btn);
        // The server stops after the detail has loaded, so only the collect request fails.
        ApiServer.stop();
        collect.performClick();
        idle(2000);
        // The failed request leaves the button at 收藏, ready for another tap.
        assertEquals("收藏", text(detail, R.id.collect_btn));

        // The server is back before the second tap.
        ApiServer.start(0);
        collect.performClick();
        idle(2000);
        assertEquals("已收藏", text(detail, R.id.collect_btn));
        assertEquals(1, rows("collects", "bookid", 10));
    }

    @Test
    public void theStripCatalogueShowsTheCachedChaptersWhenTheServerIsGone() throws Exception {
        // The comic detail fills book 10's chapter cache before the server stops.
        Robolectric.buildActivity(CartoonDetailsActivity.class, new Intent().putExtra("BookId", 10)).setup();
        idle(3000);
        ApiServer.stop();
        TiaomanChapterActivity catalogue = Robolectric.buildActivity(TiaomanChapterActivity.class,
                new Intent().putExtra("bookid", 10)).setup().get();
        idle(2000);
        // The catalogue shows the three cached chapters and also reports the failed load with a
        // toast.
        assertEquals(3, ((ListView) catalogue.findViewById(R.id.lv_chapter)).getAdapter().getCount());
        assertEquals("章节加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
