/*
 * Serializable record of one text layer in an editor draft: the text, its color and size, the
 * bubble image with its text area, and the layer's position and width. Content, color, bubble and
 * geometry are fixed at construction. draftPath is read by getImagePath and written by both
 * setImagePath and setDraftPath.
 */
package cn.qualelor.cartoon.editor.canvas;

import java.io.Serializable;

/**
 * 编辑器草稿的一个文字层: 文字、颜色、气泡和在页面上的位置(占页面宽高的比例),
 * 按所在页(draftPath, 也即 imagePath)归档
 */
public class EditTextItem implements Serializable {
    /**
     * Shared by setImagePath and setDraftPath, so the one that ran last decides what getImagePath
     * returns.
     */
    private String draftPath;
    private String draftName;
    private String content;
    private int color;
    private int bubbleRes;
    /** 气泡图里放文字的区域: 左、上、右、下(占图片宽高的比例) */
    private float[] bubbleArea;
    private float x;
    private float y;
    private float width;
    private float textSize;

    public EditTextItem(String content, int color, int bubbleRes, float[] bubbleArea, float x, float y, float width,
                        float textSize) {
        this.content = content;
        this.color = color;
        this.bubbleRes = bubbleRes;
        // The array is kept as passed, not copied, so later writes by the caller show through
        // getBubbleArea.
        this.bubbleArea = bubbleArea;
        this.x = x;
        this.y = y;
        this.width = width;
        this.textSize = textSize;
    }

    public String getImagePath() {
        return draftPath;
    }

    public void setImagePath(String imagePath) {
        this.draftPath = imagePath;
    }

    public void setDraftPath(String draftPath) {
        this.draftPath = draftPath;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    public String getContent() {
        return content;
    }

    public int getColor() {
        return color;
    }

    public int getBubbleRes() {
        return bubbleRes;
    }

    public float[] getBubbleArea() {
        return bubbleArea;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getTextSize() {
        return textSize;
    }
}
