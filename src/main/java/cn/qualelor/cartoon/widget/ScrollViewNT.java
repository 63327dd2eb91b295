/*
 * Tracks whether a suspended view should show by comparing the scroll offset with two reference
 * views named by custom attributes. Scroll and layout events are reported to an OnScrollListener.
 * The attribute IDs are read in the constructor and resolved to views in onFinishInflate, so only
 * views inside this one can serve as references. Touch events are also fed to a TouchDragDetector.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.util.TouchDragDetector;

public class ScrollViewNT extends ScrollView {
	protected boolean mbShow;
	protected TouchDragDetector mMethod;
	protected View refrenceLayout;
	protected View top_layout;

	protected int suspend_view_id;
	protected int refrence_view_id;
	protected int refrence_top_view_id;

	public ScrollViewNT(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public ScrollViewNT(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScrollViewNT(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		// Every constructor routes here, so the detector and the three IDs are set however the
		// view is created.
		mMethod = new TouchDragDetector(context, true, new TouchDragListener());

		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.ScrollViewNT);

		// A missing attribute yields 0.
		refrence_top_view_id = arr.getResourceId(R.styleable.ScrollViewNT_svnt0TopViewId, 0);
		refrence_view_id = arr.getResourceId(R.styleable.ScrollViewNT_svnt1ViewId, 0);
		suspend_view_id = arr.getResourceId(R.styleable.ScrollViewNT_svnt2SuspendViewId, 0);
		arr.recycle();
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// Resolved after the children are inflated. IDs that match no descendant leave the fields
		// null, and the getters below then return 0.
		top_layout = findViewById(refrence_top_view_id);
		refrenceLayout = findViewById(refrence_view_id);

	}

	protected OnScrollListener onScrollListener;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout is forwarded only once the reference view was found and a listener is set.
		if (refrenceLayout != null && onScrollListener != null) {
			onScrollListener.layout(changed, l, t, r, b);
		}
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector sees every intercepted event, but the decision to intercept is left to
		// ScrollView.
		mMethod.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Does nothing when a drag ends and returns a slop of 0 for any argument.
	 */
	private final class TouchDragListener implements TouchDragDetector.DragListener {
		public TouchDragListener() {
		}

		@Override
		public void endDrag() {
		}

		@Override
		public int getDragSlop(final int arg0) {
			return 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int performAction = action & MotionEvent.ACTION_MASK;
		// The detector gets the event before ScrollView handles it.
		mMethod.handleTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public boolean isBottom(final int scrollY) {
		// Uses the single child at index 0. Returns true once the viewport bottom reaches the
		// child's measured height; for example, height 800 plus scrollY 1200 against content 2000
		// is true.
		final View contentView = getChildAt(0);
		final int contentHeight = contentView.getMeasuredHeight();
		return getHeight() + scrollY >= contentHeight;
	}

	/**
	 * 判断是否滑到底部(这里通過了将滑动使之滚动到底部的判断条件)
	 * 
	 * @return true if pulled to the bottom, false otherwise.
	 */
	public boolean isPullBottom(final int scrollY) {
		return isBottom(scrollY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Subclasses position their view first; then the show or remove decision is made.
		layoutSuspendView(t);
		// Show is tested first, so it wins where both tests hold. With reference top 200 and
		// height 100, t 150 clears the flag (below 200, within 300), while t 250 or 400 sets it.
		// In effect mbShow follows t >= getRefrenceTop().
		if (needShowSuspend(t)) {
			showSuspend();
		} else if (needRemoveSuspend(t)) {
			removeSuspend();
		}
		// The listener gets every scroll, whether or not the references were found.
		if (onScrollListener != null)
			onScrollListener.onScroll(t);
	}

	protected void showSuspend() {
		if (!mbShow) {
			mbShow = true;
		}
	}

	protected void removeSuspend() {
		mbShow = false;
	}

	/**
	 * Empty hook for subclasses, called on every scroll change with the new Y.
	 */
	protected void layoutSuspendView(int t) {
	}

	/**
	 * This is the top of the top reference view within its parent, or 0 when that view is not
	 * found. If it is missing, any t of 0 or more sets mbShow.
	 */
	protected int getRefrenceTop() {
		return top_layout != null ? top_layout.getTop() : 0;
	}

	protected int getRefrenceWidth() {
		return refrenceLayout != null ? refrenceLayout.getWidth() : 0;
	}

	protected int getRefrenceHeight() {
		return refrenceLayout != null ? refrenceLayout.getHeight() : 0;
	}

	public int getRefrenceBottom() {
		// Adds the height of the other reference view to the top of the top reference view.
		return getRefrenceTop() + getRefrenceHeight();
	}

	public boolean isShowSuspend() {
		return mbShow;
	}

	public boolean needShowSuspend(int t) {
		return t >= getRefrenceTop();
	}

	public boolean needRemoveSuspend(int t) {
		return t <= getRefrenceBottom();
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);

		void layout(boolean changed, int l, int t, int r, int b);
	}
}
