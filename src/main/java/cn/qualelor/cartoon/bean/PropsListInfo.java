/*
 * Holds a props list together with a time value, both exposed read-only through getters.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.PropsInfo;

import java.util.List;

/**
 * 背包里的道具列表与服务器时间
 */
public class PropsListInfo {
    private long time;
    private List<PropsInfo> data;

    public long getTime() {
        return time;
    }

    public List<PropsInfo> getData() {
        return data;
    }
}
