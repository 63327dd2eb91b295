/*
 * Exercises the community screens and two upload helpers under Robolectric, mostly against the
 * local API server, whose tables the tests seed and read directly. Most tests sign in through
 * TestSupport.signIn and build a screen from an Intent carrying the ids it reads. They idle so
 * requests are answered, then assert on views and on store rows through hasRow and rows. Several
 * tests detach and re-attach a fragment through a FragmentManager so that its view is dropped and
 * made again while the fragment stays. The two upload tests stop the server before uploading, and
 * the last test uses a bare Activity.
 */
package cn.qualelor.cartoon.ui.newsquare;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.layOut;
import static cn.qualelor.cartoon.TestSupport.rows;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static cn.qualelor.cartoon.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SendCommentInfo;
import cn.qualelor.cartoon.bean.UpLoadContentInfo;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.helper.CommentImageUploader;
import cn.qualelor.cartoon.ui.helper.WorksImageUploader;
import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;
import cn.qualelor.cartoon.widget.emotion.XhsEmotionsKeyBoard;

import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.bean.LocalMedia;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The community against the local API server (circles 1 and 2 hold reader01, circle 2 is his own,
 * circle 3 takes members by application and belongs to author01): my circles on the community
 * tab, joining a circle from its page, publishing a post, praising and commenting on a post, and
 * the owner passing an application.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Returns the text of a TextView found by id, so a missing view fails with an exception.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A linear scan of the table that stops at the first row whose two integer columns both match.
     * Rows lacking either key are skipped before getAsInt is called, and an empty table gives
     * false.
     */
    private static boolean hasRow(String table, String k1, int v1, String k2, int v2) {
        for (JsonElement e : ApiServer.store().table(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has(k1) && row.get(k1).getAsInt() == v1 && row.has(k2) && row.get(k2).getAsInt() == v2) {
                return true;
            }
        }
        return false;
    }

    /** A GIF of one white pixel, as a picked animated picture. */
    private static String gif() throws Exception {
        // createTempFile gives each call its own name, so the two upload tests don't write to the
        // same file. The file is not deleted afterwards.
        File file = File.createTempFile("moving", ".gif");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' });
        // The stream is closed before the path is returned, so the uploader reads the whole file.
        out.close();
        return file.getPath();
    }

    @Test
    public void communityTabListsMyCircles() throws Exception {
        signIn("reader01", "reader123");
        // The controller is kept so the main screen can be taken down through its lifecycle at the
        // end of the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(1000);
        main.findViewById(R.id.tab_square_Layout).performClick();
        idle(1500);
        ((ViewPager) main.findViewById(R.id.squareViewpager)).setCurrentItem(2);
        idle(2500);
        RecyclerView mine = (RecyclerView) main.findViewById(R.id.mycq_recyclerview);
        // Two rows, matching the two circles reader01 belongs to in the seeded data.
        assertEquals(2, mine.getAdapter().getItemCount());

        // publishing first asks for the profile its check reads (the sex page); once saved, the editor opens
        main.findViewById(R.id.iv_publish_img).performClick();
        // The first publish click starts SelectAttrActivity. The test builds that screen from the
        // exact intent it got, so the screen sees the same extras.
        Intent complete = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectAttrActivity.class.getName(), complete.getComponent().getClassName());
        SelectAttrActivity sex = Robolectric.buildActivity(SelectAttrActivity.class, complete).setup().get();
        idle(1500);
        ((ListView) sex.findViewById(R.id.select_grid)).getChildAt(0).findViewById(R.id.iten_layout).performClick();
        sex.findViewById(R.id.confirm).performClick();
        idle(1500);
        main.findViewById(R.id.iv_publish_img).performClick();
        assertEquals(PublishCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the edit button of my circles opens the editor too, for a member of circles
        main.findViewById(R.id.fab_square_edit).performClick();
        idle(2000);
        Intent editor = shadowOf(main).getNextStartedActivity();
        // The null check lets the assertion fail with a mismatch rather than a
        // NullPointerException when nothing was started.
        assertEquals(PublishCardActivity.class.getName(), editor == null ? null : editor.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void theHotPageShowsItsBannerInTheViewItGotBackFromThePager() throws Exception {
        // a page beside the shown one: its view is made, dropped and made again before it is shown
        HotPostFragment hot = new HotPostFragment();
        // The hint is false while the view is made, detached and attached, and is set true only
        // afterwards. The banner check then looks in the view the fragment holds after that
        // rebuild.
        hot.setUserVisibleHint(false);
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, hot).commitNow();
        fm.beginTransaction().detach(hot).commitNow();
        fm.beginTransaction().attach(hot).commitNow();
        hot.setUserVisibleHint(true);
        idle(2500);
        RecyclerView list = (RecyclerView) hot.getView().findViewById(R.id.rv_hot);
        // TestSupport.layOut gives the list a layout, so its children exist to be read.
        layOut(list);
        // The banner container of the first row must hold exactly one child.
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.fl_banner)).getChildCount());
    }

    @Test
    public void aCircleIsJoinedFromItsPage() throws Exception {
        signIn("author01", "author123");
        // Circle 2, opened while signed in as author01, whose user id in the store is 1002.
        Intent intent = new Intent(RuntimeEnvironment.application, SquareCircleDetailActivity.class).putExtra("circleId", 2);
        SquareCircleDetailActivity circle = Robolectric.buildActivity(SquareCircleDetailActivity.class, intent).setup().get();
        idle(2500);
        assertEquals("画画交流", text(circle, R.id.tv_circle_name));

        circle.findViewById(R.id.btn_join_circle).performClick();
        idle(2000);
        // The join button's text changes, and a member row for circle 2 and user 1002 is written.
        assertEquals("已加入", text(circle, R.id.btn_join_circle));
        assertTrue(hasRow("circle_members", "thid", 2, "userid", 1002));
    }

    @Test
    public void aRankingOfOnePageListsItsRowsAndMyRank() throws Exception {
        signIn("reader01", "reader123");
        // This screen reads circleId and isJoin, while ContributeRankActivity below reads its
        // circle from the extra circleid.
        Intent intent = new Intent(RuntimeEnvironment.application, ChongQuanRankDetialActivity.class).putExtra("circleId", 1).putExtra("isJoin", 1);
        ChongQuanRankDetialActivity detail = Robolectric.buildActivity(ChongQuanRankDetialActivity.class, intent).setup().get();
        idle(2500);
        detail.findViewById(R.id.btn_use).performClick();
        idle(1500);
        ContributeRankActivity rank = Robolectric.buildActivity(ContributeRankActivity.class,
                new Intent(RuntimeEnvironment.application, ContributeRankActivity.class).putExtra("circleid", 1)).setup().get();
        idle(2500);
        RecyclerView list = (RecyclerView) rank.findViewById(R.id.rv_gx);
        layOut(list);
        // the self rank header, the one row of the ranking and the footer
        assertEquals(3, list.getAdapter().getItemCount());
        // texts(list) also serves as the failure message, so a mismatch prints what the list
        // showed.
        assertTrue(texts(list), texts(list).startsWith("小读者|") && texts(list).contains("小读者|10|虫票|"));
    }

    @Test
    public void theRankingsSecondPageComesUnderTheOneHeaderOfMyRank() throws Exception {
        signIn("reader01", "reader123");
        // eleven givers of tickets to circle 1, reader01 first: a page of ten, then one more
        for (int i = 0; i < 11; i++) {
            // i = 0 uses 1001, and i = 1..10 add users 2001..2010 with counts 100 down to 90. So
            // reader01 ranks first and the giver of 90 is the eleventh row, alone on page two.
            int userid = i == 0 ? 1001 : 2000 + i;
            if (i > 0) {
                // deepCopy makes each added user a separate object, carrying user 1003's other
                // fields under a new userid.
                JsonObject user = ApiServer.store().find("users", "userid", 1003).deepCopy();
                user.addProperty("userid", userid);
                ApiServer.store().table("users").add(user);
            }
            JsonObject ticket = new JsonObject();
            ticket.addProperty("thid", 1);
            ticket.addProperty("userid", userid);
            ticket.addProperty("count", 100 - i);
            ticket.addProperty("time", Store.now());
            ApiServer.store().table("circle_tickets").add(ticket);
        }
        ContributeRankActivity rank = Robolectric.buildActivity(ContributeRankActivity.class,
                new Intent(RuntimeEnvironment.application, ContributeRankActivity.class).putExtra("circleid", 1)).setup().get();
        idle(2500);
        RecyclerView list = (RecyclerView) rank.findViewById(R.id.rv_gx);
        // laid out short, so that scrolling to its end asks for the next page
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 400);
        // Scrolling well past the end of the 400-pixel list reaches its last row, which triggers
        // the request for page two.
        list.scrollBy(0, 3000);
        idle(2500);
        // the header of my rank, the eleven rows and the footer
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyPostIsRefusedAndATextPostIsPublishedInTheCircle() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, PublishCardActivity.class)
                .putExtra("cid", 1).putExtra("is_from_home", false).putExtra("circle_name", "星海旅人同好会");
        PublishCardActivity publish = Robolectric.buildActivity(PublishCardActivity.class, intent).setup().get();
        idle(500);
        // Sending with empty text shows the publish_is_null toast. Reading it through getString
        // keeps the check tied to the resource.
        publish.findViewById(R.id.btn_send).performClick();
        idle(500);
        assertEquals(publish.getString(R.string.publish_is_null), ShadowToast.getTextOfLatestToast());

        // The new post is appended to the posts table, so it is read back at index before.
        int before = ApiServer.store().table("posts").size();
        ((EditText) publish.findViewById(R.id.editText)).setText("第四话的彩蛋你们看到了吗");
        publish.findViewById(R.id.btn_send).performClick();
        idle(4000);
        assertEquals(before + 1, ApiServer.store().table("posts").size());
        JsonObject post = ApiServer.store().table("posts").get(before).getAsJsonObject();
        assertEquals("第四话的彩蛋你们看到了吗", post.get("content").getAsString());
        assertEquals(1, post.get("thid").getAsInt());
    }

    @Test
    public void aPostWithAPictureIsPublishedWithItsPicture() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, PublishCardActivity.class)
                .putExtra("cid", 1).putExtra("is_from_home", false).putExtra("circle_name", "星海旅人同好会");
        PublishCardActivity publish = Robolectric.buildActivity(PublishCardActivity.class, intent).setup().get();
        idle(500);
        // A real 60 by 90 JPEG in the cache directory, so the upload has a decodable file.
        File picture = new File(RuntimeEnvironment.application.getCacheDir(), "tower.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ArrayList<LocalMedia> chosen = new ArrayList<LocalMedia>();
        chosen.add(new LocalMedia(picture.getPath(), "image/jpeg"));
        // Feeds the picked media as if the picker had returned. Request code 10 and the
        // select_result key are what the screen reads.
        publish.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("select_result", chosen));

        int before = ApiServer.store().table("posts").size();
        ((EditText) publish.findViewById(R.id.editText)).setText("塔顶的夕阳");
        publish.findViewById(R.id.btn_send).performClick();
        // A longer idle than the text post, leaving time for the picture upload before the post is
        // read.
        idle(5000);
        JsonObject post = ApiServer.store().table("posts").get(before).getAsJsonObject();
        assertEquals(1, post.getAsJsonArray("works_pic").size());
        assertTrue(publish.isFinishing());
    }

    @Test
    public void aPostScreenOpenedFromACircleHearsNoEventsOnceClosed() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, PublishCardActivity.class)
                .putExtra("cid", 1).putExtra("is_from_home", false).putExtra("circle_name", "星海旅人同好会");
        ActivityController<PublishCardActivity> controller = Robolectric.buildActivity(PublishCardActivity.class, intent).setup();
        // The screen is destroyed straight after setup, with no idle in between, and must no
        // longer be registered on the default EventBus.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void aPostIsPraisedAndCommented() throws Exception {
        signIn("reader01", "reader123");
        // A mobile number is put on AppContext before the post screen opens.
        AppContext.getInstance().setMobile("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.application, CardDetailActivity.class).putExtra("work_id", 3);
        CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        idle(2500);
        card.findViewById(R.id.btn_click_praise).performClick();
        idle(1500);
        // The praise row is keyed by the post id 3 and user 1001.
        assertTrue(hasRow("post_praises", "id", 3, "userid", 1001));

        ((XhsEmotionsKeyBoard) card.findViewById(R.id.ek_bar)).getEtChat().setText("我有，私信你");
        card.findViewById(R.id.tv_send_comment).performClick();
        idle(3000);
        // After the loop, last holds the table's final row, which is the newest comment. An empty
        // table would leave it null.
        JsonObject last = null;
        for (JsonElement e : ApiServer.store().table("post_comments")) {
            last = e.getAsJsonObject();
        }
        assertEquals("我有，私信你", last.get("content").getAsString());
        assertEquals(3, last.get("work_id").getAsInt());

        // every comment of a post shows in its row, not only a highlighted one
        CardDetailActivity first = Robolectric.buildActivity(CardDetailActivity.class, new Intent(intent).putExtra("work_id", 1)).setup().get();
        idle(2500);
        // texts(first) also serves as the failure message, showing the screen's text when a
        // comment is missing.
        assertTrue(texts(first), texts(first).contains("下周就更！") && texts(first).contains("太好了"));

        // the back arrow of the title bar leaves the post
        first.findViewById(R.id.back_img).performClick();
        assertTrue(first.isFinishing());
    }

    @Test
    public void theOwnerPassesAnApplicationToHisCircle() throws Exception {
        signIn("author01", "author123");
        Intent intent = new Intent(RuntimeEnvironment.application, ZpApplyListActivity.class).putExtra("cid", 3);
        ZpApplyListActivity applies = Robolectric.buildActivity(ZpApplyListActivity.class, intent).setup().get();
        idle(2500);
        RecyclerView list = (RecyclerView) applies.findViewById(R.id.recyclerview);
        // measure(0, 0) passes unspecified specs. The layout that follows creates the holder for
        // position 0.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("路人甲", ((TextView) row.itemView.findViewById(R.id.t_name)).getText().toString());

        row.itemView.findViewById(R.id.b_action).performClick();
        // The action opens a confirmation dialog, and its sure button sends the approval.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        idle(2000);
        // Approval adds user 1003 to circle 3's members.
        assertTrue(hasRow("circle_members", "thid", 3, "userid", 1003));
    }

    @Test
    public void theReportListOpenedOnItsDeletedTabShowsThatTab() throws Exception {
        signIn("reader01", "reader123");
        Intent intent = new Intent(RuntimeEnvironment.application, ZpToReportActivity.class).putExtra("circleid", 2);
        // Only create runs here, so the pager's item is chosen before start, resume and the first
        // layout.
        ActivityController<ZpToReportActivity> controller = Robolectric.buildActivity(ZpToReportActivity.class, intent).create();
        // chosen before the first layout, the deleted tab's page is hidden and then shown before its view exists
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        controller.start().resume().visible();
        idle(2000);
        // The empty-state text of the deleted tab must be on screen. texts(...) also serves as the
        // failure message.
        assertTrue(texts(controller.get()), texts(controller.get()).contains("这里空空的"));
    }

    @Test
    public void aReportPageWhoseViewIsMadeAgainListsEachReportOnce() throws Exception {
        signIn("reader01", "reader123");
        // One report against circle 2 with status 0. Its fields are the ones the report list
        // reads.
        JsonObject report = new JsonObject();
        report.addProperty("id", 1);
        report.addProperty("thid", 2);
        report.addProperty("target_type", 0);
        report.addProperty("target_id", 2);
        report.addProperty("userid", 1002);
        report.addProperty("cause", "广告");
        report.addProperty("time", 1700001000);
        report.addProperty("status", 0);
        ApiServer.store().table("circle_reports").add(report);
        ReportListFragment reports = new ReportListFragment();
        reports.setTargetId(2);
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, reports).commitNow();
        idle(2000);
        // the pager drops the page's view and makes it again, the fragment and its list staying
        fm.beginTransaction().detach(reports).commitNow();
        fm.beginTransaction().attach(reports).commitNow();
        idle(2000);
        // the one report and the footer
        assertEquals(2, ((RecyclerView) reports.getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aReportPageScrolledWhileItRefreshesKeepsItsRows() throws Exception {
        signIn("reader01", "reader123");
        // Ten reports with distinct ids and times, all for circle 2 and target 2.
        for (int i = 1; i <= 10; i++) {
            JsonObject report = new JsonObject();
            report.addProperty("id", i);
            report.addProperty("thid", 2);
            report.addProperty("target_type", 0);
            report.addProperty("target_id", 2);
            report.addProperty("userid", 1002);
            report.addProperty("cause", "广告");
            report.addProperty("time", 1700001000 + i);
            report.addProperty("status", 0);
            ApiServer.store().table("circle_reports").add(report);
        }
        ReportListFragment reports = new ReportListFragment();
        reports.setTargetId(2);
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, reports).commitNow();
        idle(2000);
        RecyclerView list = (RecyclerView) reports.getView().findViewById(R.id.recyclerview);
        layOut(list);
        // the user pulls to refresh and scrolls on before the reload has come
        reports.onRefresh();
        list.scrollBy(0, 3000);
        idle(2000);
        // the ten reports and the footer
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void theCircleOwnerDeletesTheReplyHeOpenedTheMenuOf() throws Exception {
        signIn("author01", "author123");
        // A second reply, 100004, to comment 100001, from user 1003 to user 1002, so the detail
        // shows two replies.
        JsonObject second = new JsonObject();
        second.addProperty("id", 100004);
        second.addProperty("work_id", 1);
        second.addProperty("userid", 1003);
        second.addProperty("content", "我也想知道");
        second.addProperty("time", 1700001200);
        second.addProperty("reply_id", 100001);
        second.addProperty("target_userid", 1002);
        ApiServer.store().table("post_comments").add(second);
        Intent intent = new Intent(RuntimeEnvironment.application, CardCommentDetailActivity.class).putExtra("commentId", 100001);
        CardCommentDetailActivity detail = Robolectric.buildActivity(CardCommentDetailActivity.class, intent).setup().get();
        idle(2500);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_comment_detail);
        layOut(list);
        // the menu is opened on the first reply and closed, then opened on the second, which is deleted
        for (String reply : new String[] { "太好了", "我也想知道" }) {
            // Finds the reply's row by its text among the laid-out children and clicks its menu
            // icon.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(reply)) {
                    list.getChildAt(i).findViewById(R.id.iv_comment_opus).performClick();
                }
            }
            // The dialog is cancelled for the first reply. For the second, delete is chosen, which
            // brings up the confirmation clicked next.
            ShadowDialog.getLatestDialog().findViewById(reply.equals("太好了") ? R.id.item_popupwindows_cancel : R.id.item_delete).performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        idle(2000);
        // Row 100002 must still be in the store, and only 100004 is gone.
        assertEquals(1, rows("post_comments", "id", 100002));
        assertEquals(0, rows("post_comments", "id", 100004));
    }

    @Test
    public void aCommentGifWhoseFrameCannotBeSentIsToldToTheUser() throws Exception {
        // The host is read before the server stops, so the endpoint points at a server that no
        // longer answers.
        String endpoint = "http://" + ApiServer.host();
        ApiServer.stop();
        Map<Integer, String> gifs = new HashMap<Integer, String>();
        // Key 0 is the picture's position in the map handed to the uploader.
        gifs.put(0, gif());
        // The comment info is parsed from JSON with the endpoint spliced in, giving the uploader
        // its id, bucket and object prefix.
        SendCommentInfo comment = new Gson().fromJson("{\"id\":100005,\"endpoint\":\"" + endpoint
                + "\",\"bucket\":\"plaza\",\"object\":\"c/\"}", SendCommentInfo.class);
        CommentImageUploader uploader = new CommentImageUploader(AppContext.getInstance(), gifs, comment);
        uploader.setCredentialProvider(new OSSStsTokenCredentialProvider("id", "secret", "token"));
        uploader.uploadAll();
        idle(5000);
        // The failure of the animated picture must reach the user as this toast.
        assertEquals("动图上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWorksGifWhoseFrameCannotBeSentIsToldToTheUser() throws Exception {
        String endpoint = "http://" + ApiServer.host();
        ApiServer.stop();
        Map<Integer, String> gifs = new HashMap<Integer, String>();
        gifs.put(0, gif());
        // works_id is a string in this JSON, unlike the numeric id of the comment info above.
        UpLoadContentInfo work = new Gson().fromJson("{\"works_id\":\"7\",\"endpoint\":\"" + endpoint
                + "\",\"bucket\":\"plaza\",\"object\":\"w/\"}", UpLoadContentInfo.class);
        WorksImageUploader uploader = new WorksImageUploader(AppContext.getInstance(), gifs, work);
        uploader.setCredentialProvider(new OSSStsTokenCredentialProvider("id", "secret", "token"));
        uploader.uploadAll();
        idle(5000);
        assertEquals("动图上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeFollowButtonsFadedInQuickSuccessionAreAllHiddenAndReported() throws Exception {
        // A bare Activity and a LinearLayout are enough here: the helper only needs a screen and
        // views to hide.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout rows = new LinearLayout(screen);
        screen.setContentView(rows);
        final List<Integer> reported = new ArrayList<Integer>();
        // The listener records each position in the order the helper reports it finished.
        FadeOutHelper fades = new FadeOutHelper(screen, new FlyListener() {
            @Override
            public void onFinish(int position) {
                reported.add(position);
            }
        });
        View[] buttons = new View[3];
        for (int i = 0; i < 3; i++) {
            buttons[i] = new TextView(screen);
            rows.addView(buttons[i]);
            // All three hides start in the same loop, before any idle, so their fades overlap.
            fades.hideWithPosition(buttons[i], i);
        }
        idle(1500);
        for (View button : buttons) {
            assertEquals(View.GONE, button.getVisibility());
        }
        // All three buttons must end up GONE and each must be reported once, in the order 1, 2, 0.
        assertEquals(Arrays.asList(1, 2, 0), reported);
    }
}
