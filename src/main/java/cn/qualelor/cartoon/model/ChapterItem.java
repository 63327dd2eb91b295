package cn.qualelor.cartoon.model;

/**
 * A chapter of the download queue in DownloadTask.DownloadListener's callbacks; the app's
 * download store reports none (it passes null).
 */
public class ChapterItem {
}
