/*
 * Holds one recommendation area: an int type_var, an area title and a list of works. Each work
 * carries ids, names, thumbnail, author, labels, scores and several int flags. Only type_var can
 * change after loading, through its setter. The nested works and labels are read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 首页推荐区 {area_title, area_data:[作品]}
 */
public class ZpMainRecommenWorksBean implements Serializable {

    private int type_var;
    private String area_title;
    private List<MyAreaData> area_data;

    public int getType_var() {
        return type_var;
    }

    public void setType_var(int type_var) {
        this.type_var = type_var;
    }

    public String getArea_title() {
        return area_title;
    }

    public List<MyAreaData> getArea_data() {
        return area_data;
    }

    public static class MyAreaData implements Serializable {

        private int bookid;
        private String title;
        private String thumb;
        private String author;
        private List<MyLabel> label;
        private String tag_name;
        /**
         * average_score and grade_num are Strings, so numeric use needs parsing, and null means no
         * value was set.
         */
        private String average_score;
        private String grade_num;
        private int gx_type;
        private int is_new_works;
        private int view_type;
        private String extention;

        public int getBookid() {
            return bookid;
        }

        public String getTitle() {
            return title;
        }

        public String getThumb() {
            return thumb;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * Returns the stored list, which is null when none was set.
         */
        public List<MyLabel> getLabel() {
            return label;
        }

        public String getTag_name() {
            return tag_name;
        }

        public String getAverage_score() {
            return average_score;
        }

        public String getGrade_num() {
            return grade_num;
        }

        public int getGx_type() {
            return gx_type;
        }

        public int getIs_new_works() {
            return is_new_works;
        }

        public int getView_type() {
            return view_type;
        }

        public String getExtention() {
            return extention;
        }
    }

    /**
     * Wraps a single labelname. MyAreaData's label list holds these objects, not bare strings.
     */
    public static class MyLabel implements Serializable {

        private String labelname;

        public String getLabelname() {
            return labelname;
        }
    }
}
