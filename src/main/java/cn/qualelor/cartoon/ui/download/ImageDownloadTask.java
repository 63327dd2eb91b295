/*
 * Downloads a chapter's images one at a time on a TaskExecutor, saving each bitmap to storage and
 * reporting each image's byte count. A run takes a list of BookImageInfo and fetches each image
 * from basePath plus a variant path. It ends early when pause() sets the stop flag, or when the
 * task is cancelled, a download error occurs or free space runs out, and it keeps the images not
 * yet fetched in remainingImages. TaskState carries ids, totals and those remaining images to the
 * TaskListener. On success the remaining list is copied into the state and a download record is
 * written before onFinished is called.
 */
package cn.qualelor.cartoon.ui.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.TimedBitmap;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.common.BaseTask;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.TaskExecutor;
import cn.qualelor.cartoon.imagepages.DownloadRecordWriter;
import cn.qualelor.cartoon.request.HttpRequests;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageDownloadTask extends BaseTask {
	public static final String DEFAULT_KEY = "default_obj";
	
	public interface TaskListener {
		void onProgress(TaskState state, Long... obj);
		void onFinished(List<File> results, TaskState state);
		void onStopped(List<File> results, TaskState state);
	}

	public class TaskState {
		public int bookId;
		public int chapterId;
		public long totalSize;
		public long downloadedBytes;
		public int completedCount;
		/**
		 * Set from remainingImages when a run succeeds; it has package access and is read by the
		 * queue's listener.
		 */
		List<BookImageInfo>	images;

		public HashMap<String, Object> extras = new HashMap<String, Object>();
	}
	
	protected Context context;
	protected TaskListener listener;
	protected TaskState state = new TaskState(); 
	/**
	 * Kept apart from state.chapterId: the queue stores the loader's extra flag here.
	 */
	protected int chapterId;
	/**
	 * Checked before each image: pause sets it, onStart clears it, and download errors and low
	 * space set it to end the run.
	 */
	protected AtomicBoolean stopFlag = new AtomicBoolean();
	protected String basePath = ApiUrls.IMAGE_BASE_URL;
	protected List<BookImageInfo> remainingImages;
	private List<BookImageInfo> imageInfos;
	private DownloadRecordWriter recordWriter;
	/**
	 * Running total of declared bytes for saved images; onStart does not reset it.
	 */
	private long savedBytes = 0L;
	
	public ImageDownloadTask(Context context, TaskExecutor executor) {
		super(executor);
		attachContext(context);
	}

	protected void attachContext(Context context) {
		this.context = context;
	}
	
	public void setChapter(int chapterId) {
		state.chapterId = chapterId;
	}
	
	public void setListener(TaskListener l) {
		listener = l;
	}
	
	public int getCompletedCount() {
		return state.completedCount;
	}
	
	public int getChapter() {
		return state.chapterId;
	}
	
	public void setBook(int bookId) {
		state.bookId = bookId;
	}
	
	public int getBook() {
		return state.bookId;
	}
	
	public void setTotalSize(long size) {
		state.totalSize = size;
	}
	
	public long getTotalSize() {
		return state.totalSize;
	}
	
	public long getDownloadedBytes() {
		return state.downloadedBytes;
	}
	
	public void setDefaultObject(Object obj) {
		putExtra(DEFAULT_KEY, obj);
	}
	
	public Object getDefaultObject() {
		return getExtra(DEFAULT_KEY);
	}
	
	public void putExtra(String key, Object obj) {
		state.extras.put(key, obj);
	}
	
	public Object getExtra(String key) {
		return state.extras.get(key);
	}
	
	public TaskState getState() {
		return state;
	}
	
	public void pause() {
		stopFlag.set(true);
	}
	
	public void resume() {
		stopFlag.set(false);
	}
	
	public void setBasePath(String path) {
		basePath = new String(path);
	}
	
	public String getBasePath() {
		return basePath;
	}
	
	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	@Override
	protected Object runInBackground(Object[] params) {
		return downloadImages((List<BookImageInfo>[]) params);
	}

	// 下载功能
	protected List<File> downloadImages(
			List<BookImageInfo>... imgs_service) {
		List<File> files = new ArrayList<File>();
		// Only the first list is used; any further arrays passed in are ignored.
		imageInfos = imgs_service[0];
		int imgCount = imageInfos.size();
		if (imgCount > 0) {
			// Either storage check is enough; when both fail nothing is downloaded and an empty
			// list is returned.
			if (FileUtils.isSdCardAvailable() || FileUtils.isStorageWritable()) {
				BookImageInfo imginfo;
				for (int i = 0; i < imgCount; i++) {
					try {
						// 已停止或已取消时，记下剩余未下载的图片
						if (stopFlag.get() || isCancelled()) {
							remainingImages = new ArrayList<BookImageInfo>();
							for (; i < imgCount; i++) {
								imginfo = imageInfos.get(i);
								remainingImages.add(imginfo);
							}
							break;
						}
						imginfo = imageInfos.get(i);
						String imgstrPath = imginfo.getImage();
						String thumb = CartoonHelper.getImageVariantPath(imgstrPath, imginfo.getQuality());
						String uriPath = basePath + thumb;
						TimedBitmap timedBitmap = HttpRequests.downloadBitmap(uriPath);
						if (timedBitmap == null) {
							Log.d("file", "imginfo ==null");
							// A failed fetch is skipped: the image is neither saved, counted in
							// progress nor added to remainingImages.
							continue;
						}
						Bitmap bmp = timedBitmap.getBitmap();

						long imgSize = 0;
						try {
							// The expected size starts from getSize, then quality 2 takes
							// getL_size and quality 1 takes getN_size; an unparsable value keeps
							// the earlier one, so size 100 with an unparsable L_size at quality 2
							// gives 100, and if every parse fails it stays 0.
							imgSize = Long.parseLong(imginfo.getSize());
						} catch (Exception e2) {
						}

						if (imginfo.getQuality() == 2) {
							try {
								imgSize = Long.parseLong(imginfo.getL_size());
							} catch (Exception e2) {
							}
						} else if (imginfo.getQuality() == 1) {
							try {
								imgSize = Long.parseLong(imginfo.getN_size());
							} catch (Exception e2) {
							}
						}

						if (bmp == null) {
							Log.d("file", "img==null");
							continue;
						} else {
							// 判断SD卡中是否剩余足够的空间
							if (FileUtils.hasFreeSpace(imgSize)) {
								System.out.println("strpath----------->" + imgstrPath);
								// 以图片名称（包括格式）命名图片。
								File file = CartoonHelper.saveBitmap(
										imgstrPath, timedBitmap.getBitmap(),
										100, 
										context, 0);
								
								savedBytes += imgSize;
								// One progress event per saved image, carrying that image's byte
								// count.
								publishProgress(new Long[]{Long.valueOf(imgSize)});
								files.add(file);
								if (!bmp.isRecycled()) {
									bmp.recycle();
								}
							} else {
								// Out of space: records this and the later images as remaining
								// and returns the files saved so far.
								stopFlag.set(true);
								Log.e("ImageDownLoad",
										"don't hava enough space");
								remainingImages = new ArrayList<BookImageInfo>(imageInfos.subList(i, imgCount));
								return files;
							}
						}
					} catch (ApiException e) {
						e.printStackTrace();
						Log.e("ImageDownLoad", "DownloadOtherError");
						stopFlag.set(true);
						// Stepping i back makes the loop revisit the same image, where the stop
						// flag, now set, records it and every later image as remaining; with five
						// images and a failure at index 2, images 2 to 4 are kept.
						i--;
						continue;
					} catch (OutOfMemoryError err) {
						Log.e("ImageDownLoad", "OutOfMemoryError");
						err.printStackTrace();
						stopFlag.set(true);
						i--;
						continue;
					}

				}
				return files;
			} else {
				// 判断sd卡是否存在
				Log.e("ImageDownLoad", context.getString(R.string.NOT_EXISTS_SD));
				return files;
			}
		} else {
			return files;
		}
	}

	public int getFileSize(File f) throws Exception {
		int size = 0;
		// Returns 0 for a missing path or a directory; otherwise the size is available() on a
		// fresh stream, held as an int.
		if (f.exists() && f.isFile()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		}
		return size;
	}

	@Override
	protected void onUpdateProgress(Object[] obj) {
		updateProgress((Long[]) obj);
	}

	@Override
	protected void onStop(Object results) {
		notifyStopped((List<File>) results);
	}

	@Override
	protected void onSucceeded(Object results) {
		notifySucceeded((List<File>) results);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			// Cancellation reports a stop with null results, so the listener must handle a null
			// list.
			listener.onStopped(null, state);
		}
	}

	protected void notifyStopped(List<File> result) {
		super.onStop(result);
		if (listener != null) {
			listener.onStopped(result, state);
		}
	}

	protected void notifySucceeded(List<File> result) {
		super.onSucceeded(result);
		// Copying remainingImages here lets the listener tell a full download (null) from a
		// partial one (a list).
		state.images = remainingImages;
		if(recordWriter == null){
			recordWriter = new DownloadRecordWriter(context);
		}
		// The record lists every image given to the run, including any that are in
		// remainingImages.
		recordWriter.saveRecord(0,state.bookId, state.chapterId,
				imageInfos, null);
		if (listener != null) {
			listener.onFinished(result, state);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared at each start, so a task paused earlier can be executed again.
		stopFlag.set(false);
	}
	
	protected void updateProgress(Long... obj) {
		super.onUpdateProgress(obj);
		// Both totals grow once per saved image: with images of 100 and 250 bytes, downloadedBytes
		// ends at 350 and completedCount at 2.
		state.downloadedBytes += obj[0];
		state.completedCount++;
		if (listener != null) {
			listener.onProgress(state, obj);
		}
	}

}
