/*
 * Starts background book requests behind static entry points. requestBookInfo either starts a
 * BookInfoTask that reports through a BookCallback or fails at once. batchOperate starts an
 * IdListTask for a list of ids without waiting for it.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.BookItem;
import cn.qualelor.cartoon.request.BookInfoTask;
import cn.qualelor.cartoon.request.IdListTask;

import java.util.List;

public class BookOperations {
    /**
     * Global switch read by requestBookInfo; while it is false, every request fails at once and
     * does no network work.
     */
    public static boolean enabled = true;

    public interface BookCallback {
        void onLoaded(List<BookItem> list);

        void onFailed();

        void onFinish();
    }

    public static void requestBookInfo(AppContext appContext, int mode, int count, BookCallback callback) {
        // All three conditions must hold. Otherwise onFailed runs on the caller's thread, and with
        // a null callback nothing is reported.
        if(mode > 0 && enabled && appContext.isNetworkConnected()) {
            BookInfoTask bookInfoTask = new BookInfoTask(appContext,mode);
            bookInfoTask.setCallback(callback);
            bookInfoTask.start2();
        } else {
            if (callback != null){
                callback.onFailed();
            }
        }
    }

    public static boolean batchOperate(AppContext appContext, int[] id_list, int user_id, int mode) {
        new IdListTask(appContext, user_id, id_list, mode).start();
        return true;
    }
}
