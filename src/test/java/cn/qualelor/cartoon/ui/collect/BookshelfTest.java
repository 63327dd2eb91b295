/*
 * Robolectric tests of the bookshelf tab and the reading history screens, run against the local
 * API server. Most tests sign in, open the screen and drive it with clicks and dialog buttons,
 * waiting with idle for requests to finish. They then check both the widgets and the rows in the
 * server's store (collects, read_history). Shelf and history state lives in static fields of
 * CollectManager, CollectManager2, the fragments and LockType, which resetShared sets back before
 * each test. The helpers find a child fragment by type, count a user's shelf rows of one kind and
 * read a TextView's text.
 */
package cn.qualelor.cartoon.ui.collect;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.HistoryForcartoonAndNovelActivity;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.novel.NovelHistoryFragment;
import cn.qualelor.cartoon.util2.LockType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bookshelf tab and the reading history against the local API server: reader01 (1001) has the
 * comic 星海旅人 and the novel 长安雨夜 on his shelf, has read chapter 1 of 星海旅人 and viewed a
 * community post.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /** The shelf lists and the history tabs are process-wide; each test starts afresh. */
    @Before
    public void resetShared() {
        // Without the clear, books a previous test loaded would still be listed when this test's
        // shelf opens.
        CollectManager.collectedBooks.clear();
        CollectManager.localLoadAllowed = true;
        CollectFragment.needRefresh = true;
        CollectManager2.collects.clear();
        CollectManager2.firstLoad = true;
        // The history fragments' static instances are nulled, so the screens below build and
        // register their own.
        HistoryFragment.instance = null;
        NovelHistoryFragment.instance = null;
        CardHistoryFragment.instance = null;
        // Nulled so that the later checks on LockType.chapters only see what this test's reader
        // launch stored.
        LockType.chapters = null;
    }

    /** The bookshelf fragment of the main screen, after a tap on its tab. */
    private static CollectFragment openShelf() throws InterruptedException {
        // Builds MainActivity, waits, taps the shelf tab, then waits for its lists to load. If no
        // fragment has the tag "main_tab_2", the cast of null passes and the method returns null.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        main.findViewById(R.id.tab_collect_Layout).performClick();
        idle(3000);
        return (CollectFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_2");
    }

    /**
     * Looks only at the parent's direct child fragments and returns the first instance of the
     * type. When there is none, it fails the test with an AssertionError naming that type.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Counts the rows in the store's collects table that match both the user and the kind. For
     * example, after reader01's comics are deleted, shelfCount(1001, "comic") is 0 while "novel"
     * still counts 1.
     */
    private static int shelfCount(int userid, String kind) {
        int n = 0;
        for (JsonElement e : ApiServer.store().table("collects")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("userid").getAsInt() == userid && kind.equals(row.get("kind").getAsString())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void collectedComicsAreRemovedTogetherAndRecommendationsShowWhenEmpty() throws Exception {
        signIn("reader01", "reader123");
        CollectFragment shelf = openShelf();
        FavorFragment comics = child(shelf, FavorFragment.class);
        GridView grid = (GridView) comics.getView().findViewById(R.id.favorGridView);
        // reader01 has exactly one comic on the shelf, and it is expected to be item 0.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("星海旅人", ((CollectBook) grid.getAdapter().getItem(0)).getTitle());
        NovelCollectFragment novels = child(shelf, NovelCollectFragment.class);
        assertEquals(1, ((GridView) novels.getView().findViewById(R.id.favorGridView)).getAdapter().getCount());

        // The steps follow the screen's flow: edit mode, select all, delete, then the confirm
        // button on the latest dialog. The deletion goes to the server only after that confirm.
        shelf.getView().findViewById(R.id.editor_btn).performClick();
        comics.getView().findViewById(R.id.fav_allsel).performClick();
        comics.getView().findViewById(R.id.fav_delbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(3000);

        // Only comics were selected, so the novel row must survive on the server.
        assertEquals(0, shelfCount(1001, "comic"));
        assertEquals(1, shelfCount(1001, "novel"));
        assertEquals(View.VISIBLE, comics.getView().findViewById(R.id.collect_empty_place_layout).getVisibility());
        assertEquals(View.GONE, comics.getView().findViewById(R.id.collect_own_layout).getVisibility());

        // the novel opens the reader with its chapters where the reader takes them
        ((GridView) novels.getView().findViewById(R.id.favorGridView)).performItemClick(null, 0, 0);
        idle(2000);
        Intent read = shadowOf(shelf.getActivity()).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The book id sent to the reader must match the first chapter LockType.chapters holds.
        // That field was nulled in resetShared, so it was filled by this launch.
        assertEquals(read.getIntExtra("bookid", 0), LockType.chapters.get(0).getBookid());
    }

    @Test
    public void updateReminderOfASelectedComicIsTurnedOff() throws Exception {
        signIn("reader01", "reader123");
        CollectFragment shelf = openShelf();
        FavorFragment comics = child(shelf, FavorFragment.class);
        GridView grid = (GridView) comics.getView().findViewById(R.id.favorGridView);
        shelf.getView().findViewById(R.id.editor_btn).performClick();
        // In edit mode, tapping item 0 selects the comic. That selection is what makes
        // del_update_btn clickable.
        grid.performItemClick(null, 0, 0);
        View off = comics.getView().findViewById(R.id.del_update_btn);
        assertTrue(off.isClickable());
        off.performClick();
        idle(2000);

        // Reads the first collects row and checks that it belongs to book 1 before reading its
        // bpush.
        JsonObject row = ApiServer.store().table("collects").get(0).getAsJsonObject();
        assertEquals(1, row.get("bookid").getAsInt());
        assertEquals(0, row.get("bpush").getAsInt());
        // The local shelf copy must agree with the server, with the update flag cleared for book
        // 1.
        assertEquals(0, CollectManager.findCollectById(1).getUpdateFlag());
    }

    @Test
    public void guestWhoCollectsARecommendedNovelIsSentToLogin() throws Exception {
        // There is no signIn, so the shelf is opened as a guest and shows recommendations instead
        // of collected novels.
        CollectFragment shelf = openShelf();
        NovelCollectFragment novels = child(shelf, NovelCollectFragment.class);
        assertFalse(novels.hasCollectData());
        novels.onCollectClick(0);
        Intent next = shadowOf((Activity) shelf.getActivity()).getNextStartedActivity();
        assertEquals(LoginUI.class.getName(), next.getComponent().getClassName());
        // Besides the redirect to login, no novel row may be stored under user id 0.
        assertEquals(0, shelfCount(0, "novel"));
    }

    @Test
    public void comicHistoryIsListedAndDeleted() throws Exception {
        signIn("reader01", "reader123");
        HistoryForcartoonAndNovelActivity history = Robolectric.buildActivity(HistoryForcartoonAndNovelActivity.class).setup().get();
        idle(3000);
        // The view is read straight after newInstance, so the call must yield a fragment the
        // history screen has already laid out.
        HistoryFragment comics = HistoryFragment.newInstance("History");
        RecyclerView list = (RecyclerView) comics.getView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount()); // the merge bar and one book
        assertEquals("星海旅人", text(history, R.id.title));
        assertEquals("看到第1话 启航", text(history, R.id.chapter));

        history.findViewById(R.id.edit_icon).performClick();
        comics.getView().findViewById(R.id.history_allsel).performClick();
        comics.getView().findViewById(R.id.history_delbtn).performClick();
        // History deletion is confirmed with btn_sure, not the confirm_txt used by the shelf
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        idle(2000);

        // reader01 had a single read, so deleting all of them empties the table.
        assertEquals(0, ApiServer.store().table("read_history").size());
        // Only the merge bar is left after the book row is removed.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void novelHistoryContinuesAtTheSavedChapterAndIsDeleted() throws Exception {
        signIn("reader01", "reader123");
        AppContext app = AppContext.getInstance();
        // Stores user 1001's progress in novel 4 at chapter 402 before the screen opens. The
        // history then lists 长安雨夜, and "continue" must resume at cid 402.
        app.getApiClient().saveProgress(4, "长安雨夜", "", 1001, 402, 3, System.currentTimeMillis(), 2, "第二章 灯");
        HistoryForcartoonAndNovelActivity history = Robolectric.buildActivity(HistoryForcartoonAndNovelActivity.class).setup().get();
        idle(2000);
        View novels = NovelHistoryFragment.newInstance("History").getView();
        assertEquals("长安雨夜", ((TextView) novels.findViewById(R.id.title)).getText().toString());

        novels.findViewById(R.id.continue_btn).performClick();
        idle(2000);
        Intent read = shadowOf(history).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(4, read.getIntExtra("bookid", 0));
        assertEquals(402, read.getIntExtra("cid", 0));
        assertEquals(4, LockType.chapters.get(0).getBookid());

        ((ViewPager) history.findViewById(R.id.history_pagerSc)).setCurrentItem(1);
        // The pager was moved to the novel page just before, so edit mode and select all act on
        // the novel history.
        history.findViewById(R.id.edit_icon).performClick();
        novels.findViewById(R.id.history_allsel).performClick();
        novels.findViewById(R.id.history_delbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        idle(500);
        // The server keeps no novel history after the deletion, and the empty tip replaces the
        // list.
        assertTrue(app.getApiClient().getReadHistory(1001).isEmpty());
        assertEquals(View.VISIBLE, novels.findViewById(R.id.tip_layout).getVisibility());
    }

    @Test
    public void viewedCommunityPostsAreListed() throws Exception {
        signIn("reader01", "reader123");
        FragmentActivity history = Robolectric.buildActivity(HistoryForcartoonAndNovelActivity.class).setup().get();
        idle(3000);
        // The post history fragment is reached through its static getInstance rather than through
        // the activity's fragment manager.
        View card = CardHistoryFragment.getInstance().getView();
        assertEquals("新画的封面草稿", ((TextView) card.findViewById(R.id.tv_content)).getText().toString());
        // tip_layout is the empty hint; it stays hidden because one viewed post is listed.
        assertEquals(View.GONE, card.findViewById(R.id.tip_layout).getVisibility());
        assertTrue(history.findViewById(R.id.tablayout).isShown());
    }

    @Test
    public void aComicNotOnTheShelfIsReportedNotCollected() throws Exception {
        signIn("reader01", "reader123");
        // A one-element array lets the anonymous callback store the answer in a variable the test
        // can read afterwards.
        final Object[] answer = {null};
        // Book 2 is not on reader01's shelf. Only onResult records anything, so answer stays null
        // if the callback never reaches it.
        CollectManager.checkCollected(AppContext.getInstance(), 1001, 2, new RequestTask.ResultCallback2() {
            public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {}
            public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {}
            public void onFinished() {}
            public void onResult(Object response, Map<String, Object> params, Map<String, File> files) {
                answer[0] = response;
            }
        });
        idle(2000);
        // The answer must be Boolean.FALSE itself, not just a missing result.
        assertEquals(Boolean.FALSE, answer[0]);
    }

    /**
     * Casts the view found by id to TextView. An id missing from the activity makes this throw a
     * NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
