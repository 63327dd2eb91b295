/*
 * Wraps two independent task lists with different item types. The outer lists can be replaced
 * through setters, while each nested entry is read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务列表：data 为日常任务，extra 为新手任务
 */
public class TaskBead implements Serializable {

    private List<Mydata> data;
    private List<MyExtra> extra;

    /**
     * Returns the stored list reference, so it is null when none was set, and any edit made by the
     * caller changes this bean's list.
     */
    public List<Mydata> getData() {
        return data;
    }

    public void setData(List<Mydata> data) {
        this.data = data;
    }

    public List<MyExtra> getExtra() {
        return extra;
    }

    public void setExtra(List<MyExtra> extra) {
        this.extra = extra;
    }

    /**
     * 日常任务，status 0 为未完成
     */
    public static class Mydata implements Serializable {

        private int id;
        private String title;
        private String description;
        private int status;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Status is a plain int. Only 0 has a stated meaning, and this class distinguishes no
         * other values.
         */
        public int getStatus() {
            return status;
        }
    }

    /**
     * 新手任务
     */
    public static class MyExtra implements Serializable {

        /**
         * Unlike Mydata, a newcomer task carries no status field.
         */
        private int id;
        private String title;
        private String description;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
