package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImageCacheInit;
import cn.qualelor.cartoon.loader.HeadLoadTask;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.Comment;
import cn.qualelor.cartoon.ui.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reader activity that shows a chapter as a vertical strip.
 */
public class ChapterReadActivity extends BaseActivity {
	protected int viewMode = 1;
	protected String bookName, bookThumb;

	private AppContext appContext;
	private TextView titleTxt;
	private RelativeLayout backLayout;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	protected DisplayImageOptions imageLoader;
	TiaomanRecyclerView recyclerView;
	ChapterImageAdapter adapter;
	ChapterPageCache pageLoader;
	int bookid = -1, cid = -1, cpos = -1;
	LoadingDialog loadingDialog = null;
	String images;
	protected boolean isFromDown;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_read);
		// Keeps the display awake while the strip is open, since reading involves long stretches
		// without touches.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imageLoader = AppContext.getDisplayOptions(this);
		ActivityStack.getInstance().addActivity(this);
		appContext = AppUtils.getAppContext(this);
		ImageCacheInit.init(appContext);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		recyclerView = (TiaomanRecyclerView) findViewById(R.id.tiaomanRecyclerView);
		layoutManager = new LinearLayoutManager(this);
		// vertical orientation
		layoutManager.setOrientation(1);
		recyclerView.setLayoutManager(layoutManager);
		loadingDialog = new LoadingDialog(this, true,isFromDown);
		loadingDialog.setDismissListener(new LoadingDialog.DismissListener() {
			
			@Override
			public void onDismiss() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
		
		// Order matters: the extras must be read before the title is set and before loading
		// starts, and the page loader must exist before initAdapter, which calls it.
		loadIntentExtras();
		titleTxt.setText(bookName);
		initPageLoader();
		initAdapter();
	}
	/**
	 * Reads the extras under the keys that launch() writes. Missing int keys read as 0, missing
	 * flags as false, and a missing "images" value falls back to ApiUrls2.DEFAULT_IMAGES.
	 */
	private void loadIntentExtras() {
		Bundle b = getIntent().getExtras();
		bookid = b.getInt("id");
		cid = b.getInt("cid");
		cpos = b.getInt("cpos");
		bookName = b.getString("bookname");
		bookThumb = b.getString("bookthumb");
		isFromDown = b.getBoolean("isfromdown", false);
		isLastChapter = b.getBoolean("isLastChapter", false);
		images = b.getString("images", ApiUrls2.DEFAULT_IMAGES);
		
	}
	LinearLayoutManager layoutManager;
	/**
	 * Binds the adapter to imageList, then starts one load. A finished download (a non-zero state
	 * other than DOWN_LOADING) is read locally. Otherwise the chapter is fetched online when
	 * connected, or read locally from a partial download when offline. With state 0 and no
	 * network, no load is started.
	 */
	private void initAdapter() {
		adapter = new ChapterImageAdapter(this, imageList,images, viewMode, isLastChapter,
				bookid, null, new ChapterImageAdapter.ImageListener() {

			@Override
			public void onPageSelected(int pos) {
				
			}

			@Override
			public void onTap() {
			
				
			}

			@Override
			public void onFavorite() {
			
				
			}

			@Override
			public void onImageLoaded(String imgUrl, View imgView, Bitmap bm) {
				// Holds the bitmap from the most recent image callback.
				currentBitmap = bm;
			
			}

			@Override
			public void onLongPress() {
				
			}

			@Override
			public void onRetry() {
				
				
			}

			@Override
			public void onLoadMore() {
			
				
			}

			@Override
			public void onBuy() {
			
				
			}

			@Override
			public void onUnlock() {
				
			}

			@Override
			public void onShare() {
				
			}

			@Override
			public void onReport() {
			
				
			}

			@Override
			public void onScrollStart() {
				
			}

			@Override
			public void onFooterHidden() {
				
			}

			@Override
			public void onFooterShown() {
				
			}

			@Override
			public void onCommentClick(Comment comment) {
				
			}

			@Override
			public void onAdClick(String url, int actionCode, AdInfo ad) {
				
			}

			@Override
			public void onItemLongPress(int position) {
				
			}
        });
		adapter.setStripMode(true);
		recyclerView.setAdapter(adapter);
		int currentState = BookNavigator
				.getDownloadState(bookid, cid, this);
		if (currentState != 0
				&& currentState != R.string.DOWN_LOADING) {
			pageLoader.loadLocal(bookid, cid, cpos, true,
					true, false);
			loadingDialog.setLocal(true);
				return;
		} else if (appContext
				.isNetworkConnected()) {
			pageLoader.loadOnline(bookid, cid,
					cpos, true, true,
					false);
			loadingDialog.setLocal(false);
			return;
		} else if (!appContext
				.isNetworkConnected()
				&& currentState == R.string.DOWN_LOADING) {
			pageLoader.loadLocal(bookid, cid, cpos,
					true, true, false);
				return;
		}
		
		
	}

	private void initPageLoader() {
		pageLoader = new ChapterPageCache(appContext);
		pageLoader.setPageLoadCallback(new ChapterPageCache.PageLoadCallback() {

			@Override
			public void onPayRequired(PayDialogBean payDialogParam, int chapterPosition,
					boolean hasPrePage, boolean hasNextPage, boolean bookMark) {
			

			}

			@Override
			public void onPageLoaded(ChapterPageCache loader,
					JSONObject bookdetail, List<BookImageInfo> data,
					boolean reachEnd, boolean addToFront) {
				// Takes the chapter id from the loader so cid matches the pages actually
				// delivered, not just the launch extra.
				cid = loader.getChapterId();
				// The adapter holds this same list object, so it is replaced in place and never
				// reassigned.
				imageList.clear();
				imageList.addAll(data);
				adapter.d();
			}

	

			@Override
			public void onPageEmpty(ChapterPageCache loader) {
				// An empty chapter clears the old pages before the adapter is flagged empty.
				imageList.clear();
				if (adapter != null) {
					adapter.setEmpty(true);
				}
				adapter.d();
			}

		
		});
	}

	/**
	 * The context must be an Activity because of the cast below. The result comes back with
	 * request code 10. "author" is added only when non-null.
	 */
	public static void launch(int bookId, int chapterId, int chapterPos,
			boolean isLastChapter, Context context, String images, String bookName, String bookThumb,
			String author, boolean isNative) {
		
		
		Intent intent = new Intent(context, ChapterReadActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("cpos", chapterPos);
		intent.putExtra("cid", chapterId);
		intent.putExtra("isLastChapter", isLastChapter);
		intent.putExtra("images", images);
		intent.putExtra("bookname", bookName);
		intent.putExtra("bookthumb", bookThumb);
		if (author != null) {
			intent.putExtra("author", author);
		}
		intent.putExtra("isfromdown", isNative);
		((Activity) context).startActivityForResult(intent, 10);
	}

	/**
	 * Resolves the image domain first and launches the reader in both the success and failure
	 * callbacks. A null or empty book name is passed on as "".
	 */
	public static void checkAndStart(final int bookId, final int chapterId,
			final int chapterPos, final boolean isLastChapter, 
			final Context context, String bookName,
			final String bookThumb, final String author, final boolean isNative) {

		final String safeBookName = bookName != null && !bookName.isEmpty() ?  new String(bookName) : "";

		new HeadLoadTask(context, 0,
				new HeadLoadTask.HeadLoadCallback() {

					@Override
					public void onSuccess(String imageDomain) {
						launch(bookId, chapterId, chapterPos,
								isLastChapter, context, imageDomain,
								safeBookName, bookThumb, author, isNative);
					}

					@Override
					public void onFailure(String imageDomain) {
						launch(bookId, chapterId, chapterPos,
								isLastChapter, context, imageDomain,
								safeBookName, bookThumb, author, isNative);

					}
				}).start();

	}

	/**
	 * Shared with the adapter; see onPageLoaded.
	 */
	private List<BookImageInfo> imageList = new ArrayList<>();
	

	private Bitmap currentBitmap = null;
	private boolean isLastChapter = false;
	

	

}
