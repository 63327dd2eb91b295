/*
 * Shows one editor page: a lazily decoded image placed by a Matrix, with freehand strokes drawn
 * above it in view coordinates. One finger feeds a stroke, and two fingers pinch, which rewrites
 * the image matrix. Finished strokes go into the parallel strokes and erases lists; undo pops them
 * and notifyUndo reports the change. The matrix is kept as a Matrix while the image is loaded and
 * as comma text in pendingMatrix otherwise, and release, setMatrix and ensureImage hand it back
 * and forth. TemplateEditorView extends this class and replaces its drawing, touch and undo
 * behaviour.
 */
package cn.qualelor.cartoon.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.qualelor.cartoon.editor.canvas.EditImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑器的一页: 一张图片, 单指在上面涂画(或用橡皮擦掉涂画), 双指移动缩放图片; 涂画可撤销。
 * 存草稿时给出一个图片层: 图片连同涂画(图片自身的坐标)和图片的矩阵
 */
public class EditorPageView extends View {

    public interface OnCanUndoListener {
        void onCanUndoChanged(boolean canUndo);
    }

    /**
     * Pen and eraser widths in dp, multiplied by screen density in the constructor, so a 3 dp pen
     * is 9 px at density 3.
     */
    private static final float STROKE_DP = 3f;
    private static final float ERASER_DP = 16f;

    private String imagePath;
    private Bitmap image;
    private Matrix imageMatrix;
    /**
     * Matrix text waiting to be applied at the next decode. ensureImage reads it only while image
     * is null.
     */
    private String pendingMatrix;
    /**
     * strokes and erases are parallel: erases.get(i) tells whether strokes.get(i) is drawn with
     * the clearing eraser paint, so both lists must be added to and removed from together.
     */
    private final List<Path> strokes = new ArrayList<Path>();
    private final List<Boolean> erases = new ArrayList<Boolean>();
    /**
     * The stroke in progress, in view coordinates; null when no finger is drawing.
     */
    private Path current;
    private boolean eraser;
    private boolean interactive = true;
    /**
     * Read by subclasses to decide whether to paint their "more" markers.
     */
    protected boolean showMore = true;
    private OnCanUndoListener undoListener;
    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // 双指手势的起点
    private float startDistance;
    private float startMidX, startMidY;
    private Matrix startMatrix;

    public EditorPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        penPaint.setColor(Color.BLACK);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeWidth(STROKE_DP * density);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.set(penPaint);
        eraserPaint.setStrokeWidth(ERASER_DP * density);
        // CLEAR makes eraser strokes cut transparent holes. They remove only ink because strokes
        // are drawn in their own saved layer.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setBackgroundColor(Color.WHITE);
    }

    public void setBitmap(String path) {
        imagePath = path;
        // Dropping image forces ensureImage to decode the new path on the next draw. Any earlier
        // pendingMatrix is kept and applied to it.
        image = null;
        imageMatrix = null;
        invalidate();
    }

    /** 九个逗号分隔的数(Matrix.setValues 的顺序) */
    public void setMatrix(String matrix) {
        // Clearing image and imageMatrix makes the next draw decode again and parse this text
        // instead of fitting the image.
        pendingMatrix = matrix;
        image = null;
        imageMatrix = null;
        invalidate();
    }

    public void setOnCanUndoListener(OnCanUndoListener listener) {
        undoListener = listener;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
        invalidate();
    }

    public void enableEraser() {
        eraser = true;
    }

    public void disableEraser() {
        eraser = false;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Removing from both lists keeps each stroke paired with its eraser flag.
            strokes.remove(strokes.size() - 1);
            erases.remove(erases.size() - 1);
            invalidate();
            notifyUndo();
        }
    }

    /**
     * Reports canUndo(), which subclasses override, so the listener hears the subclass's own undo
     * state.
     */
    protected void notifyUndo() {
        if (undoListener != null) {
            undoListener.onCanUndoChanged(canUndo());
        }
    }

    /** 放掉图片占的内存; 再画时重新载入 */
    public void release() {
        if (image != null) {
            if (imageMatrix != null) {
                // Saving the current matrix as text keeps the user's pan and zoom across the later
                // reload done by ensureImage.
                pendingMatrix = matrixString(imageMatrix);
            }
            image = null;
            imageMatrix = null;
        }
    }

    public List<EditImageItem> getDraftsBitmapInfo() {
        List<EditImageItem> items = new ArrayList<EditImageItem>();
        ensureImage();
        // Type 0 is a single full-page image layer. If the image cannot be decoded, the last
        // matrix text is passed through unchanged.
        items.add(new EditImageItem(0, imagePath, null, imageMatrix == null ? pendingMatrix : matrixString(imageMatrix)));
        return items;
    }

    /** 图片连同涂画, 按图片自身的大小 */
    public List<Bitmap> getDraftsBitmap() {
        List<Bitmap> list = new ArrayList<Bitmap>();
        ensureImage();
        Bitmap out = null;
        if (image != null) {
            // Strokes are drawn on a mutable ARGB copy, so the displayed image is left unchanged.
            out = image.copy(Bitmap.Config.ARGB_8888, true);
            Matrix inverse = new Matrix();
            // Strokes were recorded in view coordinates, and the inverse matrix maps them onto
            // image pixels. With scale 2 and offset (0,420), the view point (200,620) lands at
            // image point (100,100).
            imageMatrix.invert(inverse);
            Canvas canvas = new Canvas(out);
            // A separate layer keeps eraser strokes from clearing pixels of the copied image.
            int layer = canvas.saveLayer(0, 0, out.getWidth(), out.getHeight(), null);
            canvas.concat(inverse);
            drawStrokes(canvas);
            canvas.restoreToCount(layer);
        }
        // The list always has exactly one entry, which is null when no image could be loaded.
        list.add(out);
        return list;
    }

    private void ensureImage() {
        // Decoding is lazy and happens once per load; an empty path leaves the view blank.
        if (image != null || TextUtils.isEmpty(imagePath)) {
            return;
        }
        // Before layout, the screen size is used instead of the view size, both for decode
        // sampling and for fitting.
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        image = BitmapUtil.decodeSampledBitmap(imagePath, w, h);
        if (image == null) {
            return;
        }
        imageMatrix = new Matrix();
        // Only text with exactly nine parts is applied; anything else falls back to centred
        // fitting.
        if (!TextUtils.isEmpty(pendingMatrix) && pendingMatrix.split(",").length == 9) {
            float[] values = new float[9];
            String[] parts = pendingMatrix.split(",");
            for (int i = 0; i < 9; i++) {
                values[i] = Float.parseFloat(parts[i]);
            }
            imageMatrix.setValues(values);
        } else {
            // Fit-centre: the smaller ratio keeps the whole image visible. A 540x540 image in a
            // 1080x1920 view gets scale min(2, 3.56) = 2 and is shifted down (1920-1080)/2 = 420
            // px.
            float scale = Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((w - image.getWidth() * scale) / 2, (h - image.getHeight() * scale) / 2);
        }
    }

    /**
     * Writes the nine values comma-separated in getValues order, the same format ensureImage
     * parses back.
     */
    protected static String matrixString(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensureImage();
        if (image != null) {
            canvas.drawBitmap(image, imageMatrix, bitmapPaint);
        }
        if (!strokes.isEmpty() || current != null) {
            // Strokes go in their own layer so the CLEAR eraser reveals the image underneath
            // instead of clearing it.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            drawStrokes(canvas);
            canvas.restoreToCount(layer);
        }
    }

    private void drawStrokes(Canvas canvas) {
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), erases.get(i) ? eraserPaint : penPaint);
        }
        if (current != null) {
            canvas.drawPath(current, eraser ? eraserPaint : penPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts a stroke. The stroke is abandoned if a second finger
                // follows.
                current = new Path();
                current.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 第二个手指按下: 放弃这一笔, 改为移动缩放图片
                current = null;
                // The pinch start is recorded only when an image is loaded and exactly two fingers
                // are down.
                if (imageMatrix != null && event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startMidX = (event.getX(0) + event.getX(1)) / 2;
                    startMidY = (event.getY(0) + event.getY(1)) / 2;
                    startMatrix = new Matrix(imageMatrix);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.lineTo(event.getX(), event.getY());
                } else if (startMatrix != null && event.getPointerCount() >= 2 && startDistance > 0) {
                    // Each move is computed from startMatrix, so errors do not pile up. Fingers
                    // that began 100 px apart and are now 200 px apart scale the image by 2 about
                    // the starting midpoint, and the midpoint's drift then pans it.
                    float scale = distance(event) / startDistance;
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    imageMatrix.set(startMatrix);
                    imageMatrix.postScale(scale, scale, startMidX, startMidY);
                    imageMatrix.postTranslate(midX - startMidX, midY - startMidY);
                }
                // After one of two fingers lifts, moves with a single pointer change nothing,
                // because current is null and fewer than two pointers remain.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // The 0.1 px nudge gives a tap without movement a segment to draw, so it shows
                    // as a round dot.
                    current.lineTo(event.getX() + 0.1f, event.getY());
                    strokes.add(current);
                    // The eraser state at lift time is stored with the stroke.
                    erases.add(eraser);
                    current = null;
                    notifyUndo();
                }
                // Ending any gesture clears the pinch start, so later moves cannot reuse it.
                startMatrix = null;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                startMatrix = null;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
