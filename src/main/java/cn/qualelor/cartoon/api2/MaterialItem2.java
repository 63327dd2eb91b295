/*
 * Read-only record of one comic offering material, with no setters or constructor. Its private
 * fields can therefore be filled only by reflection or deserialization. SearchMaterialItem extends
 * it without changes.
 */
package cn.qualelor.cartoon.api2;

/**
 * 可取素材的一本漫画: 书号、书名、作者、封面(完整地址)、章节数
 */
public class MaterialItem2 {

    private int bookid;
    private String title;
    private String author;
    private String thumb;
    private int chapter_num;

    public int getBookid() {
        return bookid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumb() {
        return thumb;
    }

    public int getChapter_num() {
        return chapter_num;
    }
}
