/*
 * Robolectric tests that open the home screen's "more" lists and the rank boards against the local
 * API server, then check the texts each screen shows, in order. Screens are opened through open,
 * which targets the intent at the screen, runs the activity to resumed, records its controller and
 * waits with idle so the server's answers are drawn. closeScreens later pauses, stops and destroys
 * every recorded controller. Some tests first add a row to the server's store, stamped with
 * Store.now(), so that the boards counting this week have a figure to show.
 */
package cn.qualelor.cartoon.ui.cartoon;

import static cn.qualelor.cartoon.TestSupport.assertInOrder;
import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.rank.FightRankActivity;
import cn.qualelor.cartoon.ui.rank.PopularRankActivity;
import cn.qualelor.cartoon.ui.rank.RankListActivity;
import cn.qualelor.cartoon.ui.rank.RednecksRankActivity;

import com.google.gson.JsonParser;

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

/**
 * The full lists behind the home sections and the rank boards, against the local API server's
 * books (comics 1-3 and strip 10, with their reads, scores and coins).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMoreTest {

    /**
     * Runs before each test, ahead of any screen that test opens.
     */
    @Before
    public void readHostSetting() {
        ApiUrls.init();
    }

    /**
     * Controllers of the activities a test opened, in opening order. JUnit makes a new instance
     * for each test method, so each list holds only one test's screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * setClass changes the given intent and returns it, so extras the caller put on it reach the
     * screen unchanged. setup() drives the activity through create, start and resume before
     * idle(3000) lets its requests finish.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.application, screen)).setup();
        opened.add(c);
        idle(3000);
        return c.get();
    }

    /** The home shows a banner whose timer outlives it: screens are closed, their views detached. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void aHomeSectionsMoreOpensItsListAndABookThere() throws Exception {
        // A bare FragmentActivity hosts the home fragment on its own. commitNow runs the
        // transaction at once, so home.getView() is already set on the next lines.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(c);
        ZpNewHomeFragment home = new ZpNewHomeFragment();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        idle(500);
        // The girls' feed is chosen first; the "more" intent below is expected to carry sex 2
        // because of this tap.
        home.getView().findViewById(R.id.s_girl).performClick();
        idle(3000);
        // "just updated" of the girls' feed
        home.getView().findViewById(R.id.t_moreand_5).performClick();
        // getNextStartedActivity hands back the intent the tap would have started without starting
        // it, so the test opens that intent itself through open.
        Intent more = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(BookMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(4, more.getIntExtra("type", 0));
        assertEquals(2, more.getIntExtra("sex", 0));

        // The captured intent gets a name extra before it is opened, and that name is the first
        // text the list is expected to show.
        BookMoreActivity list = open(BookMoreActivity.class, more.putExtra("name", "刚刚更新"));
        assertInOrder(texts(list), "刚刚更新", "雨巷邮差", "更新至第3话 回信");
        // the strip opens in the strip detail
        RecyclerView books = (RecyclerView) list.findViewById(R.id.book_more_rv);
        // Scans the laid-out children for the first one holding an ll_itemView. If none has it,
        // row stays null and the click below ends the test with a NullPointerException.
        View row = null;
        for (int i = 0; i < books.getChildCount() && row == null; i++) {
            row = books.getChildAt(i).findViewById(R.id.ll_itemView);
        }
        row.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(TiaomanNewDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Book 10 is the strip from the server's data, so the strip detail must receive bookid 10.
        assertEquals(10, detail.getIntExtra("bookid", 0));
    }

    @Test
    public void risingFastestListsTheBooksWithTheirPopularity() throws Exception {
        // Extras type 1 and sex 2 select the list; the name extra is shown as its title.
        FastUpdataActivity list = open(FastUpdataActivity.class, new Intent().putExtra("type", 1).putExtra("sex", 2).putExtra("name", "上升最快"));
        assertInOrder(texts(list), "上升最快", "星海旅人", "人气 1245");
    }

    @Test
    public void weeklyPopularityRanksTheBooksAndOpensOne() throws Exception {
        // one read this week: the weekly board shows the week's figures
        ApiServer.store().table("read_history").add(new JsonParser().parse("{\"userid\": 1001, \"bid\": 3, \"insert_time\": " + Store.now() + "}"));
        PopularityRankingActivity rank = open(PopularityRankingActivity.class,
                new Intent().putExtra("type", 0).putExtra("sex", 2).putExtra("name", "一周人气"));
        // Each "rank|title" is followed by that book's figure, so this one ordered check covers
        // both the ranking and the numbers.
        assertInOrder(texts(rank), "一周人气", "1|早安食堂", "10", "2|星海旅人", "0", "3|猫咪侦探社", "0");
        ListView list = (ListView) rank.findViewById(R.id.ranking_rv);
        // Clicks the row at position 1 with id 1; the screen it starts must be the comic detail.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(rank).getNextStartedActivity();
        assertEquals(CartoonDetailsActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void highScoreHasATabPerLabelWithItsBooksAndScores() throws Exception {
        // Tab titles come from the labels ("冒险", "悬疑"), then a book with its score text.
        HighsScoreBookActivity high = open(HighsScoreBookActivity.class, new Intent().putExtra("type", 2).putExtra("sex", 2).putExtra("name", "高分"));
        assertInOrder(texts(high), "高分", "冒险", "悬疑", "星海旅人", "8.5分");
    }

    @Test
    public void recommendPageMoreListsAndTopic() throws Exception {
        // more_type 32 picks the list and titleName gives its header. The two screens after this
        // take the same kind of extras with different keys.
        RecommendMoreActivity more = open(RecommendMoreActivity.class, new Intent().putExtra("more_type", 32).putExtra("titleName", "新书推荐"));
        assertInOrder(texts(more), "新书推荐", "星海旅人", "连载中");
        MoreWeekPopualarActivity week = open(MoreWeekPopualarActivity.class, new Intent().putExtra("more_type", 9).putExtra("titleName", "一周人气"));
        // The weekly list prefixes each title with its rank and a dot.
        assertInOrder(texts(week), "1. 星海旅人", "2. 猫咪侦探社", "3. 早安食堂");
        TopicInfoActivity topic = open(TopicInfoActivity.class, new Intent().putExtra("topic_title", 2).putExtra("topic_title_name", "专题"));
        assertInOrder(texts(topic), "专题", "大家都在看的漫画。", "星海旅人");
    }

    @Test
    public void rankBoards_popularPowerTuhaoAndASingleList() throws Exception {
        // rank_label picks the board; the week tab ("周榜") is expected ahead of the titles.
        assertInOrder(texts(open(PopularRankActivity.class, new Intent().putExtra("rank_label", 0))),
                "人气榜", "周榜", "星海旅人", "猫咪侦探社", "早安食堂");
        // coins given this week: the week tab shows the week's contribution
        ApiServer.store().table("coin_spends").add(new JsonParser().parse("{\"userid\": 1002, \"bookid\": 3, \"coin\": 30, \"time\": " + Store.now() + "}"));
        // 早安食堂 shows 30, the coin of the row just added for book 3. 星海旅人 shows 0, and each figure
        // is followed by its "战力" label.
        assertInOrder(texts(open(FightRankActivity.class, new Intent().putExtra("rank_label", 4))),
                "战力榜", "早安食堂", "30", "战力", "星海旅人", "0", "战力");
        // "累计花费 50 金币" is the total spent by 小读者, expected before 路人甲.
        assertInOrder(texts(open(RednecksRankActivity.class, new Intent().putExtra("rank_label", 3))),
                "土豪榜", "小读者", "累计花费 50 金币", "路人甲");
        // the potential board: new works only
        String potential = texts(open(RankListActivity.class, new Intent().putExtra("rank_type", 0).putExtra("rank_label", 1)));
        // The assertion message is the whole text, so a failure shows everything the board listed.
        assertInOrder(potential, "猫咪侦探社", "早安食堂", "雨巷邮差");
        assertTrue(potential, !potential.contains("星海旅人"));
    }
}
