package cn.qualelor.cartoon.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.qualelor.cartoon.common.AppUtils;

/**
 * A search button: tapping it asks for a keyword of at least minLength characters and hands it
 * to the listener; the button shows the last keyword, or the hint while there is none.
 */
public class SearchFilterHelper {

	public static final String DEFAULT_FILTER = "搜索作品或作者";

	/** Told the keyword that was entered. */
	public interface FilterListener {
		void onFilter(String keyword);
	}

	private final Activity activity;
	private final Button button;
	private final int minLength;
	private final String hint;
	private final FilterListener listener;

	public SearchFilterHelper(Activity activity, Button button, int minLength, String hint, FilterListener listener) {
		this.activity = activity;
		this.button = button;
		this.minLength = minLength;
		this.hint = hint;
		this.listener = listener;
	}

	/** Shows keyword (or the hint when it is null) and makes the button ask for a keyword. */
	public void init(String keyword) {
		button.setText(TextUtils.isEmpty(keyword) ? hint : keyword);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ask();
			}
		});
	}

	private void ask() {
		final EditText input = new EditText(activity);
		input.setHint(hint);
		new AlertDialog.Builder(activity).setTitle("搜索").setView(input).setNegativeButton("取消", null)
				.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String keyword = input.getText().toString().trim();
						if (keyword.length() < minLength) {
							AppUtils.showToast(activity, "请输入搜索内容");
							return;
						}
						button.setText(keyword);
						listener.onFilter(keyword);
					}
				}).show();
	}
}
