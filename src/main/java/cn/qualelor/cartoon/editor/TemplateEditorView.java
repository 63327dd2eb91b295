/*
 * Turns a page into a set of polygon cells, each a PolygonCanvas holding its own image and Matrix.
 * onDraw clips to each cell's path and draws its bitmap. onTouchEvent finds the cell under the
 * finger and treats the gesture as a click, a "more" tap, a long press or a drag of that cell's
 * image. Image loads from applyImage and drags push onto one shared history list that undo pops,
 * and canUndo is overridden so the inherited notifyUndo reports it. The drawing, undo and draft
 * methods of EditorPageView are replaced to work on the cells instead of the single image.
 */
package cn.qualelor.cartoon.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.qualelor.cartoon.editor.canvas.EditImageItem;
import cn.qualelor.cartoon.editor.canvas.PolygonCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板页: 几个多边形格子, 每格放一张图。点空格子选图, 点有图格子中间的"更多"或长按弹出菜单,
 * 拖动移动格子里的图; 移动和换图可撤销。存草稿时每格一个图片层(type 1)
 */
public class TemplateEditorView extends EditorPageView {

    public interface OnModuleClickListener {
        void onModuleClick(int index, PolygonCanvas shape);
    }

    public interface OnModuleLongClickListener {
        void onModuleLongClick(View view, int index, PolygonCanvas shape);
    }

    public interface OnModuleMoreClickListener {
        void onModuleMoreClick(int index, PolygonCanvas shape);
    }

    public interface OnTemplateApplyListener {
        void onApplyStarted();

        void onApplyFinished();
    }

    /** 模板所占的区域(相对父布局), 发布时按它裁出页面 */
    public static class ShowParams {
        /**
         * Top-left corner of the cells' bounding box in the parent's coordinates; width and height
         * give the box size.
         */
        public PointF point;
        public float width;
        public float height;
    }

    private List<PolygonCanvas> shapes = new ArrayList<PolygonCanvas>();
    /** 撤销栈: 格子序号和改动前的矩阵(换图时为 null, 撤销即清空格子) */
    private final List<Object[]> history = new ArrayList<Object[]>();
    private OnModuleClickListener moduleClickListener;
    private OnModuleLongClickListener moduleLongClickListener;
    private OnModuleMoreClickListener moduleMoreClickListener;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint morePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float moreRadius;
    /**
     * Index of the cell under the current touch, or -1 when there is none.
     */
    private int touched = -1;
    private float downX, downY, lastX, lastY;
    private boolean moved;
    /**
     * Set when the long press fires, so the lift that follows does not also count as a click.
     */
    private boolean longPressed;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Runs after the long-press timeout unless a drag, lift or cancel removed it first.
            if (touched >= 0 && !moved && moduleLongClickListener != null) {
                longPressed = true;
                moduleLongClickListener.onModuleLongClick(TemplateEditorView.this, touched, shapes.get(touched));
            }
        }
    };

    public TemplateEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(2 * density);
        emptyPaint.setColor(Color.rgb(0xee, 0xee, 0xee));
        morePaint.setColor(Color.argb(0xaa, 0x33, 0x33, 0x33));
        moreRadius = 14 * density;
    }

    public void setShapes(List<PolygonCanvas> shapes) {
        // A null list becomes an empty one. Old undo entries refer to the old cells, so history is
        // cleared and listeners are told that undo is unavailable.
        this.shapes = shapes == null ? new ArrayList<PolygonCanvas>() : shapes;
        history.clear();
        notifyUndo();
        invalidate();
    }

    public void setOnModuleClickListener(OnModuleClickListener l) {
        moduleClickListener = l;
    }

    public void setOnModuleLongClickListener(OnModuleLongClickListener l) {
        moduleLongClickListener = l;
    }

    public void setOnModuleMoreClickListener(OnModuleMoreClickListener l) {
        moduleMoreClickListener = l;
    }

    /** 在后台解码图片放进第 index 格; 空路径清空该格 */
    public void applyImage(final int index, final String path, final OnTemplateApplyListener listener) {
        // An out-of-range index does nothing.
        if (index < 0 || index >= shapes.size()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onApplyStarted();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // loadImage runs on a background thread; the history entry and redraw wait for
                // onPostExecute on the main thread.
                shapes.get(index).loadImage(path);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null matrix marks an image change.
                history.add(new Object[]{index, null});
                notifyUndo();
                invalidate();
                if (listener != null) {
                    listener.onApplyFinished();
                }
            }
        }.execute();
    }

    /** 单格编辑(拖动缩放)确认后重画 */
    public void confirmModule(int index) {
        invalidate();
    }

    public ShowParams getShowParams() {
        ShowParams params = new ShowParams();
        RectF bounds = bounds();
        // Adding the view's left and top converts the box from view coordinates to parent
        // coordinates.
        params.point = new PointF(getLeft() + bounds.left, getTop() + bounds.top);
        params.width = bounds.width();
        params.height = bounds.height();
        return params;
    }

    private RectF bounds() {
        if (shapes.isEmpty()) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        RectF r = null;
        for (PolygonCanvas s : shapes) {
            // Each cell contributes its min/max corner box, and the union is then clipped to the
            // view. Cells (0,0)-(100,200) and (100,0)-(300,200) in a 300x200 view give a 300x200
            // box at (0,0).
            RectF one = new RectF(s.minX(), s.minY(), s.maxX(), s.maxY());
            if (r == null) {
                r = one;
            } else {
                r.union(one);
            }
        }
        r.intersect(0, 0, getWidth(), getHeight());
        return r;
    }

    @Override
    public boolean canUndo() {
        return !history.isEmpty();
    }

    @Override
    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        Object[] last = history.remove(history.size() - 1);
        PolygonCanvas shape = shapes.get((Integer) last[0]);
        // A null entry came from applyImage, so the cell is reloaded with an empty path. Otherwise
        // the saved copy is written back into the cell's matrix, undoing a whole drag at once.
        if (last[1] == null) {
            shape.loadImage("");
        } else {
            shape.getMatrix().set((Matrix) last[1]);
        }
        invalidate();
        notifyUndo();
    }

    @Override
    public void release() {
        // Each cell frees its own image.
        for (PolygonCanvas s : shapes) {
            s.release();
        }
    }

    @Override
    public List<EditImageItem> getDraftsBitmapInfo() {
        List<EditImageItem> items = new ArrayList<EditImageItem>();
        for (PolygonCanvas s : shapes) {
            StringBuilder points = new StringBuilder();
            for (PointF p : s.getPoints()) {
                if (points.length() > 0) {
                    points.append(',');
                }
                // Points are flattened to x,y pairs, so (0,0),(100,0) becomes "0.0,0.0,100.0,0.0".
                points.append(p.x).append(',').append(p.y);
            }
            // Type 1 marks a cell layer, carrying the cell's image path and its matrix text.
            items.add(new EditImageItem(1, s.getImagePath(), points.toString(), matrixString(s.getMatrix())));
        }
        return items;
    }

    @Override
    public List<Bitmap> getDraftsBitmap() {
        List<Bitmap> list = new ArrayList<Bitmap>();
        for (PolygonCanvas s : shapes) {
            // Each cell's bitmap is rebuilt before it is added, giving one entry per cell in shape
            // order.
            s.rebuildBitmap();
            list.add(s.getBitmap());
        }
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (PolygonCanvas s : shapes) {
            s.rebuildBitmap();
            canvas.save();
            // Clipping to the cell path keeps the image inside its polygon. The later restore lets
            // the border draw unclipped.
            canvas.clipPath(s.getPath());
            if (s.getBitmap() != null) {
                // The cell matrix is relative to the corner of the cell's bounding box, so the
                // canvas is translated there before drawing.
                canvas.translate(s.minX(), s.minY());
                canvas.drawBitmap(s.getBitmap(), s.getMatrix(), bitmapPaint);
            } else {
                // Empty cells are filled with light grey.
                canvas.drawPath(s.getPath(), emptyPaint);
            }
            canvas.restore();
            canvas.drawPath(s.getPath(), borderPaint);
            // The "more" dot sits at the centroid of each cell that has an image, and shows only
            // while showMore is on.
            if (showMore && s.getBitmap() != null) {
                PointF c = s.getCentroid();
                canvas.drawCircle(c.x, c.y, moreRadius, morePaint);
            }
        }
    }

    private int shapeAt(float x, float y) {
        // Cells are tested from last to first, so where they overlap, the cell drawn last wins.
        for (int i = shapes.size() - 1; i >= 0; i--) {
            RectF r = new RectF();
            shapes.get(i).getPath().computeBounds(r, true);
            Region region = new Region();
            // The path becomes a region clipped to its own bounds so contains can test the point.
            // Coordinates are truncated to whole pixels.
            region.setPath(shapes.get(i).getPath(), new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
            if (region.contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = shapeAt(x, y);
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                longPressed = false;
                if (touched >= 0) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                // Returning false for a touch outside every cell lets the rest of the gesture go
                // elsewhere.
                return touched >= 0;
            case MotionEvent.ACTION_MOVE:
                if (touched < 0) {
                    return false;
                }
                PolygonCanvas shape = shapes.get(touched);
                // A drag starts after the system touch slop. It cancels the long press and, for a
                // cell with an image, saves one copy of the matrix per drag for undo.
                if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    removeCallbacks(longPress);
                    if (shape.getBitmap() != null) {
                        history.add(new Object[]{touched, new Matrix(shape.getMatrix())});
                        notifyUndo();
                    }
                }
                if (moved && shape.getBitmap() != null) {
                    // Translation uses the change since the last move, so the image follows the
                    // finger.
                    shape.getMatrix().postTranslate(x - lastX, y - lastY);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // This handles a tap with no drag and no long press. An empty cell asks for an
                // image; a filled cell reacts only within 1.5× the dot radius of its centroid.
                if (touched >= 0 && !moved && !longPressed) {
                    PolygonCanvas s = shapes.get(touched);
                    PointF c = s.getCentroid();
                    if (s.getBitmap() == null) {
                        if (moduleClickListener != null) {
                            moduleClickListener.onModuleClick(touched, s);
                        }
                    } else if (Math.hypot(x - c.x, y - c.y) <= moreRadius * 1.5f && moduleMoreClickListener != null) {
                        moduleMoreClickListener.onModuleMoreClick(touched, s);
                    }
                }
                touched = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                touched = -1;
                return true;
            default:
                return true;
        }
    }
}
