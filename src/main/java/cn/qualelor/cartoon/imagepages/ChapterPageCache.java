package cn.qualelor.cartoon.imagepages;

/**
 * The page cache of a chapter in DownloadTask.DownloadListener's callbacks; the app's download
 * store keeps pages in ImagePageLoader and reports no ChapterPageCache.
 */
public class ChapterPageCache {
}
