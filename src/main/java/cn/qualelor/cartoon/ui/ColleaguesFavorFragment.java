/*
 * One shared instance lives in a static field; getInstance creates it on the first call, and later
 * calls return it and ignore their title. setCallback wires the base class's long-press hook, so
 * the fragment switches itself into edit mode before telling the callback. onListChanged forwards
 * emptiness to the EmptyListener when one is set.
 */
package cn.qualelor.cartoon.ui;

/**
 * 书架的「同人收藏」页：收藏的广场作品列表（ColleagueListFragment），一个书架一份。
 */
public class ColleaguesFavorFragment extends ColleagueListFragment {

	public interface Callback {
		void onEditModeChanged(boolean editing);
	}

	public interface EmptyListener {
		void onEmptyChanged(boolean empty);
	}

	static ColleaguesFavorFragment instance;
	private EmptyListener emptyListener;

	public static ColleaguesFavorFragment getInstance(String title) {
		if (instance == null) {
			instance = withTitle(new ColleaguesFavorFragment(), title);
		}
		return instance;
	}

	/** A long press on a work enters edit mode and tells the shelf. */
	public void setCallback(final Callback callback) {
		setOnEditChangeListener(new OnEditChangeListener() {
			@Override
			public void onEditChange(boolean editMode) {
				setEditMode(editMode);
				callback.onEditModeChanged(editMode);
			}
		});
	}

	public void setListener(EmptyListener listener) {
		emptyListener = listener;
	}

	public void refresh() {
		load();
	}

	@Override
	protected void onListChanged(boolean empty) {
		if (emptyListener != null) {
			emptyListener.onEmptyChanged(empty);
		}
	}
}
