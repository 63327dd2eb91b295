/*
 * Builds an alphabetic list from the string-array resource key. The subclass parses each entry
 * into a SortModel, which gets the initial of its name's pinyin and is sorted with "#" last. The
 * adapter shows a copy of that list. The side bar jumps to the first item of the touched letter,
 * the filter box rebuilds the adapter from matching names, and clicks reach onItemClick.
 * parseSortString runs inside this constructor, before subclass fields are set.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.mention.SideBar;
import io.rong.imkit.tools.CharacterParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按拼音首字母排序的列表: 数据是字符串数组资源 key 的每一项, 由子类 parseSortString 解析;
 * 侧边字母条跳到该字母的第一项, 输入框按名字过滤, 点一项回调 onItemClick。
 */
public abstract class SortListController {
	private final List<SortModel> models = new ArrayList<SortModel>();
	private final ArrayAdapter<SortModel> adapter;

	public SortListController(Context context, SideBar sideBar, TextView dialog,
			final ListView sortListView, ClearEditText filterEdit, int key) {
		for (String s : context.getResources().getStringArray(key)) {
			SortModel model = new SortModel();
			parseSortString(model, s);
			String spelling = CharacterParser.getInstance().getSelling(model.getName());
			// An empty or null spelling gives "#"; "beijing" gives "B".
			String letter = spelling == null || spelling.isEmpty() ? "#" : spelling.substring(0, 1).toUpperCase();
			// Any initial outside A to Z, such as a digit, is grouped under "#".
			model.sortLetters = letter.matches("[A-Z]") ? letter : "#";
			models.add(model);
		}
		Collections.sort(models, new Comparator<SortModel>() {
			@Override
			public int compare(SortModel a, SortModel b) {
				// Compares by letter only; Collections.sort is stable, so items sharing a letter
				// keep their resource order.
				return a.sortLetters.equals(b.sortLetters) ? 0 : a.sortLetters.equals("#") ? 1
						: b.sortLetters.equals("#") ? -1 : a.sortLetters.compareTo(b.sortLetters);
			}
		});
		// The adapter gets its own copy, so filtering with clear and add never changes models.
		adapter = new ArrayAdapter<SortModel>(context, android.R.layout.simple_list_item_1, new ArrayList<SortModel>(models));
		sortListView.setAdapter(adapter);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position refers to the current, possibly filtered, adapter contents.
				SortListController.this.onItemClick(adapter.getItem(position), view, position, id);
			}
		});
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Searches the current adapter contents, so after filtering it jumps within the
				// filtered list; a letter with no items does nothing.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).sortLetters.equals(s)) {
						sortListView.setSelection(i);
						return;
					}
				}
			}
		});
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.clear();
				for (SortModel model : models) {
					// Case-sensitive substring match. Empty text matches every name, so clearing
					// the box restores the full sorted list.
					if (model.getName() != null && model.getName().contains(s)) {
						adapter.add(model);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	protected void onItemClick(SortModel aModel, View view, int position, long id) {
	}

	protected abstract void parseSortString(SortModel aModel, String aString);
}
