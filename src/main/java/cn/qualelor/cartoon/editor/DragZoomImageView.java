/*
 * Displays one polygon-shaped cell: the cell's bitmap is drawn through its own matrix, clipped to
 * the cell path, with a black border. One finger moves the picture by editing that matrix in
 * place. Two fingers scale it about the cell centre, starting from the matrix saved when the
 * second finger landed. Nothing draws or reacts to touch until setShape supplies a PolygonCanvas.
 */
package cn.qualelor.cartoon.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.qualelor.cartoon.editor.canvas.PolygonCanvas;

/**
 * 单独编辑模板的一格: 单指拖动、双指缩放格子里的图, 改的是该格自己的矩阵
 */
public class DragZoomImageView extends View {

    private PolygonCanvas shape;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private float startDistance;
    private Matrix startMatrix;

    public DragZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setShape(PolygonCanvas shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shape == null) {
            return;
        }
        canvas.save();
        // The clip and the border both use the path shifted by (-minX, -minY), so they line up;
        // the second translate undoes the shift before the bitmap is drawn with the shape's matrix
        // alone.
        canvas.translate(-shape.minX(), -shape.minY());
        canvas.clipPath(shape.getPath());
        canvas.translate(shape.minX(), shape.minY());
        if (shape.getBitmap() != null) {
            canvas.drawBitmap(shape.getBitmap(), shape.getMatrix(), bitmapPaint);
        }
        canvas.restore();
        canvas.save();
        canvas.translate(-shape.minX(), -shape.minY());
        canvas.drawPath(shape.getPath(), borderPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shape == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger changes nothing.
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startMatrix = new Matrix(shape.getMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startMatrix != null && event.getPointerCount() >= 2 && startDistance > 0) {
                    float scale = distance(event) / startDistance;
                    // The scale is applied to the saved matrix rather than compounded on each
                    // move: a distance of 100 at the start and 150 now gives 1.5.
                    shape.getMatrix().set(startMatrix);
                    shape.getMatrix().postScale(scale, scale, shape.getWidth() / 2, shape.getHeight() / 2);
                } else if (startMatrix == null) {
                    shape.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Picks the other of the first two pointers as the one still down; falling through
                // then clears startMatrix, so dragging resumes from that finger without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startMatrix = null;
                break;
            default:
                break;
        }
        // Returning true keeps the whole gesture coming to this view.
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
