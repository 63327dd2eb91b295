/*
 * A TextView that collapses long text to a configurable number of lines and animates between the
 * collapsed and full heights on click. setExpandableText flags a relayout, and the next onMeasure
 * measures with no line limit to decide whether expanding is possible and to record both heights.
 * submitText registers a global-layout listener; once the laid-out last line is ellipsized, the
 * listener replaces the text with a shortened copy ending in "...>". The animation end handler
 * then swaps between that shortened copy and the full text. The click listener is attached in
 * onFinishInflate, so this class gives click handling only to instances inflated from XML.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

public class ExpandableNewTextView extends TextView implements View.OnClickListener {

	/** 渐变时间 */
	private long mAnimationDuration = 350L;

	/** 展开的高度 */
	private int mTextHeightWithMaxLines;

	/** 缩小后的高度 */
	private int mCollapsedHeight;

	/** 是否可以展开 如果现实的文本小于最小高度就可以不用展开 */
	private boolean enable;

	/** 是否折叠 */
	private boolean mCollapsed = true;

	/**
	 * True while a height animation runs; clicks are ignored meanwhile.
	 */
	private boolean mAnimating;

	/** 是否刷新text的布局参数 */
	private boolean mRelayout;

	/** 折叠时最大显示行数 */
	private int mMaxCollapsedLines = 3;
    /**
     * Full text last passed to setExpandableText, restored on expand.
     */
    private String showText;
    /**
     * Shortened text ending in "...>", shown again on collapse once the layout listener has
     * produced it.
     */
    private String deleteText;
    /**
     * Kept so that the next submitText can remove the previous listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

	public ExpandableNewTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	public ExpandableNewTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    public ExpandableNewTextView(Context context) {
        this(context, null);
    }
    

	private void init(AttributeSet attrs) {

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.ExpandableTextView);

		// Collapsed line count comes from the layout attribute, defaulting to 3.
		mMaxCollapsedLines = typedArray.getInt(R.styleable.ExpandableTextView_etv1MaxCollapsedLines, 3);

		typedArray.recycle();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// A full recomputation happens only once after each setExpandableText; other passes
		// measure normally.
		if (!mRelayout) {
			/** 如果不需要刷新 就按照原有方式显示就好 */
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		/** 设置为false 刷新保留到下次进入 */
		mRelayout = false;
		// The line limit is lifted so that getLineCount reflects the whole text.
		setMaxLines(Integer.MAX_VALUE);
		/** 按照无线高度测量一次，获取是否大于最小高度 */
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 如果小于等于最小行数，不可展开，退出
		if (getLineCount() <= mMaxCollapsedLines) {
			enable = false;
			return;
		}
		enable = true;
		// The top of the line after the last one is the bottom of the text, which is the expanded
		// target height, without padding.
		mTextHeightWithMaxLines = getLayout().getLineTop(getLineCount()) ;
		
		// 设置为折叠时最大行数
		if (mCollapsed)
			setMaxLines(mMaxCollapsedLines);

		// 再按照老方式测量一次
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 锁定当前高度
		if (mCollapsed)
			mCollapsedHeight = getMeasuredHeight();
	}
	/**
	 * 
	 * @param text 设置的文本
	 */
	private void submitText(final String text) {
	    // Only the layout listener below changes the text; this method does not modify it
	    // directly.
	    Layout layout=getLayout();
	    System.out.println("layout是"+layout);
	    
	    // Only one truncation listener stays registered per view.
	    if (mLayoutListener != null)
	        getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
	    mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        // Per-listener flag. It stays true until an ellipsized layout is seen, so the check
	        // repeats on each layout until then, and stops after the single replacement.
	        boolean isfirstRunning=true;
            @Override
            public void onGlobalLayout() {
                if(isfirstRunning){
                    Layout layout = getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        System.out.println("当前行数是" + layout.getLineCount());
                        System.out.println("被省略的字符数量是"
                                + layout.getEllipsisCount(lines - 1));
                        System.out.println("被省略的字符起始位置是"
                                + layout.getEllipsisStart(lines - 1));
                        System.out.println("最后一个可见字符的偏移是"
                                + layout.getLineVisibleEnd(lines - 1));
                        // getEllipsisCount is nonzero only when the TextView has an ellipsize
                        // mode. The visible end of the last line minus 6 characters is kept; for
                        // example, a visible end of 60 keeps characters 0 to 53 and appends
                        // "...>".
                        if (lines >= 2
                                && layout.getEllipsisCount(lines - 1) != 0) {
                            // 如果行数不少于两行,并且最后一行被省略的字符数不为零
                            // 这一行被砍断
                            deleteText = text.subSequence( 0,
                                    layout.getLineVisibleEnd(lines - 1)-6 ).toString()
                                    .concat("...>");
                            setText(deleteText);
                            isfirstRunning=false;
                        }
                    }
                }
            }
        };
	    getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

		

	}

	/**
	 * 展开原本全部文字，折叠为部分行数
	 * @param text 要显示的文本
	 */
	public void setExpandableText(CharSequence text) {
		// Set before setText so that the measure pass it triggers recomputes heights and line
		// counts.
		mRelayout = true;
		setText(text);
		showText=text.toString();
		submitText(text.toString());
	}

	protected void onFinishInflate() {

		super.onFinishInflate();
		setOnClickListener(this);
	}

	public void onClick(View v) {
		// Does nothing when the text fits in the collapsed lines or an animation is already
		// running.
		if ((!enable) || (mAnimating))
			return;
		mCollapsed = !mCollapsed;
		mAnimating = true;
		ExpandCollapseAnimation heightAnimation;
		// Animates from the current height to whichever stored height matches the new state.
		if (mCollapsed)
			heightAnimation = new ExpandCollapseAnimation(this, getHeight(), mCollapsedHeight);
		else
			heightAnimation = new ExpandCollapseAnimation(this, getHeight(), mTextHeightWithMaxLines);
		heightAnimation.setFillAfter(true);
		heightAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// The line limit and text are swapped only after the animation, so the height
				// change is drawn with the old text. On collapse, the shortened text is used only
				// if the listener has produced it.
				clearAnimation();
				mAnimating = false;
				if (mCollapsed) {
				    	              
					setMaxLines(mMaxCollapsedLines);
					if (!TextUtils.isEmpty(deleteText ))
					    setText(deleteText);
					
				} else {
					setMaxLines(Integer.MAX_VALUE);
		                setText(showText);
				}
				
			}

			
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

			@Override
            public void onAnimationRepeat(Animation animation) {
                
            }

		});
		clearAnimation();
		startAnimation(heightAnimation);

	}

	class ExpandCollapseAnimation extends Animation {
		private final int mEndHeight;
		private final TextView mTargetView;
		private final int mStartHeight;

		public ExpandCollapseAnimation(TextView targetView, int startHeight, int endHeight) {
			mTargetView = targetView;
			mStartHeight = startHeight;
			mEndHeight = endHeight;
			setDuration(mAnimationDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation between the two heights; for example, start 120 and end 300 at
			// time 0.5 give 120 + 180 × 0.5 = 210.
			int newHeight = (int) (mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
			// Both the max height and the layout height follow the animation, and requestLayout
			// applies them on every frame.
			mTargetView.setMaxHeight(newHeight);
			mTargetView.getLayoutParams().height = newHeight;

			mTargetView.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
	}

}
