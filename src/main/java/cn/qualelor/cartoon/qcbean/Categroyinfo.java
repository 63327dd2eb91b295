/*
 * Category label with an id, a name and a relative picture path, all three read through getters
 * only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说分类标签；pic_url 接在 src_host 后面
 */
public class Categroyinfo implements Serializable {

    private int label_id;
    private String labelname;
    private String pic_url;

    public int getLabel_id() {
        return label_id;
    }

    public String getLabelname() {
        return labelname;
    }

    public String getPic_url() {
        return pic_url;
    }
}
