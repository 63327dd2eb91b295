/*
 * Adds id lookup and status counts to the generic task list for download tasks. Every method makes
 * a linear scan, and findById and containsId are built on indexOfId. Status counts include any
 * id-0 placeholder, which starts in the waiting state.
 */
package cn.qualelor.cartoon.api2;

public class DownloadGroup extends TaskList<DownloadTask> {
	/**
	 * With duplicate ids the first match wins; returns -1 when there is no match.
	 */
	public int indexOfId(int id) {
		int nResult = -1;
		int nCount = items.size();
		for (int i = 0; i < nCount; ++i) {
			DownloadTask task = items.get(i);
			if (task.getId() == id) {
				return i;
			}
		}

		return nResult;
	}

	public boolean containsId(int id) {
		boolean bResult = false;
		int nIndex = indexOfId(id);

		if (nIndex >= 0) {
			bResult = true;
		}

		return bResult;
	}

	public DownloadTask findById(int id) {
		DownloadTask pResult = null;

		int nIndex = indexOfId(id);
		if (nIndex >= 0) {
			pResult = items.get(nIndex);
		}

		return pResult;
	}

	/**
	 * Sums each task's page count. The result is an int, unlike the long byte totals.
	 */
	public int getTotalPageCount() {

		int nTotal = 0;
		int nCount = items.size();
		for (int i = 0; i < nCount; ++i) {
			DownloadTask item = items.get(i);
			int nItemCount =item.getPageCount();

			nTotal += nItemCount;
		}

		return nTotal;
	}

	/**
	 * Downloading and waiting tasks count as active; paused and complete tasks do not.
	 */
	public int getActiveCount() {
		int nTotal = 0;
		int nCount = items.size();
		for (int i = 0; i < nCount; ++i) {
			DownloadTask task = items.get(i);
			if (task.isDownloading() || task.isWaiting()) {
				++nTotal;
			}
		}

		return nTotal;
	}

	public int getPausedCount() {
		int nTotal = 0;
		int nCount = items.size();
		for (int i = 0; i < nCount; ++i) {
			DownloadTask task = items.get(i);
			if (task.isPaused()) {
				++nTotal;
			}
		}

		return nTotal;
	}
}
