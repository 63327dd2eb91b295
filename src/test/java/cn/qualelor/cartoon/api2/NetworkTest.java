package cn.qualelor.cartoon.api2;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.SmsTypes;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.login.LoginHelper;
import cn.qualelor.cartoon.util2.ResponseParser;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.netlib.http.core.HttpResponse;

import okhttp3.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing up and logging in through the app's request layer (the requests RegistPhoneUI and
 * LoginHelper send, signed and with the password encrypted) against the local API server, and the
 * layer's error paths: a refusal code reaches the failure callback, no server reaches it too.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** Keeps the body of a reply of the OkHttp wrapper. */
    private static ResultCallback2 keep(final String[] reply) {
        return new ResultCallback2() {
            @Override
            public void onResponse(Object response, int id) {
                reply[0] = (String) response;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }
        };
    }

    @Test
    public void aPhoneUserRegistersThenLogsInAndKeepsThePhone() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String phone = "13955556666";
        String[] reply = new String[1];
        // the code and the registration as RegistPhoneUI sends them
        HttpClient.get().url(ApiUrls.SEND_CODE_URL).addParam("mobile", phone).addParam("area", "86")
                .addParam("type", String.valueOf(SmsTypes.TYPE_REGIST)).sign(true, null).build().execute(keep(reply));
        idle(1500);
        assertEquals(0, ResponseParser.parseCode(reply[0], screen));
        HttpClient.get().url(ApiUrls.REGIST_URL).addParam("account", phone)
                .addParam("password", CryptoUtils2.encrypt("secret12")).addParam("p_area", "86")
                .addParam("p_code", ApiServer.lastSmsCode(phone)).sign(true, null).build().execute(keep(reply));
        idle(1500);
        ApiResponse2.ResponseHolder registered = ApiResponse2.parse(reply[0]);
        assertTrue(registered.getResponse().isSuccess());
        int userid = registered.getJson().getJSONObject("data").getInt("userid");

        new LoginHelper().loginWithFrom(screen, phone, "secret12", "86", true, 0);
        idle(3000);
        AppContext app = AppContext.getInstance();
        assertTrue(screen.isFinishing());
        assertTrue(app.isUserLogged());
        assertEquals(userid, app.getUserId());
        // the bound phone survives the login (an empty one would ask the user to bind a phone)
        assertEquals(phone, app.getMobile());
        app.restoreUserFromPrefs();
        assertEquals(phone, app.getMobile());
    }

    @Test
    public void aPaymentTheServerRefusesWith53IsDroppedOnTheNextLogin() throws Exception {
        ApiClient store = AppContext.getInstance().getApiClient();
        store.reportPayFailure(1001, 7, "no-such-order", "no-such-order", 1, 0);
        store.reportPayFailure(1002, 8, "author-order", "author-order", 1, 0);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginHelper().loginWithFrom(screen, "reader01", "reader123", "86", true, 0);
        idle(4000);
        assertEquals(1001, AppContext.getInstance().getUserId());
        // LoginHelper retried reader01's payment; the refusal (53: no such order) reached the
        // failure callback, which forgot it. Another user's payment waits for his login.
        assertTrue(store.getFailPays(1001).isEmpty());
        assertEquals("author-order", store.getFailPays(1002).get(0).getOrder());
    }

    @Test
    public void withoutTheServerTheFailureCallbackGetsNoReply() throws Exception {
        ApiServer.stop();
        final Object[] seen = new Object[2];
        HttpRequest2 request = new HttpRequest2(AppContext.getInstance(), null, 1, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                seen[0] = result;
            }
        });
        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                seen[1] = response;
            }
        });
        request.setUrl(ApiUrls.loginUrl);
        request.setPost(true);
        request.setSign(true);
        request.addParam("username", "reader01");
        request.execute();
        idle(3000);
        assertNull(seen[0]);
        assertEquals(-1, ((HttpResponse) seen[1]).getCode());
        assertFalse(AppContext.getInstance().isUserLogged());
    }
}
