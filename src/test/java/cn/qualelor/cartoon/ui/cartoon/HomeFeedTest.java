/*
 * Tests the home tab, the recommend page and the rank screen against the local API server.
 * Fragments are hosted in a plain FragmentActivity and added with commitNow, so their views exist
 * as soon as the call returns, and idle(ms) then lets the server's replies fill them. Several
 * tests detach and re-attach a fragment to rebuild its view, then check that the content or banner
 * still works. girlsHome puts the home tab in the state that most of its tests start from, with
 * girls chosen and the sections loaded.
 */
package cn.qualelor.cartoon.ui.cartoon;

import static cn.qualelor.cartoon.TestSupport.flingUpFrom;
import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.bean.RankLabelBean;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.widget.CustomScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home tab and the rank screen against the local API server: choosing girls fills the
 * sections, "change batch" loads another batch, and the rank screen builds a tab per book board.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /** Runs the main looper in step with the clock, so replies from the server can arrive. */

    private static String firstTitle(RecyclerView list) {
        // getChildAt(0) is the first laid-out row, the item the user sees first.
        return ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void choosingGirlsFillsTheSectionsAndChangeBatchLoadsAnother() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZpNewHomeFragment home = new ZpNewHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Waits briefly so the first layout shows the sex picker before anything is checked.
        idle(500);
        View root = home.getView();
        // no sex chosen yet: the boy/girl picker covers the feed
        assertEquals(View.VISIBLE, root.findViewById(R.id.background_animation).getVisibility());

        root.findViewById(R.id.s_girl).performClick();
        idle(3000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.relativelayout6).getVisibility());
        assertEquals("少女恋爱", ((TextView) root.findViewById(R.id.sexchessongson)).getText().toString());
        RecyclerView recommended = (RecyclerView) root.findViewById(R.id.r_Insect_niang_amway);
        assertTrue(recommended.getAdapter().getItemCount() > 0);
        String before = firstTitle(recommended);

        // 换一批 must load titles that differ from the batch shown before.
        root.findViewById(R.id.t_batch).performClick();
        idle(2000);
        assertNotEquals(before, firstTitle(recommended));

        // The 条漫 entry opens the rank screen.
        root.findViewById(R.id.iv_homepage_tiaoman).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theRecommendPageShowsItsBooksAgainAfterItsViewIsRebuilt() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecommendFragment page = new RecommendFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle(3000);
        assertTrue(((ViewGroup) page.getView().findViewById(R.id.edGridView)).getChildCount() > 0);

        // paging away and back rebuilds the view of the kept fragment
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle(3000);
        assertTrue(((ViewGroup) page.getView().findViewById(R.id.edGridView)).getChildCount() > 0);
    }

    @Test
    public void aBannerAfterOneWithoutAPictureOpensAndCountsItsOwnBook() throws Exception {
        // the first banner has no picture, so only the second (novel 4) is shown
        ApiServer.store().find("home_banners", "id", 1).addProperty("thumb", "");
        ApiServer.store().find("home_banners", "id", 2).addProperty("bookid", 4);
        ApiServer.store().find("home_banners", "id", 2).addProperty("channel_id", 2);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecommendFragment page = new RecommendFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle(3000);
        ViewPager pages = (ViewPager) ((ViewGroup) page.getView().findViewById(R.id.banner)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
        // Becoming visible records one exposure of the shown banner; channel 2 and book 4 in the
        // query are banner 2's values.
        page.setUserVisibleHint(true);
        assertEquals(1, AppContext.getInstance().getApiClient().getExposure(2, 4, 0, 1));

        // Child 0 of the pager is the one page shown.
        pages.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(NovelNewDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("bookid"));
    }

    /** The home tab in a screen of its own, with girls chosen and its sections filled. */
    private static ZpNewHomeFragment girlsHome() throws InterruptedException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZpNewHomeFragment home = new ZpNewHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        idle(500);
        home.getView().findViewById(R.id.s_girl).performClick();
        idle(3000);
        return home;
    }

    @Test
    public void theHomeScrollStopListenerWaitsUntilAFlingHasEnded() throws Exception {
        ZpNewHomeFragment home = girlsHome();
        final CustomScrollView scroll = (CustomScrollView) home.getView().findViewById(R.id.scrollview);
        final int[] stoppedAt = { -1 };
        scroll.setOnScrollChangeListener(new CustomScrollView.ScrollChangeListener() {
            @Override
            public void onScrollChanged() {
                stoppedAt[0] = scroll.getScrollY();
            }
        });
        // As in the comic detail test, the listener's last report must equal the final scroll
        // position.
        int lifted = flingUpFrom(scroll, 1000);
        assertTrue(scroll.getScrollY() < lifted);
        assertEquals(scroll.getScrollY(), stoppedAt[0]);
    }

    @Test
    public void aRefreshLeavesTheRisingRowsWithoutColouredBackgrounds() throws Exception {
        ZpNewHomeFragment home = girlsHome();
        // onRefresh is called directly, as a pull would, and the wait lets the rising rows be
        // rebuilt from the reply.
        home.onRefresh();
        idle(3000);
        RecyclerView rising = (RecyclerView) home.getView().findViewById(R.id.r_rising);
        assertTrue(rising.getChildCount() > 0);
        assertFalse(rising.getChildAt(0).getBackground() instanceof android.graphics.drawable.ColorDrawable);
    }

    @Test
    public void theHomeBannerKeepsTurningAfterTheHomePageComesBack() throws Exception {
        ZpNewHomeFragment home = girlsHome();
        // paging away and back takes the kept page view out of the window and puts it back
        home.getFragmentManager().beginTransaction().detach(home).commitNow();
        home.getFragmentManager().beginTransaction().attach(home).commitNow();
        ViewGroup banner = (ViewGroup) home.getView().findViewById(R.id.fl_banner).findViewById(R.id.banner);
        ViewPager pages = (ViewPager) banner.getChildAt(0);
        // More than one page is needed for a turn to be observable; the page must change within
        // the 3500 ms wait.
        assertTrue(pages.getAdapter().getCount() > 1);
        int before = pages.getCurrentItem();
        idle(3500);
        assertNotEquals(before, pages.getCurrentItem());
    }

    @Test
    public void rankScreenHasATabPerBookBoardAndListsTheBooks() throws Exception {
        RankingActivity rank = Robolectric.buildActivity(RankingActivity.class).setup().get();
        idle(3000);
        TabLayout tabs = (TabLayout) rank.findViewById(R.id.tablayout);
        assertEquals(6, tabs.getTabCount());
        TextView first = (TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_rank_tv);
        assertEquals("人气", first.getText().toString());
        ViewPager pager = (ViewPager) rank.findViewById(R.id.viewpager);
        // The ViewPager's child 0 is the first tab's page, which holds that board's list.
        ListView list = (ListView) pager.getChildAt(0).findViewById(R.id.ranking_rv);
        assertTrue(list.getAdapter().getCount() > 0);

        // the month board: the button is selected and the page reloads for it
        rank.findViewById(R.id.ranking_month_iv).performClick();
        idle(2000);
        assertTrue(rank.findViewById(R.id.ranking_month_iv).isSelected());
        assertEquals(1, RankingActivity.rankingType);
    }

    @Test
    public void rankPagesClearedAndRefilledShowTheNewBoard() throws Exception {
        RankingActivity rank = Robolectric.buildActivity(RankingActivity.class).setup().get();
        idle(3000);
        ViewPager pager = (ViewPager) rank.findViewById(R.id.viewpager);
        ClearableFragmentAdapter pages = (ClearableFragmentAdapter) pager.getAdapter();
        Fragment shown = pages.getItem(0);
        // A fresh fragment for the second board, built from the "lable" argument that the
        // adapter's second page carries.
        RankingFragment second = RankingFragment.newInstance((RankLabelBean.RankLabel) pages.getItem(1).getArguments().getSerializable("lable"));
        // After clearing and adding, the new fragment must be attached and the old first page
        // removed.
        pages.clearFragments();
        pages.addFragment(second);
        idle(2000);
        assertTrue(second.isAdded());
        assertFalse(shown.isAdded());
    }
}
