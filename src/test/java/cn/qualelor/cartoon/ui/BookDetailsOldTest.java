/*
 * Robolectric tests drive the comic detail screen, BookDetailsActivity, against the local API
 * server for comics 1 and 2. The @Before hook runs ApiUrls.init() ahead of every test. open()
 * records each controller, so closeScreens() destroys every screen a test opened, including a
 * second one. The helpers read view text, take the next started intent from the application's
 * shadow, find store rows by two numeric fields and dispatch raw touch events. The tests cover the
 * header, tabs, resumed reading, shelving, posting and deleting comments, related books, download,
 * share and label search.
 */
package cn.qualelor.cartoon.ui;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.cartoon.BookDownSelectActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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
 * The other version's comic detail screen (BookDetailsActivity, extra "id") against the local API
 * server: comic 1 "星海旅人" (3 chapters, 2 comments, label 冒险, author 画师阿木 with other works).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsOldTest {

    /**
     * This is a list because one test may open several screens, as the resume-reading test does,
     * and all of them must be destroyed afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void readHostSetting() {
        // Runs before every test, ahead of any screen building its server requests.
        ApiUrls.init();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private static void login(String account, String password) throws InterruptedException {
        // Logs in through TestSupport and also stores the returned user's mobile on the AppContext
        // singleton.
        AppContext.getInstance().setMobile(TestSupport.login(account, password).getMobile());
    }

    private BookDetailsActivity open(int bookId) throws InterruptedException {
        // This screen reads the book id from the "id" extra.
        Intent intent = new Intent(RuntimeEnvironment.application, BookDetailsActivity.class).putExtra("id", bookId);
        ActivityController<BookDetailsActivity> c = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup();
        opened.add(c);
        // Waits for the detail, chapter, comment and related loads before the caller asserts
        // anything.
        idle(3000);
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Reads from the application shadow's queue of started activities, so starts made from any
        // context are caught. Each call consumes one intent.
        return shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
    }

    private static JsonObject row(String table, String f1, int v1, String f2, int v2) {
        // Scans the table in order and returns the first row whose two numeric fields match, or
        // null. For example, row("collects", "userid", 1001, "bookid", 2) is null once the book is
        // removed from the shelf.
        for (JsonElement e : ApiServer.store().table(table)) {
            JsonObject r = e.getAsJsonObject();
            if (Store.num(r, f1) == v1 && Store.num(r, f2) == v2) {
                return r;
            }
        }
        return null;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Builds an event at point (1, 1), with down time and event time both now and meta state
        // 0. It goes through dispatchTouchEvent, so touch listeners see it, not a click.
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        // recycle() hands the event back to the MotionEvent pool once the view has handled it.
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void showsTheBookItsChaptersCommentsAndLabel() throws Exception {
        BookDetailsActivity page = open(1);
        assertEquals("星海旅人", text(page, R.id.txt_book_title));
        assertEquals("作者：画师阿木", text(page, R.id.txt_book_type));
        // The detail loaded from the server carries a 4.3 rating, three chapters, one label and
        // two comments, and each comment becomes one child view of commentsLayout.
        assertEquals("4.3", text(page, R.id.star_txt));
        assertEquals(3, ((ListView) page.findViewById(R.id.chapter_grid)).getAdapter().getCount());
        assertEquals(1, ((ListView) page.findViewById(R.id.label_view)).getAdapter().getCount());
        assertTrue(text(page, R.id.comment_btn).startsWith("评论("));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.commentsLayout)).getChildCount());
    }

    @Test
    public void theTabButtonsShowOneTabAtATime() throws Exception {
        BookDetailsActivity page = open(1);
        // The chapter tab shows first. Pressing comment_btn hides it and shows the comment tab.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tab_chapter).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tab_comment).getVisibility());
        page.findViewById(R.id.comment_btn).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.tab_chapter).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tab_comment).getVisibility());
    }

    @Test
    public void readingStartsAtTheFirstChapterThenGoesOnWhereTheReaderLeft() throws Exception {
        BookDetailsActivity page = open(1);
        // With no saved progress the button reads 开始阅读 and opens ImagePagerActivity at the first
        // chapter, 101.
        assertEquals("开始阅读", text(page, R.id.readbtn));
        page.findViewById(R.id.readbtn).performClick();
        idle(1500);
        Intent reader = next(page);
        assertEquals(ImagePagerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getIntExtra("cid", 0));

        // Records progress in book 1 at chapter 102, position 2. A fresh screen then shows 继续阅读
        // and passes both cid and cpos to the reader.
        AppContext.getInstance().getApiClient().saveReadProgress(0, 1, 102, 2, "星海旅人", "", 1700000000L, 2,
                "第2话 暗礁", 3, "0");
        BookDetailsActivity again = open(1);
        assertEquals("继续阅读", text(again, R.id.readbtn));
        again.findViewById(R.id.readbtn).performClick();
        idle(1500);
        reader = next(again);
        assertEquals(102, reader.getIntExtra("cid", 0));
        assertEquals(2, reader.getIntExtra("cpos", -1));
    }

    @Test
    public void collectAndUncollectOnTheServer() throws Exception {
        login("reader01", "reader123");
        // Book 2 is not yet on reader01's shelf, so the button offers 加入书架.
        BookDetailsActivity page = open(2);
        assertEquals("加入书架", text(page, R.id.storebtn));
        View store = page.findViewById(R.id.storebtn);
        // The shelf button is driven by raw DOWN and UP touches rather than performClick().
        touch(store, MotionEvent.ACTION_DOWN);
        touch(store, MotionEvent.ACTION_UP);
        idle(2000);
        assertEquals("移出书架", text(page, R.id.storebtn));
        assertNotNull(row("collects", "userid", 1001, "bookid", 2));

        // The second touch comes more than a second after the first. A lone UP is enough for the
        // toggle this time, and it deletes the collect row.
        Thread.sleep(1100);
        touch(store, MotionEvent.ACTION_UP);
        idle(2000);
        assertEquals("加入书架", text(page, R.id.storebtn));
        assertNull(row("collects", "userid", 1001, "bookid", 2));
    }

    @Test
    public void aCommentIsPostedAndListedFirst_tooShortIsRefused() throws Exception {
        login("reader01", "reader123");
        BookDetailsActivity page = open(1);
        page.findViewById(R.id.comment_btn).performClick();
        int before = page.bookInfo.getComment();
        ((TextView) page.findViewById(R.id.comment_write_content)).setText("好看");
        // "好看" is refused as too short; the screen answers with a toast and makes no server call.
        page.findViewById(R.id.write_btn).performClick();
        idle(500);
        assertEquals("输入的内容太短了", ShadowToast.getTextOfLatestToast());

        // The valid post comes more than a second after the refused one.
        Thread.sleep(1100);
        ((TextView) page.findViewById(R.id.comment_write_content)).setText("星海的配色真好看");
        page.findViewById(R.id.write_btn).performClick();
        idle(2000);
        // The comment count goes up by one, the new comment is listed first of three rows, and its
        // text is saved in the server's comments table.
        assertEquals("评论(" + (before + 1) + ")", text(page, R.id.comment_btn));
        ViewGroup comments = (ViewGroup) page.findViewById(R.id.commentsLayout);
        assertEquals(3, comments.getChildCount());
        assertEquals("星海的配色真好看", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_txt)).getText().toString());
        boolean stored = false;
        for (JsonElement e : ApiServer.store().table("comments")) {
            stored |= "星海的配色真好看".equals(Store.str(e.getAsJsonObject(), "content"));
        }
        assertTrue(stored);
    }

    @Test
    public void deletingOwnCommentRemovesItsRow() throws Exception {
        login("reader01", "reader123");
        BookDetailsActivity page = open(1);
        page.findViewById(R.id.comment_btn).performClick();
        int before = page.bookInfo.getComment();
        ((TextView) page.findViewById(R.id.comment_write_content)).setText("星海的配色真好看");
        page.findViewById(R.id.write_btn).performClick();
        idle(2000);
        ViewGroup comments = (ViewGroup) page.findViewById(R.id.commentsLayout);
        // Counted after posting, so the first row is reader01's own new comment, which is the one
        // that gets a delete button.
        int rows = comments.getChildCount();
        comments.getChildAt(0).findViewById(R.id.delete_comment).performClick();
        // Deleting asks for confirmation in a dialog, and confirm_txt carries on with the
        // deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(2000);
        assertEquals(rows - 1, comments.getChildCount());
        // The comment count drops back to its value before the post.
        assertEquals("评论(" + before + ")", text(page, R.id.comment_btn));
    }

    @Test
    public void relatedTabListsTheAuthorsOtherWorksAndSimilarBooksWhichOpenTheirDetail() throws Exception {
        BookDetailsActivity page = open(1);
        // The related tab loads the author's other works into other_gridview and the similar books
        // into sameBooks.
        page.findViewById(R.id.related_btn).performClick();
        idle(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.other_layout).getVisibility());
        assertTrue(page.sameBooks.size() > 0);
        ViewGroup grid = (ViewGroup) page.findViewById(R.id.other_gridview);
        // findViewById on the grid returns the first match in depth-first order, which is the
        // first work's name.
        assertEquals("猫咪侦探社", ((TextView) grid.findViewById(R.id.item_name)).getText().toString());
        int other = page.otherBooks.get(0).getBookid();
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        Intent detail = next(page);
        assertEquals(BookDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(other, detail.getIntExtra("id", 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void downloadShareAndLabelOpenTheirScreens() throws Exception {
        BookDetailsActivity page = open(1);
        // The download entry passes the whole book detail as the serializable "bookinfo" extra to
        // BookDownSelectActivity.
        page.findViewById(R.id.down_layout).performClick();
        Intent down = next(page);
        assertEquals(BookDownSelectActivity.class.getName(), down.getComponent().getClassName());
        assertEquals(1, ((CartoonBookDetailInfo) down.getSerializableExtra("bookinfo")).getBookid());

        page.findViewById(R.id.sharebtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The share dialog is dismissed so that it does not stay on screen during the label step.
        ShadowDialog.getLatestDialog().dismiss();

        ListView labels = (ListView) page.findViewById(R.id.label_view);
        // Tapping the first label opens SearchResult.
        labels.performItemClick(labels.getChildAt(0), 0, 0);
        Intent search = next(page);
        assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
    }
}
