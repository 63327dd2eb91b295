/*
 * Limits how fast a horizontal fling can scroll by clamping the X velocity before handing it to
 * RecyclerView's own fling. The vertical velocity passes through unchanged.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import cn.qualelor.cartoon.common.Logger;

public class MySpeedRecyclerView extends RecyclerView {

    private static final  int FLING_MAX_VELOCITY = 80;
    public MySpeedRecyclerView(Context context) {
        super(context);
    }

    public MySpeedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpeedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = solveVelocity(velocityX);
        Logger.log("222223333");
      return  super.fling(velocityX,velocityY);
    } 
    // Clamps the horizontal fling velocity to +/- FLING_MAX_VELOCITY, but never below the minimum fling velocity.
    private int solveVelocity(int velocityX){

        // Taking the larger value keeps the cap at or above the minimum fling velocity, so a
        // clamped fling is not dropped as too slow. A minimum of 50 gives a cap of 80; a minimum
        // of 150 gives 150.
        int maxVelocity = Math.max(FLING_MAX_VELOCITY, getMinFlingVelocity());
        return velocityX>0?Math.min(velocityX,maxVelocity):Math.max(velocityX,-maxVelocity);
    }
}
