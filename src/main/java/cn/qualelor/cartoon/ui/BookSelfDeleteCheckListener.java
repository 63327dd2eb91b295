/*
 * On checking, editMode is set before notifyTabEditMode, so the notification sees the new value.
 * Unchecking goes through exitEditMode instead.
 */
package cn.qualelor.cartoon.ui;

import android.widget.CompoundButton;

/**
 * 「我的漫画」的删除勾选框：勾上时当前页进入批量编辑，取消时退出。
 */
public class BookSelfDeleteCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final FragmentBookSelf fragment;

	public BookSelfDeleteCheckListener(FragmentBookSelf fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (checked) {
			fragment.editMode = true;
			fragment.notifyTabEditMode();
		} else {
			fragment.exitEditMode();
		}
	}
}
