/*
 * Draws one movable caption on a page: a text StaticLayout with a black outline pass, optionally
 * inside a bubble bitmap whose text area decides how big the bubble is drawn. onMeasure builds the
 * layouts and the view size. onLayout places the view by translation from relX and relY, which are
 * fractions of the parent's size. onTouchEvent either fires the delete and edit corner buttons or
 * drags the view and updates those fractions. setDraft and getEditorDraftsText carry the same
 * fields into and out of an EditTextItem, so a caption can be rebuilt from a draft.
 */
package cn.qualelor.cartoon.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.editor.canvas.Bubble;
import cn.qualelor.cartoon.editor.canvas.EditTextItem;

/**
 * 页面上的一段文字, 可带对话气泡。选中时显示虚线框、左上角删除、右上角编辑; 拖动改变位置。
 * 位置按所在页面宽高的比例记, 存草稿时连同文字、颜色、字号、气泡一起给出
 */
public class EditorTextView extends View {

    public interface OnDeleteListener {
        void onDelete();
    }

    public interface OnEditClickListener {
        void onEditClick(String content, int color);
    }

    /**
     * Palette of colour resources. colorIndex stays inside it because setContent turns
     * out-of-range values into 0.
     */
    private static final int[] COLORS = {R.color.white, R.color.blue_danmu, R.color.gree_danmu,
            R.color.yellow_danmu, R.color.red_danmu};
    /**
     * The font size in sp is kept within 10..40 and changes in steps of 2.
     */
    private static final float MIN_SP = 10, MAX_SP = 40, STEP_SP = 2;

    private String content = "";
    private int colorIndex;
    private float textSizeSp = 16;
    private Bubble bubble;
    private Bitmap bubbleImage;
    /**
     * Position of the view's top-left corner as fractions of the parent's width and height; 0.1 on
     * a 1000 px wide parent puts it 100 px from the left.
     */
    private float relX = 0.1f, relY = 0.1f;
    private boolean lockFocus;
    private boolean canAdjust = true;
    private OnDeleteListener deleteListener;
    private OnEditClickListener editListener;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Margin around the text or bubble that holds the corner buttons. The buttons are circles of
     * this radius centred on the view's top corners.
     */
    private final float handle;
    private StaticLayout layout;
    private StaticLayout outline;
    /**
     * Where the text layout starts inside the view; set by onMeasure and used by onDraw.
     */
    private RectF textRect = new RectF();
    /**
     * downX and downY are raw screen coordinates, because the view itself moves during a drag.
     * startX and startY are the translations at touch-down.
     */
    private float downX, downY, startX, startY;
    private boolean dragging;

    public EditorTextView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        handle = 10 * density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.DKGRAY);
        framePaint.setStrokeWidth(density);
        framePaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
        buttonPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnDeleteListener(OnDeleteListener l) {
        deleteListener = l;
    }

    public void setOnEditClickListener(OnEditClickListener l) {
        editListener = l;
    }

    /** color 为调色板序号 */
    public void setContent(String content, int color) {
        this.content = content == null ? "" : content;
        // Indexes outside the palette, including negative ones, fall back to the first palette
        // entry.
        this.colorIndex = color < 0 || color >= COLORS.length ? 0 : color;
        requestLayout();
        invalidate();
    }

    /** true 放大一号, false 缩小一号 */
    public void setTextSize(boolean bigger) {
        // Starting from 16, one step up gives 18. At 40, a further step up stays at 40.
        textSizeSp = Math.max(MIN_SP, Math.min(MAX_SP, textSizeSp + (bigger ? STEP_SP : -STEP_SP)));
        requestLayout();
        invalidate();
    }

    public void setBubble(Bubble bubble) {
        this.bubble = bubble;
        // The bubble picture is decoded from its drawable resource on the calling thread.
        bubbleImage = bubble == null ? null : BitmapFactory.decodeResource(getResources(), bubble.getResId());
        requestLayout();
        invalidate();
    }

    /** 编辑文字时保持选中的样子 */
    public void setLockFocus(boolean lock) {
        lockFocus = lock;
        invalidate();
    }

    /** false 时隐藏选中框和按钮(生成图片时用) */
    public void setCanAdjustLayout(boolean canAdjust) {
        this.canAdjust = canAdjust;
        invalidate();
    }

    public EditTextItem getEditorDraftsText() {
        float[] area = null;
        if (bubble != null) {
            RectF r = bubble.getTextArea();
            area = new float[]{r.left, r.top, r.right, r.bottom};
        }
        // The width saved is the current measured view width. The text area is saved as the
        // bubble's fractions in left, top, right, bottom order.
        return new EditTextItem(content, colorIndex, bubble == null ? 0 : bubble.getResId(), area, relX, relY,
                getWidth(), textSizeSp);
    }

    public void setDraft(EditTextItem item) {
        // A draft size of 0 or less keeps the current size.
        textSizeSp = item.getTextSize() > 0 ? item.getTextSize() : textSizeSp;
        relX = item.getX();
        relY = item.getY();
        // The bubble is rebuilt as a rectangle from the four saved numbers, matching the left,
        // top, right, bottom order used by getEditorDraftsText.
        if (item.getBubbleRes() != 0 && item.getBubbleArea() != null && item.getBubbleArea().length == 4) {
            float[] a = item.getBubbleArea();
            Bubble b = new Bubble();
            b.setResId(item.getBubbleRes());
            b.setTopLeft(new PointF(a[0], a[1]));
            b.setTopRight(new PointF(a[2], a[1]));
            b.setBottomRight(new PointF(a[2], a[3]));
            b.setBottomLeft(new PointF(a[0], a[3]));
            setBubble(b);
        }
        // Content is set last, so its requestLayout measures with the restored size and bubble.
        setContent(item.getContent(), item.getColor());
    }

    private boolean chromeShown() {
        // The frame and buttons show only while adjusting is allowed and the view is focused or
        // locked.
        return canAdjust && (isFocused() || lockFocus);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent();
        // Before the parent is laid out, the screen width is used.
        int parentWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        textPaint.setTextSize(textSizeSp * density);
        textPaint.setColor(getResources().getColor(COLORS[colorIndex]));
        outlinePaint.setTextSize(textSizeSp * density);
        // Text wraps at 60% of the parent width, so on a 1000 px parent a long line breaks at 600
        // px. One extra pixel is added to the width.
        int maxText = (int) (parentWidth * 0.6f);
        int textWidth = (int) Math.min(maxText, Math.ceil(Layout.getDesiredWidth(content, textPaint))) + 1;
        layout = new StaticLayout(content, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // A second layout with the stroke paint is drawn under the fill to make the black outline.
        // Both layouts share the width, so their line breaks match.
        outline = new StaticLayout(content, outlinePaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        float w = textWidth;
        float h = layout.getHeight();
        float left = handle, top = handle;
        if (bubble != null) {
            RectF a = bubble.getTextArea();
            // The text area is a fraction of the bubble, so the bubble is scaled up to fit the
            // text. 200 px of text with an area 0.5 wide starting at 0.25 gives a 400 px bubble,
            // with the text starting 100 px in. The 0.1 floor keeps a tiny area from inflating the
            // size without bound.
            float bw = w / Math.max(0.1f, a.width());
            float bh = h / Math.max(0.1f, a.height());
            textRect.set(handle + a.left * bw, handle + a.top * bh, handle + a.left * bw + w, handle + a.top * bh + h);
            w = bw;
            h = bh;
        } else {
            textRect.set(left, top, left + w, top + h);
        }
        // The handle margin is added on both sides for the corner buttons.
        setMeasuredDimension((int) (w + 2 * handle), (int) (h + 2 * handle));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View parent = (View) getParent();
        if (parent != null) {
            // Position is applied as a translation from the stored fractions, so it follows
            // changes in the parent's size.
            setTranslationX(relX * parent.getWidth());
            setTranslationY(relY * parent.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bubbleImage != null) {
            // The bubble fills the area inside the handle margin, stretched to the measured size.
            canvas.drawBitmap(bubbleImage, null, new RectF(handle, handle, getWidth() - handle, getHeight() - handle),
                    null);
        }
        if (layout != null) {
            canvas.save();
            canvas.translate(textRect.left, textRect.top);
            // The outline is drawn first and the fill on top.
            outline.draw(canvas);
            layout.draw(canvas);
            canvas.restore();
        }
        if (chromeShown()) {
            canvas.drawRect(handle, handle, getWidth() - handle, getHeight() - handle, framePaint);
            canvas.drawCircle(handle, handle, handle, buttonPaint);
            canvas.drawCircle(getWidth() - handle, handle, handle, buttonPaint);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View parent = (View) getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getTranslationX();
                startY = getTranslationY();
                dragging = false;
                // Touches in the top band, 2×handle high, hit the buttons only while they are
                // shown. The left corner deletes; the right corner opens editing and keeps the
                // selected look.
                if (chromeShown() && event.getY() <= 2 * handle) {
                    if (event.getX() <= 2 * handle) {
                        if (deleteListener != null) {
                            deleteListener.onDelete();
                        }
                        return true;
                    }
                    if (event.getX() >= getWidth() - 2 * handle) {
                        setLockFocus(true);
                        if (editListener != null) {
                            editListener.onEditClick(content, colorIndex);
                        }
                        return true;
                    }
                }
                // Any other touch selects the caption.
                requestFocus();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts once the finger has moved more than 4 dp in |dx|+|dy|, so small
                // jitter during a tap does not shift the caption.
                if (Math.abs(dx) + Math.abs(dy) > 4 * density) {
                    dragging = true;
                }
                if (dragging && parent != null && parent.getWidth() > 0) {
                    setTranslationX(startX + dx);
                    setTranslationY(startY + dy);
                    // The fractions are recomputed on each move, so drafts and later layouts keep
                    // the new position.
                    relX = getTranslationX() / parent.getWidth();
                    relY = getTranslationY() / parent.getHeight();
                }
                return true;
            default:
                // All other events are consumed, so touches never pass through to the page below.
                return true;
        }
    }
}
