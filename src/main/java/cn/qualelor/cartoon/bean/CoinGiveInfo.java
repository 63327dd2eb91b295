/*
 * Wraps a reward list: an int contribute value and the CoinGive records in data.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 打赏记录 {contribute, data:[记录]}
 */
public class CoinGiveInfo implements Serializable {

    private int contribute;
    private List<CoinGive> data;

    public int getContribute() {
        return contribute;
    }

    public List<CoinGive> getData() {
        return data;
    }
}
