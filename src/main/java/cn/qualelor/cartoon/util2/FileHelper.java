/*
 * Gets the temp directory from AppConstants.TEMP_DIR ready for a new copy of path. It creates the
 * directory if needed, deletes an earlier copy with the same file name, then deletes plain files
 * older than keepDays.
 */
package cn.qualelor.cartoon.util2;

import cn.qualelor.cartoon.AppConstants;

import java.io.File;

/**
 * 上传前的临时目录整理
 */
public class FileHelper {

    /**
     * 准备把 path 的压缩副本写进临时目录: 目录不存在就建好, 去掉同名的旧副本,
     * 并清掉超过 keepDays 天的临时文件
     */
    public static void prepareFile(String path, int keepDays) {
        File dir = new File(AppConstants.TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File old = new File(dir, new File(path).getName());
        // The path comparison keeps the method from deleting path itself when path already lies
        // inside the temp directory.
        if (old.exists() && !old.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
            old.delete();
        }
        // 24L makes the product long, so a large keepDays doesn't overflow int; keepDays 2 gives
        // now minus 172,800,000 ms.
        long limit = System.currentTimeMillis() - keepDays * 24L * 3600 * 1000;
        File[] files = dir.listFiles();
        // listFiles gives null on an I/O error, which skips pruning; subdirectories are never
        // removed.
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.lastModified() < limit) {
                    f.delete();
                }
            }
        }
    }
}
