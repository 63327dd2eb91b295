/*
 * PhotoView with a code-only constructor and a reset that zooms back out.
 */
package cn.qualelor.cartoon.gesture;

import android.content.Context;

import uk.co.senab.photoview.PhotoView;

/**
 * 可双指缩放的图片, 大图翻页时每页一个
 */
public class ScaleImageView extends PhotoView {

    public ScaleImageView(Context context) {
        super(context);
    }

    /** 回到原始大小 */
    public void reset() {
        // Treats the minimum scale as the original size, which undoes any user zoom.
        setScale(getMinimumScale());
    }
}
