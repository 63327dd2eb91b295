/*
 * Calls cancelEdit on the shelf, then tells the shelf's listener that edit is off; a null listener
 * is skipped.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架的「完成」：当前页退出编辑，并告知页面。
 */
public class EditCompleteClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public EditCompleteClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.cancelEdit();
		if (shelf.listener != null) {
			shelf.listener.onEditModeChanged(false);
		}
	}
}
