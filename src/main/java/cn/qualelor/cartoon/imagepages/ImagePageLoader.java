/*
 * Gets the page image list of one chapter, either from the server through startLoad and
 * fetchLockedChapter, or from a cached JSON file on disk through loadChapterImages. Both paths
 * stamp each image with quality, a 1-based page number, pageOffset, the total count and the
 * chapter id, then refill the shared images list in place. Results go to LoadCallback: onLoaded
 * with the images, onPayRequired when the server sends pay data, and onNoData in the other cases.
 * loading is true from startLoad until the HTTP reply arrives. The state flags, ids, titles and
 * extras map are kept for callers to read.
 */
package cn.qualelor.cartoon.imagepages;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.download.ImageDownloadTask;

import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePageLoader {
	/**
	 * root is the parsed server reply, or null when images come from disk or from a held list;
	 * pageIndex and needCount are passed back unchanged.
	 */
	public interface LoadCallback {
		void onLoaded(ImagePageLoader loader, JSONObject root, List<BookImageInfo> images, int pageIndex, boolean needCount);
		void onNoData(ImagePageLoader loader);
		void onPayRequired(final PayDialogBean bean, final int pageOffset, final int pageIndex, final boolean needCount, final boolean autoroll);
	}
	/**
	 * In this class, construction sets IDLE and markDone sets DONE; nothing here sets REQUESTING.
	 */
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_REQUESTING = 1;
	protected static final int STATE_DONE = 2;
	protected int state;
	protected AppContext appContext;
	protected String comicTitle;
	protected String chapterTitle;
	protected int bookId;
	protected int chapterId;
	protected int page;
	protected String url;
	protected String baseUrl;
	protected int quality;
	protected int pageSize;
	protected int extraFlag;
	int flag;
	int pageIndex;
	protected int pageOffset;
	protected LoadCallback listener;
	/**
	 * A single list object that loads clear and refill in place, so a list returned earlier by
	 * getImages shows later results. The disk path changes it on a worker thread.
	 */
	protected List<BookImageInfo> images = new ArrayList<BookImageInfo>();
	protected boolean loading = false;
	/**
	 * General keyed storage; KEY_CID, KEY_CPOS and KEY_DEFAULT_OBJ are the keys declared in this
	 * class.
	 */
	protected HashMap<String, Object> extras = new HashMap<String, Object>();
	protected long lastUpdateTime;
	protected ImageDownloadTask downloadManager = null;
	RequestQueue requestHandle;

	public ImagePageLoader(AppContext context) {
		state = STATE_IDLE;
		appContext = context;
		baseUrl = ApiUrls.IMAGE_BASE_URL;
		quality = 0;
		chapterTitle = "";
		comicTitle = "";
	}

	public boolean isIdle() {
		return state == STATE_IDLE;
	}

	public boolean isRequesting() {
		return state == STATE_REQUESTING;
	}

	public void markDone() {
		state = STATE_DONE;
	}

	public boolean isDone() {
		return state == STATE_DONE;
	}

	public void setDownloadManager(ImageDownloadTask manager) {
		downloadManager = manager;
	}

	public ImageDownloadTask getDownloadManager() {
		return downloadManager;
	}

	public void setUrl(String u) {
		// u must not be null, because new String(null) throws; the same rule holds for setBaseUrl
		// and setChapterTitle.
		url = new String(u);
	}

	public String getUrl() {
		return url;
	}

	public void setLastUpdateTime(long t) {
		lastUpdateTime = t;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setBaseUrl(String b) {
		baseUrl = new String(b);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setQuality(int q) {
		quality = q;
	}

	public int getQuality() {
		return quality;
	}

	public void setPageSize(int s) {
		pageSize = s;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getExtraFlag() {
		return extraFlag;
	}

	public void setExtraFlag(int f) {
		extraFlag = f;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int f) {
		flag = f;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int i) {
		pageIndex = i;
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public void setPageOffset(int o) {
		pageOffset = o;
	}

	public void setListener(LoadCallback l) {
		listener = l;
	}

	public List<BookImageInfo> getImages() {
		return images;
	}

	public int imageCount() {
		return images.size();
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int id) {
		chapterId = id;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int id) {
		bookId = id;
	}

	public void setChapterTitle(String t) {
		chapterTitle = new String(t);
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setComicTitle(String t) {
		// A null title is ignored, so the previous value stays, and it starts as empty.
		if (t != null)
			comicTitle = new String(t);
	}

	public String getComicTitle() {
		return comicTitle;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int p) {
		page = p;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setDefaultObject(Object obj) {
		putExtra(KEY_DEFAULT_OBJ, obj);
	}

	public Object getDefaultObject() {
		return getExtra(KEY_DEFAULT_OBJ);
	}

	/**
	 * The file is read on a worker thread, and the result is posted to a Handler built with the
	 * calling thread's Looper. That means the call must come from a thread that has a Looper, such
	 * as the UI thread, and the callbacks run there.
	 */
	@SuppressLint("HandlerLeak")
	public void loadChapterImages(int bookId, int chapterId, final int pageOffset, final int pageIndex, final boolean needCount, final boolean autoroll) {
		this.bookId = bookId;
		this.chapterId = chapterId;
		// The ids are copied into final locals so the worker thread reads the values given to this
		// call.
		final Integer saveBookId = this.bookId;
		final Integer saveCarId = this.chapterId;
		final Handler myHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {

					// what 1 means a file was read. It reports onLoaded only if parsing left
					// images non-empty; otherwise it reports onNoData. what 2 means no file
					// content.
					if (msg.what == 1) {
						if (listener != null && images.size() != 0) {
									listener.onLoaded(ImagePageLoader.this, null,
										images,pageIndex,needCount);
						}else{

							listener.onNoData(ImagePageLoader.this);
						}
					} else if (msg.what == 2) {
						listener.onNoData(ImagePageLoader.this);
					}
				} catch (Exception e) {
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = Message.obtain();
				msg.what = 1;

				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Integer bookId = saveBookId;
				Integer chapterId = saveCarId;
				// Chapter data cached on disk under <path><bookId>/<chapterId>
				String result = CartoonHelper.readStoredFile(AppConstants.CHAPTER_DATA_PATH
						+ bookId.toString() + File.separator
						+ chapterId.toString());
				// A missing or empty file sends what 2. Unreadable JSON still sends what 1, and
				// because images was cleared first, it ends in onNoData.
				if (result != null && !result.equals("")) {
					JSONObject root = null;
					images.clear();
					try {
						root = new JSONObject(result);
						// The images list is cleared on the worker thread and refilled only
						// when the file has a "data" key.
						if (root.has("data")) {
							parseChapterData(root, images, pageOffset,
									chapterId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					msg.what = 2;
				}
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	public static final String KEY_CID = "cid";
	public static final String KEY_CPOS = "cpos";
	public static final String KEY_DEFAULT_OBJ = "default_obj";

	public void putExtra(String key, Object obj) {
		extras.put(key, obj);
	}

	public Object getExtra(String key) {
		return extras.get(key);
	}

	public void startLoad(int bookId, int chapterId, final int pageOffset, final int pageIndex, final boolean needCount, final boolean autoroll) {
		this.bookId = bookId;
		this.chapterId = chapterId;
		loading = true;
		fetchLockedChapter(chapterId, pageOffset, pageIndex, needCount,autoroll);
	}

	/**
	 * data may be an object holding a LockChapterBean, whose getData gives the images, or a bare
	 * array of images. Any other type leaves the list untouched. The return value is true whenever
	 * the method returns.
	 */
	public boolean parseChapterData(JSONObject root, List<BookImageInfo> images, int pageOffset, int chapterId) {
		try {
			List<BookImageInfo> chapterImages = null;
			Object data = root.get("data");
			if (data instanceof JSONObject) {
				Gson gson = new Gson();
				LockChapterBean lockBean = gson.fromJson(data.toString(),
						new TypeToken<LockChapterBean>() {
						}.getType());
				chapterImages = lockBean.getData();
			} else if (data instanceof JSONArray) {
				Gson gson = new Gson();
				chapterImages = gson.fromJson(data.toString(),
						new TypeToken<ArrayList<BookImageInfo>>() {
						}.getType());
			}

			// Example: three images with pageOffset 5 for chapter 42 get pages 1, 2 and 3, index
			// 5, total 3 and carid 42. A null or empty result keeps the previous list contents.
			if (chapterImages != null && chapterImages.size() != 0) {
				for (int i = 0; i < chapterImages.size(); ++i) {
					BookImageInfo image = chapterImages.get(i);
					image.setQuality(quality);
					image.setPage(i + 1);
					image.setIndex(pageOffset);
					image.setTotal(chapterImages.size());
					image.setCarid(chapterId);
				}
				images.clear();
				images.addAll(chapterImages);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends a signed GET with the current user id and the chapter id. The reply either carries
	 * images, carries pay data, or fails.
	 */
	private void fetchLockedChapter(final int chapterId,
                                    final int pageOffset, final int pageIndex, final boolean needCount, final boolean autoroll) {

		int userId = appContext.getUserId();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", "" + userId);
		map.put("cid", "" + chapterId);
		HttpClient.get().url(ApiUrls.GET_CHAPTER_URL).params(map)
				.sign(true, "get_chapter_240").build().execute(new ResultCallback2<String>() {
			@Override
			public void onError(Call call, Exception e, int id) {
				// On a transport error, the download queue receives whatever images the list holds
				// at that moment, which may be from an earlier load.
				loading = false;
				DownCartoonWaitQueue.getInstance().onImagesUpdated(getBookId(), chapterId, images, appContext);
				if (listener !=null){
				    listener.onNoData(ImagePageLoader.this);
				}

			}

			@Override
			public void onResponse(String response, int id) {
				Gson gson = null;
				loading = false;
				try {
					// A response without "data" or "code" throws here and ends in the catch below,
					// which reports onNoData.
					JSONObject root = new JSONObject(response);
					String data = root.getString("data");
					int code = root.getInt("code");
					// code 0 is success. Pay data there takes priority and leaves images
					// unchanged.
					if (code == 0) {

						gson = new Gson();
						LockChapterBean lockBean = gson.fromJson(data, new TypeToken<LockChapterBean>() {
						}.getType());
						if (lockBean.getPop_data() != null) {
							PayDialogBean popBean = lockBean.getPop_data();
							if (listener != null && popBean != null)
							    listener.onPayRequired(popBean, pageOffset, pageIndex, needCount,autoroll);
						} else {
							List<BookImageInfo> chapterImages = null;
							chapterImages = lockBean.getData();
							int is_reduce = lockBean.getIs_reduce();//判断是否解锁成功
							// A value of 1 only shows a toast; the images are handled the same way
							// either way.
							if (is_reduce == 1) {
								Toast.makeText(appContext, "解锁成功", Toast.LENGTH_SHORT).show();
							}
							if (chapterImages != null && chapterImages.size() != 0) {
								for (int i = 0; i < chapterImages.size(); ++i) {
									BookImageInfo image = chapterImages.get(i);
									image.setQuality(quality);
									image.setPage(i + 1);
									image.setIndex(pageOffset);
									image.setTotal(chapterImages.size());
									image.setCarid(chapterId);
								}
								// Filled in place so holders of the list see the new chapter.
								images.clear();
								images.addAll(chapterImages);
								if (listener != null) {
								    listener.onLoaded(ImagePageLoader.this, root, images, pageIndex,needCount);
								}
							} else {

								// If there are neither images nor pay data, onNoData reports it.
								PayDialogBean popBean = lockBean.getPop_data();
								if (listener != null && popBean != null) {
								    listener.onPayRequired(popBean, pageOffset, pageIndex, needCount,autoroll);
								} else if (listener != null) {
								    listener.onNoData(ImagePageLoader.this);
								}
							}
						}

					} else{
						loading = false;

						// A non-zero code tells the download queue to retry with the current
						// images, reports onNoData and shows an error toast.
						DownCartoonWaitQueue.getInstance().onDownloadRetry(getBookId(), chapterId, images, appContext);
						if(listener != null){
							listener.onNoData(ImagePageLoader.this);
						}
						if(appContext !=null){
							Toast.makeText(appContext, "错误下载", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception in this handler, including one thrown from inside a listener
					// callback, ends in onNoData.
					e.printStackTrace();
					if (listener != null) {
						listener.onNoData(ImagePageLoader.this);
					}
				}
			}

		});

	}
}
