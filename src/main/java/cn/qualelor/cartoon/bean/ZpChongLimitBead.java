/*
 * Read-only list of time-limited coin grants together with a curtime value. curtime and every
 * endtime are held as long.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 充值限额记录 {curtime, list}
 */
public class ZpChongLimitBead implements Serializable {

    private long curtime;
    private List<MList> list;

    public long getCurtime() {
        return curtime;
    }

    /**
     * Returns the stored list, which is null when none was set.
     */
    public List<MList> getList() {
        return list;
    }

    /** 一笔限时书币: 来源说明、书币数与过期时间(秒) */
    public static class MList implements Serializable {
        private String title;
        private int coin;
        private long endtime;

        public String getTitle() {
            return title;
        }

        public int getCoin() {
            return coin;
        }

        public long getEndtime() {
            return endtime;
        }
    }
}
