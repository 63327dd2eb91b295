/*
 * Builds the signed-in user from a login response and keeps it as a Serializable record.
 * parse(body) turns the body into an ApiResponse2 and hands the data object to fill only when the
 * call succeeded; fill then copies each known key onto the fields. The parse overload that takes a
 * context attaches the typed credentials and, on success, passes the user to the app context's
 * updateUserInfoFrom; parseLogin sets the area code last. Many getters and setters are aliases
 * over one field, and some names differ from their field: setAmount writes coins, and
 * getScreenSize reads the area ids.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 登录用户。登录/第三方登录接口的 data：{userid, uid, username, nickname, head, sex, vip, coins,
 * amount, login_ident, user_auth_url, level_icon_url, email, mobile, birthday, register_code,
 * token, city:[{id, name}], task:{...}, get_score:{...}, rewards:[...]}
 */
public class UserInfo2 implements Serializable {

    private int userid;
    private int uid;
    private String account;
    private String password;
    private String nickname;
    private String face;
    private int sex;
    private int vip;
    /** 角虫币 */
    private int amount;
    /**
     * coins is written by setAmount and read by getCoins, while amount above is written by
     * setDjcId and read by getAmount.
     */
    private int coins;
    private String email;
    private String accountEmail;
    private String mobile;
    private String phoneCode;
    private String areaCode;
    private String birthday;
    private String loginIdent;
    private String userAuthUrl;
    private String levelIconUrl;
    private String registerCode;
    /**
     * token is read by getToken and getSession and written by setToken and setSavedToken. fill
     * keeps the old value when the response has no token key.
     */
    private String token;
    private boolean rememberMe;
    private boolean guest;
    private boolean repeat;
    private boolean autoLoginFlag;
    /**
     * Both area arrays have exactly two slots, index 0 and 1, which matches the cap in fill's city
     * loop. getScreenSize and getScreenLabel throw ArrayIndexOutOfBoundsException for any other
     * index.
     */
    private int[] areaIds = new int[2];
    private String[] areaNames = new String[2];
    private UserTaskState scoreTask;
    private GetScoreInfo scoreInfo;
    private ArrayList<Object> rewards;
    /**
     * Holds the whole data object as text. fill sets it before reading any key, so it holds the
     * latest response even when a later step, such as reading the task, fails.
     */
    private String loginData;
    /**
     * Transient, so a user restored by Java serialization has a null result, and getResult and
     * getResponse then return null.
     */
    private transient ApiResponse2 result;

    /** 解析登录响应；无法解析时返回 null，否则 getResult() 给出接口结果 */
    public static UserInfo2 parse(String body) {
        // ApiException and JSONException from ApiResponse2.parse both make this method return
        // null. An API-level failure, by contrast, still returns a user whose result reports the
        // failure and whose fields keep their defaults.
        try {
            ApiResponse2.ResponseHolder holder = ApiResponse2.parse(body);
            UserInfo2 user = new UserInfo2();
            user.result = holder.getResponse();
            JSONObject json = holder.getJson();
            // Data is copied only when the call succeeded and data is a JSON object. A success
            // whose data is missing or is not an object leaves every field at its default.
            if (user.result.isSuccess() && json != null && json.optJSONObject("data") != null) {
                fill(user, json.getJSONObject("data"));
            }
            return user;
        } catch (ApiException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Calls parse(body) and, when that gives a user, stores the caller's account, password, phone
     * code and remember flag. These are set before the success check so that updateUserInfoFrom
     * sees them, and they are set even when the login failed.
     */
    public static UserInfo2 parse(Context context, String body, String account, String password,
                                  String phoneCode, boolean rememberMe) {
        UserInfo2 user = parse(body);
        if (user != null) {
            user.account = account;
            user.password = password;
            user.phoneCode = phoneCode;
            user.rememberMe = rememberMe;
            // 登录成功：当前用户换成这个账号
            if (user.result.isSuccess()) {
                AppUtils.getAppContext(context).updateUserInfoFrom(user);
            }
        }
        return user;
    }

    /**
     * The area code is passed into the phone-code parameter of parse, so phoneCode and areaCode
     * both end up holding it. areaCode itself is set only after parse has already passed the user
     * to updateUserInfoFrom, so that call sees areaCode still null.
     */
    public static UserInfo2 parseLogin(Context context, String body, String account, String password,
                                       String areaCode, boolean rememberMe) {
        UserInfo2 user = parse(context, body, account, password, areaCode, rememberMe);
        if (user != null) {
            user.areaCode = areaCode;
        }
        return user;
    }

    /**
     * Each optInt and optString uses the user's current value as its fallback, so a missing key
     * keeps what was there. For example, a user with coins 30 and data lacking coins keeps 30. The
     * nickname falls back to username and the head to face, each before falling back to the old
     * value.
     */
    public static void fill(UserInfo2 user, JSONObject data) {
        user.loginData = data.toString();
        user.userid = data.optInt("userid", user.userid);
        user.uid = data.optInt("uid", user.uid);
        user.nickname = data.optString("nickname", data.optString("username", user.nickname));
        user.face = data.optString("head", data.optString("face", user.face));
        user.sex = data.optInt("sex", user.sex);
        user.vip = data.optInt("vip", user.vip);
        user.amount = data.optInt("amount", user.amount);
        user.coins = data.optInt("coins", user.coins);
        user.loginIdent = data.optString("login_ident", user.loginIdent);
        user.userAuthUrl = data.optString("user_auth_url", user.userAuthUrl);
        user.levelIconUrl = data.optString("level_icon_url", user.levelIconUrl);
        user.email = data.optString("email", user.email);
        user.mobile = data.optString("mobile", user.mobile);
        user.birthday = data.optString("birthday", user.birthday);
        user.registerCode = data.optString("register_code", user.registerCode);
        user.token = data.optString("token", user.token);
        // At most two city entries are read, one for each slot of areaIds and areaNames. An entry
        // that is not an object is skipped, leaving that slot's earlier values. An entry without
        // id or name stores 0 or an empty string.
        JSONArray city = data.optJSONArray("city");
        if (city != null) {
            for (int i = 0; i < city.length() && i < 2; i++) {
                JSONObject area = city.optJSONObject(i);
                if (area != null) {
                    user.areaIds[i] = area.optInt("id");
                    user.areaNames[i] = area.optString("name");
                }
            }
        }
        // scoreTask is replaced by a fresh object and set back to null if readJson throws, so a
        // half-read task is never kept. When there is no task key, the previous scoreTask stays.
        JSONObject task = data.optJSONObject("task");
        if (task != null) {
            user.scoreTask = new UserTaskState();
            try {
                user.scoreTask.readJson(task);
            } catch (JSONException e) {
                user.scoreTask = null;
            }
        }
        JSONObject score = data.optJSONObject("get_score");
        if (score != null) {
            user.scoreInfo = new GetScoreInfo();
            user.scoreInfo.parseJson(score);
        }
        // Gson reads the rewards as untyped objects, so JSON objects become maps and numbers
        // become doubles, and callers must cast each element.
        JSONArray rewards = data.optJSONArray("rewards");
        if (rewards != null) {
            user.rewards = new Gson().fromJson(rewards.toString(),
                    new TypeToken<ArrayList<Object>>() {
                    }.getType());
        }
    }

    public static void fromJson(UserInfo2 user, JSONObject data) {
        fill(user, data);
    }

    public static void parseJson(UserInfo2 user, JSONObject data) {
        fill(user, data);
    }

    public ApiResponse2 getResult() {
        return result;
    }

    public ApiResponse2 getResponse() {
        return result;
    }

    /** 登录接口返回的原始 data */
    public String getLoginData() {
        return loginData;
    }

    public int getUserId() {
        return userid;
    }

    public void setUserId(int userId) {
        this.userid = userId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public String getUserAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setLoginAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public String getUserPwd() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return nickname;
    }

    public String getName() {
        return nickname;
    }

    public String getNickName() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserName(String name) {
        this.nickname = name;
    }

    public void updateUserName(String name) {
        this.nickname = name;
    }

    public String getUserFace() {
        return face;
    }

    public String getHead() {
        return face;
    }

    public String getHeadUrl() {
        return face;
    }

    public String getAvatarUrl() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getVipLevel() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getAmount() {
        return amount;
    }

    public void setDjcId(int amount) {
        this.amount = amount;
    }

    public int getCoins() {
        return coins;
    }

    public void setAmount(int coins) {
        this.coins = coins;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setPhoneArea(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLoginIdent() {
        return loginIdent;
    }

    public void setLoginIdent(String loginIdent) {
        this.loginIdent = loginIdent;
    }

    public String getUserAuthUrl() {
        return userAuthUrl;
    }

    public void setUserAuthUrl(String userAuthUrl) {
        this.userAuthUrl = userAuthUrl;
    }

    public String getLevelIconUrl() {
        return levelIconUrl;
    }

    public String getRegisterCode() {
        return registerCode;
    }

    public String getToken() {
        return token;
    }

    public String getSession() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSavedToken(String token) {
        this.token = token;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public void setRemember(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isAutoLoginFlag() {
        return autoLoginFlag;
    }

    /** 所在地区：0 省，1 市 */
    public int getScreenSize(int index) {
        // Returns areaIds[index] as filled from the city array by fill; the value is 0 when no
        // entry filled that slot.
        return areaIds[index];
    }

    /**
     * Returns areaNames[index], which stays null for any slot that no city entry filled.
     */
    public String getScreenLabel(int index) {
        return areaNames[index];
    }

    public UserTaskState getScoreTask() {
        return scoreTask;
    }

    public GetScoreInfo getScoreInfo() {
        return scoreInfo;
    }

    public ArrayList<Object> getRewards() {
        return rewards;
    }
}
