/*
 * result is a final list created empty and returned by reference, so callers add bills through
 * getResult. times is set separately through setTimes.
 */
package cn.qualelor.cartoon.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单按年分组: 这一组第一条账单的时间(秒)与这一年的账单
 */
public class BillYear {
    private long times;
    private final List<Bill> result = new ArrayList<Bill>();

    public long getTimes() {
        return times;
    }

    public void setTimes(long times) {
        this.times = times;
    }

    public List<Bill> getResult() {
        return result;
    }
}
