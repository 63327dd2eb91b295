package cn.qualelor.cartoon.util2;

/**
 * 常量
 */
public class Constant {

    /**
     * 我的页面打开任务页的请求码
     */
    public static final int TASK_REQUESTCODE = 20;
}
