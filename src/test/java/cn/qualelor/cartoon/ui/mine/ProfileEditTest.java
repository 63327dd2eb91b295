/*
 * Drives the account screens under Robolectric against the local API server, and checks each
 * result in the server's store as well as on screen. Each test builds a screen with open, fills
 * its fields with type, clicks the submit view and idles so the request and its reply are handled.
 * It then reads the changed column with user(). Tests that need a session first call login, which
 * goes through the real login screen. Where a test tries a refused input and then a valid one in
 * the same screen, the refused try is checked against an unchanged row before the second try runs.
 */
package cn.qualelor.cartoon.ui.mine;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.login.ChangePwdActivity;
import cn.qualelor.cartoon.ui.login.ForgetPasswordActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistUI;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Password reset and change, and the profile edits, through the app's screens against the local
 * API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * The cast to TextView also covers EditText fields. A view that is missing or not a TextView
     * makes the test fail here with an exception.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the users table by userid each time it is called, so a call made after an action sees
     * whatever the server last wrote.
     */
    private static JsonObject user(int id) {
        return ApiServer.store().find("users", "userid", id);
    }

    /**
     * Logs in through LoginUI itself, leaving the session in AppContext for the screens the test
     * builds next.
     */
    private static void login(String account, String password) throws Exception {
        LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_btn_lg).performClick();
        idle(3000);
        // A failed login stops the test here, rather than surfacing later as a confusing failure
        // in the profile step.
        assertTrue(AppContext.getInstance().getUserId() > 0);
    }

    /**
     * setup takes the activity through create, start and resume. The idle that follows lets any
     * load started on opening be answered before the test types. The intent may be null.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle(1500);
        return a;
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
        ForgetPasswordActivity reset = open(ForgetPasswordActivity.class, null);
        type(reset, R.id.phone_getpwd_account, "13800000001");
        // Asks the server for a code for this phone. The server keeps it, so lastSmsCode can
        // return it later.
        reset.findViewById(R.id.getpwd_getconfirm_btn).performClick();
        idle(2000);
        // A made-up code comes first: the screen must show the wrong-code toast and stay open.
        type(reset, R.id.getpwd_confirm_edit, "000000");
        type(reset, R.id.pwd_getpwd_edit, "newpass9");
        reset.findViewById(R.id.phone_getpwd_submit_btn).performClick();
        idle(2000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        // The second try keeps the new password already typed and only swaps in the code the
        // server issued.
        type(reset, R.id.getpwd_confirm_edit, ApiServer.lastSmsCode("13800000001"));
        reset.findViewById(R.id.phone_getpwd_submit_btn).performClick();
        idle(2000);
        assertTrue(reset.isFinishing());
        assertEquals("newpass9", user(1001).get("password").getAsString());
    }

    @Test
    public void changingThePasswordNeedsTheOldOne() throws Exception {
        login("reader01", "reader123");
        ChangePwdActivity change = open(ChangePwdActivity.class, null);
        // A wrong old password: after the click, user 1001's stored password must still be the old
        // one.
        type(change, R.id.old_password_edit, "reader999");
        type(change, R.id.password_edit, "better123");
        type(change, R.id.repeat_password_edit, "better123");
        change.findViewById(R.id.submit_password_btn).performClick();
        idle(1000);
        assertEquals("reader123", user(1001).get("password").getAsString());

        type(change, R.id.old_password_edit, "reader123");
        change.findViewById(R.id.submit_password_btn).performClick();
        idle(2000);
        assertEquals("better123", user(1001).get("password").getAsString());
        // A successful change also starts the login screen, which is read from the shadow's next
        // started intent.
        assertEquals(LoginUI.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNicknameChangeIsSavedAndASecondOneWithinTheWeekIsRefused() throws Exception {
        login("reader01", "reader123");
        ChangeNickNameActivity nick = open(ChangeNickNameActivity.class, null);
        // The first change within the period is accepted: the screen finishes and the new nickname
        // is stored.
        type(nick, R.id.input_name, "新昵称");
        nick.findViewById(R.id.submit_btn).performClick();
        idle(2000);
        assertTrue(nick.isFinishing());
        assertEquals("新昵称", user(1001).get("nickname").getAsString());

        ChangeNickNameActivity again = open(ChangeNickNameActivity.class, null);
        // Opened again, the screen's hint holds the wait text, and a further submit leaves the
        // screen open and the stored nickname as it was.
        assertTrue(((TextView) again.findViewById(R.id.nickname_hint_new_tv)).getText().toString().contains("后可更改昵称"));
        type(again, R.id.input_name, "又改名");
        again.findViewById(R.id.submit_btn).performClick();
        idle(2000);
        assertFalse(again.isFinishing());
        assertEquals("新昵称", user(1001).get("nickname").getAsString());
    }

    @Test
    public void signatureAreaAndTagsAreSaved() throws Exception {
        login("reader01", "reader123");
        ZpIndividualitySignature signature = open(ZpIndividualitySignature.class, null);
        // The signature screen's input and save button use the ids login_password and
        // login_btn_lg.
        type(signature, R.id.login_password, "爱看热血漫");
        signature.findViewById(R.id.login_btn_lg).performClick();
        idle(2000);
        assertTrue(signature.isFinishing());
        assertEquals("爱看热血漫", user(1001).get("signature").getAsString());

        SelectAreaActivity area = open(SelectAreaActivity.class, null);
        // A second idle lets the province list load before the test reads its adapter.
        idle(1500);
        ListView provinces = (ListView) area.findViewById(R.id.area1_layout);
        int guangdong = -1;
        // Searches by name, not by a fixed position. The loop has no break, so the last match
        // wins, and the index stays -1 if the name is absent.
        for (int i = 0; i < provinces.getAdapter().getCount(); i++) {
            if ("广东".equals(((cn.qualelor.cartoon.api2.CityInfo) provinces.getAdapter().getItem(i)).getName())) {
                guangdong = i;
            }
        }
        // Clicking a province fills the second list with its cities. Index 0 is checked, then
        // index 1 is picked.
        provinces.performItemClick(null, guangdong, guangdong);
        ListView cities = (ListView) area.findViewById(R.id.area2_layout);
        assertEquals("广州", ((cn.qualelor.cartoon.api2.CityInfo) cities.getAdapter().getItem(0)).getName());
        cities.performItemClick(null, 1, 1);
        idle(2000);
        assertTrue(area.isFinishing());
        // The picked city is stored as the second entry of the user's city array, and is also kept
        // as AppContext's second label.
        assertEquals("深圳", user(1001).getAsJsonArray("city").get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("深圳", AppContext.getInstance().getLabelTwo());

        SelectAttrActivity tags = open(SelectAttrActivity.class,
                new Intent().putExtra(SelectAttrActivity.EXTRA_FROM_TYPE, SelectAttrActivity.TYPE_HOBBY));
        idle(1500);
        ListView list = (ListView) tags.findViewById(R.id.select_grid);
        assertEquals(8, list.getAdapter().getCount());
        // Rows 0 and 2 are picked, and the stored hobby list under key "0" reads [1,3]: with this
        // data, each stored value is one above its row index.
        list.getChildAt(0).findViewById(R.id.iten_layout).performClick();
        list.getChildAt(2).findViewById(R.id.iten_layout).performClick();
        tags.findViewById(R.id.confirm).performClick();
        idle(2000);
        assertTrue(tags.isFinishing());
        assertEquals("[1,3]", user(1001).getAsJsonObject("attrs").get("0").toString());
    }

    @Test
    public void thePhoneIsChangedAfterThePasswordAndTheSmsCode() throws Exception {
        login("author01", "author123");
        cn.qualelor.cartoon.ui.login.RegistPhoneUI rebind = open(cn.qualelor.cartoon.ui.login.RegistPhoneUI.class,
                new Intent().putExtra(cn.qualelor.cartoon.ui.login.RegistPhoneUI.REGIST_FROM_EXTRA,
                        cn.qualelor.cartoon.ui.login.RegistPhoneUI.MODE_REBIND));
        // In rebind mode the password is asked for first. The phone form's visibility is read
        // right after the click, with no idle between.
        type(rebind, R.id.rebind_pwd_edit, "author123");
        rebind.findViewById(R.id.rebind_next_btn).performClick();
        assertEquals(android.view.View.VISIBLE, rebind.findViewById(R.id.registphone_layout).getVisibility());
        type(rebind, R.id.registphone_account, "13911112222");
        rebind.findViewById(R.id.registphone_getconfirm_btn).performClick();
        idle(2000);
        type(rebind, R.id.registphone_confirm_edit, ApiServer.lastSmsCode("13911112222"));
        rebind.findViewById(R.id.submit_registphone_btn).performClick();
        idle(2000);
        assertTrue(rebind.isFinishing());
        // The new number lands in the mobile column of user 1002, the row checked for the account
        // logged in above.
        assertEquals("13911112222", user(1002).get("mobile").getAsString());
    }

    @Test
    public void aPhoneUserBindsAnEmail() throws Exception {
        // Logs in with a phone number as the account name.
        login("13800000003", "phone123");
        // FROM_SET_ACCOUNT together with IS_FROM_EMAIL opens the email-binding form, whose input
        // and button use the ids login_account and submit_password_btn.
        RegistUI bind = open(RegistUI.class, new Intent().putExtra(RegistUI.REGIST_FROM, RegistUI.FROM_SET_ACCOUNT)
                .putExtra(RegistUI.IS_FROM_EMAIL, true));
        type(bind, R.id.login_account, "fan03@example.com");
        bind.findViewById(R.id.submit_password_btn).performClick();
        idle(2000);
        assertTrue(bind.isFinishing());
        assertEquals("fan03@example.com", user(1003).get("email").getAsString());
        assertEquals("phone123", CryptoUtils2.decrypt(CryptoUtils2.encrypt(user(1003).get("password").getAsString())));
    }
}
