/*
 * Event describing a removed post: a list position, a post id, a flag telling which of the two
 * identifies it, and a flag asking for a full reload. All four fields are set only in the
 * constructor.
 */
package cn.qualelor.cartoon.event;

/**
 * 帖子被删除：按列表位置或按帖子id移除，refreshAll 要求圈子重新加载
 */
public class CardRefreshEvent {

    private int position;
    private int workId;
    private boolean refreshAll;
    /**
     * True means workId identifies the removed post; false means position does.
     */
    private boolean deleteById;

    public CardRefreshEvent(int position, int workId, boolean refreshAll, boolean deleteById) {
        this.position = position;
        this.workId = workId;
        this.refreshAll = refreshAll;
        this.deleteById = deleteById;
    }

    public int getPosition() {
        return position;
    }

    public int getWorkId() {
        return workId;
    }

    public boolean isDeleteById() {
        return deleteById;
    }

    public boolean shouldRefreshAll() {
        return refreshAll;
    }
}
