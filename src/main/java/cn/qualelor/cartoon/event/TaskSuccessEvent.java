/*
 * Event carrying the server's raw JSON text and a task type. getData/getTaskData and
 * getType/getTaskType are paired aliases that return the same two fields.
 */
package cn.qualelor.cartoon.event;

/**
 * 任务完成：data 为服务器返回的原始 json，type 为任务类型
 */
public class TaskSuccessEvent {

    private String data;
    private int type;

    public TaskSuccessEvent(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getTaskData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public int getTaskType() {
        return type;
    }
}
