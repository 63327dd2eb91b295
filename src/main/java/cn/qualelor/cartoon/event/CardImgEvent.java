/*
 * Event carrying the list of LocalMedia the picker returned. getImages and getImgList both hand
 * back that same list, not a copy.
 */
package cn.qualelor.cartoon.event;

import java.util.ArrayList;
import me.nereo.multi_image_selector.bean.LocalMedia;

/**
 * 图片选择器选好的图片
 */
public class CardImgEvent {

    private ArrayList<LocalMedia> images;

    public CardImgEvent(ArrayList<LocalMedia> images) {
        this.images = images;
    }

    public ArrayList<LocalMedia> getImages() {
        return images;
    }

    public ArrayList<LocalMedia> getImgList() {
        return images;
    }
}
