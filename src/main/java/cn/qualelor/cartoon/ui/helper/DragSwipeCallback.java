/*
 * An ItemTouchHelper callback that maps drag and swipe gestures on RecyclerView rows to an
 * ItemActionListener. getMovementFlags picks the allowed directions from the layout manager.
 * onMove and onSwiped turn view holders into adapter positions for the listener. During a swipe,
 * onChildDraw slides the row and fades it. onSelectedChanged tells holders that implement
 * SelectListener when a gesture begins. clearView restores the row's look when the gesture ends
 * and notifies the optional ClearListener.
 */
package cn.qualelor.cartoon.ui.helper;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragSwipeCallback extends ItemTouchHelper.Callback
{
    public interface ItemActionListener
    {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemRemoved(int position);
    }

    public interface SelectListener
    {
        void onSelected();
    }

    public interface ClearListener
    {
        void onClear();
    }

    private ItemActionListener listener;
    private ClearListener clearListener;

    public DragSwipeCallback(ItemActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        // With long-press dragging off, a drag starts only when the owning ItemTouchHelper's
        // startDrag is called.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        int dragFlag = 0;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int flag = 0;
        // The grid check has to come first because GridLayoutManager extends LinearLayoutManager.
        // In the other order, a grid would get only one axis.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            flag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else if (layoutManager instanceof LinearLayoutManager)
        {
            final int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            if (orientation == LinearLayoutManager.HORIZONTAL)
            {
                flag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else
            {
                flag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }
        }

        // makeMovementFlags takes drag directions first and swipe directions second. Here flag
        // supplies the drag directions and dragFlag (0) supplies the swipe directions. A vertical
        // list therefore allows dragging UP|DOWN with no swipe directions. Any other kind of
        // layout manager gets 0 for both.
        return makeMovementFlags(flag, dragFlag);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // Adapter positions are read at call time, so they reflect the data as it stands before
        // the listener moves anything.
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();

        listener.onItemMoved(from, to);

        // Returning true tells ItemTouchHelper that the move happened and that the adapter now has
        // the item at the target position.
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int adapterPosition = viewHolder.getAdapterPosition();
        listener.onItemRemoved(adapterPosition);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
        {
            // The fade is linear in swipe distance. On a 400px-wide row, a dX of -100 gives alpha
            // 0.75, and a dX of ±400 gives 0.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else
        {
            // Super is skipped for swipes because this branch sets translation and alpha itself.
            // Drags keep the default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @TargetApi(16)
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // The holder is notified only when a drag or swipe starts. The idle call that follows
        // release skips this step.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        {
            if (viewHolder instanceof SelectListener)
            {
                SelectListener listener = (SelectListener) viewHolder;
                listener.onSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    private Drawable background = null;
    /**
     * The value -1 stands for "no color set", so clearView leaves the background color alone.
     */
    private int backgroundColor = -1;

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);

        // Alpha goes back to 1 because onChildDraw may have faded the row. A reused view would
        // otherwise keep the partial transparency.
        viewHolder.itemView.setAlpha(1f);
        if (background != null)
        {
            viewHolder.itemView.setBackgroundDrawable(background);
        }
        if (backgroundColor != -1)
        {
            viewHolder.itemView.setBackgroundColor(backgroundColor);
        }

        if(clearListener != null){
            clearListener.onClear();
        }
    }

    /**
     * The method returns this so the listener can be set while chaining on the constructor.
     */
    public DragSwipeCallback setClearListener(ClearListener clearListener)
    {
        this.clearListener = clearListener;
        return this;
    }
}
