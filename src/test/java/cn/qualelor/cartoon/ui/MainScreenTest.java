/*
 * Runs the app's launch path under Robolectric, with a local ApiServer holding test data. The
 * launch helper builds StartApp, waits through the splash and returns the intent it started. Later
 * tests feed that intent to MainActivity to check the tabs, deep-link handling, splash ad taps and
 * the version check. Other tests cover the splash picture download, re-login of a remembered
 * account, night-mode shading, and the in-app ad web page with its download handling.
 * ApiServer.store() and AppContext.getInstance() are shared state that the tests change directly,
 * so each test sets up its data before building an activity.
 */
package cn.qualelor.cartoon.ui;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.StartApp;
import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SplashImgInfo;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.cartoon.ZpNewHomeFragment;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.login.LoginHelper;
import cn.qualelor.cartoon.ui.mine.FragmentMineNew;
import cn.qualelor.cartoon.ui.mine.SoftwareSettingsActivity;
import cn.qualelor.cartoon.ui.newsquare.NewSquareHomeFragment;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch: the splash of StartApp leads to MainActivity, whose bottom tabs switch; a djc://
 * link or a tapped splash ad opens its content once the main screen is in; a remembered account is logged in again; night
 * mode covers the screens; the update check answers; an ad's web page opens in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Starts StartApp with the intent and waits out the default splash; returns what it started. */
    private static Intent launch(Intent intent) throws InterruptedException {
        // The splash is built with the given intent so that any link data reaches StartApp.
        ActivityController<StartApp> splash = Robolectric.buildActivity(StartApp.class, intent).setup();
        // Five seconds of idling outlasts the default splash; StartApp must then be finishing, and
        // the first activity it started is read back before the splash is torn down.
        idle(5000);
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return next;
    }

    private static Fragment tab(MainActivity main, int index, Class<?> kind) {
        // Tabs are looked up by the tag main_tab_ plus their index, which is 0 to 3 for home,
        // square, collect and mine as the first test shows; isInstance fails the assertion both
        // for an empty slot and for a fragment of another type.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("main_tab_" + index);
        assertTrue(kind.isInstance(f));
        return f;
    }

    @Test
    public void theSplashLeadsToTheMainScreenWhoseTabsSwitch() throws Exception {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The latest toast must differ from the network-failure message.
        assertNotEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        idle(1500);
        Fragment home = tab(main, 0, ZpNewHomeFragment.class);
        assertTrue(home.isVisible());

        // a tab switch is one fragment transaction, done at once
        main.findViewById(R.id.tab_square_Layout).performClick();
        assertTrue(tab(main, 1, NewSquareHomeFragment.class).isVisible());
        // Switching hides the previous tab's fragment rather than removing it, so the same home
        // instance is now hidden.
        assertTrue(home.isHidden());
        main.findViewById(R.id.tab_collect_Layout).performClick();
        assertTrue(tab(main, 2, CollectFragment.class).isVisible());
        main.findViewById(R.id.tab_mine_Layout).performClick();
        assertTrue(tab(main, 3, FragmentMineNew.class).isVisible());
        assertTrue(main.findViewById(R.id.tab_mine_Layout).isSelected());

        // a published work comes back with "square": the community tab
        controller.newIntent(new Intent(RuntimeEnvironment.application, MainActivity.class).putExtra("square", true));
        assertTrue(tab(main, 1, NewSquareHomeFragment.class).isVisible());
        controller.pause().stop().destroy();

        // the main screen checks for a new version as the app starts: none newer, nothing popped up; a newer one is offered
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A row with version_code 2 in app_versions offers a newer version, so a freshly built
        // MainActivity shows a dialog whose texts include the version name 1.1.
        ApiServer.store().table("app_versions").add(new JsonParser().parse("{\"id\": 2, \"version_code\": 2, \"version_name\": \"1.1\"}"));
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(1500);
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1.1"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aDjcLinkOpensItsBookOnceTheMainScreenIsIn() throws Exception {
        // The link packs book_type, view_type and bid into its authority; book_type 0 with
        // view_type 1 leads to TiaomanNewDetailActivity with bookid 10.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("djc://book_type=0&view_type=1&bid=10"));
        // the manifest sends the link to the launcher
        assertEquals(StartApp.class.getName(),
                RuntimeEnvironment.application.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // a link without its three parts is ignored: the main screen opens nothing
        Intent plain = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("djc://bid=10")));
        // The splash still starts the main screen for a partial link, but that main screen starts
        // no further activity.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, plain).setup();
        assertNull(shadowOf(first.get()).getNextStartedActivity());
        first.pause().stop().destroy();

        Intent next = launch(link);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // No idle comes between setup and this read, so the main screen opens the linked book
        // during setup itself.
        Intent book = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TiaomanNewDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(10, book.getIntExtra("bookid", 0));
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingTheSplashAdOpensItsNovel() throws Exception {
        // A stored splash record of type 2 with value "3" makes the tapped picture lead, through
        // the main screen, to NovelNewDetailActivity with book id "3".
        SplashImgInfo ad = new SplashImgInfo();
        ad.id = 7;
        ad.thumb = "https://" + ApiServer.host() + "/img/splash/7.jpg";
        ad.max_second = 3;
        ad.max_num = 5;
        ad.pass = 1;
        ad.type = 2;
        ad.value = "3";
        // The record is saved before StartApp is built so that the splash finds it when it starts.
        AppContext.getInstance().getApiClient().saveSplashInfo(ad);
        ActivityController<StartApp> splash = Robolectric.buildActivity(StartApp.class).setup();
        idle(1500);
        // The tap starts MainActivity rather than the novel; the novel is opened only by the main
        // screen afterwards.
        splash.get().findViewById(R.id.pic_img).performClick();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.pause().stop().destroy();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        Intent novel = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NovelNewDetailActivity.class.getName(), novel.getComponent().getClassName());
        assertEquals("3", novel.getStringExtra(NovelNewDetailActivity.BOOK_ID));
        controller.pause().stop().destroy();
    }

    @Test
    public void theHomeFetchesBothSplashPicturesAndFetchesThemAgainOnARefresh() throws Exception {
        // A second splash record is copied from the first and given id 2, its own thumb and type
        // 1, so that together the server offers the types 0 and 1 that the loops below check.
        JsonObject second = ApiServer.store().config().getAsJsonArray("splash").get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 2);
        second.addProperty("thumb", "splash/2.jpg");
        second.addProperty("type", 1);
        ApiServer.store().config().getAsJsonArray("splash").add(second);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // the first choice of boy or girl loads the home, and with it the splash pictures
        main.findViewById(R.id.s_boy).performClick();
        idle(3000);
        ApiClient api = AppContext.getInstance().getApiClient();
        // For each type, the saved record must point at a local file that exists, meaning its
        // picture was downloaded.
        for (int type = 0; type <= 1; type++) {
            String file = api.getSplashInfo(type).local_url;
            assertTrue(file, file != null && new File(file).exists());
        }
        // a pull to refresh asks for them again; each record is saved anew and its picture fetched
        ((ZpNewHomeFragment) tab(main, 0, ZpNewHomeFragment.class)).onRefresh();
        idle(3000);
        for (int type = 0; type <= 1; type++) {
            String file = api.getSplashInfo(type).local_url;
            assertTrue(file, file != null && new File(file).exists());
        }
    }

    @Test
    public void aRememberedAccountIsLoggedInAgainAtLaunch() throws Exception {
        AppContext app = AppContext.getInstance();
        // The last argument is true here, and the test relies on the credentials surviving the
        // clearSession(false) call below.
        new LoginHelper().loginWithArea(app, "reader01", "reader123", "86", true);
        idle(2000);
        assertTrue(app.isUserLogged());
        // the session is gone, the account and password are remembered with auto-login
        app.clearSession(false);
        assertFalse(app.isUserLogged());

        // Only the splash runs here, so the re-login with the remembered account happens during
        // launch and yields user 1001.
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.isUserLogged());
        assertEquals(1001, app.getUserId());
    }

    /** Whether the screen wears the night-mode shade over its window. */
    private static boolean shaded(android.app.Activity screen) {
        // The shade is taken to be the last child of the decor view, whose background is a
        // ColorDrawable of 0x99000000: black at alpha 0x99, about 60 percent.
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) top.getBackground()).getColor() == 0x99000000;
    }

    @Test
    public void nightModeFromTheMineTabShadesEveryScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(1000);
        main.findViewById(R.id.tab_mine_Layout).performClick();
        assertFalse(shaded(main));
        // The view with id network_setting on the mine tab turns night mode on, as the next two
        // assertions show.
        main.findViewById(R.id.network_setting).performClick();
        assertTrue(AppContext.getInstance().isNightMode());
        assertTrue(shaded(main));
        // a screen opened later is shaded by its BaseActivity
        SoftwareSettingsActivity settings = Robolectric.buildActivity(SoftwareSettingsActivity.class).setup().get();
        assertTrue(shaded(settings));
        controller.pause().stop().destroy();
    }

    @Test
    public void theUpdateCheckInSettingsFindsNoNewVersion() throws Exception {
        SoftwareSettingsActivity settings = Robolectric.buildActivity(SoftwareSettingsActivity.class).setup().get();
        // With only the server's initial versions, the check ends in the already-latest toast.
        settings.findViewById(R.id.softwareupdate).performClick();
        idle(2000);
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        // a version published later is offered
        ApiServer.store().table("app_versions").add(new JsonParser().parse("{\"version_code\": 2, \"version_name\": \"1.1\"}"));
        // A second press of the same button now yields a dialog that names version 1.1.
        settings.findViewById(R.id.softwareupdate).performClick();
        idle(2000);
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1.1"));
    }

    @Test
    public void anAdPageOpensInTheAppWithItsShareButton() throws Exception {
        // The URL carries p_url=share and a title, and for it the share button is expected to be
        // visible.
        String url = ApiUrls.AGREEMENT_URL + "&p_url=share&p_title=活动";
        AdvertiseWebActivity web = Robolectric.buildActivity(AdvertiseWebActivity.class,
                new Intent(RuntimeEnvironment.application, AdvertiseWebActivity.class).putExtra("url", url))
                .setup().get();
        // The web view must have loaded exactly the URL passed in the extra.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.advertise_web)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.ibtn_share).getVisibility());
    }

    @Test
    public void aDownloadThatNoAppCanOpenLeavesTheAdPageOpen() throws Exception {
        // checkActivities(true) makes startActivity throw for an intent that no activity resolves,
        // which is the case for the download started below.
        shadowOf(RuntimeEnvironment.application).checkActivities(true);
        AdvertiseWebActivity web = Robolectric.buildActivity(AdvertiseWebActivity.class,
                new Intent(RuntimeEnvironment.application, AdvertiseWebActivity.class).putExtra("url", ApiUrls.AGREEMENT_URL))
                .setup().get();
        // The download listener is fired by hand with a blob URL and a PDF type; the test passes
        // only if no exception escapes and the page is not finishing.
        shadowOf((WebView) web.findViewById(R.id.advertise_web)).getDownloadListener()
                .onDownloadStart("blob:report-1", "Mozilla/5.0", "attachment", "application/pdf", 1024);
        assertFalse(web.isFinishing());
    }

    @Test
    public void aDjcLinkPartWithoutANumberIsIgnoredAndTheAppStarts() throws Exception {
        // a part without its value, or with a value that is no number: nothing is kept, the main screen opens
        for (String link : new String[] {"djc://book_type&view_type=1&bid=10", "djc://book_type=x&view_type=1&bid=10"}) {
            Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
            // No further activity is started, which shows the link was dropped.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            controller.pause().stop().destroy();
        }
    }
}
