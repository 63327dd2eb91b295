package cn.qualelor.cartoon.widget;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator that rebinds a changed item in place, without the cross-fade (the prop grid
 * changes an item at every +/- tap).
 */
public class NoAlphaItemAnimator extends DefaultItemAnimator {
	public NoAlphaItemAnimator() {
		setSupportsChangeAnimations(false);
	}
}
