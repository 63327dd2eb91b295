package cn.qualelor.cartoon.event;

/**
 * 提交反馈后刷新我的反馈列表
 */
public class RefreshUsesEvent {
}
