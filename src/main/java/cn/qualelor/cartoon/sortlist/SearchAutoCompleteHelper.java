/*
 * Shows server suggestions in a ListView under a search box. Each non-empty text change while
 * focused runs query, and its reply replaces words and shows the list when there are any. Clearing
 * the text or picking a word hides the list. querySeq numbers requests so only the latest reply is
 * applied; clearing and picking bump it too, discarding replies still in flight.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 搜索框输入时在列表里显示联想词: type 2 按用户名联想, type 1 按小说书名联想, 其他按漫画书名联想。
 * 列表显示/收起时回调 ExpandListener, 选中联想词时回调 SuggestSelectListener。
 */
public class SearchAutoCompleteHelper {

	public interface ExpandListener {
		void onExpand(boolean expanded);
	}

	private final Context context;
	private final ListView listView;
	private final int type;
	/**
	 * The adapter's backing list; it is changed in place and then notifyDataSetChanged is called.
	 */
	private final List<String> words = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private ExpandListener expandListener;
	private SearchSuggestHelper.SuggestSelectListener selectListener;
	private int userId;
	private int querySeq;

	public SearchAutoCompleteHelper(Context context, final ClearAutoCompleteTextView edit, String[] initial,
			ListView listView, int type) {
		this.context = context;
		this.listView = listView;
		this.type = type;
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, words);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String word = words.get(position);
				// The listener returns true when it has handled the word; otherwise the word is
				// written into the box.
				if (selectListener == null || !selectListener.onSuggestSelected(word)) {
					edit.setText(word);
				}
				// setText above fires the watcher, which may start a query for the chosen word.
				// Bumping querySeq here makes that reply stale, so the list stays hidden: that
				// query takes seq 5, and this makes it 6.
				querySeq++;
				show(false);
			}
		});
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				// Whitespace-only input trims to empty and counts as cleared.
				if (text.length() == 0) {
					querySeq++;
					show(false);
				} else if (edit.hasFocus()) {
					query(text);
				}
			}
		});
	}

	private void show(boolean expanded) {
		listView.setVisibility(expanded ? View.VISIBLE : View.GONE);
		if (expandListener != null) {
			expandListener.onExpand(expanded);
		}
	}

	private void query(final String text) {
		// Typing "a" then "ab" gives seq 1 and 2; if the reply for "a" arrives last, 1 is not 2
		// and it is ignored.
		final int seq = ++querySeq;
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				if (seq != querySeq) {
					return;
				}
				// words is cleared before parsing, so a reply that fails to parse leaves the list
				// empty and hidden.
				words.clear();
				try {
					JSONArray array = new JSONObject(String.valueOf(data)).optJSONArray("data");
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						// Type 2 reads each entry's "name"; other types read "title".
						words.add(o.optString(type == 2 ? "name" : "title"));
					}
				} catch (Exception e) {
					// 没有联想词
				}
				adapter.notifyDataSetChanged();
				show(!words.isEmpty());
			}
		});
		request.setUrl(type == 2 ? ApiUrls.SEARCH_SUGGEST_NAME
				: type == 1 ? ApiEndpoints.SEARCH_SUGGEST_DEFAULT : ApiUrls.SEARCH_SUGGEST_TITLE);
		request.addParam("str", text);
		// Sends 0 unless setUserId was called first.
		request.addParam("userid", userId);
		request.execute();
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setExpandListener(ExpandListener l) {
		expandListener = l;
	}

	/**
	 * Sets the same field as setExpandListener.
	 */
	public void setOnExpandListener(ExpandListener l) {
		expandListener = l;
	}

	public void setSuggestSelectListener(SearchSuggestHelper.SuggestSelectListener l) {
		selectListener = l;
	}

	/**
	 * Sets the same field as setSuggestSelectListener.
	 */
	public void setOnSuggestSelectListener(SearchSuggestHelper.SuggestSelectListener l) {
		selectListener = l;
	}
}
