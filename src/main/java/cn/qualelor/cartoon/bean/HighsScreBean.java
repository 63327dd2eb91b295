/*
 * Holds one page of a work list: the main works in data, a second work list in area_data, the area
 * labels, and end for paging. AreaLable describes one label with its id, name and count.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 书单一页 {end, data:[作品], area_data:[作品], area_lable:[栏目标签]}; end 为下一页的 start, 0 为没有更多
 */
public class HighsScreBean implements Serializable {

    private int end;
    private List<CartoonBookDetailInfo> data;
    private List<CartoonBookDetailInfo> area_data;
    private List<AreaLable> area_lable;

    public int getEnd() {
        return end;
    }

    public List<CartoonBookDetailInfo> getData() {
        return data;
    }

    public List<CartoonBookDetailInfo> getArea_data() {
        return area_data;
    }

    public List<AreaLable> getArea_lable() {
        return area_lable;
    }

    /** 栏目标签: 名称、书的数量和 id */
    public static class AreaLable implements Serializable {
        /**
         * label_id and lab_num are strings, so numeric use needs parsing, for example with
         * Integer.parseInt, which throws on blank or non-numeric text.
         */
        private String label_id;
        private String labelname;
        private String lab_num;

        public String getLabel_id() {
            return label_id;
        }

        public String getLabelname() {
            return labelname;
        }

        public String getLab_num() {
            return lab_num;
        }
    }
}
