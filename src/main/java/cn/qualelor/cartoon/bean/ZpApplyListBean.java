/*
 * Read-only page of join requests: an end marker plus a list of DataList entries. Each entry holds
 * a request id, nickname, avatar and message text.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 加入圈子的申请列表 {end, data}
 */
public class ZpApplyListBean implements Serializable {

    private int end;
    private List<DataList> data;

    public int getEnd() {
        return end;
    }

    /**
     * Returns the stored list itself, which is null when no data was set.
     */
    public List<DataList> getData() {
        return data;
    }


    /**
     * 一条申请
     */
    public static class DataList implements Serializable {

        private int id;
        private String nickname;
        private String headpic;
        private String content;

        public int getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadpic() {
            return headpic;
        }

        public String getContent() {
            return content;
        }

    }
}
