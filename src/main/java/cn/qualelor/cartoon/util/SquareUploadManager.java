/*
 * Holds a single process-wide FIFO of WorkUploader tasks and runs at most one at a time. addTask
 * queues a task and calls next, which starts the head only when nothing is running. The progress
 * listener clears the running task on finish or failure and starts the following one. Progress and
 * result refreshes go to the square fragment, which is held weakly, so updates are dropped when it
 * is gone or not added.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;

import cn.qualelor.cartoon.api2.WorkUploader;
import cn.qualelor.cartoon.ui.square.FragmentNewSquare;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * 广场作品的上传队列: 一次传一个作品, 进度显示在广场首页; 传完刷新热门作品,
 * 失败时刷新"上传失败"的数目
 */
public class SquareUploadManager {

    private static SquareUploadManager instance;

    private final LinkedList<WorkUploader> queue = new LinkedList<WorkUploader>();
    private WorkUploader running;
    /**
     * Starts empty, so progress is ignored until setSquareFragment is called.
     */
    private WeakReference<FragmentNewSquare> fragment = new WeakReference<FragmentNewSquare>(null);

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized SquareUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new SquareUploadManager();
        }
        return instance;
    }

    public void setSquareFragment(FragmentNewSquare squareFragment) {
        fragment = new WeakReference<FragmentNewSquare>(squareFragment);
    }

    public void addTask(WorkUploader uploader) {
        queue.add(uploader);
        next();
    }

    /** 重新上传失败的作品 */
    public void addUploadTask(WorkUploader uploader) {
        addTask(uploader);
    }

    private void next() {
        if (running != null || queue.isEmpty()) {
            return;
        }
        running = queue.poll();
        running.setProgressListener(new WorkUploader.ProgressListener() {
            @Override
            public void onProgress(int state, double progress) {
                FragmentNewSquare square = fragment.get();
                boolean failed = state == WorkUploader.STATE_FAILED;
                if (square != null && square.isAdded()) {
                    // A failure resets the shown progress to 0.
                    square.setUploadProgress(failed ? 0 : progress);
                    if (failed) {
                        square.loadUploadFailedCount();
                    } else if (state == WorkUploader.STATE_FINISHED) {
                        square.loadHotInfos(true);
                    }
                }
                if (failed || state == WorkUploader.STATE_FINISHED) {
                    running = null;
                    next();
                }
            }
        });
        // The listener is attached before either call, so it is in place whenever they report a
        // state.
        running.createWork();
        running.prepareUpload();
    }
}
