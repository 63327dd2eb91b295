/*
 * Base for an input with suggestions. The constructor builds items from initialItems and binds the
 * view, forwarding the three TextWatcher events to abstract hooks. Subclasses fill suggestions and
 * call showSuggestions, which merges or replaces items, reports them through onItemsChanged,
 * rebuilds the adapter and opens the drop-down when focused. bindView runs initAdapter inside this
 * constructor, before subclass field initializers have run.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 带下拉联想的输入框: 建好就绑定输入框, 输入框的文字变化交给子类; 子类把取到的联想词放进
 * suggestions 后调 showSuggestions 显示。开着"历史"时新联想词追加在已有的项后面, 否则替换它们。
 */
public abstract class AutoCompleteBase {

	private final Context context;
	private TextView sourceView;
	private List<SuggestItem> items;
	/**
	 * On by default: new suggestions are appended to the existing items.
	 */
	private boolean historyEnabled = true;
	/**
	 * Must be filled by the subclass before showSuggestions runs.
	 */
	protected List<SuggestItem> suggestions;

	public AutoCompleteBase(Context context, ClearAutoCompleteTextView sourceView, String[] initialItems) {
		this.context = context;
		items = createItems(initialItems);
		bindView(sourceView);
	}

	protected void bindView(final TextView view) {
		sourceView = view;
		// With a null view, no watcher is added and initAdapter does not run.
		if (view == null) {
			return;
		}
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeViewTextChanged(view, s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onViewTextChanged(view, s, start, before, count);
			}

			@Override
			public void afterTextChanged(Editable s) {
				AutoCompleteBase.this.afterTextChanged(view, s);
			}
		});
		initAdapter();
	}

	protected abstract void beforeViewTextChanged(TextView view, CharSequence text, int start, int before, int count);

	protected abstract void onViewTextChanged(TextView view, CharSequence text, int start, int before, int count);

	protected abstract void afterTextChanged(TextView view, Editable editable);

	protected abstract void onItemSelected(SuggestItem item, View view, int position, long id);

	protected abstract void initAdapter();

	protected abstract void onItemsChanged(List data);

	public Context getContext() {
		return context;
	}

	public TextView getSourceView() {
		return sourceView;
	}

	public List<SuggestItem> getItems() {
		return items;
	}

	public void setHistoryEnabled(boolean enabled) {
		historyEnabled = enabled;
	}

	protected List<SuggestItem> createItems(String[] texts) {
		List<SuggestItem> list = new ArrayList<SuggestItem>();
		if (texts != null) {
			for (String text : texts) {
				list.add(new SuggestItem(text));
			}
		}
		return list;
	}

	/** 文字里含 keyword(不分大小写)的项, 最多 limit 项(limit 不大于 0 时不限) */
	protected List<SuggestItem> filterByKeyword(String keyword, List<SuggestItem> list, int limit) {
		List<SuggestItem> result = new ArrayList<SuggestItem>();
		// Example: keyword "Ab" matches "cab" and "ABC"; the limit is checked before each item, so
		// no more than limit items are returned.
		String key = keyword.toLowerCase();
		for (SuggestItem item : list) {
			if (limit > 0 && result.size() >= limit) {
				break;
			}
			if (item.getText() != null && item.getText().toLowerCase().contains(key)) {
				result.add(item);
			}
		}
		return result;
	}

	protected void showSuggestions() {
		if (historyEnabled) {
			for (SuggestItem item : suggestions) {
				boolean known = false;
				for (SuggestItem old : items) {
					// Matching is on exact, case-sensitive text. A word repeated within
					// suggestions is added only once, since the first copy is already in items
					// when the second is checked.
					known |= old.getText().equals(item.getText());
				}
				if (!known) {
					items.add(item);
				}
			}
		} else {
			// items becomes the same list object as suggestions, so later changes to suggestions
			// appear in items.
			items = suggestions;
		}
		onItemsChanged(items);
		initAdapter();
		// The drop-down opens only for an AutoCompleteTextView that currently has focus.
		if (sourceView instanceof AutoCompleteTextView && sourceView.hasFocus()) {
			((AutoCompleteTextView) sourceView).showDropDown();
		}
	}
}
