package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 移出书架的结果
 */
public class NovelDeleteCollect implements Serializable {
}
