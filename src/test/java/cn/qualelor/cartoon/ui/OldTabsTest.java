/*
 * Checks three tab fragments, FragmentHomePage, FragmentNovel and FragmentMine, by attaching each
 * to a bare FragmentActivity and reading its views after the local ApiServer has answered. The
 * static host field holds the controller from the latest attach, so a test can read started
 * intents and tear the activity down; attach must run before host is used. The mine tab is checked
 * signed out, signed in with attribute tags stored on the server user, and again after the user
 * data is cleared.
 */
package cn.qualelor.cartoon.ui;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.login.LoginHelper;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The other version's main-screen tabs (ui/FragmentHomePage, FragmentNovel, FragmentMine), each
 * attached to a plain FragmentActivity, against the local API server.
 */
@RunWith(RobolectricTestRunner.class)
public class OldTabsTest {

    /**
     * Set anew by each attach and shared by the class's tests; each test destroys it at its end.
     */
    private static ActivityController<FragmentActivity> host;

    private static View attach(Fragment tab) throws InterruptedException {
        // The fragment goes into android.R.id.content with commitNow so its view exists at once;
        // the idle that follows lets its loading finish.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle(2500);
        return tab.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTabOpensOnRecommendAndItsCategoryTabShowsTheServersCategories() throws Exception {
        View root = attach(new FragmentHomePage());
        ViewPager pager = (ViewPager) root.findViewById(R.id.pagerSc);
        // The home pager opens on page 1; the category label moves it to page 2, whose grid must
        // hold at least one category from the server.
        assertEquals(1, pager.getCurrentItem());

        root.findViewById(R.id.txtCategory).performClick();
        idle(2500);
        assertEquals(2, pager.getCurrentItem());
        GridView categories = (GridView) root.findViewById(R.id.categoryGridView);
        assertTrue(categories.getAdapter().getCount() > 0);
        host.pause().stop().destroy();
    }

    @Test
    public void novelTabsRankTabListsTheServersNovelBoards() throws Exception {
        View root = attach(new FragmentNovel());
        ViewPager pager = (ViewPager) root.findViewById(R.id.novelpagerSc);
        // The novel pager also starts at page 1, and the rank label moves it to page 3.
        assertEquals(1, pager.getCurrentItem());

        root.findViewById(R.id.txtRank).performClick();
        idle(2500);
        assertEquals(3, pager.getCurrentItem());
        ListView boards = (ListView) root.findViewById(R.id.fragment_novel_rank_listview);
        assertTrue(boards.getAdapter().getCount() > 0);
        host.pause().stop().destroy();
    }

    @Test
    public void mineTabShowsTheSignedInUsersTagsAndProfilePoints() throws Exception {
        // reader01 chose two attribute tags earlier (傲娇, 腹黑)
        JsonArray ids = new JsonArray();
        // Attribute ids 1 and 3 are stored under key "1" of the server user's attrs before login,
        // and the tab shows them as two tags joined by a comma.
        ids.add(1);
        ids.add(3);
        JsonObject attrs = new JsonObject();
        attrs.add("1", ids);
        ApiServer.store().find("users", "userid", 1001).add("attrs", attrs);
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, "reader01", "reader123", "86", false);
        idle(2000);
        assertTrue(AppContext.getInstance().isUserLogged());

        FragmentMine mine = new FragmentMine();
        View root = attach(mine);
        // refreshAll is called after attach so the tab reads the signed-in user again, with its
        // tags, once the server answers.
        mine.refreshAll();
        idle(2500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.logined_layout).getVisibility());
        assertEquals("13800000001", text(root, R.id.bind_mobile));
        assertEquals("傲娇,腹黑", text(root, R.id.check_label));
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.attr_layout)).getChildCount());
        // the phone is bound (its points earned); the area task is still open
        assertEquals("积分已领取", text(root, R.id.integrtionTxtone));
        assertEquals("+5积分", text(root, R.id.integrtionTxtthree));

        // Tapping the tags row opens SelectAttrActivity.
        root.findViewById(R.id.attr_layout).performClick();
        assertEquals(SelectAttrActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        host.pause().stop().destroy();
    }

    @Test
    public void mineTabSignedOutOffersLogin() throws Exception {
        View root = attach(new FragmentMine());
        // With no user signed in, the login block shows and the signed-in block is gone; the login
        // button opens LoginUI.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_unlogin).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.logined_layout).getVisibility());

        root.findViewById(R.id.login_btn_lg).performClick();
        assertEquals(LoginUI.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        host.pause().stop().destroy();
    }

    @Test
    public void mineTabAfterSigningOutOffersLoginAgain() throws Exception {
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, "reader01", "reader123", "86", false);
        idle(2000);
        FragmentMine mine = new FragmentMine();
        View root = attach(mine);
        assertEquals(View.VISIBLE, root.findViewById(R.id.logined_layout).getVisibility());

        // The user data is cleared without the tab knowing, and refreshUserInfo makes it notice;
        // tapping the avatar then asks for login.
        AppContext.getInstance().clearUserData();
        mine.refreshUserInfo();
        root.findViewById(R.id.mine_img).performClick();
        assertEquals(LoginUI.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        host.pause().stop().destroy();
    }
}
