/*
 * Passes its books and rank type straight to CartoonBookAdapter2 and adds no behaviour of its own.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import java.util.List;

/**
 * 点击/推荐/收藏排行的书单, 行样式同 CartoonBookAdapter2(排名和人气)。
 */
public class RankBookAdapter extends CartoonBookAdapter2<CartoonBookDetailInfo> {

	public RankBookAdapter(Context context, List<CartoonBookDetailInfo> books, int rankType) {
		super(context, books, rankType);
	}
}
