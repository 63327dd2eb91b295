/*
 * A single-line search box whose keyboard action is search. A watcher shows the clear icon on the
 * right whenever there is text. A touch-up over that icon calls the clear listener or empties the
 * text. The search action or Enter passes the trimmed text to the search listener.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

/**
 * 搜索输入框: 有文字时右侧显示清除按钮; 点清除或键盘上的搜索时回调。
 */
public class ClearAutoCompleteTextView extends AutoCompleteTextView {

	private final Drawable clearDrawable;
	private SearchEditListeners.OnClearListener clearListener;
	private SearchEditListeners.OnSearchListener searchListener;

	public ClearAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public ClearAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
		clearDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is a 20dp square: at density 2.0 this is 40 by 40 px.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		clearDrawable.setBounds(0, 0, size, size);
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Covers text set before the watcher is attached.
		updateClearIcon();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		super.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An IME action can arrive with a null event, so Enter is checked only when an
				// event exists.
				if (searchListener != null && (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The listener's return value is returned; with no listener the result is
					// false, so default handling continues.
					return searchListener.onSearch(getText().toString().trim());
				}
				return false;
			}
		});
	}

	private void updateClearIcon() {
		Drawable[] d = getCompoundDrawables();
		// Only the right drawable changes; left, top and bottom are kept.
		setCompoundDrawables(d[0], d[1], length() > 0 ? clearDrawable : null, d[3]);
	}

	public void setOnClickClearListener(SearchEditListeners.OnClearListener l) {
		clearListener = l;
	}

	public void setOnClickSearchListener(SearchEditListeners.OnSearchListener l) {
		searchListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			// A listener returning true has handled clearing itself; a false return or no listener
			// empties the text.
			if (clearListener == null || !clearListener.onClear()) {
				setText("");
			}
			// The touch-up is consumed, so super does not handle it.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
