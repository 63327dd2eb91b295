/*
 * Shelf grid for collected novels: each cell shows a cover and title, with a tick and a red title
 * for selected items while in edit mode on an editable shelf. The cell content is built in code
 * and placed into the inflated layout. The cover and title views are kept in the tag as a
 * two-element array. setEditMode and setSelectedItems only store their values, so the caller must
 * ask the list to redraw.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import cn.qualelor.cartoon.qcbean.NovelBookCollect;

/**
 * 书架(小说): 封面与书名; 编辑模式下选中的条目打勾。
 */
public class NovelFavorAdapter extends BaseAdapter {

	private final List<NovelBookCollect> books;
	private final Activity activity;
	private final int layoutRes;
	/**
	 * Fixed at construction; when false, no cell is ever shown as selected, whatever the mode.
	 */
	private final boolean editable;
	private boolean editMode;
	/**
	 * Keyed by position; only the presence of a key matters and stored values are never read.
	 */
	private SparseArray<?> selected = new SparseArray<Object>();

	public NovelFavorAdapter(List<NovelBookCollect> books, Activity activity, boolean editable, int layoutRes) {
		this.books = books;
		this.activity = activity;
		this.layoutRes = layoutRes;
		this.editable = editable;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/** 选中的条目, 以位置为键 */
	public void setSelectedItems(SparseArray<?> items) {
		// Null resets to an empty selection, so later lookups never meet a null array.
		selected = items == null ? new SparseArray<Object>() : items;
	}

	public void setItemsByPosition(SparseArray<?> items) {
		// Same as setSelectedItems.
		setSelectedItems(items);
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
		View root = convertView;
		if (root == null) {
			root = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
			LinearLayout box = new LinearLayout(activity);
			box.setOrientation(LinearLayout.VERTICAL);
			box.setGravity(Gravity.CENTER_HORIZONTAL);
			// Cover width is 100 dp in pixels and its height four thirds of that; e.g. density 3.0
			// gives 300 by 400 px.
			int w = (int) (100 * activity.getResources().getDisplayMetrics().density);
			SimpleDraweeView cover = new SimpleDraweeView(activity);
			box.addView(cover, new LinearLayout.LayoutParams(w, w * 4 / 3));
			TextView title = new TextView(activity);
			title.setSingleLine(true);
			box.addView(title);
			// If the inflated root cannot hold children, the built box becomes the cell itself and
			// the inflated view is dropped.
			if (root instanceof ViewGroup) {
				((ViewGroup) root).addView(box);
			} else {
				root = box;
			}
			// Index 0 is the cover and 1 the title; the code below reads them back by these
			// indexes.
			root.setTag(new Object[] {cover, title});
		}
		Object[] views = (Object[]) root.getTag();
		NovelBookCollect book = books.get(position);
		// A null thumb clears the cover so a recycled cell shows no old image.
		String thumb = book.getThumb();
		((SimpleDraweeView) views[0]).setImageURI(thumb == null ? null : Uri.parse(thumb));
		TextView title = (TextView) views[1];
		// All three must hold: an editable shelf, edit mode on, and the position present in the
		// selection.
		boolean checked = editable && editMode && selected.get(position) != null;
		title.setText((checked ? "✓ " : "") + (book.getTitle() == null ? "" : book.getTitle()));
		// The colour is set both ways on each bind, so a recycled cell does not stay red.
		title.setTextColor(checked ? Color.RED : Color.DKGRAY);
		return root;
	}
}
