/*
 * Fills the view from the left in proportion to a progress value kept within 0–100.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 章节格子上的下载进度条: 按 0~100 的进度从左往右填满
 */
public class SquareViewProgressbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public SquareViewProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFB400);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps partial widths: a width of 200 at progress 37 fills 74 pixels.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
