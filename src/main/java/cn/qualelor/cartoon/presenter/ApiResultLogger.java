package cn.qualelor.cartoon.presenter;

/**
 * 接口返回结果的日志标签
 */
public class ApiResultLogger {
}
