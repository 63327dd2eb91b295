package cn.qualelor.cartoon.event;

/**
 * 分享成功后刷新详情页
 */
public class ShareRefreshEvent {
}
