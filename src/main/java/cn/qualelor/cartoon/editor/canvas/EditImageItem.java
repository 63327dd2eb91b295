/*
 * Serializable record of one image layer in an editor draft: a type, the current image path, the
 * original picture path, the page it belongs to, and the template cell points and image matrix as
 * strings. The constructor starts imagePath and thumbPath from the same picture. setDraftFile and
 * setImagePath later replace only imagePath, so thumbPath keeps the first picture unless
 * setThumbPath changes it.
 */
package cn.qualelor.cartoon.editor.canvas;

import java.io.Serializable;

/**
 * 编辑器草稿的一个图片层: 自由页的整张图(type 0)或模板的一个格子(type 1)。
 * imagePath 是图层存下的文件(重开草稿时载入的图), thumbPath 是图层原来的图片,
 * sourcePath 是图层所在的页(草稿按它归档), 另有模板格子的顶点和图片的矩阵
 */
public class EditImageItem implements Serializable {
    private int type;
    private String imagePath;
    private String thumbPath;
    private String points;
    private String matrix;
    /**
     * Backs getSourcePath, setSourcePath and setDraftPath, so whichever setter ran last decides
     * the source path.
     */
    private String draftPath;
    private String draftName;

    public EditImageItem(int type, String picture, String points, String matrix) {
        this.type = type;
        this.imagePath = picture;
        // A null picture leaves imagePath null but thumbPath as an empty string.
        this.thumbPath = picture == null ? "" : picture;
        this.points = points;
        this.matrix = matrix;
    }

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
        return draftPath;
    }

    public void setSourcePath(String sourcePath) {
        this.draftPath = sourcePath;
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

    /** 图层存成的文件, 此后就是这一层的图片 */
    public void setDraftFile(String draftFile) {
        // Writes the same field as setImagePath.
        this.imagePath = draftFile;
    }
}
