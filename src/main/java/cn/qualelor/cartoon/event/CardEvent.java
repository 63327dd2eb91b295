/*
 * Event carrying one SquareCardEventInfo; getCardInfo and getInfo return the same object.
 */
package cn.qualelor.cartoon.event;

import cn.qualelor.cartoon.bean.SquareCardEventInfo;

/**
 * 帖子点赞/评论数变化的通知
 */
public class CardEvent {

    private SquareCardEventInfo info;

    public CardEvent(SquareCardEventInfo info) {
        this.info = info;
    }

    public SquareCardEventInfo getCardInfo() {
        return info;
    }

    public SquareCardEventInfo getInfo() {
        return info;
    }
}
