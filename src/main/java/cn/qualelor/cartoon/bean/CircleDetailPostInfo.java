/*
 * Models a post in a circle's feed and parses one page of posts. parse reads the response with
 * org.json, checks code, keeps end as an Integer and lets Gson build the post list, returning both
 * in a map. Setters let callers update counters and flags on a post in place, such as praise,
 * comment count, hot and notice state. The transient needCut and calculate flags are skipped by
 * Gson and Java serialization, so they start false on each parsed post.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.util2.LevelUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子帖子
 */
public class CircleDetailPostInfo implements Serializable {

    private int id;
    private int userid;
    private int thid;
    private String circle_name;
    private String author;
    private String head;
    private String user_auth_url;
    private String content;
    private long time;
    private int praise;
    /**
     * Gson fills this from the key "isPraise" as written; setPraise(boolean) writes 1 or 0 here,
     * not into praise.
     */
    private int isPraise;
    private int comment_num;
    private int look_count;
    private ArrayList<WorkPic> works_pic;
    private String works_pic_head;
    private ArrayList<TagInfo> works_tag;
    private ZpFansMedalBead cur_medal_data;
    private MIneLevel user_lv_title;
    private int user_concern;
    private int isNotice;
    private int is_circle_hot;
    private int can_set_hot;
    private int is_active;
    private transient boolean needCut;
    private transient boolean calculate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getThid() {
        return thid;
    }

    public void setThid(int thid) {
        this.thid = thid;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public String getAuthor() {
        return author;
    }

    public String getHead() {
        return head;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public int getPraise() {
        return praise;
    }

    /**
     * Sets the praise count; the boolean overload below sets the isPraise flag instead, so the
     * argument type decides which field changes.
     */
    public void setPraise(int praise) {
        this.praise = praise;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public int getLook_count() {
        return look_count;
    }

    public ArrayList<WorkPic> getWorks_pic() {
        return works_pic;
    }

    public String getWorks_pic_head() {
        return works_pic_head;
    }

    public ArrayList<TagInfo> getWorks_tag() {
        return works_tag;
    }

    public ZpFansMedalBead getCur_medal_data() {
        return cur_medal_data;
    }

    public void setUser_concern(int user_concern) {
        this.user_concern = user_concern;
    }

    public int getIsNotice() {
        return isNotice;
    }

    public void setIsNotice(int isNotice) {
        this.isNotice = isNotice;
    }

    public int getIs_circle_hot() {
        return is_circle_hot;
    }

    public void setIs_circle_hot(int is_circle_hot) {
        this.is_circle_hot = is_circle_hot;
    }

    /**
     * true stores 1 and false stores 0, the values getIsPraise then hands out.
     */
    public void setPraise(boolean praised) {
        this.isPraise = praised ? 1 : 0;
    }

    /**
     * Returns user_lv_title, the level object Gson fills from that key.
     */
    public MIneLevel getLvIfo() {
        return user_lv_title;
    }

    /**
     * Ignores this post: the icon depends only on the level passed in.
     */
    public int getVIP(int level) {
        return LevelUtils.getLevelIcon(level);
    }

    public boolean isUserConcern() {
        return user_concern == 1;
    }

    public boolean isCanSetHot() {
        return can_set_hot == 1;
    }

    public boolean isActivte() {
        return is_active == 1;
    }

    public void setNeedCut(boolean needCut) {
        this.needCut = needCut;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    /**
     * 解析帖子列表响应 {code, msg, data:{end, data:[帖子]}}，返回 "end"(Integer) 和
     * "list"(ArrayList&lt;CircleDetailPostInfo&gt;)；code 不为 0 或无法解析时返回 null。
     */
    public static Map<String, Object> parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing code reads as -1, so any code other than 0 ends in null.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            Map<String, Object> result = new HashMap<String, Object>();
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return result;
            }
            // optInt gives 0 when end is missing or not a number; the value is boxed to Integer in
            // the map.
            result.put("end", data.optInt("end"));
            JSONArray list = data.optJSONArray("data");
            if (list != null) {
                // The TypeToken keeps the element type, so Gson builds CircleDetailPostInfo
                // objects rather than generic maps; without a data array the map has no "list"
                // key.
                ArrayList<CircleDetailPostInfo> posts = new Gson().fromJson(list.toString(),
                        new TypeToken<ArrayList<CircleDetailPostInfo>>() {
                        }.getType());
                result.put("list", posts);
            }
            return result;
        } catch (JSONException e) {
            return null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
