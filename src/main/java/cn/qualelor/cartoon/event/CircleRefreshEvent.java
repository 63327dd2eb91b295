/*
 * Event asking a circle to refresh. The no-argument constructor leaves data false and type 0, so
 * it never signals the type 2 announcement case.
 */
package cn.qualelor.cartoon.event;

/**
 * 圈子需要刷新：发帖后刷新当前帖子列表；type 2 为公告变化，重新加载圈子详情
 */
public class CircleRefreshEvent {

    private boolean data;
    private int type;

    public CircleRefreshEvent() {
    }

    public CircleRefreshEvent(boolean data, int type) {
        this.data = data;
        this.type = type;
    }

    public boolean getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
