/*
 * Maps editor work onto local folders and gets images onto disk. Picked images arrive as Uris and
 * material arrives as URLs. getPathFromUri and resolveImagePath turn either into a readable local
 * file, copying or downloading into TEMP_DIR when needed. Pages are written with saveBitmap or
 * saveJpeg into a timestamped publish or draft folder and read back with listImagePaths. Whole
 * folders are copied by copyDir, which saveToDrafts and createDraft both use, and the draft limit
 * is checked against the API client's draft list, not against the folders on disk.
 */
package cn.qualelor.cartoon.editor;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.common.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 编辑器的文件: 草稿目录(drafts/时间戳)、发布目录(publish/时间戳)里的页面图片和图层,
 * 以及从相册/相机/素材地址取到本地图片
 */
public class EditorFileUtils {

    /**
     * All paths are plain string concatenations, so getDraftDir("123") gives DRAFTS_DIR + "123".
     * The draft and publish folders of one work share the timestamp, which lets saveToDrafts swap
     * one for the other by text replacement.
     */
    private static final String EDITOR_DIR = AppConstants.LOCAL_IMAGE_DIR + "editor" + File.separator;
    private static final String DRAFTS_DIR = EDITOR_DIR + "drafts" + File.separator;
    private static final String PUBLISH_DIR = EDITOR_DIR + "publish" + File.separator;
    /** 草稿箱最多存的草稿数 */
    private static final int MAX_DRAFTS = 12;

    public EditorFileUtils(Activity activity) {
    }

    /** 相册或相机返回的图片在本地的路径; 没有文件路径的内容先复制到临时目录 */
    public static String getPathFromUri(Activity activity, Uri uri) {
        // A null Uri yields null, and a file Uri already names a path, so it skips the content
        // resolver.
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // First try the media store's DATA column. A path is used only if the file is actually
            // present; otherwise control falls through to copying the stream.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // Query failures are logged and treated like a missing path.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // Fallback: the content is copied into TEMP_DIR under a millisecond-stamped name, so
            // repeated picks do not overwrite each other. copy closes both streams.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File dir = new File(AppConstants.TEMP_DIR);
            dir.mkdirs();
            File out = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
            copy(in, new FileOutputStream(out));
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 素材地址先下载到临时目录; 本地路径存在就原样返回, 否则返回 null */
    public static String resolveImagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // The cache file name comes from the URL's hashCode, so the same URL always maps to
            // the same file, and a later call reuses it without downloading as long as it is
            // non-empty.
            String name = "material_" + Integer.toHexString(path.hashCode()) + ".jpg";
            File file = new File(AppConstants.TEMP_DIR, name);
            if (file.exists() && file.length() > 0) {
                return file.getAbsolutePath();
            }
            // When the download fails, null is returned.
            boolean ok = new FileDownloader().download(path, AppConstants.TEMP_DIR, name, 0, null);
            return ok ? file.getAbsolutePath() : null;
        }
        // Anything that is not http or https is treated as a local path and returned unchanged
        // only when that file exists.
        return new File(path).exists() ? path : null;
    }

    /** 图层/草稿按 PNG 存下(保留透明), 返回文件路径; bitmap 为空时不写 */
    public static String saveBitmap(String dir, String name, Bitmap bitmap) throws IOException {
        return save(dir, name, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /** 发布的页面图片 */
    public static void saveJpeg(String dir, String name, Bitmap bitmap) throws IOException {
        save(dir, name, bitmap, Bitmap.CompressFormat.JPEG, 90);
    }

    private static String save(String dir, String name, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
            throws IOException {
        // A recycled bitmap is treated like a null one: nothing is written and null is returned.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        // The stream is closed in finally even if compress throws, and an existing file of the
        // same name is overwritten.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /** 目录下的页面图片(不含图层文件 *_k.*), 按页序 */
    public static ArrayList<String> listImagePaths(String dir) {
        ArrayList<String> paths = new ArrayList<String>();
        if (TextUtils.isEmpty(dir)) {
            return paths;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        // Files are sorted by their path string, so 1.jpg comes before 2.png.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            // Only .jpg and .png files whose names contain no underscore are kept. 1.jpg stays,
            // while 1_k.png and the .d copies made by copyDir are dropped.
            if (f.isFile() && !name.contains("_") && (name.endsWith(".jpg") || name.endsWith(".png"))) {
                paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }

    /** 作品目录里存着的页面图片 */
    public static ArrayList<String> splitPaths(String workDir) {
        return listImagePaths(workDir);
    }

    public static void createDraftDir(String timestamp) {
        new File(getDraftDir(timestamp)).mkdirs();
    }

    public static String getDraftDir(String timestamp) {
        return DRAFTS_DIR + timestamp;
    }

    public static void createPublishDir(String timestamp) {
        new File(getPublishDir(timestamp)).mkdirs();
    }

    public static String getPublishDir(String timestamp) {
        return PUBLISH_DIR + timestamp;
    }

    public static boolean isDraftsFull() {
        AppContext app = AppContext.getInstance();
        // With no application instance, the drafts are reported as not full. Otherwise the count
        // comes from the API client's draft list and is full at MAX_DRAFTS (12) or more.
        return app != null && app.getApiClient().getDraftList().size() >= MAX_DRAFTS;
    }

    /**
     * 把发布目录复制进草稿箱(路径里 publish 换成 drafts, .jpg 换成 .d)并登记草稿;
     * 由旧草稿发布的(saveKey 不空)沿用旧草稿的名字
     */
    public static void saveToDrafts(String saveKey, String publishPath) {
        // Every "publish" in the path is replaced, so EDITOR_DIR/publish/123 becomes
        // EDITOR_DIR/drafts/123.
        String draftDir = publishPath.replace("publish", "drafts");
        copyDir(new File(publishPath), new File(draftDir));
        AppContext app = AppContext.getInstance();
        if (app != null) {
            // An empty saveKey, or an empty number looked up for it, passes null as the name,
            // leaving the naming to saveDraft.
            String name = TextUtils.isEmpty(saveKey) ? null : app.getApiClient().getDraftNumber(saveKey);
            app.getApiClient().saveDraft(draftDir, TextUtils.isEmpty(name) ? null : name, null);
        }
    }

    /** 上传失败的作品目录存成草稿(路径换成 publish_fail), 返回草稿目录 */
    public static String createDraft(String outputPath, String workDir) {
        // Both publish and drafts segments become publish_fail, so a work from either folder lands
        // in EDITOR_DIR/publish_fail/<timestamp>.
        String draftDir = workDir.replace("publish", "publish_fail").replace("drafts", "publish_fail");
        copyDir(new File(workDir), new File(draftDir));
        return draftDir;
    }

    private static void copyDir(File from, File to) {
        // A missing source folder gives null here, and then nothing is copied or created.
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        // Only top-level files are copied and subfolders are skipped. Each .jpg is renamed to .d
        // (1.jpg is stored as 1.d), while .png layers keep their names.
        for (File f : files) {
            if (f.isFile()) {
                try {
                    copy(new FileInputStream(f), new FileOutputStream(new File(to, f.getName().replace(".jpg", ".d"))));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies 8 KB at a time and stops when read returns 0 or less. Both streams are closed
            // in every case, so callers hand over ownership of both.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void deleteFile(File file) {
        deleteRecursively(file);
    }

    public static void deleteDir(File dir) {
        deleteRecursively(dir);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete only removes empty directories. For a
        // plain file, listFiles returns null and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        file.delete();
    }
}
