/*
 * Opens a drop-down of sort options below the sort button; picking one reloads the weiman list
 * with that sort.
 */
package cn.qualelor.cartoon.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** The weiman list's sort button: a menu of the sorts; the one picked reloads the list. */
class WeiManSortClickListener implements View.OnClickListener {

	private final WeiManViewActivity activity;

	WeiManSortClickListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The menu is built once and kept on the activity, so later clicks reuse the same popup.
		if (activity.sortPopup == null) {
			LinearLayout menu = new LinearLayout(activity);
			menu.setOrientation(LinearLayout.VERTICAL);
			menu.setBackgroundColor(0xffffffff);
			// The item count is the shorter of the label and icon arrays: 4 labels and 3 icons
			// give 3 items.
			for (int i = 0; i < activity.sortLabels.length && i < activity.sortIconIds.length; i++) {
				// A final copy of i, so each item's listener keeps its own sort index.
				final int sort = i;
				TextView item = new TextView(activity);
				item.setText(activity.sortLabels[i]);
				item.setTextColor(0xff333333);
				item.setPadding(30, 20, 30, 20);
				item.setCompoundDrawablesWithIntrinsicBounds(activity.sortIconIds[i], 0, 0, 0);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Order: close the menu, store the sort, reload from offset 0 with the new
						// type, then mark it selected.
						activity.sortPopup.dismiss();
						activity.sortType = sort;
						activity.presenter.setType(sort);
						activity.presenter.load(0, true);
						activity.selectSort(sort);
					}
				});
				menu.addView(item);
			}
			// A focusable popup takes touches.
			activity.sortPopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// A transparent background lets touches outside the popup dismiss it.
			activity.sortPopup.setBackgroundDrawable(new ColorDrawable(0));
		}
		// Anchored below the clicked sort button.
		activity.sortPopup.showAsDropDown(v);
	}
}
