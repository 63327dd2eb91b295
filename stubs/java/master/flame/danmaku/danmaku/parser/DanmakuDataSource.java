// Stand-in for the data-source base of the danmaku library the app was built with, which no
// registry serves: a source of danmaku data that tells its listener when new data has arrived.
package master.flame.danmaku.danmaku.parser;

public abstract class DanmakuDataSource {
	private OnDataChangedListener listener;

	public interface OnDataChangedListener {
		void onDataChanged(DanmakuDataSource source);
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		this.listener = listener;
	}

	/** The data now held: what the listener reads when told of a change. */
	public abstract Object data();

	/** Lets go of the data and of anything still loading. */
	public abstract void release();

	/** Starts over, as before the first load. */
	public abstract void reset();

	protected void notifyDataChanged() {
		if (listener != null) {
			listener.onDataChanged(this);
		}
	}
}
