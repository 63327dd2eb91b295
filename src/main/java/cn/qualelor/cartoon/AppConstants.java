/*
 * Central place for storage paths, all built once from the external storage root, plus preference
 * access, a few activity helpers and analytics shortcuts. Every path is computed during static
 * initialization, so it reflects the storage root at class-load time. downRootPath and booksPath
 * are the only non-final fields and can be reassigned at runtime. Preferences come from two
 * stores: the default SharedPreferences, and a PrefManager singleton that keeps a Properties file
 * in the app's private config directory. ensureInit creates only the cache, temp and save
 * directories.
 */
package cn.qualelor.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用的存储目录、偏好设置与几个统计小工具。
 * 文件都放在外部存储的 ksPhone 目录下（下载根目录可在设置里改成其他存储卡）。
 */
public class AppConstants {

    /** 外部存储根目录 */
    private static final String STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * With the separator appended, SDCARD_PATH and its aliases end in a slash, while ROOT_DIR and
     * the DEFAULT_* values have none; for example, they are "<root>/" and "<root>" respectively.
     */
    public static final String SDCARD_PATH = STORAGE + File.separator;
    public static final String ROOT_DIR = STORAGE;
    public static final String BASE_DIR = SDCARD_PATH;
    /** 保存图片的目录前缀，后面接相册名 */
    public static final String APP_NAME = SDCARD_PATH;
    public static final String DOWNLOAD_DIR = SDCARD_PATH;

    /** 下载根目录的默认值（偏好 down_path） */
    public static final String DEFAULT_SAVE_PATH = STORAGE;
    public static final String DEFAULT_DOWN_PATH = STORAGE;
    public static final String DEFAULT_DOWNLOAD_PATH = STORAGE;
    /**
     * Mutable, unlike the constants around it: it starts equal to DEFAULT_DOWN_PATH, but any later
     * assignment changes it for every reader in the process.
     */
    public static String downRootPath = STORAGE;
    public static String booksPath = STORAGE + "/ksPhone/books/";

    /**
     * Ends in a slash, so subdirectory names are appended directly; for example, CACHE_DIR becomes
     * "<root>/ksPhone/cache".
     */
    private static final String APP_DIR = STORAGE + "/ksPhone/";

    /** 本地漫画图片的查找目录 */
    public static final String IMAGE_SAVE_PATH = APP_DIR;
    public static final String LOCAL_IMAGE_DIR = APP_DIR;

    /**
     * Some directories here end in a slash (TEMP_DIR, PHOTO_DIR, CAMERA_DIR, SPLASH_DIR) and some
     * do not (CACHE_DIR, SAVE_DIR, DOWNLOAD_PATH). Only the second group needs a separator added
     * before a file name.
     */
    public static final String CACHE_DIR = APP_DIR + "cache";
    public static final String cacheDirPath = CACHE_DIR;
    public static final String TEMP_DIR = APP_DIR + "temp/";
    public static final String tempDirPath = TEMP_DIR;
    public static final String SAVE_DIR = APP_DIR + "save";
    public static final String IMAGE_SAVE_DIR = SAVE_DIR;
    public static final String PHOTO_DIR = APP_DIR + "photo/";
    public static final String CAMERA_DIR = APP_DIR + "camera/";
    public static final String SPLASH_DIR = APP_DIR + "splash/";
    public static final String SPLASH_IMAGE_DIR = SPLASH_DIR;
    /** 安装包下载目录 */
    public static final String DOWNLOAD_PATH = APP_DIR + "download";
    /** 作品图片在图片服务器上的目录 */
    public static final String IMAGE_DIR = "images/";

    /** 漫画章节数据缓存：目录 + bookId/chapterId */
    public static final String CHAPTER_CACHE_PATH = APP_DIR + "chapter/";
    public static final String CHAPTER_DATA_PATH = CHAPTER_CACHE_PATH;

    /** 小说章节：未收藏的放缓存目录，收藏/购买的放书籍目录，后面接 bookId */
    public static final String BOOK_CACHE_DIR = APP_DIR + "novel/cache/";
    public static final String TEMP_BOOK_DIR = BOOK_CACHE_DIR;
    public static final String CACHE_BOOK_DIR = BOOK_CACHE_DIR;
    public static final String CACHE_CHAPTER_DIR = BOOK_CACHE_DIR;
    public static final String BOOK_DOWNLOAD_DIR = APP_DIR + "novel/books/";
    public static final String BOOK_DIR = BOOK_DOWNLOAD_DIR;
    public static final String COLLECT_BOOK_DIR = BOOK_DOWNLOAD_DIR;
    public static final String COLLECT_CHAPTER_DIR = BOOK_DOWNLOAD_DIR;

    /**
     * Created on first use by getPrefManager and shared for the rest of the process; that method's
     * class lock guards it.
     */
    private static PrefManager prefManager;

    /**
     * The two methods below are aliases that return the same default preferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return getPreferences(context);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return getPreferences(context);
    }

    /**
     * getDir creates the private "config" directory if it is missing. Only the first caller's
     * context is used to locate the file; contexts passed later are ignored.
     */
    public static synchronized PrefManager getPrefManager(Context context) {
        if (prefManager == null) {
            prefManager = new PrefManager(new File(context.getDir("config", Context.MODE_PRIVATE), "config"));
        }
        return prefManager;
    }

    /** 建好应用的存储目录 */
    public static void ensureInit(Context context) {
        new File(CACHE_DIR).mkdirs();
        new File(TEMP_DIR).mkdirs();
        new File(SAVE_DIR).mkdirs();
    }

    public static void addActivity(Activity activity) {
        ActivityStack.getInstance().addActivity(activity);
    }

    /** 透明状态栏下让内容避开状态栏 */
    public static void setupStatusBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of the content frame is the view installed by setContentView. If this
        // runs before the layout is set, the child is null and nothing happens.
        View root = content != null ? content.getChildAt(0) : null;
        if (root != null) {
            root.setFitsSystemWindows(true);
        }
    }

    // 以下为行为统计

    public static void reportPageClick(Context context) {
        // Each helper below records one analytics event with a fixed ID and no attributes;
        // countPraise and addPraiseCount send the same ID.
        MobclickAgent.onEvent(context, "page_click");
    }

    public static void recordUserAction(Context context) {
        MobclickAgent.onEvent(context, "user_action");
    }

    public static void recordPraise(Context context) {
        MobclickAgent.onEvent(context, "praise");
    }

    public static void countPraise(Context context) {
        MobclickAgent.onEvent(context, "praise_count");
    }

    public static void addPraiseCount(Context context) {
        MobclickAgent.onEvent(context, "praise_count");
    }

    public static void recordPraiseTime(Context context) {
        MobclickAgent.onEvent(context, "praise_time");
    }

    public static void addActiveCount(Context context) {
        MobclickAgent.onEvent(context, "active_count");
    }

    public static void addTaskCount(Context context) {
        MobclickAgent.onEvent(context, "task_count");
    }

    public static void recordComment(Context context) {
        MobclickAgent.onEvent(context, "comment");
    }

    public static void notifyCommentChanged(Context context) {
        MobclickAgent.onEvent(context, "comment_changed");
    }

    public static void notifyPraiseChanged(Context context) {
        MobclickAgent.onEvent(context, "praise_changed");
    }

    public static void notifyTicketChanged(Context context) {
        MobclickAgent.onEvent(context, "ticket_used");
    }

    public static void refreshUserInfo(Context context) {
        MobclickAgent.onEvent(context, "user_info_refresh");
    }

    /** 存在应用私有目录 config 文件里的键值配置 */
    public static class PrefManager {

        private final File file;

        PrefManager(File file) {
            this.file = file;
        }

        /**
         * Reads the whole file on every call. A missing file gives empty Properties, and a read
         * error only prints its stack trace, returning whatever was loaded before the failure.
         */
        public synchronized Properties getAll() {
            Properties props = new Properties();
            if (file.exists()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    props.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    close(in);
                }
            }
            return props;
        }

        /**
         * Not synchronized itself, but getAll is, so a read cannot overlap a write made through
         * this same instance.
         */
        public String get(String key) {
            return getAll().getProperty(key);
        }

        /**
         * Each write is a read-modify-write of the whole file under the instance lock, so writers
         * in this process don't lose each other's keys; for example, put("a","1") followed by
         * put("b","2") leaves both keys.
         */
        public synchronized void put(String key, String value) {
            Properties props = getAll();
            props.setProperty(key, value);
            save(props);
        }

        /**
         * Incoming values override existing keys of the same name, and keys absent from values are
         * kept.
         */
        public synchronized void putAll(Properties values) {
            Properties props = getAll();
            props.putAll(values);
            save(props);
        }

        public synchronized void remove(String... keys) {
            Properties props = getAll();
            for (String key : keys) {
                props.remove(key);
            }
            save(props);
        }

        /**
         * FileOutputStream truncates the file before store writes to it, so the previous contents
         * are fully replaced by props.
         */
        private void save(Properties props) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                props.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close(out);
            }
        }

        /**
         * Close errors are swallowed so that cleanup in a finally block never replaces the outcome
         * of the read or write.
         */
        private static void close(java.io.Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
