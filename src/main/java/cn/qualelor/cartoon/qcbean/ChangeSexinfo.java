package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 修改性别接口返回的数据
 */
public class ChangeSexinfo implements Serializable {
}
