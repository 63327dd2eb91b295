package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.FavorFragment;
import cn.qualelor.cartoon.ui.collect.HistoryFragment;

/**
 * 带批量编辑子页的书架页：子页（收藏、历史、下载）进入或退出批量编辑时经 OnEditListener 告诉它。
 */
public class FragmentBase extends BaseFragment {

	/** The pages report edit mode under their own names; all of them arrive at onBatchEdit. */
	public interface OnEditListener extends FavorFragment.SelectionListener, HistoryFragment.EditModeListener,
			DownloadFragment.Callback {

		void onBatchEdit(boolean isEdit);

		@Override
		default void onSelectionChanged(boolean isEdit) {
			onBatchEdit(isEdit);
		}

		@Override
		default void onEditModeChanged(boolean isEdit) {
			onBatchEdit(isEdit);
		}
	}
}
