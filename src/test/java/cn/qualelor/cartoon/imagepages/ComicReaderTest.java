/*
 * Robolectric tests that drive ImagePagerActivity against the local ApiServer and check both the
 * screen and the server's Store. open builds the reader with the extras the catalogue passes, then
 * waits through TestSupport.idle so its network loads can finish. tapForward taps the page view at
 * 90% of the display width, which turns forward. Tests that buy or comment log in first through
 * TestSupport.login and then count rows in server tables. Several tests change shared state
 * partway through (the network, ApiUrls.GET_CHAPTER_URL, a chapter's pages, or the server itself)
 * to show that a failed step leaves the reader able to try again.
 */
package cn.qualelor.cartoon.imagepages;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.login;
import static cn.qualelor.cartoon.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.cartoon.ReadFinishdActivity;
import cn.qualelor.cartoon.api2.ApiUrls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

/**
 * The comic reader against the local API server: reading a chapter page by page and moving on from
 * the catalogue, a paid chapter that stays locked until the server sells it, barrage comments,
 * night and reading modes, and collecting the book.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {

    /** The host setting as StartApp reads it at launch: the server of this test. */
    @Before
    public void readHostSetting() {
        // ApiUrls keeps its URLs in static fields, and one test below reassigns one of them;
        // calling init before each test points them all back at the local server.
        ApiUrls.init();
    }

    private static String text(ImagePagerActivity reader, int id) {
        // The id must name a TextView in the reader's layout, or the cast throws.
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /** Opens the reader on chapter cid of book bookid, as the catalogue does. */
    private static ImagePagerActivity open(int bookid, int cid, String title) throws InterruptedException {
        // IMAGES_KEY carries an image base built from ApiServer.host(), so page images are also
        // requested from the test server.
        Intent intent = new Intent(RuntimeEnvironment.application, ImagePagerActivity.class)
                .putExtra("id", bookid).putExtra("cid", cid).putExtra("cpos", 1)
                .putExtra(ImagePagerActivity.IMAGES_KEY, "https://" + ApiServer.host() + "/img/")
                .putExtra("bookname", title).putExtra("bookthumb", "").putExtra("isfromdown", false);
        // setup() runs create through resume; the 3 s idle that follows lets the chapter request
        // finish and the pager fill before the caller asserts.
        ImagePagerActivity reader = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        idle(3000);
        return reader;
    }

    /** Taps the right quarter of the shown page, which turns forward: past the last page, to the next chapter. */
    private static void tapForward(ImagePagerActivity reader) {
        // The tap is sent to the pager's first child; only its x position decides the direction.
        PhotoView page = (PhotoView) ((ViewPager) reader.findViewById(R.id.pager)).getChildAt(0);
        int width = reader.getResources().getDisplayMetrics().widthPixels;
        // The listener is called directly with x at 0.9 of the width, which lies in the right
        // quarter; y = 100 is just a point near the top, and no touch events are simulated.
        page.getOnViewTapListener().onViewTap(page, width * 0.9f, 100);
    }

    @Test
    public void readsPageByPageAndMovesToAnotherChapterFromTheCatalogue() throws Exception {
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        // Chapter 101 of book 1 has two pages on the server, so the counter reads current page
        // over total, 1/2.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", text(reader, R.id.progress_num));
        assertEquals("第1话 启航", text(reader, R.id.chapter_txt));

        // The counter follows the pager at once, with no idle needed.
        pager.setCurrentItem(1);
        assertEquals("2/2", text(reader, R.id.progress_num));

        // the menu key opens the controls and, in the sliding menu, the catalogue (newest first)
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ListView catalogue = (ListView) reader.findViewById(R.id.chapterListItem);
        // Book 1 has three chapters in these tests: 101, 102 and 103.
        assertEquals("当前共有3章", text(reader, R.id.chapterInfoTxt));
        // In a newest-first list of three, position 1 is the middle chapter, 第2话. performItemClick
        // with a null view still reaches the list's item-click listener, which loads that chapter.
        catalogue.performItemClick(null, 1, 0);
        idle(2000);
        assertEquals("第2话 暗礁", text(reader, R.id.chapter_txt));
        // The counter restarts at the first page of the newly loaded chapter.
        assertEquals("1/2", text(reader, R.id.progress_num));

        // the page screenshot names its share targets
        reader.findViewById(R.id.iv_screenshot).performClick();
        idle(500);
        // getLatestDialog returns the most recently created dialog, here the screenshot sheet; the
        // test checks its first share target by label.
        View target = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.screen_shot_rv)).getChildAt(0);
        assertEquals("微博", ((TextView) target.findViewById(R.id.share_str_tv)).getText().toString());
    }

    @Test
    public void aTapPastTheLastPageOfTheLastChapterOpensTheReadFinishPage() throws Exception {
        ImagePagerActivity reader = open(2, 201, "猫咪侦探社");
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        // Chapter 201 has a single page, and there is no next chapter, so the first page is also
        // the last page of the book.
        assertEquals(1, pager.getAdapter().getCount());
        // a tap on the right quarter of the page turns forward; there is no next chapter
        tapForward(reader);
        idle(500);
        assertEquals("已经是最后页了", ShadowToast.getTextOfLatestToast());
        // After the toast, the reader starts ReadFinishdActivity and passes the current chapter id
        // as chapter_id.
        Intent finish = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReadFinishdActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(201, finish.getIntExtra("chapter_id", 0));
    }

    @Test
    public void aPaidChapterStaysLockedUntilTheServerSellsIt() throws Exception {
        // This logs in user 1001, the id used below by the auto-unlock row and the coin check.
        login("reader01", "reader123");
        ImagePagerActivity reader = open(1, 103, "星海旅人");
        // only the preview page, and the unlock dialog instead of the chapter
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
        // The dialog appears only after the chapter response, so the test waits before reading it.
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyDialog && dialog.isShowing());
        // No purchase row yet, so showing the dialog does not buy anything.
        assertEquals(0, rows("chapter_buys", "cid", 103));

        // with auto-unlock on for the book, the reader buys the chapter with the user's coins
        JsonObject auto = new JsonObject();
        auto.addProperty("userid", 1001);
        auto.addProperty("bookid", 1);
        // The row is written straight into the server's store, so the next open sees auto-unlock
        // without the app having to turn it on.
        ApiServer.store().table("auto_unlock").add(auto);
        // Opening again requests the chapter anew against the changed server state.
        reader = open(1, 103, "星海旅人");
        idle(2000);
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(1, rows("chapter_buys", "cid", 103));
        // The price is 30 coins (the balance shown in the strip reader's dialog is 120), so 120 −
        // 30 leaves 90.
        assertEquals(90, Store.num(ApiServer.store().find("users", "userid", 1001), "coins"));
    }

    @Test
    public void withoutCoinsTheRechargeChoicesShowAndNothingIsSold() throws Exception {
        // User 1003's balance is 0, as the dialog text confirms, so auto-unlock cannot pay the
        // 30-coin price.
        login("13800000003", "phone123");
        JsonObject auto = new JsonObject();
        auto.addProperty("userid", 1003);
        auto.addProperty("bookid", 1);
        ApiServer.store().table("auto_unlock").add(auto);
        ImagePagerActivity reader = open(1, 103, "星海旅人");
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When the balance is below the price, CoinDialog is shown instead of BuyDialog. texts
        // joins the dialog's visible texts, and only the start of that string is checked.
        assertTrue(dialog instanceof CoinDialog && dialog.isShowing());
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).startsWith("解锁需要 30 书币, 余额 0 书币"));
        // Still only the preview page, and nothing is sold.
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, rows("chapter_buys", "cid", 103));
    }

    @Test
    public void sendsABarrageCommentOnThePage() throws Exception {
        login("reader01", "reader123");
        // barrage comments need a bound phone, as after binding it
        AppContext.getInstance().setMobile("13800000001");
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        EditText input = (EditText) reader.findViewById(R.id.danma_edit);

        // a harmless mistake: sending nothing sends nothing
        reader.findViewById(R.id.tv_send).performClick();
        idle(1000);
        // Rows are counted by image id, that is, for the page on screen.
        assertEquals(0, rows("danmus", "imgid", 10101));

        input.setText("好看");
        reader.findViewById(R.id.tv_send).performClick();
        idle(2000);
        assertEquals(1, rows("danmus", "imgid", 10101));
        // The field is emptied once the comment is sent.
        assertEquals("", input.getText().toString());

        // the page's barrage count shows when the page is read again
        reader = open(1, 101, "星海旅人");
        idle(1000);
        assertEquals("本页1弹幕", text(reader, R.id.danma_num_tv));
    }

    @Test
    public void switchesNightModeAndTheReadingMode() throws Exception {
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        // Night mode is read rather than assumed, so the test holds whichever mode it starts in.
        boolean night = AppContext.getInstance().isNightMode();
        reader.findViewById(R.id.ll_brightness).performClick();
        assertEquals(!night, AppContext.getInstance().isNightMode());
        // The label names the mode another tap would switch to. For example, if night was false at
        // the start, the reader is now in night mode and the label reads 日间.
        assertEquals(night ? "夜间" : "日间", text(reader, R.id.tv_brightness));

        // the settings panel stays open after its animation
        reader.findViewById(R.id.rl_setting).performClick();
        // The panel opens with an animation, which has to finish before its visibility is checked.
        idle(1000);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_bottom2).getVisibility());
        // Vertical mode shows the list layout and hides the page layout.
        reader.findViewById(R.id.tv_vertical_move).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.stock_readmode_layout).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.normal_readmode_layout).getVisibility());
        // the list has no auto-play: its hidden pager is not turned
        idle(6000);
        // Six seconds is longer than the 5 s interval, so a page would have turned if auto-play
        // ran in list mode.
        assertEquals(0, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
        reader.findViewById(R.id.tv_landspace_move).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.normal_readmode_layout).getVisibility());
        // back in page mode, auto-play turns the page after the set interval (5 s)
        idle(6000);
        // From page 1 of 2, a single auto-play turn lands on 2/2.
        assertEquals("2/2", text(reader, R.id.progress_num));
        reader.findViewById(R.id.back_layout).performClick();
    }

    @Test
    public void collectsTheBookAndRecordsWhereTheReaderIs() throws Exception {
        login("reader01", "reader123");
        ImagePagerActivity reader = open(2, 201, "猫咪侦探社");
        reader.findViewById(R.id.ll_collect).performClick();
        idle(1500);
        // updateTxt switches to 已收藏 once the server accepts the collect.
        assertEquals("已收藏", text(reader, R.id.updateTxt));
        JsonObject collect = null;
        // Rows are matched on both user and book, since the table can hold other users' rows.
        for (JsonElement e : ApiServer.store().table("collects")) {
            JsonObject row = e.getAsJsonObject();
            if (Store.num(row, "userid") == 1001 && Store.num(row, "bookid") == 2) {
                collect = row;
            }
        }
        assertNotNull(collect);

        JsonObject read = null;
        // Reading history uses bid as its book column, and opening the chapter alone was enough to
        // record it.
        for (JsonElement e : ApiServer.store().table("read_history")) {
            JsonObject row = e.getAsJsonObject();
            if (Store.num(row, "userid") == 1001 && Store.num(row, "bid") == 2) {
                read = row;
            }
        }
        assertNotNull(read);
        assertEquals(201, Store.num(read, "cid"));
        // Collecting does not close the reader.
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aPageTurnWhileOfflineDoesNotBlockTheNextChapterOnceOnline() throws Exception {
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored below.
        NetworkInfo wifi = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // past the last page with no network nothing loads; back online the same tap moves on
        network.setActiveNetworkInfo(null);
        tapForward(reader);
        idle(1000);
        // Still the first chapter: the failed load leaves the reader where it was.
        assertEquals("第1话 启航", text(reader, R.id.chapter_txt));
        network.setActiveNetworkInfo(wifi);
        // The same forward tap now loads chapter 2, so the offline attempt left nothing that stops
        // a retry.
        tapForward(reader);
        idle(2000);
        assertEquals("第2话 暗礁", text(reader, R.id.chapter_txt));
    }

    @Test
    public void aChapterAnsweredWithAPageThatIsNoJsonDoesNotBlockTheNextChapter() throws Exception {
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        // the next chapter is answered with an HTML page instead of its pages; then with its pages
        ApiUrls.GET_CHAPTER_URL = "https://" + ApiServer.host() + "/index.php?m=web_app&a=chapter";
        tapForward(reader);
        idle(1500);
        // The unparseable answer leaves the current chapter in place.
        assertEquals("第1话 启航", text(reader, R.id.chapter_txt));
        ApiUrls.init();
        tapForward(reader);
        idle(2000);
        assertEquals("第2话 暗礁", text(reader, R.id.chapter_txt));
    }

    @Test
    public void aChapterWithoutPagesDoesNotBlockTheNextChapterOnceItHasThem() throws Exception {
        JsonObject second = null;
        // The chapter object is edited in place inside the server's store, so the next request for
        // it sees the change.
        for (JsonElement c : ApiServer.store().find("comics", "bookid", 1).getAsJsonArray("chapters")) {
            if (Store.num(c.getAsJsonObject(), "cid") == 102) {
                second = c.getAsJsonObject();
            }
        }
        // remove returns the pages array so it can be put back below.
        JsonElement pages = second.remove("pages");
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        // the next chapter has no pages yet; then it has them
        tapForward(reader);
        idle(1500);
        // A chapter with no pages does not replace the current one.
        assertEquals("第1话 启航", text(reader, R.id.chapter_txt));
        second.add("pages", pages);
        tapForward(reader);
        idle(2000);
        assertEquals("第2话 暗礁", text(reader, R.id.chapter_txt));
    }

    @Test
    public void theShareButtonBeforeAnyPageHasLoadedLeavesTheReaderOpen() throws Exception {
        // With the server stopped, no chapter data arrives and the pager stays empty.
        ApiServer.stop();
        ImagePagerActivity reader = open(1, 101, "星海旅人");
        assertEquals(0, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
        // Sharing with no page loaded must not finish the activity.
        reader.findViewById(R.id.ibtn_share).performClick();
        idle(500);
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aFailedShareUrlRequestOpensTheReaderOnTheDefaultImageHost() throws Exception {
        ApiServer.stop();
        // get() without setup leaves the activity uncreated; it serves only as the context that
        // starts the reader.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).get();
        // The launch goes through a share-URL request. With the server stopped that request fails,
        // yet the reader is still started, with IMAGES_KEY set to ApiUrls.imagesUrl.
        ImagePagerActivity.launchWithLogin(1, 101, 1, from, "星海旅人", "", null, false);
        idle(2000);
        Intent reader = shadowOf(from).getNextStartedActivity();
        assertEquals(ApiUrls.imagesUrl, reader.getStringExtra(ImagePagerActivity.IMAGES_KEY));
    }
}
