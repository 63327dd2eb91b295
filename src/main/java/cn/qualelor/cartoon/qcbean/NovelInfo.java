/*
 * Wraps the novel detail payload with a flag, read through getCollect, telling whether the user
 * has collected it.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说详情接口的 data：{data: 详情, collect: 是否已收藏}
 */
public class NovelInfo implements Serializable {

    public NovelDetailInfo data;
    private boolean collect;

    public boolean getCollect() {
        return collect;
    }
}
