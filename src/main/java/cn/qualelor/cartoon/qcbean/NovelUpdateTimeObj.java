/*
 * Wrapper whose getData hands back the list of per-book update times held in its single field.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 书架更新时间列表 {data:[更新时间]}
 */
public class NovelUpdateTimeObj implements Serializable {

    private List<NovelUpdateTimeInfo> data;

    public List<NovelUpdateTimeInfo> getData() {
        return data;
    }
}
