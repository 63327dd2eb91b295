package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 列表中可展开的文字：点击所在条目展开或收起，箭头随之转向。
 * 每个位置的收起状态记在 mCollapsedStatus 中，条目复用时按位置恢复。
 */
public class KnExpandableTextView extends TextView {

	/** 位置 -> 是否收起；没有记录的位置为收起 */
	public static SparseBooleanArray mCollapsedStatus;

	private int position;
	private ImageView arrowView;

	public KnExpandableTextView(Context context) {
		super(context);
	}

	public KnExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 点击 itemLayout 切换展开状态，arrow 为状态箭头
	 */
	public void bindCollapView(RelativeLayout itemLayout, ImageView arrow) {
		this.arrowView = arrow;
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean collapsed = !isCollapsed();
				collapsedStatus().put(position, collapsed);
				applyState(collapsed);
			}
		});
	}

	public void setText(CharSequence text, int position) {
		this.position = position;
		setText(text);
		applyState(isCollapsed());
	}

	private boolean isCollapsed() {
		return collapsedStatus().get(position, true);
	}

	private static SparseBooleanArray collapsedStatus() {
		if (mCollapsedStatus == null) {
			mCollapsedStatus = new SparseBooleanArray();
		}
		return mCollapsedStatus;
	}

	private void applyState(boolean collapsed) {
		setVisibility(collapsed ? View.GONE : View.VISIBLE);
		if (arrowView != null) {
			arrowView.setRotation(collapsed ? 0 : 180);
		}
	}
}
