/*
 * Turns raw touches on a RecyclerView into item taps and long presses. Both touch callbacks feed a
 * GestureDetectorCompat. Its TapLongPressListener finds the child view under the event and passes
 * that view's ViewHolder to onItemClick or onItemLongPress. Those two hooks do nothing here and
 * can be overridden by a subclass.
 */
package cn.qualelor.cartoon.ui.helper;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements RecyclerView.OnItemTouchListener
{
    private GestureDetectorCompat gestureDetector;
    private RecyclerView recyclerView;

    public GestureTouchListener ( RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new TapLongPressListener());

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
    {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false means the listener only watches the stream, so the children still
        // receive and handle every touch.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
    {
        gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b)
    {

    }

    public void onItemLongPress(RecyclerView.ViewHolder vh)
    {

    }

    public void onItemClick(RecyclerView.ViewHolder vh)
    {

    }

    private class TapLongPressListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A tap on empty space or padding finds no child, and no hook is called.
            if (childView != null)
            {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                onItemClick(vh);
            }
            // Returning true marks the single tap as handled by the detector.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null)
            {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                onItemLongPress(vh);
            }
        }
    }
}
