/*
 * Shows a looping image gallery with a page indicator, advances it on a timer, and passes item
 * clicks to an OnScrollImageClick listener. setImageDataList supplies the data and the adapter.
 * Selection and click positions are wrapped modulo the data size to find the page and the item.
 * start schedules an ImageTimerTask on a java.util.Timer, and each run posts a message to
 * autoGalleryHandler, which moves the gallery on the thread that built the view. A separate
 * watcher thread lifts a pause after resume, and pause, resume and stop coordinate with the task
 * through its volatile timeCondition flag and its monitor.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滚动图片
 */
public class ScrollImage extends RelativeLayout {
    /** 图片列表滚动画廊 */
    public GuideGallery images_ga;
    /** 页标控件 */
    private PageControlView pageControlView = null;

    Uri uri;
    Intent intent;
    private TextView pageTextView = null;
    private float mDownPosX = 0;
    private float mDownPosY = 0;

    /** 定时器滚动执行条件 */
    private Thread timeThread = null;
    /**
     * Cleared by resume. The watcher thread in start then sees it false, waits about five seconds,
     * wakes the task and sets it back to true.
     */
    public volatile boolean timeFlag = true;
    /**
     * Set by stop, which ends the watcher thread's loop at its next check.
     */
    private volatile boolean isExit = false;
    public ImageTimerTask timeTaks = null;
    /** 显示图片信息 */
    private List<Object> mDataList;
    /**
     * Written on the timer thread by ImageTimerTask and carried to the handler in the message
     * bundle.
     */
    int gallerypisition = 0;
    Timer autoGallery = new Timer();
    /**
     * True once start has run.
     */
    private boolean mIsGalleryStart = false;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created this view and moves the gallery there, not on the timer thread.
     */
    final Handler autoGalleryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (images_ga != null) {
                        if (!images_ga.IsGalleryPaused()) {
                            // "pos" is the selected position plus one, as set by ImageTimerTask.
                            // For example, with 5 items and item 4 selected it is 5, which is at
                            // least getCount(), so a left key press is sent instead of a right
                            // one. Ticks are dropped while the gallery reports itself paused.
                            int itemPos = msg.getData().getInt("pos");
                            if(itemPos>=images_ga.getCount()){
                                images_ga.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                            }else{
                                images_ga.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public boolean IsGalleryStart() {
        return mIsGalleryStart;
    }

    public interface OnScrollImageClick {
        /**
         * 每一项点击监听器
         * 
         * @param parent
         *            The AdapterView where the click happened
         * @param v
         *            The view within the AdapterView that was clicked (this
         *            will be a view provided by the adapter)
         * @param position
         *            The position of the view in the adapter
         * @param id
         *            The row id of the item that was clicked
         * @param smurlbean
         *            The data item at the clicked position
         */
        void onItemClick(AdapterView<?> parent, View v, int position, long id, Object smurlbean);

    }

    private OnScrollImageClick mItemListener;
    private GestureDetector mGestureDetector;// 手势组件

    public void setOnScrollImageClickListener(OnScrollImageClick l) {
        mItemListener = l;
    }

    /**
     * In the layout editor the inflation and wiring are skipped, which leaves images_ga,
     * pageControlView and mGestureDetector null.
     */
    public ScrollImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.scroll_image, this);

            images_ga = (GuideGallery) findViewById(R.id.myImageScrollView);

            if (images_ga != null) {
                images_ga.setParentScrollImage(this);
                images_ga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Wraps the adapter position onto the data list, so setImageDataList must
                        // have run first. For example, with 4 items position 9 gives page 1. The
                        // range check catches negative positions, because Java's % keeps the sign
                        // (-1 % 4 is -1).
                        int pos = position % mDataList.size();
                        if (pos < 0 || pos >= mDataList.size()) {
                            return;
                        }
                        pageControlView.generatePageControl(pos);

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
                images_ga.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
                        // Wraps the position the same way as selection. The item comes from the
                        // wrapped index, but the listener still receives the adapter's raw
                        // position and id. Null items are not reported.
                        int pos = position % mDataList.size();
                        if (pos < 0 || pos >= mDataList.size()) {
                            return;
                        }
                        Object entity = mDataList.get(pos);
                        if (entity == null)
                            return;
                        if (mItemListener != null) {
                            mItemListener.onItemClick(parent, v, position, id,
                                    entity);
                        }

                    }

                });
            }

            if (!isInEditMode()) {
                pageControlView = (PageControlView) findViewById(R.id.myPageControlView);
            }

            mGestureDetector = new GestureDetector(getContext(),
                    new YScrollDetector());// 该手势应该是继承滚动的
        }

    }

    /**
     * Returns 0 until setImageDataList has supplied a list.
     */
    public int GetDataListCount() {
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    /**
     * 设置显示图片的 Adapter内容
     * 
     * @param context
     *            方法不再使用
     */
    public void setImageDataList(List<Object> listdata, Context context,
            BaseAdapter badapter) {
        // The wrapping done on later select and click events uses this list's size at that moment.
        // The indicator, however, is sized only once here and reset to page 0, so pageControlView
        // must have been found, which does not happen in edit mode.
        mDataList = listdata;

        int count = mDataList.size();

        if (images_ga != null) {
            images_ga.setAdapter(badapter);
        }

        pageControlView.setCount(count);
        pageControlView.generatePageControl(0);
    }

    /**
     * One timer tick blocks while paused, then asks the handler to advance the gallery by one.
     */
    class ImageTimerTask extends TimerTask {
        public volatile boolean timeCondition = true;

        @Override
        public void run() {
            // Waits on its own monitor. stop and the watcher thread take the same lock before they
            // set timeCondition to true and call notifyAll.
            synchronized (this) {
                while (!timeCondition) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt only clears the flag, and the loop keeps waiting until
                        // timeCondition is true.
                        Thread.interrupted();
                    }
                }
            }

            try {
                // Read on the timer thread. Falls back to 0 when there is no gallery.
                gallerypisition = 0;
                if (images_ga != null) {
                    gallerypisition = images_ga.getSelectedItemPosition() + 1;
                }
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", gallerypisition);
                message.setData(bundle);
                message.what = 1;
                autoGalleryHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param time
     *            滚动间隔，单位毫秒，首次滚动延迟两倍间隔
     */
    public void start(int time) {
        // The first tick comes after twice the interval, then one per interval; for example, time
        // 3000 gives ticks at 6000, 9000 and 12000 ms. stop cancels autoGallery, and a cancelled
        // java.util.Timer rejects new tasks, so start cannot run again after stop on the same
        // instance.
        timeTaks = new ImageTimerTask();
        autoGallery.schedule(timeTaks, time + time, time);
        // The watcher polls every 100 ms. Once resume clears timeFlag it sleeps another 5000 ms,
        // so autoscroll restarts about five seconds after resume.
        timeThread = new Thread() {
            @Override
            public void run() {
                while (!isExit) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (!timeFlag) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Holding the task's monitor makes the flag change and notifyAll atomic with
                    // respect to the wait loop in run.
                    synchronized (timeTaks) {
                        if (!timeFlag) {
                            timeTaks.timeCondition = true;
                            timeTaks.notifyAll();
                            timeFlag = true;
                        }
                    }
                }
            }
        };
        timeThread.start();
        mIsGalleryStart = true;
    }

    /**
     * Ends the watcher loop after its current pass and cancels the timer.
     */
    public void stop() {
        // The watcher thread exits only after its current pass, which can include the five-second
        // sleep.
        isExit = true;
        autoGallery.cancel();
        if (timeTaks != null) {
            synchronized (timeTaks) {
                // Wakes a task that pause left blocked, so the timer thread is not left waiting.
                timeTaks.timeCondition = true;
                timeTaks.notifyAll();
            }
        }
    }

    /**
     * Only flags the task. A run already past its wait still sends its message, and later runs
     * block until resume takes effect. Has no effect before start.
     */
    public void pause() {
        if (timeTaks != null) {
            timeTaks.timeCondition = false;
        }
    }

    public void resume() {
        // Does not wake the task itself; the watcher thread started by start does that after its
        // delay.
        timeFlag = false;
    }

    /**
     * Reports a scroll only when vertical movement is at least the horizontal movement; for
     * example, distanceX 3 and distanceY 5 gives true.
     */
    private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return Math.abs(distanceY) >= Math.abs(distanceX);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean yScroll = false;
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers the touch-down point so later moves can be compared against it.
                mDownPosX = x;
                mDownPosY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                final float curX = x;
                final float curY = y;
                // A mostly horizontal drag is never intercepted, so the gallery keeps it; for
                // example, a move 30 px sideways and 10 px down returns false.
                if (Math.abs(curX - mDownPosX) > Math.abs(curY - mDownPosY)) {
                    return yScroll;
                }
                break;
        }
        // Because && short-circuits, the gesture detector is fed only when the parent's own check
        // returns true, and interception also needs the detector's vertical-scroll verdict.
        return super.onInterceptTouchEvent(ev)
                && mGestureDetector.onTouchEvent(ev);
    }



}
