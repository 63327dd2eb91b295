/*
 * Mutable message counters for the plaza split into works, cartoon and story, plus a msg_type code
 * that can be set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 广场消息数目: 社区(works)、漫画(cartoon)、小说(story); msg_type 为消息类别
 */
public class SquareMsgNum implements Serializable {

    /**
     * Each count is an independent int and nothing here sums them, so a total needs works +
     * cartoon + story, e.g. 2 + 0 + 5 = 7.
     */
    private int works;
    private int cartoon;
    private int story;
    private int msg_type;

    public int getWorks() {
        return works;
    }

    public void setWorks(int works) {
        this.works = works;
    }

    public int getCartoon() {
        return cartoon;
    }

    public void setCartoon(int cartoon) {
        this.cartoon = cartoon;
    }

    public int getStory() {
        return story;
    }

    public void setStory(int story) {
        this.story = story;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }
}
