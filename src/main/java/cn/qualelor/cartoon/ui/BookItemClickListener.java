/*
 * Looks the tapped book up in the fragment's adapter by list position. It passes both the book id,
 * turned into a string by concatenation, and the object itself to CartoonHelper.openNovelDetail.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.AdapterView;

import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

/**
 * NovBaseClassyFragment's list: a tapped novel opens its detail page.
 */
class BookItemClickListener implements AdapterView.OnItemClickListener {

	private final NovBaseClassyFragment fragment;

	BookItemClickListener(NovBaseClassyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NovelDetailInfo book = fragment.adapter.getBook(position);
		CartoonHelper.openNovelDetail(fragment.getActivity(), book.getBookid() + "", false, book);
	}
}
