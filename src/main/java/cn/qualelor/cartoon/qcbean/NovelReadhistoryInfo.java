package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说浏览历史的服务器应答（数据不读取，本地历史为准）
 */
public class NovelReadhistoryInfo implements Serializable {
}
