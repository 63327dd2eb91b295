/*
 * One page of ratings: data holds the entries and end is what the caller sends back to fetch the
 * following page. Each entry is a ScoreItemDetailBean whose score is a float and whose support
 * count is an int.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 作品评分列表，end 为下一页的游标
 */
public class ScoreListBean implements Serializable {

    private int end;
    private ArrayList<ScoreItemDetailBean> data;

    public int getEnd() {
        return end;
    }

    public ArrayList<ScoreItemDetailBean> getData() {
        return data;
    }

    public static class ScoreItemDetailBean implements Serializable {

        private int cid;
        private int userid;
        private String nickname;
        private String head;
        /**
         * A float, so fractional scores such as 4.5 survive; ScoreDetailBean keeps score as an
         * int.
         */
        private float score;
        private String content;
        private long add_time;
        private int support;
        private int is_parise;

        public int getCid() {
            return cid;
        }

        public int getUserid() {
            return userid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHead() {
            return head;
        }

        public float getScore() {
            return score;
        }

        public String getContent() {
            return content;
        }

        public long getAdd_time() {
            return add_time;
        }

        public int getSupport() {
            return support;
        }

        /**
         * setSupport and setIs_parise let a caller update the count and flag in place, e.g. after
         * a like support 12 becomes 13 and is_parise becomes 1.
         */
        public void setSupport(int support) {
            this.support = support;
        }

        public int getIs_parise() {
            return is_parise;
        }

        public void setIs_parise(int is_parise) {
            this.is_parise = is_parise;
        }
    }
}
