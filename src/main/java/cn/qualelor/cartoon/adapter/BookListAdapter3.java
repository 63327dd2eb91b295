/*
 * BaseAdapter that builds a fresh row in code on every getView call. Four plain fields decide the
 * layout. The column count picks a horizontal list row or a vertical grid cell, fromType adds a
 * rank number, and mode and searchMode decide whether the author line appears. The fields are read
 * at bind time, so a change takes effect the next time the list view asks for its rows.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

/**
 * 书的列表/网格: 一列时封面在左、书名与作者在右; 多列时封面在上、书名在下。
 */
public class BookListAdapter3 extends BaseAdapter {

	private final Context context;
	private final List<? extends CartoonBookDetailInfo> books;
	/**
	 * One or fewer means list layout; any larger value means grid layout.
	 */
	private int columnCount;
	private int mode;
	private boolean searchMode;
	private int fromType;

	public BookListAdapter3(Context context, List<? extends CartoonBookDetailInfo> books, int columnCount) {
		this.context = context;
		this.books = books;
		this.columnCount = columnCount;
	}

	public BookListAdapter3(Context context, List<? extends CartoonBookDetailInfo> books, int columnCount,
			int fromType) {
		this(context, books, columnCount);
		this.fromType = fromType;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/** 推荐模式(3)不显示作者 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** 搜索结果显示作者 */
	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	/** 来自排行类页面(非 0)时书名前带名次 */
	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	/**
	 * Like getItem, this needs a non-null list, even though getCount treats null as empty.
	 */
	public Object getBook(int position) {
		return books.get(position);
	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call allocates a new row, cover and text views.
		float density = context.getResources().getDisplayMetrics().density;
		boolean list = columnCount <= 1;
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(list ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		int pad = (int) (6 * density);
		row.setPadding(pad, pad, pad, pad);
		CartoonBookDetailInfo book = books.get(position);
		SimpleDraweeView cover = new SimpleDraweeView(context);
		// Covers are 80dp wide in list mode and 100dp in grid mode, at a 3:4 ratio; for example,
		// at density 3 a list cover is 240x320 px.
		int w = (int) ((list ? 80 : 100) * density);
		row.addView(cover, new LinearLayout.LayoutParams(w, w * 4 / 3));
		if (book.getThumb() != null) {
			cover.setImageURI(Uri.parse(book.getThumb()));
		}
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		// The extra left padding separates the text from the cover only in the horizontal list
		// layout.
		texts.setPadding(list ? pad * 2 : 0, pad, 0, 0);
		TextView title = new TextView(context);
		title.setSingleLine(true);
		// Rank numbers are 1-based from the adapter position; for example, position 0 shows "1. "
		// before the title.
		title.setText(fromType != 0 ? (position + 1) + ". " + book.getTitle() : book.getTitle());
		texts.addView(title);
		// The author shows in list rows, or in grid cells when searchMode is on, but never in mode
		// 3. For example, a two-column search grid in mode 0 shows it, and the same grid in mode 3
		// does not.
		if ((list || searchMode) && mode != 3) {
			TextView author = new TextView(context);
			author.setSingleLine(true);
			author.setText(book.getAuthor());
			texts.addView(author);
		}
		row.addView(texts);
		return row;
	}
}
