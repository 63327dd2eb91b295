/*
 * Ranking list response holding src_host and a list of MainRankInfo entries, read through getters.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 排行榜单列表 {src_host, data}
 */
public class MainRank implements Serializable {

    private String src_host;
    private ArrayList<MainRankInfo> data;

    public String getSrc_host() {
        return src_host;
    }

    public ArrayList<MainRankInfo> getData() {
        return data;
    }
}
