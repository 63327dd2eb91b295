/*
 * Public fields for one download request: page range, priority (0 by default), auto start, the
 * book's download data and a wait-queue callback.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;

import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;

public class DownloadParams {
	public Context context;
	public String tag;
	public long	startTime;
	public int     startIndex;
	public int     endIndex;
	public int	priority = 0;
	public boolean autoStart;
	public CartoonDownloadData downloadData;
	public DownCartoonWaitQueue callback;
}
