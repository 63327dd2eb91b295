// Stand-in for the image viewer's loading indicator (com.transferee), which no registry serves:
// shows the loaded percentage in the middle of a page until its image is in.
package com.transferee.style.progress;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ProgressPieIndicator {
	public View attach(FrameLayout page) {
		TextView text = new TextView(page.getContext());
		text.setTextColor(Color.WHITE);
		page.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return text;
	}

	public void onProgress(View indicator, int percent) {
		((TextView) indicator).setText(percent + "%");
	}

	public void onFinish(View indicator) {
		indicator.setVisibility(View.GONE);
	}
}
