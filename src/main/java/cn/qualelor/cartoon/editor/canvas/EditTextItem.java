package cn.qualelor.cartoon.editor.canvas;

import java.io.Serializable;

/**
 * 编辑器草稿的一个文字层, 以所在页的图片和所属草稿归档
 */
public class EditTextItem implements Serializable {
    private String imagePath;
    private String draftPath;
    private String draftName;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setDraftPath(String draftPath) {
        this.draftPath = draftPath;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }
}
