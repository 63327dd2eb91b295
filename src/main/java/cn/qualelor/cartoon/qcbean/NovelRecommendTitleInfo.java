/*
 * Read-only title of a recommendation slot, exposing the slot id and its display name through
 * getters.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 推荐位标题：posid 为推荐位（即推荐接口的 type）
 */
public class NovelRecommendTitleInfo implements Serializable {

    private String posid;
    private String name;

    public String getPosid() {
        return posid;
    }

    public String getName() {
        return name;
    }
}
