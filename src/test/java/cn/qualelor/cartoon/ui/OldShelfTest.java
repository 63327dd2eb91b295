/*
 * Tests the bookshelf screens and tabs against the local ApiServer after signing in as reader01.
 * Several shelf classes keep static lists, flags and instance fields, so resetShared clears them
 * before each test. The tests then reach fragments through those static instance fields to read
 * their adapters. MyBookShelfActivity covers the comic and novel tabs, history, edit-mode deletion
 * and downloads, and SquareBookShelfActivity covers favoured works. FragmentCollect and
 * FragmentBookSelf are attached to a plain FragmentActivity through host, and results are checked
 * both in the views and in the server's collects and work_collects tables.
 */
package cn.qualelor.cartoon.ui;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.request.CollectWorkRequest;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.collect.FavorFragment;
import cn.qualelor.cartoon.ui.collect.HistoryFragment;
import cn.qualelor.cartoon.ui.collect.NovelCollectFragment;
import cn.qualelor.cartoon.ui.novel.NovelHistoryFragment;
import cn.qualelor.cartoon.ui.square.SquareDetailNewActivity;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other version's shelf screens against the local API server: reader01 (1001) has the comic
 * 星海旅人 and the novel 长安雨夜 on his shelf and has read chapter 1 of 星海旅人.
 */
@RunWith(RobolectricTestRunner.class)
public class OldShelfTest {

    /** Shelf lists and the shelf pages are process-wide; each test starts afresh. */
    @Before
    public void resetShared() {
        // Lists and load flags are set back as for a first start, since they live in static fields
        // shared by every test in the process.
        CollectManager.collectedBooks.clear();
        CollectManager.localLoadAllowed = true;
        CollectManager.refresh();
        CollectFragment.needRefresh = true;
        CollectManager2.collects.clear();
        CollectManager2.firstLoad = true;
        CollectManager2.clearFlags();
        // The static instance fields are nulled so that a test never reads a fragment left over
        // from an earlier test; the tests below fetch fragments through them.
        FavorFragment.instance = null;
        NovelCollectFragment.instance = null;
        HistoryFragment.instance = null;
        NovelHistoryFragment.instance = null;
        ColleaguesFavorFragment.instance = null;
        DownloadFragment.instance = null;
    }

    private static ActivityController<MyBookShelfActivity> openMyShelf() throws InterruptedException {
        // Every shelf opened in these tests gets bookshelftype true, and with it the shelf starts
        // on the comic tab, tab_bookself.
        Intent intent = new Intent(RuntimeEnvironment.application, MyBookShelfActivity.class)
                .putExtra("bookshelftype", true);
        ActivityController<MyBookShelfActivity> controller = Robolectric.buildActivity(MyBookShelfActivity.class, intent).setup();
        // Three seconds of idling let the shelf's loading finish before the tests read the
        // adapters.
        idle(3000);
        return controller;
    }

    /**
     * Counts the rows of the server's collects table with userid 1001 and kind comic, reading the
     * table directly rather than through the app.
     */
    private static int comicsOnShelf() {
        int n = 0;
        for (JsonElement e : ApiServer.store().table("collects")) {
            if (e.getAsJsonObject().get("userid").getAsInt() == 1001
                    && "comic".equals(e.getAsJsonObject().get("kind").getAsString())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void myShelfShowsTheCollectedComicsAndOnTheOtherTabTheNovels() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<MyBookShelfActivity> controller = openMyShelf();
        MyBookShelfActivity shelf = controller.get();
        // The comic grid is reached through FavorFragment's static instance, which the shelf has
        // filled by now; its items are CollectBook objects.
        GridView comics = (GridView) FavorFragment.instance.getView().findViewById(R.id.favorGridView);
        assertEquals(1, comics.getAdapter().getCount());
        assertEquals("星海旅人", ((CollectBook) comics.getAdapter().getItem(0)).getTitle());
        TabHost tabs = (TabHost) shelf.findViewById(android.R.id.tabhost);
        assertEquals("tab_bookself", tabs.getCurrentTabTag());

        // The novel radio button switches the TabHost to tab_novel, whose NovelCollectFragment
        // lists the one collected novel.
        shelf.findViewById(R.id.novel_rbtn).performClick();
        idle(2000);
        assertEquals("tab_novel", tabs.getCurrentTabTag());
        GridView novels = (GridView) NovelCollectFragment.instance.getView().findViewById(R.id.favorGridView);
        assertEquals(1, novels.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void theHistoryPageListsTheReadComic() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<MyBookShelfActivity> controller = openMyShelf();
        MyBookShelfActivity shelf = controller.get();
        // cartoonShelf is a public field of the shelf, and its history_layout row opens the
        // history page.
        shelf.cartoonShelf.getView().findViewById(R.id.history_layout).performClick();
        idle(3000);
        RecyclerView list = (RecyclerView) HistoryFragment.instance.getView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount()); // the merge bar and one book
        assertEquals("星海旅人", ((TextView) HistoryFragment.instance.getView().findViewById(R.id.title)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void inEditModeTheCollectedComicsAreDeleted() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<MyBookShelfActivity> controller = openMyShelf();
        MyBookShelfActivity shelf = controller.get();
        // The edit icon puts the shelf in edit mode, which shows as the edit_complete view
        // becoming visible.
        shelf.findViewById(R.id.edit_icon).performClick();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.edit_complete).getVisibility());
        View comics = FavorFragment.instance.getView();
        // Select-all, then delete, then the dialog's confirm_txt view; the server table is checked
        // after that confirmation and an idle.
        comics.findViewById(R.id.fav_allsel).performClick();
        comics.findViewById(R.id.fav_delbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(3000);
        // The deletion must show both in the server's comic rows for 1001 and in the visible empty
        // placeholder.
        assertEquals(0, comicsOnShelf());
        assertEquals(View.VISIBLE, comics.findViewById(R.id.collect_empty_place_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theSquareShelfListsTheFavouredWorksAndCancelsOne() throws Exception {
        signIn("reader01", "reader123");
        // Work 200001 is favoured for user 1001 through the request itself before the square shelf
        // is built, so the list starts with exactly that work.
        new CollectWorkRequest(RuntimeEnvironment.application, true, 1001, 200001).execute();
        idle(2000);
        ActivityController<SquareBookShelfActivity> controller = Robolectric.buildActivity(SquareBookShelfActivity.class).setup();
        idle(3000);
        SquareBookShelfActivity square = controller.get();
        ListView list = (ListView) square.findViewById(R.id.colleague_list);
        assertEquals(1, list.getAdapter().getCount());
        // Items of this list are org.json JSONObjects, not Gson objects; optInt gives 0 for a
        // missing id, which would fail the check.
        assertEquals(200001, ((org.json.JSONObject) list.getAdapter().getItem(0)).optInt("id"));
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(square).getNextStartedActivity();
        // The intent started by the list tap is fed straight into the detail screen, which then
        // shows the work's text.
        ActivityController<SquareDetailNewActivity> detail = Robolectric.buildActivity(SquareDetailNewActivity.class, open).setup();
        idle(3000);
        assertEquals("阿木的星海同人第一弹", ((TextView) detail.get().findViewById(R.id.square_newst_item_content)).getText().toString());
        detail.pause().stop().destroy();

        // In edit mode the same tap cancels the favour instead of opening the work, so the
        // server's work_collects table becomes empty and the empty view appears.
        square.findViewById(R.id.edit_icon).performClick();
        list.performItemClick(null, 0, 0);
        idle(2000);
        assertEquals(0, ApiServer.store().table("work_collects").size());
        assertEquals(View.VISIBLE, square.findViewById(R.id.colleague_empty).getVisibility());
        controller.pause().stop().destroy();
    }

    /** The other version's shelf tabs are hosted by nothing; a plain screen holds them here. */
    private static ActivityController<FragmentActivity> host(Fragment tab) throws InterruptedException {
        // A bare FragmentActivity still has android.R.id.content, so the tab is added there with
        // commitNow and has its view before the idle.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle(3000);
        return controller;
    }

    @Test
    public void theOldCollectTabShowsTheCollectedComics() throws Exception {
        signIn("reader01", "reader123");
        FragmentCollect tab = new FragmentCollect();
        ActivityController<FragmentActivity> controller = host(tab);
        // cartoonFragment is the tab's field that holds the comic grid.
        GridView comics = (GridView) tab.cartoonFragment.getView().findViewById(R.id.favorGridView);
        assertEquals("星海旅人", ((CollectBook) comics.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.editor_btn).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theOldCollectTabMadeAgainWithItsActivityStillEditsItsComics() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<FragmentActivity> controller = host(new FragmentCollect());
        // recreate replaces the activity, and its fragment manager brings back a new
        // FragmentCollect, so the tab is looked up again instead of reusing the earlier reference.
        controller.recreate();
        idle(3000);
        FragmentCollect tab = null;
        // The loop keeps the last FragmentCollect among the manager's fragments and passes over
        // any other fragment.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            tab = f instanceof FragmentCollect ? (FragmentCollect) f : tab;
        }
        // The editor button on the rebuilt tab must still reach its comic fragment and make the
        // fav_funbtn_layout row visible.
        tab.getView().findViewById(R.id.editor_btn).performClick();
        assertEquals(View.VISIBLE, tab.cartoonFragment.getView().findViewById(R.id.fav_funbtn_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void myComicsTabSwitchesFromTheCollectionToTheHistory() throws Exception {
        signIn("reader01", "reader123");
        FragmentBookSelf tab = new FragmentBookSelf();
        ActivityController<FragmentActivity> controller = host(tab);
        GridView comics = (GridView) tab.favorFragment.getView().findViewById(R.id.favorGridView);
        assertEquals(1, comics.getAdapter().getCount());
        ((android.widget.RadioButton) tab.getView().findViewById(R.id.history_btn)).setChecked(true);
        idle(3000);
        assertEquals("历史记录", ((TextView) tab.getView().findViewById(R.id.bs_title_name)).getText().toString());
        assertEquals("星海旅人", ((TextView) tab.historyFragment.getView().findViewById(R.id.title)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void theDownloadPageListsTheDownloadedComicWithItsSizeAndDeletesIt() throws Exception {
        signIn("reader01", "reader123");
        // A finished download is stored by hand, chapter 101 of book 1 with 3 * 1024 * 1024 =
        // 3145728 bytes, so the download page has one book to list.
        cn.qualelor.cartoon.api2.DownloadTask chapter = new cn.qualelor.cartoon.api2.DownloadTask();
        chapter.setBookId(1);
        chapter.setId(101);
        chapter.setBookTitle("星海旅人");
        chapter.setDownloadedSize(3 * 1024 * 1024);
        AppContext.getInstance().getApiClient().setDownloadTaskDone(chapter);
        ActivityController<MyBookShelfActivity> controller = openMyShelf();
        MyBookShelfActivity shelf = controller.get();
        shelf.findViewById(R.id.download_layout).performClick();
        idle(2000);
        ListView books = (ListView) DownloadFragment.instance.getView().findViewById(R.id.download_list);
        assertEquals(1, books.getAdapter().getCount());
        // The total label is compared with FileUtils.formatSize of the same 3145728 bytes, so the
        // test does not depend on the exact formatting.
        assertEquals(cn.qualelor.cartoon.common.FileUtils.formatSize(3 * 1024 * 1024),
                ((TextView) shelf.findViewById(R.id.downloadbook_total_txt)).getText().toString());

        // A long press is sent through the listener directly and turns on edit mode; after it, a
        // tap deletes the book and empties the combined downloads.
        books.getOnItemLongClickListener().onItemLongClick(books, null, 0, 0);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.edit_complete).getVisibility());
        books.performItemClick(null, 0, 0);
        assertTrue(AppContext.getInstance().getApiClient().getCombineDownloads().isEmpty());
        assertEquals(0, books.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
