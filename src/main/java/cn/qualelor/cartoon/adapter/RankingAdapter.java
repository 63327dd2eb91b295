/*
 * Starts with an empty list that setData, addData and clear change, each notifying the list
 * afterwards. The adapter also serves as the list's item click handler and opens the tapped book.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util2.BookNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个排行标签的榜单(排名、封面、人气), 点击一行打开作品。rankId 即排行标签, 决定计数栏(见 CartoonBookAdapter2)。
 */
public class RankingAdapter extends CartoonBookAdapter2<CartoonBookDetailInfo> implements AdapterView.OnItemClickListener {

	public RankingAdapter(Context context, String rankId) {
		// rankId arrives as text and goes through StringUtils.toInt before it becomes the parent's
		// rank type.
		super(context, new ArrayList<CartoonBookDetailInfo>(), StringUtils.toInt(rankId));
	}

	public void setData(List<CartoonBookDetailInfo> books) {
		items.clear();
		addData(books);
	}

	public void addData(List<CartoonBookDetailInfo> books) {
		items.addAll(books);
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// RefreshListView 可能带头部, 用 getItemAtPosition 取行数据
		Object item = parent.getItemAtPosition(position);
		if (item instanceof CartoonBookDetailInfo) {
			CartoonBookDetailInfo book = (CartoonBookDetailInfo) item;
			// A view_type of 0 opens the detail page from the row's own data; any other value
			// opens the book by its id alone.
			if (book.getView_type() == 0) {
				BookNavigator.openBookDetail(context, book);
			} else {
				BookNavigator.openBookById(context, book.getBookid());
			}
		}
	}
}
