/*
 * Robolectric tests that sign reader01 in, open the message screens and read their views and list
 * adapters once the requests started by each action have been given time with idle. Some tests
 * first add rows to ApiServer.store() tables, so the server answers with more data than it starts
 * with. A count that has been seen is re-read by pausing and resuming the same
 * MessageCenterActivity controller. Screens are chained by building the next activity from the
 * intent the click recorded, so its extras reach it.
 */
package cn.qualelor.cartoon.ui.mine;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.comment.MySquareCommentActivity;
import cn.qualelor.cartoon.ui.message.CommentMessageFragment;
import cn.qualelor.cartoon.ui.message.MsgCommentActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The message center against the local API server (reader01 = 1001: author01 replied to his comment
 * on a comic, two notices are out): the counts of what is new, the reply list, the notices, the
 * praises of his comments, the square's comments that concern him; what he has seen is no longer counted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    /**
     * Reads the text of the view with this id as a String; the cast fails if that view is not a
     * TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void replyToMyCommentIsCountedListedAndThenSeen() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class).setup();
        MessageCenterActivity center = controller.get();
        idle(2500);
        assertEquals("1条新的评论消息", text(center, R.id.comment_num_txt));
        // The badge on comment_state_img holds the same count as a bare number.
        assertEquals("1", text(center, R.id.comment_state_img));
        // The novel count stays at zero because the reply is on a comment about a comic.
        assertEquals("0条新的评论消息", text(center, R.id.comment_novel_num_txt));

        center.findViewById(R.id.comment_message_relay).performClick();
        // getNextStartedActivity takes the intent that the click recorded, and the next line
        // builds the reply screen from it.
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(CommentMessageActivity.class.getName(), next.getComponent().getClassName());
        CommentMessageActivity replies = Robolectric.buildActivity(CommentMessageActivity.class, next).setup().get();
        idle(2500);
        // The first fragment held by the manager is taken as the reply tab.
        Fragment tab = replies.getSupportFragmentManager().getFragments().get(0);
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.comment_pullToRefreshListView)).getRefreshableView();
        // The adapter counts footer rows too, so they are subtracted to leave only the replies.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        Comment reply = (Comment) list.getAdapter().getItem(0);
        assertEquals("谢谢支持～", reply.getContent());
        // The reply carries the text of the comment it answers, which is reader01's own.
        assertEquals("画风好棒！", reply.getOriginalContent());

        // Pausing and resuming the center runs its resume path again, so the counts are fetched
        // after the reply list has been opened.
        controller.pause().resume();
        idle(2500);
        assertEquals("0条新的评论消息", text(center, R.id.comment_num_txt));

        // 与我相关 in the square comments lists author01's comment on his post, from its circle; a tap opens the post
        center.findViewById(R.id.comment_square_relay).performClick();
        MySquareCommentActivity square = Robolectric.buildActivity(MySquareCommentActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        // about_layout switches the square comments screen to its 与我相关 list.
        square.findViewById(R.id.about_layout).performClick();
        idle(2500);
        // The loop keeps the last fragment that is a CommentMessageFragment; if none is found,
        // about stays null and the next lookup fails.
        Fragment about = null;
        for (Fragment f : square.getSupportFragmentManager().getFragments()) {
            about = f instanceof CommentMessageFragment ? f : about;
        }
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so
        // this relies on row 0 being on screen.
        View row = ((RecyclerView) about.getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("来自星海旅人同好会", ((TextView) row.findViewById(R.id.tv_from)).getText().toString());
        row.findViewById(R.id.ll_comment_item).performClick();
        Intent post = shadowOf(square).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), post.getComponent().getClassName());
        // getIntExtra returns 0 when work_id is missing, so this checks that the tap passes post 1
        // along.
        assertEquals(1, post.getIntExtra("work_id", 0));
    }

    @Test
    public void aPullUpShowsTheLastPageOfCommentsOnMyPosts() throws Exception {
        signIn("reader01", "reader123");
        // ten more comments by author01 on reader01's post: a page of ten, then a last page of one
        for (int i = 1; i <= 10; i++) {
            // deepCopy keeps stored row 100001 unchanged; the copies get ids 100101 to 100110 and
            // times 1700001001 to 1700001010, which makes eleven comments in all.
            JsonObject comment = ApiServer.store().find("post_comments", "id", 100001).deepCopy();
            comment.addProperty("id", 100100 + i);
            comment.addProperty("time", 1700001000 + i);
            ApiServer.store().table("post_comments").add(comment);
        }
        MySquareCommentActivity square = Robolectric.buildActivity(MySquareCommentActivity.class).setup().get();
        idle(2500);
        Fragment works = null;
        for (Fragment f : square.getSupportFragmentManager().getFragments()) {
            // Keeps the MyWorkCommentFragment, which lists comments on reader01's own posts.
            works = f instanceof MyWorkCommentFragment ? f : works;
        }
        PullToRefreshListView refresh = (PullToRefreshListView) works.getView().findViewById(R.id.comment_pullToRefreshListView);
        ListView list = refresh.getRefreshableView();
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The list is given a size, since scrolling a list that has not been laid out moves
        // nothing.
        layOut(list);
        // Scrolling by 10000 pixels goes well past the end, so the last row is on screen.
        list.scrollListBy(10000);
        // The idle scroll state is sent by hand, as the widget would send it after a scroll, so it
        // checks whether the end is reached and loads the next page.
        refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(2500);
        // The first page of 10 plus the last page of 1 gives 11.
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void noticesAreListedAndNoLongerCountedOnceSeen() throws Exception {
        signIn("reader01", "reader123");
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class).setup();
        idle(2500);
        // Both seeded notices are counted as new before the notice list has been opened.
        assertEquals("2条新的通知", text(controller.get(), R.id.notice_num_txt));

        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        idle(2500);
        // The pull-to-refresh list is the first child placed in place_layout_id.
        ViewGroup holder = (ViewGroup) notices.findViewById(R.id.place_layout_id);
        ListView list = ((PullToRefreshListView) holder.getChildAt(0)).getRefreshableView();
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        // The notice screen has been opened and loaded, so resuming the center now counts them as
        // seen.
        controller.pause().resume();
        idle(2500);
        assertEquals("0条新的通知", text(controller.get(), R.id.notice_num_txt));
    }

    @Test
    public void praiseOfMyCommentIsListedWithWhoGaveIt() throws Exception {
        signIn("reader01", "reader123");
        JsonObject praise = new JsonObject();
        // Row for user 1003, shown as 路人甲, praising comment 1, reader01's comic comment.
        praise.addProperty("userid", 1003);
        praise.addProperty("id", 1);
        praise.addProperty("time", 1700002000);
        ApiServer.store().table("comment_praises").add(praise);

        // CommentType 1 opens the praises of comic comments, as the asserted title shows.
        Intent intent = new Intent(RuntimeEnvironment.application, CommentPraiseActivity.class).putExtra("CommentType", 1);
        CommentPraiseActivity praises = Robolectric.buildActivity(CommentPraiseActivity.class, intent).setup().get();
        idle(2500);
        assertEquals("漫画评论收到的赞", text(praises, R.id.title_txt));
        assertEquals("路人甲", text(praises, R.id.name_comment_txt));
        assertEquals("来自:《星海旅人》", text(praises, R.id.tv_comment_from));
    }

    /** Signs reader01 in, gives his comic comment 21 praises (pages of ten, ten and one) and lists them. */
    private static View praisesOfMyComment() throws Exception {
        signIn("reader01", "reader123");
        // 21 praises with times 1700002000 to 1700002020, which pages as 10, 10 and 1.
        for (int i = 0; i < 21; i++) {
            JsonObject praise = new JsonObject();
            praise.addProperty("userid", 1003);
            praise.addProperty("id", 1);
            praise.addProperty("time", 1700002000 + i);
            ApiServer.store().table("comment_praises").add(praise);
        }
        MsgCommentActivity msgs = Robolectric.buildActivity(MsgCommentActivity.class,
                new Intent(RuntimeEnvironment.application, MsgCommentActivity.class).putExtra("msg_type", 2)).setup().get();
        idle(2500);
        // Returns the view of the first fragment, which holds the recyclerView and the
        // swiperefreshlayout.
        return msgs.getSupportFragmentManager().getFragments().get(0).getView();
    }

    /** Pulls the list up twice, past the second page, and returns it. */
    private static RecyclerView pulledUpTwice(View page) throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        for (int pullUp = 0; pullUp < 2; pullUp++) {
            // The list is measured and laid out at 720 by 400 before each pull, since scrollBy
            // moves nothing without a layout and the rows added by the last page change its
            // content.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 400);
            // Scrolling by 10000 pixels reaches the end, so the next page is asked for; two pulls
            // take 10 rows to 20 and then 21.
            list.scrollBy(0, 10000);
            idle(2500);
        }
        return list;
    }

    @Test
    public void praisesOfMyCommentsPageOnPastTheSecondPage() throws Exception {
        assertEquals(21, pulledUpTwice(praisesOfMyComment()).getAdapter().getItemCount());
    }

    @Test
    public void praisesRefreshedAfterTheLastPagePageOnAgain() throws Exception {
        View page = praisesOfMyComment();
        pulledUpTwice(page);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection and onRefresh is called as a pull-down would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swiperefreshlayout))).onRefresh();
        idle(2500);
        // A refresh starts over with the first page of 10 rows.
        assertEquals(10, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Paging restarts after the refresh and reaches all 21 rows again, so the end reached
        // before does not block it.
        assertEquals(21, pulledUpTwice(page).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyNovelPraiseListCanStillBeRefreshed() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, CommentPraiseActivity.class).putExtra("CommentType", 2);
        CommentPraiseActivity praises = Robolectric.buildActivity(CommentPraiseActivity.class, intent).setup().get();
        idle(2500);
        // With no praises the empty note shows while the list stays visible, so it can still be
        // refreshed.
        assertEquals(View.VISIBLE, praises.findViewById(R.id.textviewsgson).getVisibility());
        assertEquals(View.VISIBLE, praises.findViewById(R.id.comment_praise_list).getVisibility());

        JsonObject praise = new JsonObject();
        praise.addProperty("userid", 1003);
        // Praise of comment 4, which is listed under CommentType 2.
        praise.addProperty("id", 4);
        praise.addProperty("time", 1700002000);
        ApiServer.store().table("comment_praises").add(praise);
        // onRefresh is called on the activity directly, as a pull-down would.
        praises.onRefresh();
        idle(2500);
        assertEquals("路人甲", text(praises, R.id.name_comment_txt));
        // Once a row arrives the empty note is hidden.
        assertEquals(View.GONE, praises.findViewById(R.id.textviewsgson).getVisibility());
    }
}
