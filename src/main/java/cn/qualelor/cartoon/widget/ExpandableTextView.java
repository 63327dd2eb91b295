package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that shows COLLAPSED_LINES lines until expanded; toggle() switches and tells the
 * listeners.
 */
public class ExpandableTextView extends TextView {

	private static final int COLLAPSED_LINES = 3;

	public interface OnExpandListener {
		void onExpand(ExpandableTextView view);
	}

	public interface OnCollapseListener {
		void onCollapse(ExpandableTextView view);
	}

	private boolean expanded;
	private OnExpandListener expandListener;
	private OnCollapseListener collapseListener;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(COLLAPSED_LINES);
	}

	public void setOnExpandListener(OnExpandListener listener) {
		expandListener = listener;
	}

	public void setOnCollapseListener(OnCollapseListener listener) {
		collapseListener = listener;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
		if (expanded && expandListener != null) {
			expandListener.onExpand(this);
		} else if (!expanded && collapseListener != null) {
			collapseListener.onCollapse(this);
		}
	}

	public void toggle() {
		setExpanded(!expanded);
	}
}
