/*
 * Cycles the mine header through its background images, one image per click.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 我的页的头部: 每点一次换下一张背景图
 */
class MineInfoClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	MineInfoClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Wraps back to the first image: with 3 images, index 2 becomes 0.
		fragment.bgIndex = (fragment.bgIndex + 1) % fragment.bgResIds.length;
		fragment.mineInfo.setBackgroundResource(fragment.bgResIds[fragment.bgIndex]);
	}
}
