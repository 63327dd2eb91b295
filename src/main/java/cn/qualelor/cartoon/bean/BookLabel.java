/*
 * Maps the response keys label_id and labelname onto mLabelId and mLabelName through Gson's
 * SerializedName. Each value is exposed through two getter names.
 */
package cn.qualelor.cartoon.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * 作品标签 {label_id, labelname}
 */
public class BookLabel implements Serializable {

    @SerializedName("label_id")
    public int mLabelId;
    @SerializedName("labelname")
    public String mLabelName;

    public int getmLabelId() {
        return mLabelId;
    }

    public int getLabel_id() {
        return mLabelId;
    }

    public String getmLabelName() {
        return mLabelName;
    }

    public String getLabelname() {
        return mLabelName;
    }
}
