/*
 * Exercises the works square screens under Robolectric against the local API server's seeded
 * works, themes and masters. Most tests sign in, host a fragment in a bare FragmentActivity or
 * start an activity from an Intent, and then call idle(ms) so server calls and UI updates finish
 * before asserting. Outcomes are read from views, from the activities' own lists, and from the
 * tables of ApiServer.store(). Tests that need more works change the in-memory Store directly, and
 * the server reads the change on the next request. The paging tests either scroll an XRecyclerView
 * to its last item and report an idle scroll state, or call the load-more method directly, and
 * then check that no work was added twice.
 */
package cn.qualelor.cartoon.ui.square;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.rows;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonDatabaseHelper;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.mine.AllPraiseActivity;

import com.google.gson.JsonElement;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The works square against the local API server (three works under three themes by two masters):
 * the front page's themes, masters and hot works; a work's detail and its praise; a theme found by
 * name, followed and listing its works.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksSquareTest {

    /**
     * Reads a work's praise counter straight from the server's works table, so the asserts check
     * what the server stored rather than what a screen shows.
     */
    private static int praise(int workId) {
        return Store.num(ApiServer.store().find("works", "id", workId), "praise");
    }

    @Test
    public void frontPageShowsThemesMastersAndHotWorksAndAWorkIsPraisedOnce() throws Exception {
        signIn("reader01", "reader123");
        // A bare FragmentActivity hosts the square fragment; commitNow attaches it synchronously,
        // so the fragment's views exist before the idle lets its loads run.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentNewSquare square = new FragmentNewSquare();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, square).commitNow();
        idle(3000);
        // The seed's three themes and two masters show as three and two child views in these two
        // rows.
        assertEquals(3, ((ViewGroup) host.findViewById(R.id.ll_square_hot)).getChildCount());
        assertEquals(2, ((ViewGroup) host.findViewById(R.id.ll_square_god)).getChildCount());
        // the hot works: three works after the refresh header and the square's header, then the footer
        assertEquals(3 + 3, ((android.support.v7.widget.RecyclerView) host.findViewById(R.id.xrv_square)).getAdapter()
                .getItemCount());

        // Work 200001 is opened by id; its author name and its starting praise count of 3 come
        // from the seed.
        Intent open = new Intent(RuntimeEnvironment.application, SquareDetialActivity.class).putExtra("id", 200001);
        SquareDetialActivity detail = Robolectric.buildActivity(SquareDetialActivity.class, open).setup().get();
        idle(2500);
        assertEquals("画师阿木", ((TextView) detail.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("3", ((TextView) detail.findViewById(R.id.tv_zan)).getText().toString());

        // The first tap must raise the server's count from 3 to 4.
        detail.findViewById(R.id.iv_zan).performClick();
        idle(2000);
        assertEquals(4, praise(200001));
        // a second praise of the same user is refused and counts nothing
        detail.findViewById(R.id.iv_zan).performClick();
        idle(2000);
        assertEquals(4, praise(200001));

        // the list of who praised it shows reader01 and praises nothing itself
        Intent list = new Intent(RuntimeEnvironment.application, AllPraiseActivity.class).putExtra("works_id", 200001);
        AllPraiseActivity praisers = Robolectric.buildActivity(AllPraiseActivity.class, list).setup().get();
        idle(2000);
        // The joined texts are also the failure message, so a failed check prints everything the
        // list shows.
        assertTrue(texts(praisers), texts(praisers).contains("小读者|"));
        // Loading the praisers list leaves the count at 4, so opening that list sends no praise.
        assertEquals(4, praise(200001));
    }

    @Test
    public void aNetworkChangeAfterTheSquareIsClosedLeavesItAlone() throws Exception {
        signIn("reader01", "reader123");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentNewSquare square = new FragmentNewSquare();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, square).commitNow();
        idle(3000);
        // Removing the fragment with commitNow detaches it at once, before the connectivity
        // broadcast is sent.
        host.getSupportFragmentManager().beginTransaction().remove(square).commitNow();
        // the network changes once the square is closed: it no longer refreshes, and nothing crashes
        RuntimeEnvironment.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test has no assert: it passes if running the queued work after the broadcast throws
        // nothing.
        idle(2000);
    }

    @Test
    public void aPullUpUnderTheOnlyPageOfHotWorksAddsNoneTwice() throws Exception {
        signIn("reader01", "reader123");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentNewSquare()).commitNow();
        idle(3000);
        XRecyclerView list = (XRecyclerView) host.findViewById(R.id.xrv_square);
        // Scrolling to the last adapter item and laying out the list brings the footer into view;
        // the idle scroll state then makes XRecyclerView ask for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layOut(list);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        idle(2500);
        // The server has only one page, so the count stays at three works plus the three extra
        // rows; no work was added, and none was repeated.
        assertEquals(3 + 3, list.getAdapter().getItemCount());
    }

    @Test
    public void aPullUpUnderTheOnlyPageOfAllThemesAddsNoneTwice() throws Exception {
        // No sign-in is made here. The all-themes screen is opened with type 2, and
        // onPullUpToRefresh is called directly instead of dragging the list.
        Intent open = new Intent(RuntimeEnvironment.application, SquareAllThemeActivity.class).putExtra("type", 2);
        SquareAllThemeActivity all = Robolectric.buildActivity(SquareAllThemeActivity.class, open).setup().get();
        idle(2500);
        PullToRefreshListView list = (PullToRefreshListView) all.findViewById(R.id.listview_all);
        all.onPullUpToRefresh(list);
        idle(2500);
        // The three seeded themes fit on one page, so after the pull up there must still be three
        // rows, not six.
        assertEquals(3, list.getRefreshableView().getAdapter().getCount());
    }

    @Test
    public void aPraiseAndACollectRefusedByTheServerCanBeDoneAgain() throws Exception {
        signIn("reader01", "reader123");
        Intent open = new Intent(RuntimeEnvironment.application, SquareDetialActivity.class).putExtra("id", 200001);
        SquareDetialActivity detail = Robolectric.buildActivity(SquareDetialActivity.class, open).setup().get();
        idle(2500);
        // The child count of the praisers row is taken before the refused praise, so the check
        // below can show that the refusal added nothing.
        ViewGroup praisers = (ViewGroup) detail.findViewById(R.id.ll_imageview);
        int shown = praisers.getChildCount();
        // the work goes back to uploading while it is shown: the server refuses both
        JsonObject work = ApiServer.store().find("works", "id", 200001);
        // Setting status 1 on the stored object changes the server's data in place; the detail
        // screen is not reloaded and still shows the work.
        work.addProperty("status", 1);
        detail.findViewById(R.id.iv_zan).performClick();
        detail.findViewById(R.id.ibtn_collection).performClick();
        idle(2000);
        // The praise button stays enabled after the refusal, so the praise can be tried again.
        assertTrue(detail.findViewById(R.id.iv_zan).isEnabled());
        assertEquals(shown, praisers.getChildCount());
        // once it is shown again the next tap collects it
        work.addProperty("status", 0);
        // After status goes back to 0, one collect tap must leave exactly one collect row for the
        // work, so the refused tap stored nothing.
        detail.findViewById(R.id.ibtn_collection).performClick();
        idle(2000);
        assertEquals(1, rows("work_collects", "works_id", 200001));
    }

    @Test
    public void worksAreFoundWithTheKeyboardKey() throws Exception {
        signIn("reader01", "reader123");
        // windowFocusChanged(true) and setCurrentFocus put focus on the search field the way a
        // user's tap would.
        SquareSearchMainActivity finder = Robolectric.buildActivity(SquareSearchMainActivity.class).setup()
                .windowFocusChanged(true).get();
        EditText field = (EditText) finder.findViewById(R.id.square_main_search_edit);
        shadowOf(finder).setCurrentFocus(field);
        field.setText("四格");
        // the keyboard sends the field's own key
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idle(2500);
        // The search for 四格 finds one seeded work, read from the activity's own workResults list.
        assertEquals(1, finder.workResults.size());
    }

    @Test
    public void themeIsFoundByNameFollowedAndListsItsWorks() throws Exception {
        signIn("reader01", "reader123");
        // reader01 searched themes for "四格" before: the history entry searches again
        AppContext.getInstance().getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_THEME_HISTORY, "四格");
        // type 1 is the mode whose views are the all-theme history list and the all-theme result
        // list used below; the history entry added just above fills the first row.
        Intent search = new Intent(RuntimeEnvironment.application, SquareSearchChildActivity.class).putExtra("type", 1);
        SquareSearchChildActivity finder = Robolectric.buildActivity(SquareSearchChildActivity.class, search).setup().get();
        // the keyboard's key on the field is the search key the screen acts on
        assertEquals(EditorInfo.IME_ACTION_SEARCH, ((EditText) finder.findViewById(R.id.square_search_child_edit))
                .getImeOptions() & EditorInfo.IME_MASK_ACTION);
        ListView history = (ListView) finder.findViewById(R.id.square_search_child_all_theme_history_list);
        // Clicking the first history row runs the saved search again without any typing.
        history.performItemClick(history.getChildAt(0), 0, 0);
        idle(2500);
        ListView results = (ListView) finder.findViewById(R.id.square_search_child_all_theme_listview);
        // Header and footer rows are subtracted from the adapter count, which leaves the one theme
        // whose name matches.
        assertEquals(1, results.getAdapter().getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());

        // The theme screen is built from an Intent carrying id 2, the theme's name and an empty
        // image string.
        Intent open = new Intent(RuntimeEnvironment.application, SquareThemeActivity.class).putExtra("id", 2)
                .putExtra("name", "四格日常").putExtra("image", "");
        SquareThemeActivity theme = Robolectric.buildActivity(SquareThemeActivity.class, open).setup().get();
        idle(2500);
        assertEquals("四格日常", ((TextView) theme.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(3, ((android.support.v7.widget.RecyclerView) theme.findViewById(R.id.theme_works_list)).getAdapter()
                .getItemCount());

        // the theme's own search (type 0, a two-column grid) opens
        theme.findViewById(R.id.square_theme_to_search).performClick();
        // The search button starts an activity; the test builds that activity from the recorded
        // Intent, so it gets exactly the extras the theme screen put in.
        SquareSearchChildActivity inTheme = Robolectric.buildActivity(SquareSearchChildActivity.class,
                shadowOf(theme).getNextStartedActivity()).setup().get();
        assertEquals("内容关键字/作者", ((TextView) inTheme.findViewById(R.id.square_search_child_text)).getText().toString());

        // The follow tap must add a theme_follows row for user 1001 and theme 2; the loop scans
        // every row because the table can hold other follows.
        theme.findViewById(R.id.square_theme_guanzhu).performClick();
        idle(2000);
        boolean follows = false;
        for (JsonElement e : ApiServer.store().table("theme_follows")) {
            JsonObject f = e.getAsJsonObject();
            follows |= Store.num(f, "userid") == 1001 && Store.num(f, "theme_id") == 2;
        }
        assertTrue(follows);
    }

    @Test
    public void aSearchInAThemeAddsNoWorkTwiceAfterItsLastPage() throws Exception {
        signIn("reader01", "reader123");
        // eleven more works under theme 2: a page of ten, then a last page of two
        JsonObject work = ApiServer.store().find("works", "id", 200002);
        // Eleven deep copies of work 200002 are added with ids 200101 to 200111. They keep its
        // theme and content, so they match the same search: 12 matches in all, 10 on the first
        // page and 2 on the last.
        for (int i = 1; i <= 11; i++) {
            JsonObject copy = work.deepCopy();
            copy.addProperty("id", 200100 + i);
            ApiServer.store().table("works").add(copy);
        }
        // A saved theme-search history entry lets the test start the search by clicking that
        // entry.
        AppContext.getInstance().getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_THEME_HISTORY, "四格");
        // type 0 with id 2 searches inside theme 2.
        Intent search = new Intent(RuntimeEnvironment.application, SquareSearchChildActivity.class).putExtra("type", 0)
                .putExtra("id", 2);
        SquareSearchChildActivity finder = Robolectric.buildActivity(SquareSearchChildActivity.class, search).setup().get();
        ListView history = (ListView) finder.findViewById(R.id.square_search_child_history_list);
        history.performItemClick(history.getChildAt(0), 0, 0);
        idle(2500);
        XRecyclerView list = (XRecyclerView) finder.findViewById(R.id.square_search_child_theme);
        // Two pulls: the first loads the last page (10 + 2 = 12), and the second comes when there
        // are no more pages. If either pull added a page again, the total would go past 12.
        for (int pull = 0; pull < 2; pull++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            layOut(list);
            list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
            idle(2500);
        }
        assertEquals(12, finder.themeWorks.size());
    }

    @Test
    public void aPullAfterTheThemesLastPageAddsNoWorkTwice() throws Exception {
        signIn("reader01", "reader123");
        // eleven more works under theme 2: a page of ten, then a last page of two
        JsonObject work = ApiServer.store().find("works", "id", 200002);
        // The same eleven copies as in the search test give theme 2 twelve works: a first page of
        // 10 and a last page of 2.
        for (int i = 1; i <= 11; i++) {
            JsonObject copy = work.deepCopy();
            copy.addProperty("id", 200100 + i);
            ApiServer.store().table("works").add(copy);
        }
        Intent open = new Intent(RuntimeEnvironment.application, SquareThemeActivity.class).putExtra("id", 2)
                .putExtra("name", "四格日常").putExtra("image", "");
        SquareThemeActivity theme = Robolectric.buildActivity(SquareThemeActivity.class, open).setup().get();
        idle(2500);
        // onLoadMore is called directly, without scrolling; the first call brings the list from 10
        // to 12 works.
        theme.onLoadMore();
        idle(2500);
        assertEquals(12, theme.works.size());
        // The second call comes after the last page. Each id must go into the HashSet only once,
        // so a page added again would make an add return false.
        theme.onLoadMore();
        idle(2500);
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < theme.works.size(); i++) {
            assertTrue(ids.add(theme.works.get(i).getId()));
        }
    }
}
