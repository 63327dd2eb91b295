/*
 * Wraps a list of ranking tabs, each pairing a rank_id with its display name; the outer list and
 * each entry are read-only through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 排行榜页的标签 {data:[{rank_id, rank_name}]}
 */
public class RankLabelBean implements Serializable {

    private ArrayList<RankLabel> data;

    public ArrayList<RankLabel> getData() {
        return data;
    }

    public static class RankLabel implements Serializable {
        /**
         * Both the id and the name are strings, so compare ids with equals, not ==.
         */
        private String rank_id;
        private String rank_name;

        public String getRank_id() {
            return rank_id;
        }

        public String getRank_name() {
            return rank_name;
        }
    }
}
