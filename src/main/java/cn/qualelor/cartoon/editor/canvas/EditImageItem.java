package cn.qualelor.cartoon.editor.canvas;

import java.io.Serializable;

/**
 * 编辑器草稿的一个图片层: 图片文件、模板多边形的点和矩阵, 以及所属草稿
 */
public class EditImageItem implements Serializable {
    private int type;
    private String imagePath;
    private String sourcePath;
    private String thumbPath;
    private String points;
    private String matrix;
    private String draftPath;
    private String draftName;
    private String draftFile;

    public int getType() {
        return type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getPoints() {
        return points;
    }

    public String getMatrix() {
        return matrix;
    }

    public void setDraftPath(String draftPath) {
        this.draftPath = draftPath;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    public void setDraftFile(String draftFile) {
        this.draftFile = draftFile;
    }
}
