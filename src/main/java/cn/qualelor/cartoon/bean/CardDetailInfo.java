/*
 * Wraps one CardInfo under the key work_info; it is read-only and null until filled.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 帖子详情 {work_info}
 */
public class CardDetailInfo implements Serializable {

    private CardInfo work_info;

    public CardInfo getWork_info() {
        return work_info;
    }

}
