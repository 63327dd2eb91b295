/*
 * One page of strip comics, with the end cursor for the next request and a cdn string delivered
 * with the items.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 条漫列表一页 {end, cdn, data:[条漫]}
 */
public class StripManObj implements Serializable {

    private int end;
    private String cdn;
    private List<StripManInfo> data;

    public int getEnd() {
        return end;
    }

    public String getCdn() {
        return cdn;
    }

    public List<StripManInfo> getData() {
        return data;
    }
}
