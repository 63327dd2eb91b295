/*
 * Event carrying only the list position of a removed post image, fixed at construction.
 */
package cn.qualelor.cartoon.event;

/**
 * 发帖图片被移除，携带被移除的位置
 */
public class CircleEventMessage {

    private int position;

    public CircleEventMessage(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
