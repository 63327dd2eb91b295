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

    public List<MList> getList() {
        return list;
    }

    public static class MList implements Serializable {
    }
}
