/*
 * Read-only page of bills: end is returned exactly as received, and datas is null until something
 * fills it.
 */
package cn.qualelor.cartoon.bean;

import java.util.List;

/**
 * 一页账单 {end: 下一页起点, datas: [账单]}
 */
public class BillListData {
    private int end;
    private List<Bill> datas;

    public int getEnd() {
        return end;
    }

    public List<Bill> getDatas() {
        return datas;
    }
}
