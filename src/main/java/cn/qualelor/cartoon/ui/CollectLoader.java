/*
 * Each method forwards to CollectManager, and the remote ones wrap this package's callback
 * interfaces in CollectManager's own, mapping success to success and failure to failure with the
 * ids unchanged. The only state touched here is CollectManager.collectedBooks, which cacheCollect
 * edits in place.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.util.ApiRequest;

import java.io.File;
import java.util.Map;

/**
 * The other version's collect calls, done by ui.collect.CollectManager (local store + BookShelf
 * collect_add / collect_delete / collect_info).
 */
public class CollectLoader {

	/**
	 * Holds only the callback interface; the class itself has no members.
	 */
	public static class AddCollect {
		public interface SetPushCallback {
			void onSetSuccess(int bookId, int userId);

			void onSetFailure(int bookId, int userId);
		}
	}

	public static class RemoveCollect {
		public interface CancelPushCallback {
			void onCancelSuccess(int bookId, int userId);

			void onCancelFailure(int bookId, int userId);
		}
	}

	public static boolean isCollectedLocal(AppContext app, int bookId, int userId) {
		return CollectManager.isBookCollected(app, bookId, userId);
	}

	/**
	 * Returns whatever tryAddLocal reports; the toast flag is passed through unchanged.
	 */
	public static boolean saveCollectLocal(AppContext app, CollectBook collect, int userId, boolean toast) {
		return CollectManager.tryAddLocal(app, collect, userId, toast);
	}

	public static boolean removeCollectLocal(AppContext app, int bookId, int userId, boolean toast) {
		return CollectManager.deleteLocalCollect(app, bookId, userId, toast);
	}

	public static void addCollectRemote(AppContext app, CollectBook collect, int userId,
			final AddCollect.SetPushCallback callback) {
		// callback must be non-null, since the adapter calls it once CollectManager reports the
		// outcome.
		CollectManager.addCollect(app, collect, userId, new CollectManager.CollectAddTask.AddCallback() {
			@Override
			public void onAddSuccess(int bookId, int userId) {
				callback.onSetSuccess(bookId, userId);
			}

			@Override
			public void onAddFailure(int bookId, int userId) {
				callback.onSetFailure(bookId, userId);
			}
		});
	}

	public static void removeCollectRemote(AppContext app, int bookId, int userId,
			final RemoveCollect.CancelPushCallback callback) {
		// Same one-to-one mapping as addCollectRemote: onRemoveSuccess and onRemoveFailure become
		// onCancelSuccess and onCancelFailure with the same ids.
		CollectManager.removeCollect(app, bookId, userId, new CollectManager.CollectRemoveTask.RemoveCallback() {
			@Override
			public void onRemoveSuccess(int bookId, int userId) {
				callback.onCancelSuccess(bookId, userId);
			}

			@Override
			public void onRemoveFailure(int bookId, int userId) {
				callback.onCancelFailure(bookId, userId);
			}
		});
	}

	/** Puts the fresh copy in place of the shelf's in-memory entry of the same book. */
	public static void cacheCollect(CollectBook collect) {
		// Scans the whole list rather than stopping at the first match, so every entry with the
		// same book id is replaced, and null entries are skipped. When nothing matches, nothing is
		// added.
		for (int i = 0; i < CollectManager.collectedBooks.size(); i++) {
			CollectBook old = CollectManager.collectedBooks.get(i);
			if (old != null && old.getBid() == collect.getBid()) {
				CollectManager.collectedBooks.set(i, collect);
			}
		}
	}

	/** Local store first, then BookShelf/collect_info; the callback gets a Boolean. */
	public static void isCollectedRemote(AppContext app, int userId, int bookId, final ApiRequest.ApiCallback callback) {
		CollectManager.checkCollected(app, userId, bookId, new RequestTask.ResultCallback2() {
			@Override
			public void onResult(Object response, Map<String, Object> params, Map<String, File> files) {
				// onFinish is called only on this success path; a request error reaches
				// onRequestError without it.
				callback.onSuccess(response, params, files);
				callback.onFinish();
			}


			@Override
			public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
				callback.onRequestError(error, params, files);
			}

			// checkCollected answers through onResult only.
			@Override
			public void onError(cn.qualelor.cartoon.ApiException e, Map<String, Object> params, Map<String, File> files) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
}
