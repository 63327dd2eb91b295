/*
 * Keeps one page image of a chapter with every field as text. Only the image path can be read
 * back, through getPath; every other field is write-only through its setter. Numbers such as page,
 * width, height and the sizes stay strings, so any code that reads them must parse them and handle
 * empty or non-numeric text.
 */
package cn.qualelor.cartoon.api2;

/**
 * 素材: 漫画某一章的一页图片, 各字段按接口原样保存为文本
 */
public class MaterialItem {

    private String id;
    private String carId;
    private String page;
    private String image;
    private String width;
    private String height;
    private String size;
    private String time;
    private String filename;
    private String nSize;
    private String lSize;
    private String status;
    private String isBody;

    /** 图片相对素材地址前缀的路径 */
    public String getPath() {
        // The path is the image field exactly as set, with no prefix joined, so callers add the
        // material address prefix themselves.
        return image;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setNSize(String nSize) {
        this.nSize = nSize;
    }

    public void setLSize(String lSize) {
        this.lSize = lSize;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIsBody(String isBody) {
        this.isBody = isBody;
    }
}
