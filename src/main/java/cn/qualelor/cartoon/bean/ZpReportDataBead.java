/*
 * Read-only page of circle reports: an end marker and a list of report items, which is null if
 * none was set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 圈子举报列表 {end, data}
 */
public class ZpReportDataBead implements Serializable {

    private int end;
    private List<ZpReportListBead> data;

    public int getEnd() {
        return end;
    }

    public List<ZpReportListBead> getData() {
        return data;
    }

}
