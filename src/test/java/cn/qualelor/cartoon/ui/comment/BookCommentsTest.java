/*
 * Robolectric tests of the comic and novel comment screens against the local API server: listing
 * all, hot and per-chapter comments, writing, replying, praising, deleting, reporting and pinning.
 * Screens are opened through open, which targets the intent, runs the activity to resumed, records
 * its controller for closeScreens and waits for requests to finish. Widgets are found by recursive
 * searches on an id or a text, and the results are compared with rows in the store's comments,
 * comment_reports and users tables. contents joins a list's Comment items with "|", so each
 * expected string checks both which comments appear and their order. Several tests change the
 * store first (a renamed user, a comic without chapters, extra author comments) to reach a
 * particular case.
 */
package cn.qualelor.cartoon.ui.comment;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.FaceNameResolver;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.tiaoman.CommentBox;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentDetailActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentListActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.widget.OptionsPickerView;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Book comments against the local API server. Comic 1 "星海旅人" (author01 = 1002) has reader01's
 * (1001) comment on the book with author01's reply, and 路人甲's (1003) comment on chapter 101;
 * novel 4 has reader01's comment.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCommentsTest {

    /** Signs in with the app's login request and keeps the user (and his phone) as a later launch does. */
    private static void login(String account, String password) throws InterruptedException {
        AppContext.getInstance().setMobile(TestSupport.login(account, password).getMobile());
    }

    /**
     * One list per test instance. A controller is recorded only when the test does not destroy it
     * itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * Same as a plain setup(), except that the intent is pointed at screen first and idle(2500)
     * lets the screen's first requests answer.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.application, screen)).setup();
        opened.add(controller);
        idle(2500);
        return controller.get();
    }

    /** Screens keep some fragments in static fields until they are destroyed, as on a phone. */
    @After
    public void closeScreens() {
        // Pause, stop, destroy is the order an activity leaves in; each recorded screen goes
        // through it once.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** The first view with this id, searching children in order (the pages of a pager included). */
    private static View find(View v, int id) {
        // Search is depth-first and checks a view before its children, so an outer view with the
        // id wins over a nested one.
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches; the callers cast the result at once, so a missing id fails
        // there.
        return null;
    }

    /**
     * Starts at the activity's decor view. Dialogs have their own windows, so tests search a
     * dialog's views from that dialog's decor view instead.
     */
    private static View find(Activity a, int id) {
        return find(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /** The comments a list shows, without its header and footer rows. */
    private static String contents(ListView list) {
        // Rows whose item is not a Comment, such as headers and footers, are skipped. The
        // separator is added only between comments, so "A" and "B" give "A|B" and an empty list
        // gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Comment) {
                s.append(s.length() == 0 ? "" : "|").append(((Comment) item).getContent());
            }
        }
        return s.toString();
    }

    /**
     * Looks up the comments row by id; tests read a null result as the row being gone.
     */
    private static JsonObject row(int commentId) {
        return ApiServer.store().find("comments", "id", commentId);
    }

    /**
     * Matches the whole content text, so each test writes a text no seeded comment uses.
     */
    private static JsonObject rowWith(String content) {
        return ApiServer.store().find("comments", "content", content);
    }

    /**
     * The extras every comic comment screen here starts from: book 1, its name and its cover path.
     */
    private static Intent comicComments() {
        return new Intent().putExtra("bookid", 1).putExtra("bookname", "星海旅人").putExtra("thumb", "comic/1/cover.jpg");
    }

    @Test
    public void comicCommentsListAllHotAndByChapter() throws Exception {
        TiaomanCommentListActivity screen = open(TiaomanCommentListActivity.class, comicComments());
        // Both top-level comments are listed. "2条评论" counts those two and not author01's reply,
        // which only shows inside the thread.
        assertEquals("第一话就很燃|画风好棒！", contents((ListView) find(screen, R.id.comment_refreshlistview)));
        assertEquals("2条评论", text(screen.getWindow().getDecorView(), R.id.chapter_comment_num));
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.hot_comment_num_txt));
        ListView hot = ((com.lee.pullrefresh.ui.PullToRefreshListView) find(screen, R.id.refreshListview)).getRefreshableView();
        assertEquals("画风好棒！", contents(hot));

        // by chapter: the picker lists 全部评论, 章节不限, then the chapters newest first
        find(screen, R.id.chapter_selecter).performClick();
        // With chapters listed from index 2 newest first, index 4 is the third chapter in the
        // list, and the assertion below expects it to be 第1话 启航.
        OptionsPickerView<?> picker = (OptionsPickerView<?>) ShadowDialog.getLatestDialog();
        picker.setSelectOptions(4);
        // The confirm button is found by its text inside the picker's own window.
        findText(picker.getWindow().getDecorView(), "确定").performClick();
        idle(2000);
        assertEquals("第1话 启航", text(screen.getWindow().getDecorView(), R.id.chapter_name));
        assertEquals("第一话就很燃", contents((ListView) find(screen, R.id.comment_refreshlistview)));
    }

    /**
     * Matches a TextView whose whole text equals the given string, searching depth-first like
     * find.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHotTabOfAComicListsOnlyItsPraisedComments() throws Exception {
        // type 0 opens the comic layout. The first BookCommentListFragment2 among the fragments is
        // taken as the hot tab, and the test returns once it is checked.
        FragmentActivity all = open(BookAllCommentActivity.class, new Intent().putExtra("bookid", 1).putExtra("type", 0));
        for (Fragment page : all.getSupportFragmentManager().getFragments()) {
            if (page instanceof BookCommentListFragment2) {
                assertEquals("画风好棒！", contents(((com.lee.pullrefresh.ui.PullToRefreshListView)
                        find(page.getView(), R.id.comments_list)).getRefreshableView()));
                return;
            }
        }
        throw new AssertionError("no hot tab");
    }

    @Test
    public void theChapterCommentsStayAfterTheScreenIsRebuilt() throws Exception {
        // Opens the comments of chapter 101 only. The controller is recorded because it must
        // outlive the recreate.
        ActivityController<TiaomanCommentActivity> controller = Robolectric.buildActivity(TiaomanCommentActivity.class,
                comicComments().putExtra("chapterid", 101).putExtra("chapter_name", "第1话 启航")
                        .setClass(RuntimeEnvironment.application, TiaomanCommentActivity.class)).setup();
        opened.add(controller);
        idle(2500);
        // turning the phone rebuilds the screen and its pages
        controller.recreate();
        idle(2500);
        ListView list = ((com.lee.pullrefresh.ui.PullToRefreshListView) find(controller.get(), R.id.comments_list)).getRefreshableView();
        // The rebuilt page must load chapter 101's comments again, not show an empty list.
        assertEquals("第一话就很燃", contents(list));
    }

    @Test
    public void leavingTheChapterCommentsRightAfterASharedPostClosesThemQuietly() throws Exception {
        // Not recorded in opened: this test destroys the screen itself.
        ActivityController<TiaomanCommentActivity> controller = Robolectric.buildActivity(TiaomanCommentActivity.class,
                comicComments().putExtra("chapterid", 101).setClass(RuntimeEnvironment.application, TiaomanCommentActivity.class)).setup();
        idle(2500);
        // the comment box comes back published with WeChat ticked, and the reader leaves at once
        controller.get().getSupportFragmentManager().getFragments().get(0)
                .onActivityResult(10, 10, new Intent().putExtra("content", "好看").putExtra("wxshare", true));
        // Request and result code 10 match the result CommentBox sets when it posts. The screen is
        // destroyed before idle runs the pending work, and the test passes if nothing throws
        // during that idle.
        controller.pause().stop().destroy();
        idle(2000);
    }

    @Test
    public void readerOpensTheCommentsOfItsChapter() throws Exception {
        // An empty CartoonBookDetailInfo is enough for the bookinfo extra; the chapter comments
        // come from bookid and chapterid.
        Activity screen = open(CartoonAllCommentActivity.class, new Intent().putExtra("bookid", 1).putExtra("chapterid", 101)
                .putExtra("chaptername", "第1话 启航").putExtra("bookinfo", new CartoonBookDetailInfo()));
        assertEquals("第一话就很燃", contents((ListView) find(screen, R.id.comments_list)));
        // Chapter 101 has a single comment, 路人甲's, so the count reads 1.
        assertEquals("1条评论", text(screen.getWindow().getDecorView(), R.id.chapter_comment_num));
    }

    @Test
    public void writingAComment_emptyIsRefusedThenItIsPostedOnTheChapter() throws Exception {
        login("reader01", "reader123");
        CommentBox box = open(CommentBox.class, new Intent().putExtra("bookid", 1).putExtra("chapterid", 101)
                .putExtra("isshow", true).putExtra("comment_tip", "第1话 启航"));
        // the emoticon panel shows the faces (GIFs the assets hold), not their codes
        box.findViewById(R.id.iv_emoji).performClick();
        // The keyboard shows images only, so collecting its texts gives "".
        assertEquals("", TestSupport.texts(box.findViewById(R.id.mEmoticonKeyboard)));
        // Opening each mapped face file throws IOException if the asset is missing, which fails
        // the test. The stream is closed at once.
        for (String face : FaceNameResolver.FACE_NAMES.values()) {
            box.getAssets().open("face/chongzi/" + face).close();
        }
        for (String face : FaceNameResolver.STICKER_NAMES.values()) {
            box.getAssets().open("face/chongniang/" + face).close();
        }
        // Sending with an empty editText must give the toast and leave the box open.
        box.findViewById(R.id.btn_send).performClick();
        idle(1000);
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isFinishing());

        ((TextView) box.findViewById(R.id.editText)).setText("星海好看！");
        box.findViewById(R.id.btn_send).performClick();
        idle(2500);
        // A posted comment finishes the box with result code 10 and returns its text in the
        // content extra.
        assertTrue(box.isFinishing());
        assertEquals(10, shadowOf(box).getResultCode());
        assertEquals("星海好看！", shadowOf(box).getResultIntent().getStringExtra("content"));
        // The new row must be tied to chapter 101 and to reader01 (1001).
        JsonObject posted = rowWith("星海好看！");
        assertEquals(101, posted.get("chapterid").getAsInt());
        assertEquals(1001, posted.get("userid").getAsInt());
    }

    @Test
    public void writingWhileLoggedOutAsksToLogIn() throws Exception {
        // No login call, so the send must not post. The prompt's confirm leads to LoginUI and no
        // row with the text may exist.
        CommentBox box = open(CommentBox.class, new Intent().putExtra("bookid", 1).putExtra("chapterid", 101).putExtra("isshow", true));
        ((TextView) box.findViewById(R.id.editText)).setText("没登录也想说");
        box.findViewById(R.id.btn_send).performClick();
        idle(1000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.findViewById(R.id.confirm_txt).performClick();
        assertEquals(LoginUI.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
        assertNull(rowWith("没登录也想说"));
    }

    @Test
    public void commentThread_praiseAndReplyToTheComment() throws Exception {
        login("reader01", "reader123");
        // Comment 1 is reader01's comment on the book; its thread lists only author01's reply.
        TiaomanCommentDetailActivity thread = open(TiaomanCommentDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("commentid", 1).putExtra("bookname", "星海旅人"));
        ListView list = ((com.lee.pullrefresh.ui.PullToRefreshListView) thread.findViewById(R.id.refreshListView)).getRefreshableView();
        assertEquals("谢谢支持～", contents(list));

        find(thread, R.id.praise_layout).performClick();
        idle(1500);
        // After the praise, the shown count and the stored support must agree at 4.
        assertEquals("4", text(thread.getWindow().getDecorView(), R.id.praise_num_txt));
        assertEquals(4, row(1).get("support").getAsInt());

        thread.findViewById(R.id.send_comment_layout).performClick();
        // The reply box is captured as an intent and opened by the test through open, so it
        // receives the same extras.
        Intent reply = shadowOf(thread).getNextStartedActivity();
        assertEquals(CommentBox.class.getName(), reply.getComponent().getClassName());
        CommentBox box = open(CommentBox.class, reply);
        assertEquals("回复评论", ((TextView) box.findViewById(R.id.comment_title)).getText().toString());
        ((TextView) box.findViewById(R.id.editText)).setText("同意楼上");
        box.findViewById(R.id.btn_send).performClick();
        idle(2500);
        // The new reply is stored against comment 1.
        assertEquals(1, rowWith("同意楼上").get("reply_to").getAsInt());

        TiaomanCommentDetailActivity again = open(TiaomanCommentDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("commentid", 1));
        ListView replies = ((com.lee.pullrefresh.ui.PullToRefreshListView) again.findViewById(R.id.refreshListView)).getRefreshableView();
        // A fresh thread screen lists the replies oldest first, so the new one comes after
        // author01's.
        assertEquals("谢谢支持～|同意楼上", contents(replies));
    }

    @Test
    public void commentThread_deleteOwnCommentWithItsReplies() throws Exception {
        login("reader01", "reader123");
        TiaomanCommentDetailActivity thread = open(TiaomanCommentDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("commentid", 1));
        // reader01 deletes his own comment 1 and confirms it in the dialog.
        find(thread, R.id.delete_comment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(2000);
        assertTrue(thread.isFinishing());
        // DEL_ID in the result carries the deleted comment's id back to the screen that opened the
        // thread.
        assertEquals(1, shadowOf(thread).getResultIntent().getIntExtra(TiaomanCommentDetailActivity.DEL_ID, 0));
        assertNull(row(1));
        // Row 3 must be gone from the store as well.
        assertNull(row(3));
    }

    @Test
    public void commentThread_reportOnceOnly() throws Exception {
        login("reader01", "reader123");
        TiaomanCommentDetailActivity thread = open(TiaomanCommentDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("commentid", 2));
        // The same report runs twice with reason 2. The first attempt is accepted, the second
        // refused, and the store keeps a single report row.
        for (String expected : new String[] { "举报成功", "已经举报过这条评论" }) {
            find(thread, R.id.report_comment).performClick();
            ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_list);
            reasons.performItemClick(reasons.getChildAt(2), 2, 2);
            idle(1500);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, ApiServer.store().table("comment_reports").size());
    }

    @Test
    public void authorPinsACommentOfHisBook() throws Exception {
        login("author01", "author123");
        TiaomanCommentDetailActivity thread = open(TiaomanCommentDetailActivity.class,
                new Intent().putExtra("bookid", 1).putExtra("commentid", 1));
        // Comment 1 is on author01's own book, so the manage dialog offers "置顶".
        find(thread, R.id.ll_author_report).performClick();
        Dialog manage = ShadowDialog.getLatestDialog();
        assertEquals("置顶", ((TextView) manage.findViewById(R.id.btn_top)).getText().toString());
        manage.findViewById(R.id.btn_top).performClick();
        idle(1500);
        assertEquals("置顶成功", ShadowToast.getTextOfLatestToast());
        // The pin is stored as top_index 1 on the row.
        assertEquals(1, row(1).get("top_index").getAsInt());

        TiaomanCommentListActivity list = open(TiaomanCommentListActivity.class, comicComments());
        // The pinned comment now leads the list, ahead of the chapter comment that came first
        // before.
        assertEquals("画风好棒！|第一话就很燃", contents((ListView) find(list, R.id.comment_refreshlistview)));
    }

    @Test
    public void readerCannotPinComments() throws Exception {
        login("reader01", "reader123");
        // The dialog is built directly on a bare Activity, with comment 2 on book 1, to try
        // pinning as a reader.
        cn.qualelor.cartoon.dialog.CommentManageDialog manage = new cn.qualelor.cartoon.dialog.CommentManageDialog(
                Robolectric.buildActivity(Activity.class).setup().get());
        Comment comment = new Comment();
        comment.setId(2);
        comment.setBookId(1);
        manage.setComment(comment);
        manage.show();
        manage.findViewById(R.id.btn_top).performClick();
        idle(1500);
        assertEquals("只有作者可以置顶评论", ShadowToast.getTextOfLatestToast());
        // A row that never got top_index counts as 0, so the check holds whether the field is
        // absent or zero.
        assertEquals(0, row(2).has("top_index") ? row(2).get("top_index").getAsInt() : 0);
    }

    @Test
    public void novelComments_writeOnTheBookAndReplyInTheThread() throws Exception {
        login("reader01", "reader123");
        // type 1 opens the novel layout, where the write box sits on the screen itself instead of
        // in a CommentBox.
        Activity all = open(BookAllCommentActivity.class, new Intent().putExtra("bookid", 4).putExtra("type", 1));
        ((TextView) find(all, R.id.editText)).setText("等更新");
        find(all, R.id.btn_send).performClick();
        idle(2500);
        assertEquals(4, rowWith("等更新").get("bookid").getAsInt());
        ListView list = ((com.lee.pullrefresh.ui.PullToRefreshListView) find(all, R.id.comments_list)).getRefreshableView();
        // The new comment is listed before novel 4's existing one, newest first.
        assertEquals("等更新|文笔细腻", contents(list));

        // Opens the thread of comment 4; the reply written there must be stored with reply_to 4
        // and appear in its list.
        Activity thread = open(BookCommentDetailsActivity.class, new Intent().putExtra("bookid", 4).putExtra("id", 4).putExtra("pagetype", 1));
        ((TextView) thread.findViewById(R.id.editText)).setText("同感");
        thread.findViewById(R.id.btn_send).performClick();
        idle(2500);
        assertEquals(4, rowWith("同感").get("reply_to").getAsInt());
        assertEquals("同感", contents((ListView) thread.findViewById(R.id.refreshListView)));
    }

    @Test
    public void theAuthorTabIsRebuiltWithItsBookWhenTheScreenIs() throws Exception {
        login("author01", "author123");
        // author01 posts on novel 4, moves to the author tab (page 2) and then rebuilds the
        // screen. The controller is recorded since it is recreated.
        ActivityController<BookAllCommentActivity> screen = Robolectric.buildActivity(BookAllCommentActivity.class,
                new Intent(RuntimeEnvironment.application, BookAllCommentActivity.class).putExtra("bookid", 4).putExtra("type", 1)).setup();
        opened.add(screen);
        idle(2500);
        ((TextView) find(screen.get(), R.id.editText)).setText("作者的话");
        find(screen.get(), R.id.btn_send).performClick();
        idle(2500);
        ((android.support.v4.view.ViewPager) find(screen.get(), R.id.pagerSc)).setCurrentItem(2);
        idle(2500);
        screen.recreate();
        idle(2500);
        for (android.support.v4.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof cn.qualelor.cartoon.ui.novel.NovelAuthorFragment) {
                // The first NovelAuthorFragment after the rebuild must still list author01's
                // comment.
                assertEquals("作者的话", contents((ListView) f.getView().findViewById(R.id.comments_list)));
                return;
            }
        }
        throw new AssertionError("no author tab");
    }

    /** Adds author01's comments on novel 4, one per text, oldest first, with ids from 9901. */
    private static void authorComments(String... contents) {
        // Each text becomes a comment of user 1002 on book 4 with chapterid 0 and reply_to 0. Its
        // time rises with its index, so ("旧的话", "新的话") gives 9901 at 1700000500 and 9902 at
        // 1700000501.
        for (int i = 0; i < contents.length; i++) {
            JsonObject comment = new JsonObject();
            comment.addProperty("id", 9901 + i);
            comment.addProperty("bookid", 4);
            comment.addProperty("chapterid", 0);
            comment.addProperty("userid", 1002);
            comment.addProperty("content", contents[i]);
            comment.addProperty("time", 1700000500 + i);
            comment.addProperty("reply_to", 0);
            ApiServer.store().table("comments").add(comment);
        }
    }

    /** Opens novel 4's comments on the author tab and returns its list. */
    private ListView authorTab() throws InterruptedException {
        // Page 2 of the pager is the author tab. The list of the first NovelAuthorFragment found
        // is returned, or the test fails when there is none.
        FragmentActivity all = open(BookAllCommentActivity.class, new Intent().putExtra("bookid", 4).putExtra("type", 1));
        ((android.support.v4.view.ViewPager) find(all, R.id.pagerSc)).setCurrentItem(2);
        idle(2500);
        for (Fragment f : all.getSupportFragmentManager().getFragments()) {
            if (f instanceof cn.qualelor.cartoon.ui.novel.NovelAuthorFragment) {
                return (ListView) f.getView().findViewById(R.id.comments_list);
            }
        }
        throw new AssertionError("no author tab");
    }

    @Test
    public void theAuthorTabShowsNoCommentOnceItsLastOneIsDeleted() throws Exception {
        login("author01", "author123");
        authorComments("旧的话", "新的话");
        ListView list = authorTab();
        // Newest first: 9902 "新的话" heads the list.
        assertEquals("新的话|旧的话", contents(list));
        // the older one is deleted on another phone, then the newer one here
        ApiServer.store().table("comments").remove(row(9901));
        // Row 9901 was removed from the store directly, so the list still shows it. find then
        // takes the first delete_comment in child order, which belongs to the top row, 新的话.
        TestSupport.layOut(list);
        find(list, R.id.delete_comment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(2500);
        // After the deletion the list must come back with no text at all, leaving out the comment
        // already removed on the server.
        assertEquals("", TestSupport.texts(list));
    }

    @Test
    public void theAuthorTabPagesOnPastItsSecondPage() throws Exception {
        // 31 author comments: pages of 15, 15 and 1
        String[] contents = new String[31];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = "作者的话" + i;
        }
        authorComments(contents);
        // The author tab's list is a RefreshListView, whose scroll handling loads the next page.
        cn.qualelor.cartoon.widget.RefreshListView list = (cn.qualelor.cartoon.widget.RefreshListView) authorTab();
        for (int pullUp = 0; pullUp < 2; pullUp++) {
            TestSupport.layOut(list);
            // Selecting the second-to-last row, then reporting an idle scroll, acts as a pull up.
            // Two pulls bring pages two and three: 15 + 15 + 1 = 31.
            list.setSelection(list.getCount() - 2);
            TestSupport.layOut(list);
            list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            idle(2500);
        }
        // The load-more footer is subtracted, so only comment rows are counted.
        assertEquals(31, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void aCommentThreadOpenedFromTheSquareClosesItsLoadingDialog() throws Exception {
        // pagetype 2 opens the thread as reached from the square.
        open(cn.qualelor.cartoon.ui.square.SquareCommentDetailsActivity.class,
                new Intent().putExtra("id", 1).putExtra("bookid", 1).putExtra("pagetype", 2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLongNameInTheChapterCommentsEndsWithAnEllipsis() throws Exception {
        // 路人甲 (1003) gets a ten-character nickname. The chapter list shows its first eight
        // characters and "...", so "一二三四五六七八九十" becomes "一二三四五六七八...".
        ApiServer.store().find("users", "userid", 1003).addProperty("nickname", "一二三四五六七八九十");
        Activity screen = open(CartoonAllCommentActivity.class, new Intent().putExtra("bookid", 1).putExtra("chapterid", 101)
                .putExtra("chaptername", "第1话 启航").putExtra("bookinfo", new CartoonBookDetailInfo()));
        assertEquals("一二三四五六七八...", text(screen.getWindow().getDecorView(), R.id.name_comment_txt));
    }

    @Test
    public void aComicWithoutChaptersOpensNothingFromTheChapterHeader() throws Exception {
        // Comic 2's chapters are replaced with an empty array, since JsonObject.add with an
        // existing key overwrites the value.
        ApiServer.store().find("comics", "bookid", 2).add("chapters", new com.google.gson.JsonArray());
        TiaomanCommentListActivity screen = open(TiaomanCommentListActivity.class,
                new Intent().putExtra("bookid", 2).putExtra("bookname", "猫咪侦探社").putExtra("thumb", "comic/2/cover.jpg"));
        find(screen, R.id.chapter_img).performClick();
        find(screen, R.id.chapter_ll).performClick();
        // Neither tap on the chapter header may start any screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
