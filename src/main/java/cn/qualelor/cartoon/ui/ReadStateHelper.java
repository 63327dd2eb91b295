/*
 * Static helpers that record and query reading progress through the app's API client. Timestamps
 * are whole seconds since the epoch, and each save method returns true no matter what the client
 * does. loadReadStates runs the query on the caller's thread and passes the result to its callback
 * before signalling finish.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;

import java.util.List;

public class ReadStateHelper {
    public static boolean enabled = true;

    public interface ReadStateCallback {
        void onLoaded(List<CartoonBookReadStateInfo> list);

        void onFinish();
    }

    public static boolean saveBookProgress(AppContext appContext, int accountId, int ChapID, int bookId, int type, String chanptname, String chapterpath, int readPage, String articleid, boolean sync, int progress, int totalPage) {
        // The save time is sent in seconds, not milliseconds.
        long time = System.currentTimeMillis() / 1000;
        String percent;

        // A non-positive totalPage or type gives "0%", so the division below never has a zero
        // divisor. Otherwise integer division truncates: type 3 with totalPage 8 gives 300/8,
        // which is 37%.
        if (totalPage <= 0) {
            percent = "0%";
        } else if (type <= 0) {
            percent = "0%";
        } else {
            percent = (type * 100 / totalPage) + "%";
        }
        appContext.getApiClient().saveReadProgress(accountId, ChapID, bookId, type, chanptname, chapterpath, time, readPage, articleid, progress, percent);
        return true;
    }

    public static int getLastReadChapter(AppContext appContext, int bookId) {
        return appContext.getApiClient().getLastReadChapter(bookId);
    }

    public static void clearReadState(AppContext appContext, int bookId) {
        appContext.getApiClient().deleteReadState(bookId);
    }

    public static boolean saveReadRecord(AppContext appContext, int actId, int bookId, int ctId, String ctName, String ordernid, boolean sync) {
        long time = System.currentTimeMillis() / 1000;
        appContext.getApiClient().saveReadRecord(actId, bookId, ctId, ctName, ordernid, time);
        return true;
    }

    public static boolean markChaptersRead(AppContext appContext, int[] idList, int actId, boolean sync) {
        // Makes one client call per id, in array order; an empty array makes no calls and still
        // returns true.
        for (int i = 0; i < idList.length; i++) {
            appContext.getApiClient().markChapterRead(idList[i], actId);
        }
        return true;
    }


    public static void loadReadStates(AppContext appContext, int actId, int bookId, ReadStateCallback callback) {
        // With a null callback the read states are not queried at all.
        if (callback != null) {
            callback.onLoaded(getReadStates(appContext, actId, bookId));
            callback.onFinish();
        }
    }

    public static List<CartoonBookReadStateInfo> getReadStates(AppContext appContext, int actId, int bookId) {
        return appContext.getApiClient().getReadStates(actId, bookId);
    }

}
