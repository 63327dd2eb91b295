/*
 * Read-only aggregate of one circle's data. It holds the detail object, the master as a single
 * member record, the other members as a list, pending apply and report counts, and join settings.
 * Nested member records carry circle id, user id, nickname, avatar and an auth URL.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 圈子资料: 圈子、圈主、成员、申请与举报数
 */
public class ZpInsectCircleDataBean implements Serializable {

    private CircleDetailInfo circle_info;
    private CircleUserInfo circle_user_info_master;
    /**
     * Held apart from circle_user_info_master. This list is null if none was set, and
     * getCircle_user_info returns it without copying.
     */
    private List<CircleUserInfo> circle_user_info;
    private int apply_num;
    private int report_num;
    /**
     * allow_join and allow_join_display are two separate ints, and allow_join_info is a String
     * kept alongside them.
     */
    private int allow_join;
    private int allow_join_display;
    private String allow_join_info;

    public CircleDetailInfo getCircle_info() {
        return circle_info;
    }

    public CircleUserInfo getCircle_user_info_master() {
        return circle_user_info_master;
    }

    public List<CircleUserInfo> getCircle_user_info() {
        return circle_user_info;
    }

    public int getApply_num() {
        return apply_num;
    }

    public int getReport_num() {
        return report_num;
    }

    public int getAllow_join() {
        return allow_join;
    }

    public int getAllow_join_display() {
        return allow_join_display;
    }

    public String getAllow_join_info() {
        return allow_join_info;
    }


    /**
     * 圈子成员
     */
    public static class CircleUserInfo implements Serializable {

        private int cid;
        private int userid;
        private String nickname;
        private String headpic;
        private String user_auth_url;

        public int getCid() {
            return cid;
        }

        public int getUserid() {
            return userid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadpic() {
            return headpic;
        }

        public String getUser_auth_url() {
            return user_auth_url;
        }

    }
}
