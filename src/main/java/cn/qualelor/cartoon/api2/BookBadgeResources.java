/*
 * Maps the numeric id returned by getId() onto local drawable or mipmap resource ids for a book's
 * gender icon and its category, type and tag badges. It also stores separate category and
 * serial-status numbers. Each badge getter refills its own lookup map with the same fixed pairs on
 * every call, then looks up getId(), so repeated calls return the same result. An id with no entry
 * yields 0 instead of a resource. The badge getters read getId(), not the category field.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 从服务器对应的数字映射到本地资源
 * */
public class BookBadgeResources extends BaseResourceMapper {

    protected int category; // 书籍分类

    /**
     * A status of 0 counts as "no status" for hasStatus; any other value, negative included,
     * counts as set.
     */
    protected int status = 0; // 连载状态

    /**
     * The four lookup maps are empty until their getter first runs. After that, each call puts the
     * same keys again, so the maps never grow past their fixed pairs.
     */
    private Map<Integer, Integer> categoryBgMap = new HashMap<>();
    private Map<String, Integer> genderIconMap = new HashMap<>();
    private Map<Integer, Integer> typeBgMap = new HashMap<>();
    private Map<Integer, Integer> tagBgMap = new HashMap<>();

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {

        return status;
    }

    public boolean hasStatus() {
        return status != 0;
    }

    /**
     * The id first becomes a gender string, then that string becomes an icon. For example, id 3
     * gives 女 and then R.mipmap.women_icon. Ids 9 and 10, and any id not listed, keep the initial
     * empty value and return 0.
     */
    public int getGenderIcon() {
        genderIconMap.put("男", R.mipmap.man_icon);
        genderIconMap.put("女", R.mipmap.women_icon);
        genderIconMap.put("", 0);

        String genderValue = "";
        switch (getId()) {
            case 1:
                genderValue = "男";
                break;
            case 2:
                genderValue = "女";
                break;
            case 3:
                genderValue = "女";
                break;
            case 4:
                genderValue = "男";
                break;
            case 5:
                genderValue = "女";
                break;
            case 6:
                genderValue = "男";
                break;
            case 7:
                genderValue = "女";
                break;
            case 8:
                genderValue = "男";
                break;
            case 9:
                genderValue = "";
                break;
            case 10:
                genderValue = "";
                break;
        }

        // Every value genderValue can take is a key put above, so this lookup always finds an
        // entry and never unboxes null.
        return genderIconMap.get(genderValue);
    }

    /**
     * Category ids 1 to 9 each map to one background; for example, id 2 gives bg_tianrandai.
     */
    public int getCategoryBg() {
        categoryBgMap.put(1, R.drawable.bg_aojiao);
        categoryBgMap.put(5, R.drawable.bg_bendan);
        categoryBgMap.put(8, R.drawable.bg_dushe);
        categoryBgMap.put(3, R.drawable.bg_fuhei);
        categoryBgMap.put(7, R.drawable.bg_gongkou);
        categoryBgMap.put(6, R.drawable.bg_luchi);
        categoryBgMap.put(4, R.drawable.bg_sanwu);
        categoryBgMap.put(9, R.drawable.bg_yuanqi);
        categoryBgMap.put(2, R.drawable.bg_tianrandai);
        int bgId = 0;
        try {
            // For an id with no entry, such as 10, get returns null and unboxing it throws
            // NullPointerException. The empty catch swallows that exception, so bgId stays 0.
            bgId = categoryBgMap.get(getId());
        } catch (Exception e) {

        }

        return bgId;
    }

    /**
     * Type ids 1 to 21 are all mapped. Id 22 or 0 finds no entry, and the catch below leaves the
     * result at 0.
     */
    public int getTypeBg() {
        typeBgMap.put(1, R.drawable.bg_shaonv);
        typeBgMap.put(2, R.drawable.bg_shaonian1);
        typeBgMap.put(3, R.drawable.bg_danmei);
        typeBgMap.put(4, R.drawable.bg_gaoxiao);
        typeBgMap.put(5, R.drawable.bg_mohuan);
        typeBgMap.put(6, R.drawable.bg_shenhuo);
        typeBgMap.put(7, R.drawable.bg_dongzuo);
        typeBgMap.put(8, R.drawable.bg_kehuan);
        typeBgMap.put(9, R.drawable.bg_xuanyi);
        typeBgMap.put(10, R.drawable.bg_kongbu);
        typeBgMap.put(11, R.drawable.bg_xiaoyuan);
        typeBgMap.put(12, R.drawable.bg_xuanhuan);
        typeBgMap.put(13, R.drawable.bg_lianai);
        typeBgMap.put(14, R.drawable.bg_dushi);
        typeBgMap.put(15, R.drawable.bg_baihe);
        typeBgMap.put(16, R.drawable.bg_gufen);
        typeBgMap.put(17, R.drawable.bg_rexue);
        typeBgMap.put(18, R.drawable.bg_lizhi);
        typeBgMap.put(19, R.drawable.bg_jinji);
        typeBgMap.put(20, R.drawable.bg_tongren1);
        typeBgMap.put(21, R.drawable.bg_wanjie);
        int bgId = 0;
        try {
            bgId = typeBgMap.get(getId());
        } catch (Exception e) {

        }

        return bgId;
    }

    /**
     * Tag ids 1 to 8 are mapped; any other id returns 0 the same way as getCategoryBg.
     */
    public int getTagBg() {
        tagBgMap.put(2, R.drawable.bg_cos);
        tagBgMap.put(6, R.drawable.bg_xiaosuo);
        tagBgMap.put(1, R.drawable.bg_youxi);
        tagBgMap.put(4, R.drawable.bg_dongman);
        tagBgMap.put(5, R.drawable.bg_tongren);
        tagBgMap.put(7, R.drawable.bg_zhaiwu);
        tagBgMap.put(8, R.drawable.bg_shouban);
        tagBgMap.put(3, R.drawable.bg_huihua);
        int bgId = 0;
        try {
            bgId = tagBgMap.get(getId());
        } catch (Exception e) {

        }

        return bgId;
    }
}
