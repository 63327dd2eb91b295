/*
 * Robolectric tests of rules that several screens share: AppUtils.checkLogin, the failed-payment
 * and ad-count records ApiClient keeps in the local SQLite store, and how
 * BookNavigator.openBookByType picks a detail screen. Each test either builds a bare Activity or
 * uses the AppContext singleton, calls the rule, and then checks the Intent recorded by the
 * activity's shadow or the rows it reads back. The login test depends on call order: the first
 * check runs before any user is set, so it must fail. The upgrade test writes a version-7 database
 * by hand before the first ApiClient opens it, so the store opens on an old file rather than an
 * empty one.
 */
package cn.qualelor.cartoon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api.CartoonDatabaseHelper;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.util2.BookNavigator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the screens rest on: the login check, the local store, and where a book id is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void theLoginCheckSendsALoggedOutUserToLogin() {
        // setup() drives the bare Activity through create, start and resume, so it can start other
        // activities and its shadow records their intents.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With no user in AppContext the check returns false and, as a side effect, starts LoginUI
        // from the given activity.
        assertFalse(AppUtils.checkLogin(screen));
        // getNextStartedActivity removes the intent it returns, so the null check further down
        // sees only starts made by the second checkLogin.
        assertEquals(LoginUI.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        UserInfo2 user = new UserInfo2();
        user.setUserId(1001);
        // After updateUser with a UserInfo2 that carries an id, the same check passes.
        AppContext.getInstance().updateUser(user);
        assertTrue(AppUtils.checkLogin(screen));
        // A passing check starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theLocalStoreKeepsAFailedPaymentUntilItIsDeleted() {
        AppContext app = AppContext.getInstance();
        // Every step uses a fresh ApiClient on the same AppContext, so the record must come from
        // the shared store and not from one client instance.
        new ApiClient(app).reportPayFailure(1001, 31, "order-31", "order-31", 2, 1);
        List<FailPayBean> kept = new ApiClient(app).getFailPays(1001);
        assertEquals(1, kept.size());
        assertEquals("order-31", kept.get(0).getOrder());
        assertEquals(31, kept.get(0).getPreid());
        assertEquals(2, kept.get(0).getType());
        // Records are kept per user: a different user id finds none.
        assertTrue(new ApiClient(app).getFailPays(1002).isEmpty());

        // Deletion is keyed by the order string alone, without a user id.
        new ApiClient(app).deleteFailPay("order-31");
        assertTrue(new ApiClient(app).getFailPays(1001).isEmpty());
    }

    @Test
    public void aBookIdOpensTheScreenOfItsKind() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BookNavigator.openBookByType(screen, 0, 0, 1);
        Intent comic = shadowOf(screen).getNextStartedActivity();
        assertEquals(CartoonDetailsActivity.class.getName(), comic.getComponent().getClassName());
        assertEquals(1, comic.getIntExtra("BookId", 0));

        BookNavigator.openBookByType(screen, 0, 1, 10);
        Intent strip = shadowOf(screen).getNextStartedActivity();
        assertEquals(TiaomanNewDetailActivity.class.getName(), strip.getComponent().getClassName());
        assertEquals(10, strip.getIntExtra("bookid", 0));

        BookNavigator.openBookByType(screen, 1, 0, 3);
        Intent novel = shadowOf(screen).getNextStartedActivity();
        assertEquals(NovelNewDetailActivity.class.getName(), novel.getComponent().getClassName());
        assertEquals("3", novel.getStringExtra(NovelNewDetailActivity.BOOK_ID));
    }

    @Test
    public void aStoreOfVersion7IsUpgradedAndKeepsShownAndClickedCountsApart() {
        AppContext app = AppContext.getInstance();
        // Removing the file first means the version written below is the one seen when the store
        // is first opened.
        app.deleteDatabase(CartoonDatabaseHelper.DATABASE_NAME);
        // the tables of version 7 that later versions alter
        SQLiteDatabase old = app.openOrCreateDatabase(CartoonDatabaseHelper.DATABASE_NAME, 0, null);
        for (String table : new String[] {CartoonDatabaseHelper.READ_BOOK_STATE, CartoonDatabaseHelper.COLLECT_BOOK,
                CartoonDatabaseHelper.DOWNLOAD_COMPLETE, CartoonDatabaseHelper.DOWNLOAD_PAUSE}) {
            // Each table gets only a bid column, so any further columns have to come from the
            // upgrade.
            old.execSQL("CREATE TABLE " + table + " (bid INTEGER)");
        }
        // setVersion writes SQLite's user_version, which an SQLiteOpenHelper compares with its own
        // version when it opens the file.
        old.setVersion(7);
        // The handle is closed before the ApiClient opens the same file.
        old.close();

        ApiClient store = new ApiClient(app);
        // The two counts share the first three arguments and differ only in the last one: 5 is
        // stored under 1 and 4 under 2. Both reads return their own value, so the last argument is
        // part of the key and the second save does not overwrite the first.
        store.saveAdCount(1, 2, 3, 5, 1);
        store.saveAdCount(1, 2, 3, 4, 2);
        assertEquals(5, store.getAdCount(1, 2, 3, 1));
        assertEquals(4, store.getAdCount(1, 2, 3, 2));
    }
}
