/*
 * Exercises the login screen, the login dialog and phone registration as Robolectric activities
 * that talk to the local API server, with idle advancing the looper so replies arrive. Outcomes
 * are read from whether the activity is finishing, from the latest toast, from AppContext's user
 * id and from the server's own store. The registration test takes its SMS code from ApiServer
 * instead of a phone.
 */
package cn.qualelor.cartoon.ui.login;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.server.ApiServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in and registering by phone, through the app's screens against the local API server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    /** Runs the main looper in step with the clock, so replies from the server can arrive. */

    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        // A wrong password leaves the screen open with the server's error toast. The same screen
        // then logs in, which shows that a failed attempt does not block a retry.
        LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        type(login, R.id.login_account, "reader01");
        type(login, R.id.login_password, "reader12");
        login.findViewById(R.id.login_btn_lg).performClick();
        idle(3000);
        assertFalse(login.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("账号或密码错误"));

        type(login, R.id.login_password, "reader123");
        login.findViewById(R.id.login_btn_lg).performClick();
        idle(3000);
        assertTrue(login.isFinishing());
        // 1001 is the user id the server holds for reader01.
        assertEquals(1001, AppContext.getInstance().getUserId());
    }

    @Test
    public void theBackKeyClosesTheLoginDialog() throws Exception {
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class).setup().get();
        // Both a down and an up event are sent because Android fires the back action on the up
        // event that follows a tracked down event.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void registeringByPhoneNeedsTheSmsCodeAndLogsTheNewUserIn() throws Exception {
        RegistPhoneUI regist = Robolectric.buildActivity(RegistPhoneUI.class).setup().get();
        type(regist, R.id.registphone_account, "13912345678");
        TextView codeButton = (TextView) regist.findViewById(R.id.registphone_getconfirm_btn);
        // Requesting a code starts the button's countdown, so a disabled button shows that the
        // request succeeded.
        codeButton.performClick();
        idle(2000);
        // the code was sent: the button counts down and cannot be pressed again
        assertFalse(codeButton.isEnabled());
        // lastSmsCode returns the code the server issued for this number, which is what the user
        // would receive by SMS.
        String sms = ApiServer.lastSmsCode("13912345678");
        assertNotNull(sms);

        type(regist, R.id.registphone_confirm_edit, sms);
        type(regist, R.id.registphone_pwd_edit, "secret12");
        regist.findViewById(R.id.submit_registphone_btn).performClick();
        idle(4000);
        // Looks up the new user by mobile number in the server's users table. Its userid must
        // equal the one the app stored, which shows that registering also logged the user in.
        JsonObject user = ApiServer.store().find("users", "mobile", "13912345678");
        assertNotNull(user);
        assertEquals(user.get("userid").getAsInt(), AppContext.getInstance().getUserId());
        assertTrue(regist.isFinishing());
    }
}
