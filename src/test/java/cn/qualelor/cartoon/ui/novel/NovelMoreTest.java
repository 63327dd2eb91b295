/*
 * Exercises the novel screens in Robolectric against the in-process ApiServer, reading the
 * rendered text back through the TestSupport helpers and checking the server's tables directly.
 * Each test opens its screens through open, which builds and resumes the activity, records its
 * controller and idles so the server's replies can arrive. closeScreens then tears down every
 * recorded controller after the test. Some tests seed or inspect store rows (comments, collects)
 * before or after a tap, and TestSupport.login decides which user the server sees, or none.
 */
package cn.qualelor.cartoon.ui.novel;

import static cn.qualelor.cartoon.TestSupport.assertInOrder;
import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.login;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.login.LoginUI;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Novel jobs NovelReadTest leaves out, against the local API server's novels 4-9: browsing a
 * category, the weekly rank and a topic, the detail's chapters, comments and the author's other
 * books, and the recommendations after the last chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class NovelMoreTest {

    /**
     * Every controller that open built, in opening order, so closeScreens can take each one
     * through pause, stop and destroy. JUnit creates a new test instance per test, so the list
     * starts empty each time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setClass changes the given intent in place, so an intent taken from
        // getNextStartedActivity is retargeted at screen before it is opened. setup drives the
        // activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.application, screen)).setup();
        opened.add(c);
        // Three seconds of looper time lets the screen's first server requests answer before the
        // test reads any view.
        idle(3000);
        return c.get();
    }

    /**
     * Runs after each test, even a failing one, so no screen is left running into the next test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Scans the collects table for the first row whose userid and bookid both match, compared
     * numerically through Store.num, and returns null when there is none. The tests use this to
     * tell whether a collect tap reached the server.
     */
    private static JsonObject collect(int userid, int bookid) {
        for (JsonElement e : ApiServer.store().table("collects")) {
            JsonObject r = e.getAsJsonObject();
            if (Store.num(r, "userid") == userid && Store.num(r, "bookid") == bookid) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void aCategoryListsTheNovelsOfItsTag() throws Exception {
        NovelClassifyActivity classify = open(NovelClassifyActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) classify.findViewById(R.id.recyclerView);
        View gufeng = null;
        // Each child of the category grid is checked and the last one whose text contains the tag
        // wins; if none matches, gufeng stays null and the click below fails the test.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains("古风")) {
                gufeng = grid.getChildAt(i);
            }
        }
        // Under Robolectric the tap only records the intent it started, so the test reads it from
        // the shadow and opens the target screen itself.
        gufeng.performClick();
        Intent next = shadowOf(classify).getNextStartedActivity();
        assertEquals(NovelCategorySearchActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is missing, so reading 1 proves the tapped
        // tag sent its category id.
        assertEquals(1, next.getIntExtra("category", 0));

        NovelCategorySearchActivity books = open(NovelCategorySearchActivity.class, next);
        String shown = texts(books.getWindow().getDecorView());
        assertInOrder(shown, "古风", "人气", "长安雨夜");
        // The tag's list must hold its novels and must not show a novel from another tag.
        assertTrue(shown, shown.contains("山海旧事") && !shown.contains("星港快递员"));
    }

    @Test
    public void weeklyRankAndATopicListTheirNovels() throws Exception {
        // assertInOrder requires the strings to appear in this order, so the rank numbers and
        // titles are checked as numbered rows from first to third.
        assertInOrder(texts(open(NovelWeekRankActivity.class, new Intent()).getWindow().getDecorView()),
                "一周人气", "1|第七号宿舍", "2|星港快递员", "3|长安雨夜");
        // The topic screen receives its type as an int extra and its title as a string, and it
        // shows the title, the description and then the novels.
        assertInOrder(texts(open(NovelTopicinfoActivity.class, new Intent().putExtra("type", 2)
                .putExtra("topic_title_name", "古风志怪")).getWindow().getDecorView()),
                "古风志怪", "雨夜、当铺与异兽：古风里的奇谈。", "长安雨夜", "山海旧事");
    }

    @Test
    public void detailShowsChaptersCommentsAndOpensTheAuthorsOtherBooks() throws Exception {
        // The detail screen receives bookid as a String, here "4", unlike the finish page below,
        // which takes an int.
        NovelNewDetailActivity detail = open(NovelNewDetailActivity.class, new Intent().putExtra("bookid", "4"));
        // getRootView climbs from one known view to the top of the window, so the text covers the
        // header, the credits and the chapter list together.
        View content = detail.findViewById(R.id.tv_novel_detail_info_name).getRootView();
        // The chapters appear newest first, from the third down to the first.
        assertInOrder(texts(content), "长安雨夜", "作者： 青灯", "插画： 墨白", "第三章 画", "第二章 灯", "第一章 雨");
        assertTrue(texts(detail.findViewById(R.id.novel_comment_linlay)).contains("文笔细腻"));
        // The tip view is expected to be gone while the book has comments.
        assertEquals(View.GONE, detail.findViewById(R.id.commene_tip).getVisibility());

        detail.findViewById(R.id.iv_novel_detail_other_go).performClick();
        Intent more = shadowOf(detail).getNextStartedActivity();
        assertEquals(NovelMoreListActivity.class.getName(), more.getComponent().getClassName());
        // The intent started by the other-works arrow is opened, and its list shows the author's
        // other novel under its heading.
        NovelMoreListActivity other = open(NovelMoreListActivity.class, more);
        assertInOrder(texts(other.getWindow().getDecorView()), "其他作品", "山海旧事");
    }

    @Test
    public void deletingOnesCommentLeavesTheOthersOnceInTheDetailsPreview() throws Exception {
        // A comment on book 4 by another user (1003) is seeded before the detail opens, so the
        // preview's first fetch returns two comments and only one of them belongs to the user who
        // logs in.
        JsonObject other = new JsonObject();
        other.addProperty("id", 900);
        other.addProperty("bookid", 4);
        other.addProperty("chapterid", 0);
        other.addProperty("userid", 1003);
        other.addProperty("content", "等更新");
        other.addProperty("time", 1700000500);
        other.addProperty("support", 0);
        other.addProperty("reply_to", 0);
        ApiServer.store().table("comments").add(other);
        // The logged-in reader owns the other comment on book 4, so only that row should show its
        // delete button.
        login("reader01", "reader123");
        NovelNewDetailActivity detail = open(NovelNewDetailActivity.class, new Intent().putExtra("bookid", "4"));
        ListView preview = null;
        // The preview list is found inside the NovelCommentFragment among the activity's support
        // fragments; if several match, the last one wins.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof NovelCommentFragment) {
                preview = (ListView) f.getView().findViewById(R.id.comments_list);
            }
        }
        // layOut measures and lays out the list so it creates child views for its adapter rows;
        // the child loop below depends on this.
        layOut(preview);
        assertEquals(2, preview.getAdapter().getCount());
        // Only rows whose delete button is visible are tapped, which should be the logged-in
        // user's own comment.
        for (int i = 0; i < preview.getChildCount(); i++) {
            View delete = preview.getChildAt(i).findViewById(R.id.delete_comment);
            if (delete.getVisibility() == View.VISIBLE) {
                delete.performClick();
            }
        }
        // The delete asks for a confirmation first, and the newest dialog's confirm button sends
        // the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(2000);

        // Laid out again after the reload, the preview must hold the other comment exactly once,
        // and the deleted one must be gone.
        layOut(preview);
        assertEquals(1, preview.getAdapter().getCount());
        String shown = texts(preview);
        assertTrue(shown, shown.contains("等更新") && !shown.contains("文笔细腻"));
    }

    @Test
    public void aCollectTapWhileOfflineDoesNotBlockTheNextOnceOnline() throws Exception {
        login("author01", "author123");
        NovelFinishRecommendActivity page = open(NovelFinishRecommendActivity.class, new Intent().putExtra("bookid", 4)
                .putExtra("name", "长安雨夜").putExtra("thumb", "").putExtra("collected", false));
        // The current network info is kept so it can be restored after the simulated offline tap.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getActiveNetworkInfo();
        // With a null active network, getActiveNetworkInfo returns null, which the screen takes to
        // mean there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        page.findViewById(R.id.tv_novel_finish_collect).performClick();
        idle(1000);
        // The user logged in above is stored as 1002, and no collect row may exist while the
        // device is offline.
        assertNull(collect(1002, 4));
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // The same button is tapped again once online. It must send the collect this time, so the
        // failed offline tap must not have left the button in a state that ignores it.
        page.findViewById(R.id.tv_novel_finish_collect).performClick();
        idle(2000);
        assertNotNull(collect(1002, 4));
    }

    @Test
    public void afterTheLastChapter_recommendationsAndCollectingNeedALogin() throws Exception {
        // The finish page receives bookid as an int, along with the title, the thumbnail and
        // whether the book is already collected.
        Intent end = new Intent().putExtra("bookid", 4).putExtra("name", "长安雨夜").putExtra("thumb", "").putExtra("collected", false);
        NovelFinishRecommendActivity guest = open(NovelFinishRecommendActivity.class, end);
        assertInOrder(texts(guest.getWindow().getDecorView()), "已经读到最后一章啦", "猜你喜欢", "作者：");
        guest.findViewById(R.id.tv_novel_finish_collect).performClick();
        // A guest's collect tap starts the login screen instead of sending anything.
        assertEquals(LoginUI.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        // With nobody logged in no row may exist; userid 0 is checked because that is the id a
        // guest would send.
        assertNull(collect(0, 4));

        login("author01", "author123");
        // new Intent(end) copies the extras, so the logged-in page opens exactly as the guest's
        // did.
        NovelFinishRecommendActivity page = open(NovelFinishRecommendActivity.class, new Intent(end));
        page.findViewById(R.id.tv_novel_finish_collect).performClick();
        idle(2000);
        assertNotNull(collect(1002, 4));
    }
}
