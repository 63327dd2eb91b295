/*
 * Holds one speech bubble: its image resource, the four corners of the text region as fractions of
 * the image size, a scale factor and a selection flag. getTextArea folds the four corners into one
 * bounding rectangle.
 */
package cn.qualelor.cartoon.editor.canvas;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * 对话气泡: 气泡图片, 图片里放文字的区域(四个角, 占图片宽高的比例)和气泡相对文字的缩放
 */
public class Bubble {

    private int resId;
    private PointF topLeft;
    private PointF topRight;
    private PointF bottomRight;
    private PointF bottomLeft;
    /**
     * Starts at 1 until setScale is called.
     */
    private float scale = 1f;
    private boolean selected;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    /** 气泡条上显示的图标 */
    public int getIconRes() {
        // The bar icon is the bubble image itself, so getIconRes and getResId return the same
        // value.
        return resId;
    }

    public void setTopLeft(PointF topLeft) {
        this.topLeft = topLeft;
    }

    public void setTopRight(PointF topRight) {
        this.topRight = topRight;
    }

    public void setBottomRight(PointF bottomRight) {
        this.bottomRight = bottomRight;
    }

    public void setBottomLeft(PointF bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    /** 放文字的区域, 以图片宽高的比例表示 */
    public RectF getTextArea() {
        // Takes the outermost edge on each side, so a slightly skewed quad still fits. For
        // example, topLeft.x 0.1 and bottomLeft.x 0.15 give a left edge of 0.1. All four corners
        // must be set first, or this throws a NullPointerException.
        return new RectF(Math.min(topLeft.x, bottomLeft.x), Math.min(topLeft.y, topRight.y),
                Math.max(topRight.x, bottomRight.x), Math.max(bottomLeft.y, bottomRight.y));
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
