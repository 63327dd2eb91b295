/*
 * Volume grouping built locally: the constructor fixes sid and name, and chapters are appended
 * through the list returned by getChapterlist.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一卷及其章节；select 为下载选择状态
 */
public class VolumeInfo implements Serializable {

    private int sid;
    private String sname;
    /**
     * Created empty and returned directly, so callers fill it in place and it is never null.
     */
    private List<ChapterInfo> chapterlist = new ArrayList<ChapterInfo>();
    /**
     * The download screen recomputes this as true when the volume has chapters and none of them is
     * unselected.
     */
    private boolean select;

    public VolumeInfo(int sid, String sname) {
        this.sid = sid;
        this.sname = sname;
    }

    public int getSid() {
        return sid;
    }

    public String getSname() {
        return sname;
    }

    public List<ChapterInfo> getChapterlist() {
        return chapterlist;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
