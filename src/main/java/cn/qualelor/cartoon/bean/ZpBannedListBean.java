/*
 * Read-only banned member list: one int endtime for the whole list and a list of members with id,
 * nickname and avatar.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 圈子禁言名单
 */
public class ZpBannedListBean implements Serializable {

    private int endtime;
    private List<DataList> data;

    public int getEndtime() {
        return endtime;
    }

    public List<DataList> getData() {
        return data;
    }

    /**
     * Shares its simple name with ZpApplyListBean.DataList, so imports must qualify which one is
     * meant.
     */
    public static class DataList implements Serializable {

        private int userid;
        private String nickname;
        private String headpic;

        public int getUserid() {
            return userid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadpic() {
            return headpic;
        }
    }
}
