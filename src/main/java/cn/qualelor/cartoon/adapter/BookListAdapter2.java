/*
 * Passes the book list and rank label straight to CartoonBookAdapter2 and adds no behaviour of its
 * own.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import java.util.List;

/**
 * 排行榜(周/月/总榜)的书单。排行标签决定计数栏: 4 战力榜显示贡献和奖牌, 6 点击榜显示"点击", 其它显示人气。
 */
public class BookListAdapter2 extends CartoonBookAdapter2<CartoonBookDetailInfo> {

	/**
	 * tab 为周/月/总榜的页签位置, 各页签各有一个适配器, 行的样式只看排行标签。
	 */
	public BookListAdapter2(Context context, List<CartoonBookDetailInfo> books, int tab, int rankLabel) {
		super(context, books, rankLabel);
	}
}
