/*
 * Holds a user's task progress: a total score, four timestamps and five yes/no flags keyed by
 * PREFERENCE_KEYS. readJson fills it from a JSONObject, and toJson writes the same keys back with
 * flags as 1 or 0, so the two round-trip. copyFrom duplicates another instance and reset empties
 * it. The loaded field records whether readJson or copyFrom has run since creation or the last
 * reset.
 */
package cn.qualelor.cartoon.api2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户任务状态值
 */
public class UserTaskState {

    public static final int INDEX_MOBILE = 0;
    public static final int INDEX_CITY = 1;
    public static final int INDEX_ATTR = 2;
    public static final int INDEX_CATEGORY = 3;
    public static final int INDEX_INTEREST = 4;

    /**
     * INDEX_COUNT equals the five entries in PREFERENCE_KEYS, and the INDEX_ constants are
     * positions in that array.
     */
    public static final int INDEX_COUNT = 5;

    public static final String[] PREFERENCE_KEYS = {
            "mobile",
            "city",
            "attr",
            "category",
            "interest"
    };

    /**
     * An out-of-range index, such as 5 or -1, returns an empty string instead of throwing.
     */
    public static String getKeyName(int index) {
        if (index >= 0 && index < INDEX_COUNT)
            return PREFERENCE_KEYS[index];

        return "";
    }

    protected int totalScore;
    protected long loginTime;
    protected long shareTime;
    protected long danmuTime;
    /**
     * Server time of the last score grant, saved with the other times.
     */
    protected long scoreTime;
    /**
     * Flags are keyed by the PREFERENCE_KEYS names, though setFlag accepts any name.
     */
    protected Map<String, Boolean> flags = new HashMap<>();
    protected boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public long getDanmuTime() {
        return danmuTime;
    }

    public void setDanmuTime(long danmuTime) {
        this.danmuTime = danmuTime;
    }

    public void setTime(long time) {
        this.scoreTime = time;
    }

    /**
     * A missing key reads as false. Stored values are always boxed from a primitive, so get never
     * returns null here.
     */
    public boolean isFlagSet(String name) {
        if (!flags.containsKey(name))
            return false;

        return flags.get(name);
    }

    public void setFlag(String name, boolean flag) {
        flags.put(name, flag);
    }

    /**
     * isNull is true for both absent and JSON-null keys, so either case stores 0. A flag is true
     * only for an int above 0: "city": 2 gives true, while 0, -1 or an absent key gives false.
     */
    public void readJson(JSONObject jsonObject) throws JSONException {
        setTotalScore(jsonObject.isNull("total_score") ? 0 : jsonObject.getInt("total_score"));
        setLoginTime(jsonObject.isNull("login_time") ? 0 : jsonObject.getLong("login_time"));
        setShareTime(jsonObject.isNull("share_time") ? 0 : jsonObject.getLong("share_time"));
        setDanmuTime(jsonObject.isNull("danmu_time") ? 0 : jsonObject.getLong("danmu_time"));
        setTime(jsonObject.isNull("score_time") ? 0 : jsonObject.getLong("score_time"));
        int length = PREFERENCE_KEYS.length;
        for (int i = 0; i < length; i++) {
            String name = PREFERENCE_KEYS[i];
            // A non-numeric flag value makes getInt throw JSONException. The fields already set
            // stay changed and loaded is not updated.
            setFlag(name, (!jsonObject.isNull(name) ? jsonObject.getInt(name) : 0) > 0);
        }
        // loaded is set last, so it becomes true only when every read above has succeeded.
        loaded = true;
    }

    /**
     * The flags are cleared before copying, so keys present only here are dropped, not merged.
     * loaded becomes true even when other was never loaded.
     */
    public void copyFrom(UserTaskState other) {
        this.totalScore = other.totalScore;
        this.loginTime = other.loginTime;
        this.shareTime = other.shareTime;
        this.danmuTime = other.danmuTime;
        this.scoreTime = other.scoreTime;
        this.flags.clear();
        this.flags.putAll(other.flags);
        this.loaded = true;
    }

    /**
     * Returns every field to the values a new instance has, including loaded being false.
     */
    public void reset() {
        this.totalScore = 0;
        this.loginTime = 0;
        this.shareTime = 0;
        this.danmuTime = 0;
        this.scoreTime = 0;
        this.flags.clear();
        this.loaded = false;
    }

    /**
     * On any exception the empty initial string is returned in place of JSON.
     */
    public String toJson() {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("total_score", getTotalScore());
            object.put("login_time", getLoginTime());
            object.put("share_time", getShareTime());
            object.put("danmu_time", getDanmuTime());
            // scoreTime has only a setter (setTime), so it is read directly here.
            object.put("score_time", scoreTime);
            int length = PREFERENCE_KEYS.length;
            for (int i = 0; i < length; i++) {
                String name = PREFERENCE_KEYS[i];
                object.put(name, isFlagSet(name) ? 1 : 0);
            }
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
