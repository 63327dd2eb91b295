/*
 * Holds one page of circle search results: a cdn string, an end marker and a list of item beans,
 * each describing one circle. The outer fields are read-only. The only value that can change after
 * loading is each item's join flag, which is updated in place through setCircle_is_join.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 圈子搜索结果 {cdn, end, data:[圈子]}
 */
public class SquareSearchResultBean implements Serializable {

    private String cdn;
    private int end;
    private ArrayList<SquareSearchResultItemBean> data;

    public String getCdn() {
        return cdn;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Returns the stored list itself, not a copy, and null if no data was set.
     */
    public ArrayList<SquareSearchResultItemBean> getData() {
        return data;
    }

    public static class SquareSearchResultItemBean implements Serializable {

        private int id;
        private String name;
        private String head;
        private String introduction;
        private int member_num;
        private int article_num;
        private int circle_is_join;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getHead() {
            return head;
        }

        public String getIntroduction() {
            return introduction;
        }

        public int getMember_num() {
            return member_num;
        }

        public int getArticle_num() {
            return article_num;
        }

        public int getCircle_is_join() {
            return circle_is_join;
        }

        /**
         * Lets a caller update the join state of an already loaded item without reloading the
         * whole list.
         */
        public void setCircle_is_join(int circle_is_join) {
            this.circle_is_join = circle_is_join;
        }
    }
}
