/*
 * Holds a circle contribution ranking: an end value, the caller's own entry in self_rank and every
 * ranked entry in all_rank, each entry a ContributeItemBean.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 圈子贡献榜 {end, self_rank, all_rank}
 */
public class ContributeBean implements Serializable {

    private int end;
    private ContributeItemBean self_rank;
    private ArrayList<ContributeItemBean> all_rank;

    public int getEnd() {
        return end;
    }

    public ContributeItemBean getSelf_rank() {
        return self_rank;
    }

    public ArrayList<ContributeItemBean> getAll_rank() {
        return all_rank;
    }

}
