/*
 * Adds no behaviour of its own: every count, item and cell binding comes from LtGridAdapter with
 * the given list, context and layout.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import java.util.List;

/**
 * 漫画首页"精彩内容"宫格, 格子同 LtGridAdapter(布局 cartoonedgridviewitem)。
 */
public class EdGridAdapter extends LtGridAdapter {

	public EdGridAdapter(List<CartoonBookDetailInfo> items, Context context, int layoutRes) {
		super(items, context, layoutRes);
	}
}
