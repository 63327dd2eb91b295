/*
 * Checking the box calls enterEdit on the shelf and unchecking calls cancelEdit; unlike the edit
 * icon, it does not notify the shelf's listener.
 */
package cn.qualelor.cartoon.ui;

import android.widget.CompoundButton;

/**
 * 书架的删除勾选框：勾上时当前页进入编辑（选择要删除的项），取消时退出。
 */
public class DeleteCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	private final FragmentNewBookShelf shelf;

	public DeleteCheckedChangeListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (checked) {
			shelf.enterEdit();
		} else {
			shelf.cancelEdit();
		}
	}
}
