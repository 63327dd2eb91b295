/*
 * Holds lock_type codes with their aliases, ad slot and emoticon type codes, intent extra keys,
 * and mutable static fields that several pages read and write to pass data and flags without
 * intents. The static fields live as long as the process, so they return to their defaults after a
 * restart.
 */
package cn.qualelor.cartoon.util2;

import cn.qualelor.cartoon.qcbean.ChapterInfo;

import java.util.ArrayList;

/**
 * 章节锁定类型（章节/作品的 lock_type）和几个页面之间共用的静态状态。
 *
 * lock_type：0 免费；1 锁定，需付费或等待解锁进度（unlock_schedule）；2 限时免费；
 * 3 已购买/已解锁；4 锁定，只能购买。作品的 lock_type 为 2 时整本限免。
 */
public class LockType {

    /**
     * Aliases share one value, so a comparison against any of them matches the same lock_type; two
     * aliases of one value can't be separate case labels in one switch, since duplicate labels
     * don't compile.
     */
    public static final int FREE = 0;
    public static final int NO_LOCK = FREE;
    public static final int NONE = FREE;

    /**
     * All six names below are 1.
     */
    public static final int LOCKED = 1;
    public static final int SCHEDULE = LOCKED;
    public static final int PROGRESS = LOCKED;
    public static final int PROGRESS_LOCK = LOCKED;
    public static final int LOCK = LOCKED;
    public static final int NEED_UNLOCK = LOCKED;

    public static final int LIMITED_FREE = 2;
    /** 作品整本限免时用户的权限 */
    public static final int PAID = LIMITED_FREE;

    /**
     * All four names below are 3.
     */
    public static final int UNLOCKED = 3;
    public static final int UNLOCK = UNLOCKED;
    public static final int PURCHASED = UNLOCKED;
    public static final int BOUGHT = UNLOCKED;

    /**
     * All five names below are 4.
     */
    public static final int PAID_LOCK = 4;
    public static final int VIP = PAID_LOCK;
    public static final int LOCK_ALT = PAID_LOCK;
    public static final int TIME_LOCKED = PAID_LOCK;
    public static final int NEED_BUY = PAID_LOCK;

    /** 广告位（ad_chart 的 type_map） */
    public static final int CARTOON_DETAIL_AD = 1;
    public static final int READ_FINISH_AD = 2;

    /** 表情键盘点击：文字表情 / 图片表情 */
    public static final int EMOTICON_TYPE = 1;
    /**
     * IMAGE_CLICK has the same value 2.
     */
    public static final int IMAGE = 2;
    public static final int IMAGE_CLICK = IMAGE;

    /** 启动页跳转主页时带的 extra */
    public static final String KEY_JUMP_TYPE = "jump_type";
    public static final String KEY_JUMP_VALUE = "jump_value";

    /** 打开小说阅读页前放好的章节列表 */
    public static ArrayList<ChapterInfo> chapters;
    /**
     * A raw ArrayList with no element type, kept apart from chapters.
     */
    public static ArrayList chapterList;

    /**
     * Starts false; every page in the process shares it.
     */
    public static boolean needRefresh;
    /** 关注页回到前台时重新加载关注状态 */
    public static boolean needReload = true;
    public static boolean updated;
    public static boolean startFlag;
    /** 广场当前的标签页 */
    public static int plazaTab;

    /** 各广告位每天的展示次数上限，启动时由服务器下发 */
    public static int splashScreenTimes;
    /**
     * Each count stays 0 until set from the server reply.
     */
    public static int bannerTimes;
    public static int subjectTimes;
    public static int caricatureContentTimes;
    public static int caricatureBottomTimes;
    public static int stripCaricatureBottomTimes;
}
