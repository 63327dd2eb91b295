/*
 * Bundles what a work detail screen reads in one read-only object: the work itself as
 * SquareNewstInfo, a ServerList entry, pictures, praises and tags, plus int state fields for the
 * current user.
 */
package cn.qualelor.cartoon.bean;

import java.util.ArrayList;

/**
 * 作品详情: 作品、图片、点赞的人、标签, 以及当前用户是否点赞/收藏/贴过标签
 */
public class SquareDetialInfo {

    private String theme;
    private SquareNewstInfo work_info;
    private ServerList src_server_list;
    private ArrayList<WorkPic> work_pic;
    private ArrayList<WorkPraise> work_praise;
    private ArrayList<WorkTag> work_tag;
    /** 未收藏为 0, 否则为收藏记录的编号 */
    private int collected;
    /**
     * praised and taged are ints with no boolean accessor, so callers test their values
     * themselves.
     */
    private int praised;
    private int taged;
    /** 当前用户贴过的标签 */
    private int taghit;

    public String getTheme() {
        return theme;
    }

    public SquareNewstInfo getWork_info() {
        return work_info;
    }

    public ServerList getSrc_server_list() {
        return src_server_list;
    }

    public ArrayList<WorkPic> getWork_pic() {
        return work_pic;
    }

    public ArrayList<WorkPraise> getWork_praise() {
        return work_praise;
    }

    public ArrayList<WorkTag> getWork_tag() {
        return work_tag;
    }

    public int getCollected() {
        return collected;
    }

    public int getPraised() {
        return praised;
    }

    public int getTaged() {
        return taged;
    }

    public int getTaghit() {
        return taghit;
    }
}
