/*
 * Reuses CollectGridAdapter unchanged, binding each MyCollect cover and title into the given
 * layout.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.qcbean.MyCollect;

import java.util.List;

/**
 * 他人主页的小说格子：封面和书名(与漫画格子同一套)
 */
public class FavoriteNovelAdapter extends CollectGridAdapter {

	public FavoriteNovelAdapter(List<MyCollect> books, Context context, int layoutId) {
		super(books, context, layoutId);
	}
}
