/*
 * Covers recharging, unlocking a comic chapter, rewarding a book with props, and the bill screens,
 * in Robolectric against the in-process ApiServer. Tests log in, open screens through open (setup
 * plus an idle), tap, and then check toasts, started intents, result codes and store rows: the
 * user's coins, limit_coin and total_score, pay_orders, chapter_buys, coin_spends and user_props.
 * PayTask.setResultForTest decides what the payment SDK answers; the test that sets it resets it
 * to null in a finally block, so later tests get the unpaid answer. Comic chapters are opened
 * through TiaomanReadActivity.launchReader, and the intent it starts is then built by the test.
 */
package cn.qualelor.cartoon.ui.pay;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.mine.DaiBiBillActivity;
import cn.qualelor.cartoon.ui.mine.PointBillActivity;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Paying against the local API server: recharging (the billing stand-in answers unpaid, so no
 * coins come of it), buying a chapter in the unlock dialog, rewarding a book with props from the
 * shop or the backpack (the gift shows in the book's ranking and gift list), and the coin bills,
 * the points bill and the limited-time coin log.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The users row with the given userid, as Store.find returns it.
     */
    private static JsonObject user(int userid) {
        return ApiServer.store().find("users", "userid", userid);
    }

    /**
     * Every row of the table whose field equals value numerically through Store.num, in table
     * order; the list is empty when nothing matches.
     */
    private static List<JsonObject> rows(String table, String field, int value) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : ApiServer.store().table(table)) {
            if (Store.num(e.getAsJsonObject(), field) == value) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** The texts of the visible TextViews under v, in order. */
    private static List<String> texts(View v) {
        List<String> list = new ArrayList<String>();
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden rows
        // and tabs add nothing. The result is a list of whole texts, so contains in the tests
        // matches a complete text, not a substring.
        if (v.getVisibility() != View.VISIBLE) {
            return list;
        }
        if (v instanceof TextView) {
            list.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the screen with the given intent unchanged, runs it to resumed and idles 2.5 seconds
     * so its requests answer. The controller is returned so tests can destroy the screen.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle(2500);
        return controller;
    }

    private static Intent intent(Class<?> screen) {
        // An explicit intent for screen in the application context; tests chain their extras onto
        // it.
        return new Intent(RuntimeEnvironment.application, screen);
    }

    // ---- recharge ----

    @Test
    public void aRechargeChoiceOpensThePaymentAndAnUnpaidPaymentAddsNoCoins() throws Exception {
        login("reader01", "reader123");
        // as the mine tab opens it
        PayActivity pay = open(PayActivity.class, intent(PayActivity.class).putExtra("mybalance", "120")
                .putExtra("limit_coin", 0)).get();
        assertEquals("120", text(pay, R.id.tv_balance));
        // The first recharge choice shows 600 coins for 6 yuan.
        assertEquals("600虫币", text(pay, R.id.tv_chongbi_0));
        assertEquals("6元", text(pay, R.id.tv_money_0));

        pay.findViewById(R.id.ll_money_0).performClick();
        Intent started = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayPlatformActivity.class.getName(), started.getComponent().getClassName());
        // The payment screen receives the amount as the String "6".
        assertEquals("6", started.getStringExtra("money"));
        PayPlatformActivity platform = open(PayPlatformActivity.class, started).get();
        assertEquals("￥6", text(platform, R.id.tv_pay_num));

        platform.findViewById(R.id.rl_alipay).performClick();
        idle(2500);
        // Without a test result set, the payment answers unpaid, so the screen shows the failure
        // toast.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // One order is recorded for the user with money 600 and done 0, and the balance stays 120.
        List<JsonObject> orders = rows("pay_orders", "userid", 1001);
        assertEquals(1, orders.size());
        assertEquals(600, Store.num(orders.get(0), "money"));
        assertEquals(0, Store.num(orders.get(0), "done"));
        assertEquals(120, Store.num(user(1001), "coins"));
    }

    @Test
    public void aTypedAmountTooLargeForAWholeNumberGetsTheWrongAmountToast() throws Exception {
        login("reader01", "reader123");
        PayActivity pay = open(PayActivity.class, intent(PayActivity.class).putExtra("mybalance", "120")).get();
        ((TextView) pay.findViewById(R.id.et_other_money)).setText("99999999999");
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void theAppsWordThatItPaidIsNotEnoughOnlyAPaidOrderIsCredited() throws Exception {
        login("reader01", "reader123");
        // A 30 yuan recharge, sent as a String, at choice position 3.
        Intent intent = intent(PayPlatformActivity.class).putExtra("money", "30").putExtra("position", 3);
        PayPlatformActivity platform = open(PayPlatformActivity.class, intent).get();
        try {
            // the billing stand-in says paid, but the payment service never told the server
            PayTask.setResultForTest("resultStatus={9000};memo={};result={}");
            platform.findViewById(R.id.rl_alipay).performClick();
            idle(2500);
            // The SDK reports success, but the server credits nothing, so the screen shows the
            // recharge-failed toast and the coins stay 120.
            assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
            assertEquals(120, Store.num(user(1001), "coins"));

            // another order, not paid at first; then the payment service marks it paid and the
            // second try of the same order is credited
            PayTask.setResultForTest(null);
            platform = open(PayPlatformActivity.class, intent).get();
            platform.findViewById(R.id.rl_alipay).performClick();
            idle(2500);
            assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
            List<JsonObject> orders = rows("pay_orders", "userid", 1001);
            // Rows come back in table order, so the last pay_orders row of the user is the order
            // just made, and it is marked paid on the server.
            orders.get(orders.size() - 1).addProperty("paid", 1);
            PayTask.setResultForTest("resultStatus={9000};memo={};result={}");
            // The same screen tries again, and the server now credits that order.
            platform.findViewById(R.id.rl_alipay).performClick();
            idle(2500);
        } finally {
            PayTask.setResultForTest(null);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(platform).getResultCode());
        // 120 coins plus 3000 for the 30 yuan recharge give 3120, which is returned to the caller
        // as a String and stored on the user.
        assertEquals("3120", shadowOf(platform).getResultIntent().getStringExtra("cur_coin"));
        assertEquals(3120, Store.num(user(1001), "coins"));
        // the recharge reward comes as limited-time coins
        assertEquals(300, Store.num(user(1001), "limit_coin"));
        ZpChongLimit limit = open(ZpChongLimit.class, intent(ZpChongLimit.class).putExtra("limit_coin", 300)).get();
        List<String> shown = texts(limit.getWindow().getDecorView());
        // The limited-time coin log lists the reward, its amount and its expiry as separate texts.
        assertTrue(shown.toString(), shown.contains("充值赠送") && shown.contains("+300") && shown.contains("30天后过期"));
    }

    // ---- buying a chapter ----

    private static TiaomanReadActivity read(int cid) throws InterruptedException {
        // The reader is launched with the application context, so its intent is read from the
        // application's shadow and then built into the activity.
        TiaomanReadActivity.launchReader(10, cid, 0, false, RuntimeEnvironment.application, "雨巷邮差", "", null, false);
        Intent intent = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        TiaomanReadActivity reader = Robolectric.buildActivity(TiaomanReadActivity.class, intent).setup().get();
        idle(3000);
        return reader;
    }

    /**
     * Finds the views in the dialog's window whose text contains the unlock label and taps the
     * first one; with none found, get(0) throws. The idle lets the purchase reply arrive.
     */
    private static void tapUnlock(Dialog dialog) throws InterruptedException {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "解锁本章", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(2000);
    }

    @Test
    public void theUnlockDialogBuysTheChapterWithCoins() throws Exception {
        login("reader01", "reader123");
        // Chapter 1003 is locked, so the reader opens the buy dialog at once.
        TiaomanReadActivity reader = read(1003);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyDialog && dialog.isShowing());

        tapUnlock(dialog);
        assertEquals(1, rows("chapter_buys", "cid", 1003).size());
        // One purchase row, and the balance drops from 120 to 90: the chapter cost 30 coins.
        assertEquals(90, Store.num(user(1001), "coins"));
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        // the preview page and the tail before; both pages and the tail now
        assertEquals(3, ((RecyclerView) reader.findViewById(R.id.tiaomanRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void theServerSellsNothingWhenTheCoinsAreGoneMeanwhile() throws Exception {
        login("reader01", "reader123");
        read(1003);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // spent elsewhere while the dialog was open
        user(1001).addProperty("coins", 5);
        tapUnlock(dialog);
        // The server refuses because 5 coins are not enough. No purchase row is written, the
        // balance stays 5 and the dialog stays open for a retry.
        assertEquals("书币不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("chapter_buys", "cid", 1003).size());
        assertEquals(5, Store.num(user(1001), "coins"));
        assertTrue(dialog.isShowing());
    }

    // ---- rewarding a book with props ----

    @Test
    public void theOldRewardScreenListsThePropsAndClosesItsLoadingDialog() throws Exception {
        login("reader01", "reader123");
        PropsRewardActivity shop = open(PropsRewardActivity.class, intent(PropsRewardActivity.class).putExtra("bookid", 3)).get();
        assertTrue(((RecyclerView) shop.findViewById(R.id.props_RecyclerView)).getAdapter().getItemCount() > 0);
        // Once the prop list has loaded, the latest dialog, the loading one, must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Intent reward(int bookid) {
        // The reward screen receives the book id as an int, the author, and the screen it came
        // from.
        return intent(NewPropsRewardActivity.class).putExtra("bookid", bookid).putExtra("author", "画师阿木")
                .putExtra("from", "TiaomanNewDetailActivity");
    }

    @Test
    public void aRewardFromTheShopCostsCoinsAndShowsInTheRankingAndTheGiftList() throws Exception {
        login("reader01", "reader123");
        // The comic's detail stays open behind the shop, because the medal dialog checked below is
        // shown on that page.
        ActivityController<TiaomanNewDetailActivity> detail = open(TiaomanNewDetailActivity.class,
                intent(TiaomanNewDetailActivity.class).putExtra("bookid", 3));
        ActivityController<NewPropsRewardActivity> controller = open(NewPropsRewardActivity.class, reward(3));
        NewPropsRewardActivity shop = controller.get();
        // The balance line shows 120 coins before the gift.
        assertTrue(texts(shop.getWindow().getDecorView()).contains("虫币 120"));
        // the angel, 100 coins
        RecyclerView props = (RecyclerView) shop.findViewById(R.id.props_RecyclerView);
        props.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        // With 120 coins, enough for the 100-coin angel, the button offers to give at once instead
        // of to recharge.
        assertEquals("立即打赏", ((TextView) shop.findViewById(R.id.confirm_btn)).getText().toString());
        shop.findViewById(R.id.confirm_btn).performClick();
        idle(2500);
        // A successful gift closes the shop.
        assertTrue(shop.isFinishing());
        // the first gift activates the reader's fan medal of the strip: the detail page says so
        assertEquals("恭喜你，激活勋章 早安迷Lv初级粉丝", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.medal_tv)).getText().toString());
        // 120 coins minus the angel's 100 leave 20.
        assertEquals(20, Store.num(user(1001), "coins"));
        // Both screens are destroyed before the ranking and gift list are opened.
        controller.pause().stop().destroy();
        detail.pause().stop().destroy();

        // the fans' ranking of the strip: first with 100, before the 30 of the other reader
        ContributionRankActivity rank = open(ContributionRankActivity.class,
                intent(ContributionRankActivity.class).putExtra("id", 3)).get();
        ListView list = (ListView) rank.findViewById(R.id.rlv_contribution_rank);
        // The first row after the list's headers is read, and its texts must be the exact rank 1,
        // the user's name marked as self, and the contribution of 100.
        List<String> mine = texts(list.getChildAt(list.getHeaderViewsCount()));
        assertTrue(mine.toString(), mine.contains("1") && mine.contains("小读者（我）") && mine.contains("贡献值 100"));

        // and the gift list
        UserGiveActivity gifts = open(UserGiveActivity.class, intent(UserGiveActivity.class).putExtra("bookid", 3)).get();
        ListView giveList = (ListView) gifts.findViewById(R.id.refreshListview);
        // Exactly one data row appears, excluding headers and footers.
        assertEquals(1, giveList.getAdapter().getCount() - giveList.getHeaderViewsCount() - giveList.getFooterViewsCount());
        List<String> row = texts(giveList.getChildAt(giveList.getHeaderViewsCount()));
        assertTrue(row.toString(), row.contains("小读者") && row.contains("天使") && row.contains("X1"));
    }

    @Test
    public void withTooFewCoinsTheRewardButtonLeadsToRechargeAndNothingIsGiven() throws Exception {
        // This user logs in by phone number and cannot afford the 10-coin card, so the button
        // leads to recharging.
        login("13800000003", "phone123");
        ActivityController<NewPropsRewardActivity> controller = open(NewPropsRewardActivity.class, reward(3));
        NewPropsRewardActivity shop = controller.get();
        // the card, 10 coins
        ((RecyclerView) shop.findViewById(R.id.props_RecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        assertEquals("立即充值", ((TextView) shop.findViewById(R.id.confirm_btn)).getText().toString());
        shop.findViewById(R.id.confirm_btn).performClick();
        idle(500);
        assertEquals(PayActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        // coin_spends for book 3 still holds just its one existing row, so nothing was given.
        assertEquals(1, rows("coin_spends", "bookid", 3).size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aPropFromTheBackpackIsGivenWithoutCoins() throws Exception {
        login("reader01", "reader123");
        ActivityController<NewPropsRewardActivity> controller = open(NewPropsRewardActivity.class, reward(3));
        NewPropsRewardActivity shop = controller.get();
        ((TabLayout) shop.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle(500);
        // the first item of the backpack (3 dried fish) is chosen
        shop.findViewById(R.id.confirm_btn).performClick();
        idle(2500);
        assertTrue(shop.isFinishing());
        // user_props row 1 drops from 3 to 2, and the coins stay 120.
        assertEquals(2, Store.num(ApiServer.store().find("user_props", "id", 1), "count"));
        assertEquals(120, Store.num(user(1001), "coins"));
        List<JsonObject> gifts = rows("coin_spends", "bookid", 3);
        // The newest coin_spends row for book 3 names the prop that was given.
        assertEquals("小鱼干", Store.str(gifts.get(gifts.size() - 1), "goods_name"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aRewardInPointsShowsInThePointsBill() throws Exception {
        login("reader01", "reader123");
        ActivityController<NewPropsRewardActivity> controller = open(NewPropsRewardActivity.class, reward(1));
        NewPropsRewardActivity shop = controller.get();
        // the dried fish, 10 points
        RecyclerView props = (RecyclerView) shop.findViewById(R.id.props_RecyclerView);
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // the list is scrolled to position 3 and idled first.
        props.scrollToPosition(3);
        idle(300);
        props.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(300);
        shop.findViewById(R.id.confirm_btn).performClick();
        idle(2500);
        controller.pause().stop().destroy();
        // The points total is charged while the coins stay 120, and the points bill shows the
        // 10-point spend with its reason.
        assertEquals(250, Store.num(user(1001), "total_score"));
        assertEquals(120, Store.num(user(1001), "coins"));

        PointBillActivity bill = open(PointBillActivity.class, intent(PointBillActivity.class)).get();
        List<String> shown = texts(bill.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("-10") && shown.contains("打赏小鱼干"));
    }

    // ---- bills ----

    private static ExpandableListView expandable(View v) {
        // Depth-first search that returns the first ExpandableListView under v, or null. The loop
        // condition rechecks for a ViewGroup, so a leaf view ends the loop at once.
        if (v instanceof ExpandableListView) {
            return (ExpandableListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ExpandableListView found = expandable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theCoinBillListsWhatWasSpentAndOpensABillsDetail() throws Exception {
        login("reader01", "reader123");
        DaiBiBillActivity bills = open(DaiBiBillActivity.class, intent(DaiBiBillActivity.class)).get();
        List<String> shown = texts(bills.getWindow().getDecorView());
        // The spent tab lists the chapter purchase with its coin amount.
        assertTrue(shown.toString(), shown.contains("购买《星海旅人》章节") && shown.contains("-50虫币"));
        // The first page of the bill pager holds the spent list.
        ExpandableListView spent = expandable(((ViewGroup) bills.findViewById(R.id.vp_bill)).getChildAt(0));
        // The row at child index 1 is tapped. getPositionForView turns it into the flat position
        // that performItemClick expects.
        View first = spent.getChildAt(1);
        spent.performItemClick(first, spent.getPositionForView(first), 0);
        Intent detail = shadowOf(bills).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail repeats the bill's content and amount.
        BillDetailActivity page = open(BillDetailActivity.class, detail).get();
        assertEquals("购买《星海旅人》章节", text(page, R.id.tv_content));
        assertEquals("-50虫币", text(page, R.id.tv_money));

        // nothing recharged yet
        bills.findViewById(R.id.rl_recharge).performClick();
        idle(500);
        assertTrue(texts(bills.getWindow().getDecorView()).contains("暂无充值记录"));
    }
}
