/*
 * Drives the comic download flow under Robolectric against the local API server, and checks each
 * step against the download groups the app's API client stores. Each test reaches the
 * chapter-selection screen through downloadScreen, which opens a book's detail page, clicks its
 * download icon and builds the next activity from the intent that click started. tapChapter then
 * toggles chapters by their id in the grid. Setup runs before every test and clears the static
 * download queue so that each test builds its own queue. The tests rely on the server's books,
 * chapters and accounts, and on idle running long enough for replies and page downloads to finish.
 */
package cn.qualelor.cartoon.ui.download;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.login;
import static cn.qualelor.cartoon.TestSupport.tap;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.cartoon.BookDownSelectActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Comic downloads against the local API server: choosing chapters on a comic's download screen,
 * the queue saving their pages, and reading a downloaded chapter with the server stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** The host setting as StartApp reads it at launch; a queue of this test's app (statics outlive a test). */
    @Before
    public void readHostSetting() {
        // Runs before each test so that requests go to the host the app sets at start-up.
        ApiUrls.init();
        DownCartoonWaitQueue.instance = null;
    }

    /** Runs the main looper in step with the clock, so replies and downloads can arrive. */

    /** Signs in with the app's login request and keeps the user as the login screen does. */

    /** The comic's download screen, opened from its detail page. */
    private static BookDownSelectActivity downloadScreen(int bookId) throws InterruptedException {
        // The detail page loads the book named by the BookId extra, and idle(3000) lets that reply
        // arrive before the download icon is clicked.
        CartoonDetailsActivity detail = Robolectric.buildActivity(CartoonDetailsActivity.class,
                new Intent().putExtra("BookId", bookId)).setup().get();
        idle(3000);
        detail.findViewById(R.id.cartoon_title_download_iv).performClick();
        // Under Robolectric the click only records the intent it started. The select screen is
        // therefore built by hand from that intent, with the extras the detail page put there.
        Intent open = shadowOf(detail).getNextStartedActivity();
        BookDownSelectActivity select = Robolectric.buildActivity(BookDownSelectActivity.class, open).setup().get();
        // Lets the chapter list load into the grid before any chapter is tapped.
        idle(2000);
        return select;
    }

    /** Taps the chapter cid in the download screen's grid. */
    private static void tapChapter(BookDownSelectActivity select, int cid) {
        // Searches the adapter rather than the visible children because the grid is never laid
        // out. getView builds a row for position i, and clicking that row's button stands for a
        // tap on the chapter.
        GridView grid = (GridView) select.findViewById(R.id.chapter_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((CartoonBookChapterInfo) grid.getAdapter().getItem(i)).getCid() == cid) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.chapter_name_btn).performClick();
                return;
            }
        }
        // Fails at once if the loaded chapter list lacks the id, so the test cannot go on with
        // nothing selected.
        throw new AssertionError("no chapter " + cid);
    }

    @Test
    public void chosenChaptersDownloadAndOneReadsOfflineWithTheServerStopped() throws Exception {
        // Book 1 with chapters 101 and 102 selected. rl_start_down queues them, and idle(3000)
        // gives their pages time to save.
        BookDownSelectActivity select = downloadScreen(1);
        tapChapter(select, 101);
        tapChapter(select, 102);
        tap(select.findViewById(R.id.rl_start_down));
        idle(3000);
        // Reads the saved group for book 1 back from the API client, so these checks cover what
        // was stored, not what the screen shows.
        DownloadGroup done = AppContext.getInstance().getApiClient().getDownloadGroup(1);
        assertEquals(2, done.getCount());
        assertEquals(101, done.getItems().get(0).getId());
        // kept under the book's title and cover, not the cover's address as its name
        assertEquals("星海旅人", done.getItems().get(0).getBookTitle());
        assertTrue(done.getItems().get(0).getCoverUrl().endsWith("comic/1/cover.jpg"));

        // the book's downloads list both; one is deleted by its row, the other opens in the reader with the server gone
        DownloadDetailsActivity details = Robolectric.buildActivity(DownloadDetailsActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        // The details screen is opened directly with book id 1 and takes its title from the saved
        // group.
        assertEquals("星海旅人", ((TextView) details.findViewById(R.id.title_txt)).getText().toString());
        RecyclerView list = (RecyclerView) details.findViewById(R.id.recycle_View);
        assertEquals(2, list.getAdapter().getItemCount());
        // layOut gives the RecyclerView a size so that findViewHolderForAdapterPosition returns
        // rows. It is repeated after each mode change that rebinds the rows.
        layOut(list);
        // iv_delete switches the list into delete mode, where a row's delete toggle marks that
        // row.
        details.findViewById(R.id.iv_delete).performClick();
        layOut(list);
        tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dl_down_del_layout));
        details.findViewById(R.id.tv_delete).performClick();
        // Nothing is removed until the confirm dialog's sure button is pressed, after which the
        // stored count drops from 2 to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        idle(1000);
        assertEquals(1, AppContext.getInstance().getApiClient().getDownloadGroup(1).getCount());
        // tv_complete leaves delete mode, so a tap on a row opens the reader instead of toggling
        // its mark.
        details.findViewById(R.id.tv_complete).performClick();
        layOut(list);
        // The server is stopped before the reader opens, so any page fetched over the network
        // would fail. The reader must therefore work from the saved download.
        ApiServer.stop();
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_item));
        idle(500);
        Intent read = shadowOf(details).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), read.getComponent().getClassName());
        ImagePagerActivity reader = Robolectric.buildActivity(ImagePagerActivity.class, read).setup().get();
        idle(2000);
        // Two pager pages and the chapter title show that the reader loaded the saved chapter.
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("第1话 启航", ((TextView) reader.findViewById(R.id.chapter_txt)).getText().toString());
    }

    @Test
    public void afterSelectAllOneTapUnselectsAChapter() throws Exception {
        BookDownSelectActivity select = downloadScreen(1);
        // Select all picks the book's three chapters, and the prefix of the chapterCount label
        // counts the selection.
        tap(select.findViewById(R.id.rl_select_all_chapter));
        TextView count = (TextView) select.findViewById(R.id.chapterCount);
        assertEquals("3个章节共", count.getText().toString());
        // Tapping a chapter that is already selected unselects it, so the count drops from 3 to 2.
        tapChapter(select, 102);
        assertEquals("2个章节共", count.getText().toString());
    }

    @Test
    public void aLockedChapterIsNotDownloadedWithoutCoins() throws Exception {
        // The chapter purchase path needs a logged-in user. This account is the one the test
        // treats as having no coins for chapter 103.
        login("13800000003", "phone123");
        BookDownSelectActivity select = downloadScreen(1);
        tapChapter(select, 103);
        select.findViewById(R.id.rl_start_down).performClick();
        idle(1000);
        // the recharge choices instead of a download
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyChapterDialog && dialog.isShowing());
        // Both the normal group and the download group of book 1 stay empty, so the locked chapter
        // was neither queued nor saved.
        assertEquals(0, AppContext.getInstance().getApiClient().getNormalGroupById(1).getCount());
        assertEquals(0, AppContext.getInstance().getApiClient().getDownloadGroup(1).getCount());
    }

    @Test
    public void theDownloadsScreenListsTheBookAndDeletesIt() throws Exception {
        // Book 2 with its chapter 201 gives a single download for the downloads overview to list.
        BookDownSelectActivity select = downloadScreen(2);
        tapChapter(select, 201);
        select.findViewById(R.id.rl_start_down).performClick();
        idle(3000);
        assertEquals(1, AppContext.getInstance().getApiClient().getDownloadGroup(2).getCount());

        // The overview is built with no extras and lists the one book that has downloads.
        OffLineDownLoadActivity downloads = Robolectric.buildActivity(OffLineDownLoadActivity.class).setup().get();
        idle(1000);
        RecyclerView list = (RecyclerView) downloads.findViewById(R.id.download_recycleView);
        assertEquals(1, list.getAdapter().getItemCount());
        // its chapter is downloaded, none paused
        layOut(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_downloaded).getVisibility());
        // The row counts downloaded chapters, so one chapter reads 1话, and the paused block stays
        // hidden.
        assertEquals("1话", ((TextView) row.findViewById(R.id.tv_downloaded)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ll_pause).getVisibility());
        // edit, select all, delete and confirm
        downloads.findViewById(R.id.edit_icon).performClick();
        downloads.findViewById(R.id.ll_selectall).performClick();
        downloads.findViewById(R.id.ll_deleteall).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // texts collects the dialog's strings. Passing them as the assertion message shows what
        // the dialog held if the check fails.
        assertTrue(texts(confirm.getWindow().getDecorView()), texts(confirm.getWindow().getDecorView()).contains("确定删除选中的作品吗？"));
        confirm.findViewById(R.id.btn_sure).performClick();
        idle(1000);
        // Confirming removes the book both from the list on screen and from the stored group.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, AppContext.getInstance().getApiClient().getDownloadGroup(2).getCount());
    }
}
