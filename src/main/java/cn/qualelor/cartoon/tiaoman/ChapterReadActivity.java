/*
 * Shows one chapter of a book as a vertically scrolling list of page images. onCreate reads the
 * launch extras and builds an ImagePageLoader before the adapter, because initAdapter at once asks
 * that loader to fetch pages. The loader's onLoaded callback refills imageList and refreshes the
 * adapter. The chapter's download status decides whether pages come from locally stored copies or
 * from the network. The static checkAndStart first resolves an image domain through
 * ShareUrlRequest and then calls launch, which packs the extras that loadIntentExtras reads back.
 */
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
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.api2.Comment;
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
	/**
	 * Handed to the adapter as its view mode; 1 is the default and nothing here changes it.
	 */
	protected int viewMode = 1;
	protected String bookName, bookThumb;

	private AppContext appContext;
	private TextView titleTxt;
	private RelativeLayout backLayout;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	protected DisplayImageOptions imageLoader;
	TiaomanRecyclerView recyclerView;
	TiaomanDetailAdapter adapter;
	ImagePageLoader pageLoader;
	/**
	 * -1 marks a value not yet read; loadIntentExtras overwrites all three, and Bundle.getInt
	 * gives 0 for a missing key.
	 */
	int bookid = -1, cid = -1, cpos = -1;
	LoadingDialog loadingDialog = null;
	String images;
	protected boolean isFromDown;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_read);
		// Keeps the screen on for as long as this window is shown, so it does not dim while the
		// user reads.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imageLoader = AppContext.getDisplayOptions(this);
		ActivityStack.getInstance().addActivity(this);
		appContext = AppUtils.getAppContext(this);
		BrightnessHelper.getInstance(appContext);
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
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		loadingDialog = new LoadingDialog(this, true,isFromDown);
		// Closes the dialog only if it is still open, so a repeated dismiss signal does nothing.
		loadingDialog.setDismissListener(new LoadingDialog.DismissListener() {
			
			@Override
			public void onDismiss() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
		
		// Order matters: the title needs bookName from the extras, and initAdapter calls
		// pageLoader, so initPageLoader must run first.
		loadIntentExtras();
		titleTxt.setText(bookName);
		initPageLoader();
		initAdapter();
	}
	private void loadIntentExtras() {
		// getExtras returns null for an intent without extras, so this activity expects to be
		// started through launch or checkAndStart.
		Bundle b = getIntent().getExtras();
		bookid = b.getInt("id");
		cid = b.getInt("cid");
		cpos = b.getInt("cpos");
		bookName = b.getString("bookname");
		bookThumb = b.getString("bookthumb");
		isFromDown = b.getBoolean("isfromdown", false);
		isLastChapter = b.getBoolean("isLastChapter", false);
		// Without an "images" extra the default image domain from ApiUrls2 is used.
		images = b.getString("images", ApiUrls2.DEFAULT_IMAGES);
		
	}
	LinearLayoutManager layoutManager;
	private void initAdapter() {
		// imageList starts empty and is filled later by the loader callbacks; of the listener
		// methods below, only onImageLoaded has a body.
		adapter = new TiaomanDetailAdapter(this, imageList,images, viewMode, isLastChapter,
				bookid, new TiaomanDetailAdapter.DetailActionListener() {

			@Override
			public void onPageSelected(int pos) {
				
			}

			@Override
			public void onCoverClick() {
			
				
			}

			@Override
			public void onCollect() {
			
				
			}

			@Override
			public void onImageLoaded(String imgUrl, View imgView, Bitmap bm) {
				// Keeps the bitmap of the most recently loaded page image.
				currentBitmap = bm;
			
			}

			@Override
			public void onRetry() {
				
				
			}

			@Override
			public void onLoadMore() {
			
				
			}

			@Override
			public void onShare() {
				
			}

			@Override
			public void onChapterSelected(Comment comment) {
				
			}

			@Override
			public void onAdClick(AdInfo ad) {
				
			}

			@Override
			public void onAllComments() {
			}

			@Override
			public void onBack() {
			}

			@Override
			public void onDiscuss() {
			}

			@Override
			public void onReward() {
			}

			@Override
			public void onPrevChapter() {
			}

			@Override
			public void onNextChapter() {
			}

			@Override
			public void onChapterLoaded() {
			}

			@Override
			public void onScoreSuccess() {
			}

			@Override
			public void onStatusChanged(int status) {
			}
        });
		adapter.setFooterHidden(true);
		recyclerView.setAdapter(adapter);
		// Chooses the source: a nonzero status that is not DOWN_LOADING loads stored pages in
		// local mode; otherwise, with a network, pages are fetched remotely; offline while
		// DOWN_LOADING, stored pages are loaded. For example, status 0 while offline matches no
		// branch, so nothing is loaded.
		int currentState = CartoonHelper
				.getDownloadStatusText(bookid, cid, this);
		if (currentState != 0
				&& currentState != R.string.DOWN_LOADING) {
			pageLoader.loadChapterImages(bookid, cid, cpos, 0,
					true, false);
			loadingDialog.setLocal(true);
				return;
		} else if (appContext
				.isNetworkConnected()) {
			pageLoader.startLoad(bookid, cid,
					cpos, 0, true,
					false);
			loadingDialog.setLocal(false);
			return;
		} else if (!appContext
				.isNetworkConnected()
				&& currentState == R.string.DOWN_LOADING) {
			pageLoader.loadChapterImages(bookid, cid, cpos,
					0, true, false);
				return;
		}
		
		
	}

	private void initPageLoader() {
		pageLoader = new ImagePageLoader(appContext);
		pageLoader.setListener(new ImagePageLoader.LoadCallback() {

			@Override
			public void onPayRequired(PayDialogBean payDialogParam, int chapterPosition,
					int pageIndex, boolean hasNextPage, boolean bookMark) {
			

			}

			@Override
			public void onLoaded(ImagePageLoader loader,
					JSONObject bookdetail, List<BookImageInfo> data,
					int pageIndex, boolean addToFront) {
				// Takes the chapter id from the loader so that cid follows the chapter that
				// actually arrived.
				cid = loader.getChapterId();
				// The list given to the adapter is cleared and refilled in place rather than
				// replaced, so each load replaces all shown pages.
				imageList.clear();
				imageList.addAll(data);
				adapter.notifyDataSetChanged();
			}

	

			@Override
			public void onNoData(ImagePageLoader loader) {
				// With no data the list is emptied and the adapter is switched to its empty state.
				imageList.clear();
				if (adapter != null) {
					adapter.setEmptyState(true);
				}
				adapter.notifyDataSetChanged();
			}

		
		});
	}

	/**
	 * Starts the reader with startActivityForResult and request code 10; context must be an
	 * Activity, or the cast throws ClassCastException.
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
		// The author extra is added only when an author is given.
		if (author != null) {
			intent.putExtra("author", author);
		}
		intent.putExtra("isfromdown", isNative);
		((Activity) context).startActivityForResult(intent, 10);
	}

	public static void checkAndStart(final int bookId, final int chapterId,
			final int chapterPos, final boolean isLastChapter, 
			final Context context, String bookName,
			final String bookThumb, final String author, final boolean isNative) {

		// A null or empty name becomes "", so the reader never gets a null bookname extra.
		final String safeBookName = bookName != null && !bookName.isEmpty() ?  new String(bookName) : "";

		// Asks for the image domain first; both outcomes still open the reader, either with the
		// received domain or with the default one.
		new ShareUrlRequest(context, 0,
				new ShareUrlRequest.UrlCallback() {

					@Override
					public void onUrlReceived(String imageDomain) {
						launch(bookId, chapterId, chapterPos,
								isLastChapter, context, imageDomain,
								safeBookName, bookThumb, author, isNative);
					}

					@Override
					public void onUrlError(String imageDomain) {
						// On error the received value is ignored and the default image domain is
						// used.
						launch(bookId, chapterId, chapterPos,
								isLastChapter, context, ApiUrls2.DEFAULT_IMAGES,
								safeBookName, bookThumb, author, isNative);

					}
				}).start();

	}

	/**
	 * Although declared last, this field initializer runs when the object is built, before
	 * onCreate, so the list exists when initAdapter uses it.
	 */
	private List<BookImageInfo> imageList = new ArrayList<>();
	

	private Bitmap currentBitmap = null;
	private boolean isLastChapter = false;
	

	

}
