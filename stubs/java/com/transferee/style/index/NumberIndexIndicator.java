// Stand-in for the image viewer's page-number indicator (com.transferee), which no registry serves:
// shows "current/total" at the bottom of the viewer.
package com.transferee.style.index;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NumberIndexIndicator {
	private TextView text;

	public void attach(FrameLayout parent) {
		text = new TextView(parent.getContext());
		text.setTextColor(Color.WHITE);
		text.setPadding(0, 0, 0, 48);
		parent.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void onShow(int index, int count) {
		if (text != null) {
			text.setText((index + 1) + "/" + count);
		}
	}
}
