/*
 * Calls enterEdit on the shelf, then tells the shelf's listener that edit is on; a null listener
 * is skipped.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架的编辑图标：当前页进入编辑，并告知页面。
 */
public class EditIconClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public EditIconClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.enterEdit();
		if (shelf.listener != null) {
			shelf.listener.onEditModeChanged(true);
		}
	}
}
