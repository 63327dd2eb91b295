/*
 * Lets the user choose chapters of one comic book and queue them for download at a chosen picture
 * quality, buying locked chapters before they are queued. onCreate reads the book from the intent
 * and builds the chapter grid. It then fetches the image host and a fresh chapter list. onResume
 * reloads pay info and attaches a listener through which the shared download data refreshes
 * chapter states. Picks are tracked in selectedCount, selectedBytes and selectedChapters, and in
 * each chapter's select flag (0 off, 1 chosen, 2 given to queued or downloaded chapters). Start
 * runs a free-space check and then doStartDownload, which splits out paid chapters;
 * showPaymentDialog, the buy requests or a recharge end in onDownloadSubmitted, which creates the
 * download tasks.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api.NotificationHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadParams;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.DeleteDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.download.DownloadDetailsActivity;
import cn.qualelor.cartoon.ui.download.OffLineDownLoadActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class BookDownSelectActivity extends BaseActivity {
	protected View backLayout;
	protected TextView titleText;
	private RelativeLayout selectAllLayout;
	private RelativeLayout startDownLayout;
	private TextView selectAllText;
	private TextView startDownText;
	private TextView chapterCountText;
	private TextView chapterSizeText;
	private RelativeLayout selectChapterLayout;
	private TextView freeSizeText;
	private TextView downManagerText;
	private TextView sortText;
	AppContext appContext;
	RequestQueue httpClient;
	protected CartoonDownloadData downloader;
	private CartoonDownloadData bookDownloader;
	private PromptSelectTextDialog qualityDialog;
	
	private ArrayList<DownloadTask> downloadTasks;

	protected TextView qualityText;// 图片质量选择
	private String[] qualityNames;

	protected View qualityLayout;
	protected String[] qualityLabels;
	protected PopupWindow popupWindow;

	
	protected CartoonBookDetailInfo bookInfo;
	protected List<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();//--选择的chapterInfo信息
	protected List<CartoonBookChapterInfo> allChapters = new ArrayList<CartoonBookChapterInfo>();//-- 全部的chapterInfo信息
	protected GridView chapterGrid;
	/**
	 * Number of chosen chapters, kept in step with selectedChapters by the grid click handler,
	 * selectUnselected and toggleSelectAll, and set back to zero when a batch is submitted.
	 */
	protected int selectedCount;
	/**
	 * Summed size of the chosen chapters at the current picture quality, built from
	 * getChapterSize; zero makes startDownload return without doing anything.
	 */
	protected int selectedBytes;
	/**
	 * Length of the book's chapter list, refreshed by refreshDownloadState and the select helpers;
	 * while it is zero, toggleSelectAll does nothing.
	 */
	protected int chapterTotal;
	protected ChapterAdapter chapterAdapter;
	/**
	 * Decides which way toggleSelectAll goes: true means the next toggle clears every pick, false
	 * means it selects every free chapter.
	 */
	protected boolean allSelected;
	protected DownCartoonWaitQueue downloadManager;
	/**
	 * Passed to each download task as its tag; loadImageHost may replace it with a host from the
	 * server.
	 */
	protected String imageHost = ApiUrls.IMAGE_HOST;
	/**
	 * Index into the quality names; getChapterSize maps 1 to getN_size, 2 to getL_size and any
	 * other value to getSize.
	 */
	protected int picQuality=1;//-- 图片质量
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_down_select);
		
		// Records one view of this page for event tracking; the other click handlers log their
		// buttons the same way with their own event ids.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("进入下载选择页", "进入下载选择页");
		EventTracker.trackEvent(this,map,"event_cartoon_download_pv","event_cartoon_download_uv",238);
		
		downloadTasks = new ArrayList<DownloadTask>();
		// Preferences are loaded here so the download path is known before getFreeSpaceText runs
		// StatFs on it further down.
		if (prefs == null) {
			prefs = AppConstants.getPreferences(this);
		}
		downPath = prefs.getString("down_path", AppConstants.DEFAULT_DOWN_PATH);

		this.setPageName("BookDownSelectActivity");
		httpClient = new RequestQueue(this);

        // May be null when the extra is missing; cloneChapterList and the downloader lookup below
        // both check for that.
        bookInfo = (CartoonBookDetailInfo) getIntent().getSerializableExtra("bookinfo");
        
        
		// The copy is shown in reverse of the book's order until the server list arrives, when
		// onChapterListLoaded re-sorts it by descending chapter index.
		allChapters = cloneChapterList();
		Collections.reverse(allChapters);

		appContext=(AppContext) this.getApplicationContext();		
		this.loadImageHost();
		
		backLayout = (View) this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears the select flags of chapters picked here, so those chapter objects do not
				// keep state 1 after the page closes.
				finish();
				clearSelectedFlags();
			}
		});
		qualityText = (TextView)this.findViewById(R.id.quality_txt);
		qualityNames = getResources().getStringArray(R.array.pic_quality);
		int len = qualityNames.length;
		// A saved Wi-Fi quality outside the names array falls back to the third entry; the label
		// is replaced again when the saved download quality is applied below.
		int savedQuality = appContext.getSaveWifiQuality();
		if(savedQuality > -1 && savedQuality < len ){
			qualityText.setText(qualityNames[savedQuality]);
		}else{
			qualityText.setText(qualityNames[2]);
		}
		
		qualityLabels = this.getResources().getStringArray(R.array.pic_quality);
		qualityLayout = this.findViewById(R.id.quality_layout);
		qualityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("下载选择页_画质按钮", "下载选择页_画质按钮");
				EventTracker.trackEvent(BookDownSelectActivity.this,map,"event_cartoon_download_picture_pv","event_cartoon_download_picture_uv",239);
					// Built once, with the quality in force at the first click as its starting
					// choice; later opens reuse the same dialog.
					if(qualityDialog==null){
						qualityDialog = new PromptSelectTextDialog(
								BookDownSelectActivity.this, picQuality,
								qualityNames,
								new PromptSelectTextDialog.OnPromptSelectDialogListener() {
									@Override
									public void autoChangeSelected(int item) {
										// changePicQuality may refuse the change after its network
										// check; recalcSelectedSize then updates the shown size
										// for the quality actually in force.
										changePicQuality(item, true);
										recalcSelectedSize();
									}

									@Override
									public void back() {
										
									}});
					}
					qualityDialog.setTitleTxt(getResources().getString(R.string.pic_quality_select));
					qualityDialog.show();
			}

		});
		// The saved download quality wins over the Wi-Fi label set above, and passing false skips
		// the network check that a user click goes through.
		picQuality = AppUtils.getAppContext(this).getSaveDownQuality();
		changePicQuality(picQuality, false);

		
		titleText = (TextView)this.findViewById(R.id.title_txt);
		titleText.setText(R.string.down_select);//--下载选择
		
		freeSizeText = (TextView)this.findViewById(R.id.freeSize);
		freeSizeText.setText(getFreeSpaceText());
		selectAllLayout = (RelativeLayout) this.findViewById(R.id.rl_select_all_chapter);
		selectAllText = (TextView)this.findViewById(R.id.select_all_chapter);
		startDownLayout = (RelativeLayout)this.findViewById(R.id.rl_start_down);
		startDownText = (TextView) this.findViewById(R.id.start_down);
		selectAllText.setSelected(true);//--全选
		chapterCountText = (TextView) this.findViewById(R.id.chapterCount);
		chapterSizeText = (TextView) this.findViewById(R.id.chapterSize);
		selectChapterLayout = (RelativeLayout) this.findViewById(R.id.rl_select_chapter);
		downManagerText = (TextView)this.findViewById(R.id.down_manager);//--下载管理
		downManagerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     HashMap<String, String> map = new HashMap<String, String>();
			     map.put("下载选择页_下载管理按钮", "下载选择页_下载管理按钮");
			     EventTracker.trackEvent(BookDownSelectActivity.this,map,"event_cartoon_download_manage_pv","event_cartoon_download_manage_uv",243);
				 BookDownSelectActivity.this.openDownloadManager();

			}
		});
		sortText = (TextView) this.findViewById(R.id.sort_chapter);
		sortText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("下载选择页_排序按钮", "下载选择页_排序按钮");
				EventTracker.trackEvent(BookDownSelectActivity.this,map,"event_cartoon_download_sort_pv","event_cartoon_download_sort_uv",240);
				// Reversing in place flips the display order, and the label records which
				// orientation allChapters is in; doStartDownload and onItemProgress read this
				// label to turn list indexes into stable queue positions.
				if(sortText.getText().equals("倒序")){
					Collections.reverse(allChapters);
					refreshChapterList();
					sortText.setText("正序");
					sortText.setSelected(true);
				}else{
					Collections.reverse(allChapters);
					refreshChapterList();
					sortText.setText("倒序");
					sortText.setSelected(false);
				}
				
			}
		});

		this.updateSelectionUi(false);

        // One download data object is shared per book id through the singleton queue; it stays
        // null when no book was passed.
        this.downloadManager = DownCartoonWaitQueue.getInstance();
        if(bookInfo!=null){
            this.downloader = downloadManager.getOrCreateDownData(bookInfo.getId(), this);
        }

		selectAllLayout.setOnClickListener(new View.OnClickListener(){
			@Override
				public void onClick(View v) {				
				BookDownSelectActivity.this.toggleSelectAll();
			}
			
		});
		startDownLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("下载选择页_开始下载按钮", "下载选择页_开始下载按钮");
				EventTracker.trackEvent(BookDownSelectActivity.this,map,"event_cartoon_download_start_pv","event_cartoon_download_start_uv",242);
				BookDownSelectActivity.this.startDownload();
			}
		});
		// Start stays disabled until a chapter is picked; updateSelectionUi enables it again.
		startDownLayout.setClickable(false);
		startDownText.setEnabled(false);
		
		chapterGrid = (GridView) this.findViewById(R.id.chapter_grid);
		// The adapter works on allChapters itself, so reversing or changing chapter flags shows
		// after notifyDataSetChanged.
		chapterAdapter = new ChapterAdapter(this, allChapters, new ChapterAdapter.OnChapterClickListener() {
			@Override
			public void onChapterClick(int position, View v, CartoonBookChapterInfo chapter) {
				Button button=(Button) v;
				// A chapter that isCanSelect accepts is turned on; otherwise a chapter that is
				// already selected is turned off, and any other chapter is left alone.
				if (chapter.isCanSelect()) {
					chapter.setSelect(1);
					selectedCount ++;
					selectedBytes += getChapterSize(chapter);
					updateSelectionUi(true);
					button.setSelected(true);
					selectedChapters.add(chapter);
					
					// payChapters exists only after the first doStartDownload, so picks made after
					// that are mirrored into it for the pay dialogs.
					if(payChapters!=null){
						payChapters.add(chapter);
					}
				}else{
					if(chapter.isSelect()){
						chapter.setSelect(0);
						selectedCount --;
						selectedBytes -= getChapterSize(chapter);
						updateSelectionUi(selectedBytes > 0);
						button.setSelected(false);
						selectedChapters.remove(chapter);
						if(payChapters != null){
							payChapters.remove(chapter);
						}
					}
				}
	            refreshChapterList();
				// With 12 chapters listed and all 12 picked, allSelected turns true and the label
				// offers cancel; with 11 picked it offers select all again.
				if(selectedCount> 0){
					startDownText.setTextColor(getResources().getColor( R.color.update_txt_color ) );
					if(selectedCount == allChapters.size()){//全选
						allSelected = true;
						selectAllText.setText("取消全选");
					}else{
						allSelected = false;
						selectAllText.setText("全选");
					}
				}else{
					startDownText.setTextColor(getResources().getColor( R.color.comment_txt_color ) );
					allSelected = false;
					selectAllText.setText("全选");
				}
				
			}
		}, downloader);
		chapterGrid.setAdapter(chapterAdapter);
        // Asks the server for the current chapter list; onChapterListLoaded replaces the intent's
        // list when a non-empty one comes back.
        this.loadChapterList();
	}
    /**
     * Fetches the image host once; downloads submitted before the reply arrives carry the default
     * host from ApiUrls.
     */
    private void loadImageHost(){
    	
    	ShareUrlRequest shareUrlRequest=new ShareUrlRequest(this, 0, new ShareUrlRequest.UrlCallback() {
			
			@Override
			public void onUrlReceived(String url) {
				imageHost = new String(url);
			}
			
			@Override
			public void onUrlError(String errorMsg) {
				imageHost = ApiUrls.IMAGE_HOST;
			}
		});
		shareUrlRequest.start();
    }
	/**
	 * Does nothing while chapterTotal is zero. Otherwise it either clears all picks or selects
	 * every free chapter, then updates the label, allSelected and the summary bar.
	 */
	private void toggleSelectAll() {
		if (chapterTotal != 0) {// 如果章节为空，则全选和开始下载无效
			if (allSelected) {
				selectAllText.setText(this.getResources().getString(R.string.bsAllSel));
				// The count is zeroed first so applySelectState's selectedCount < chapterTotal
				// guard passes; applySelectState itself clears the byte total and the chosen list.
				this.selectedCount = 0;
				allSelected = false;
				this.applySelectState(0);
				this.updateSelectionUi(false);
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("下载选择页_全选按钮", "下载选择页_全选按钮");
				EventTracker.trackEvent(this,map,"event_cartoon_download_checkall_pv","event_cartoon_download_checkall_uv",241);
				selectAllText.setText( this.getResources().getString(R.string.bsAllCancel) );
				allSelected = true;
				// Only chapters not yet picked are added, so counts continue from the current
				// ones: with 3 of 10 chosen, 7 are added and selectedCount ends at 10.
				this.selectUnselected(1);
				this.updateSelectionUi(true);
			}
		}
	}

	/**
	 * Enables or disables Start and shows or hides the summary of the chosen count and size.
	 */
	private void updateSelectionUi(boolean startable) {//刷新UI
		this.startDownLayout.setClickable(startable);
		this.startDownText.setEnabled(startable);
		if (startable) {// 可开始下载时，更新下载按钮的文字提示
			selectChapterLayout.setVisibility(View.VISIBLE);
			startDownText.setEnabled(true);
			// Shows e.g. "5个章节共" followed by the size formatted by FileUtils.
			chapterCountText.setText(selectedCount + "个章节共");
			chapterSizeText.setText(FileUtils.formatFileSize(selectedBytes));
		} else {
			selectChapterLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 克隆章节数据
	 */
	private List<CartoonBookChapterInfo> cloneChapterList() {
		// Returns an empty list when there is no book or no chapter list; otherwise it returns a
		// copy of the list object whose elements are the book's own chapter objects, so flag
		// changes made through it reach the grid.
		return (bookInfo == null || bookInfo.getChapterList() == null) ? new ArrayList<CartoonBookChapterInfo>() : (List<CartoonBookChapterInfo>) bookInfo.getChapterList()
				.clone();
	}

	/**
	 * 将已选中的章节设为指定状态
	 */
	private void applySelectState(int state) {
		// Clears the byte total and the chosen list, and gives the new state to each chapter that
		// is selected and not isNotSelect; it leaves selectedCount alone, so callers zero it
		// first.
		chapterTotal = cloneChapterList().size();
		// When selectedCount is not below the chapter total, nothing is changed.
		if (selectedCount < chapterTotal) {
			selectedBytes = 0;
			this.selectedChapters.clear();
			boolean selected = false;
			for (int i = 0; i < chapterTotal; i++) {
				// A new copy is made on each pass, but its elements are the same chapter objects,
				// so the state reaches the chapters the adapter shows.
				CartoonBookChapterInfo chapter = cloneChapterList().get(i);
				if (chapter.isNotSelect() || !chapter.isSelect()) {
					continue;
				}
				chapter.setSelect(state);// 0为不选中，1为选中
				selected = true;
			}

			if (selectedCount > 0) {
				startDownText.setTextColor(getResources().getColor(R.color.update_txt_color));// 可开始下载时，更新下载按钮的文字颜色
			} else {
				startDownText.setTextColor(getResources().getColor(R.color.comment_txt_color));// 否则，恢复为原来的颜色
			}
			// The grid is redrawn only when at least one chapter actually changed.
			if (selected) {
				this.chapterAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 选中所有的章节
	 */
	private void selectUnselected(int state) {
		// Marks every chapter that is neither isNotSelect nor already selected with the given
		// state. For state 1 it also adds the chapter's size, list entry and count, so the totals
		// stay consistent with the flags.
		chapterTotal = cloneChapterList().size();
		if (selectedCount < chapterTotal) {
			boolean selected = false;
			for (int i = 0; i < chapterTotal; i++) {
				CartoonBookChapterInfo chapter = cloneChapterList().get(i);
				if (chapter.isNotSelect() || chapter.isSelect()) {
					continue;
				}
				chapter.setSelect(state);// 0为不选中，1为选中
				selected = true;
				if(state==1){
					selectedBytes += getChapterSize(chapter);
					selectedChapters.add(chapter);
					selectedCount ++;
				}
			}

			if (selectedCount > 0) {
				startDownText.setTextColor(getResources().getColor(R.color.update_txt_color));// 可开始下载时，更新下载按钮的文字颜色
			} else {
				startDownText.setTextColor(getResources().getColor(R.color.comment_txt_color));// 否则，恢复为原来的颜色
			}
			if (selected) {
				this.chapterAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		// With nothing chosen there is nothing to do. If the chosen size is larger than the free
		// bytes under the download path, a dialog warns first, and confirming still goes ahead
		// with the download.
		if (selectedBytes == 0) {
			return;
		}
		if (selectedBytes > this.getFreeSpaceBytes()) {
			if (spaceDialog == null) {
				spaceDialog = new DeleteDialog(this);
			}
			spaceDialog.setTipResource(R.string.space_less_than);
			spaceDialog.setFirstTitleResource(R.string.downtips);
			spaceDialog.setSecondTitleResource(R.string.downcontent);
			spaceDialog.setTipVisible(true);
			spaceDialog.setListener(new DeleteDialog.ChoiceListener() {
				@Override
				public void onConfirm() {
					doStartDownload();
					spaceDialog.cancel();
				}
				@Override
				public void onCancel() {
					spaceDialog.cancel();
				}
			});
			spaceDialog.show();
		} else {
			doStartDownload();
		}
	}

	/**
	 * Sum of the prices of paid chapters in the current batch; prices are added only when pay info
	 * has been loaded.
	 */
	int totalCoin = 0;
	/**
	 * Number of chapters in the current batch that must be unlocked or bought; zero lets the batch
	 * be queued at once.
	 */
	int payChapterCount = 0;
	
	/**
	 * Paid chapters of the current batch, sorted by descending index for the dialogs; null until
	 * the first doStartDownload.
	 */
	ArrayList<CartoonBookChapterInfo> payChapters = null;
	
	/**
	 * Name of the last paid chapter met while scanning the batch; both pay dialogs show it.
	 */
	String lastPayChapterName = ""; 

	/**
	 * 真实的下载处理过程
	 */
	private void doStartDownload() {
		// Rebuilds selectedChapters from allChapters as the picked chapters not already waiting in
		// the queue, and stamps each with a queue position. It then splits off the paid ones and
		// either queues at once or starts the payment flow.
		if(allChapters != null && allChapters.size() != 0){
			this.selectedChapters.clear();
			downloadedCount = 0;
			for(int i=0; i<allChapters.size(); i++){
				if(allChapters.get(i).isSelect() && !downloader.containsNormalItem(allChapters.get(i).getCid())){
					// The position is taken in one fixed orientation whatever the current display
					// order: with 10 chapters and the label not reading "倒序", index 2 gets
					// position 7, and onItemProgress inverts the same mapping.
					if(sortText.getText().equals("倒序")){
						allChapters.get(i).setPosition(i);
					}else{
						allChapters.get(i).setPosition(allChapters.size() -i -1);
					}
					selectedChapters.add(allChapters.get(i));
					// Here the count holds the chapters in this batch; onDownloadSubmitted
					// compares it with the book's chapter total.
					downloadedCount++;
				}
			}
		}
		// The first run creates the list; later runs clear it along with the last name and the
		// coin totals, so one batch's prices never mix with the next.
		if(payChapters == null){
			payChapters =  new ArrayList<CartoonBookChapterInfo>();
		}else{
			payChapters.clear();
			lastPayChapterName = "";
			resetPayTotals();
		}
		
		for (int i = 0; i < selectedChapters.size(); i++) {
			int lock_type = selectedChapters.get(i).getLock_type();
			// Only these two lock types need payment; every other chapter in the batch goes
			// straight to the queue.
			if(lock_type == LockType.NEED_UNLOCK || lock_type == LockType.NEED_BUY){
				payChapters.add(selectedChapters.get(i));
				lastPayChapterName = selectedChapters.get(i).getName();
				// Without loaded pay info the price is not counted and totalCoin stays 0 for this
				// batch.
				if(payInfo != null){
					totalCoin +=selectedChapters.get(i).getPrice();
				}
				payChapterCount++;
			}
		
		}
		Collections.sort(payChapters, new ChapterIndexDescComparator());
		
		// With paid chapters but no pay info yet, neither a dialog nor a download follows.
		if(payChapterCount==0){
			onDownloadSubmitted();
		}else{
			if(payInfo != null){
				showPaymentDialog();
			}
			
		}
		
	}
	

	/**
	 * Cids of the paid chapters sent to the buy request, rebuilt on each confirmBuyChapters call.
	 */
	ArrayList<Integer> selectedCids;
	/**
	 * Balance, discounts and auto-buy flag from PAY_DIALOG_INFO, or an empty bean when no user is
	 * logged in.
	 */
	PayDialogBean payInfo;
	BuyChapterDialog discountDialog;
	PayReadDialog coinDialog;
	/**
	 * For a logged-out user it only ensures a pay info object exists and reopens the recharge
	 * dialog if paid chapters are pending. For a logged-in user it requests fresh pay info, and if
	 * a purchase is awaited it closes open dialogs and re-runs showPaymentDialog with the new
	 * balance.
	 */
	private void loadPayInfo(){
		int userId = 0;
		userId = appContext.getUserId();
		if(!appContext.isUserLogged()){
			
			if(payInfo==null){
				payInfo = new PayDialogBean();
			}
			if (discountDialog != null){
				if(!discountDialog.isShowing() && payChapters!=null && payChapters.size() !=0){
					discountDialog.show();
				}
			}
		}else{
			HttpRequest2 httpRequest = new HttpRequest2(BookDownSelectActivity.this, PayDialogBean.class, new HttpRequest2.SuccessCallback() {
				@Override
				public void onSuccess(Object obj) {
					payInfo = (PayDialogBean) obj;
						if (awaitingPurchase){
							awaitingPurchase = false;
							if (discountDialog != null && discountDialog.isShowing()){
								discountDialog.dismiss();
							}
							if (coinDialog != null && coinDialog.isShowing()){
								coinDialog.dismiss();
							}
							showPaymentDialog();
						}
				}
			});
			httpRequest.setUrl(ApiUrls.PAY_DIALOG_INFO);
			// The book id, or 0 when no book was passed, is sent under the name cid.
			httpRequest.addParam("cid", bookInfo != null ? bookInfo.getId() : 0);
			httpRequest.addParam("userid", userId);
			httpRequest.send();		
		}
	}
	private void showPaymentDialog() {
		// Regular coins and limit coins are counted together, and a positive sale discount takes
		// the place of the plain discount.
		int currCoin = payInfo.getCoin() + payInfo.getLimit_coin();
		double discount = payInfo.getDiscount_sale() > 0 ?  payInfo.getDiscount_sale() : payInfo.getDiscount();
		if (payInfo.getDiscount_sale() > 0) {
            // Example: coin 50 and limit coin 10 give 60; with discount_sale 0.8 and totalCoin 70
            // the check is 60 >= 56, so the chapters are affordable. is_auto 0 then opens the
            // confirm dialog, and any other value buys at once through requestPayIdent.
            if (currCoin >= discount * totalCoin) {
                if (payInfo.getIs_auto() == 0) {
                    showChapterDialog(currCoin);
                } else {
                    requestPayIdent(payInfo.getIs_auto());
                }
            }  else {
                showDiscountDialog(currCoin);
            }
        } else {// 没有折扣价
            // Without a sale price the plain discount plays no part in this check: with 60 coins
            // against totalCoin 70, the recharge dialog opens instead.
            if (currCoin >= totalCoin) {
                if (payInfo.getIs_auto() == 0) {
                    showChapterDialog(currCoin);
                } else {
                    requestPayIdent(payInfo.getIs_auto());
                }
            } else {
                showDiscountDialog(currCoin);
            }
        }
	}
	
	/**
	 * The confirm dialog and its listener are created once; each call rebinds the current balance,
	 * discount, last chapter name and paid list before showing it.
	 */
	private void showChapterDialog(int currCoin){

		if(this.coinDialog==null){
			coinDialog = new PayReadDialog(this, new PayReadDialog.BuyChapterListener() {
				
				@Override
				public void onBought(ArrayList<Integer> bouhtChapterId) {
					
					// This local list shadows the field; it reaches the book's chapter objects, so
					// marking them BOUGHT also shows in the grid.
					List<CartoonBookChapterInfo> allChapters=cloneChapterList();
					for(int i=0;i<bouhtChapterId.size();i++){
						int id=bouhtChapterId.get(i);
						for(int j=0;j<allChapters.size();j++){
							if(allChapters.get(j).getCid()==id){
								allChapters.get(j).setLock_type(LockType.BOUGHT);									
							}
						}
					}
					chapterAdapter.notifyDataSetChanged();										
					// Bought chapters are queued first, and then pay info is reloaded so the
					// balance shown next time is current.
					onDownloadSubmitted();
					loadPayInfo();	
				}
			});
		}
		double discount = payInfo.getDiscount_sale() > 0 ? payInfo.getDiscount_sale() : payInfo.getDiscount();
		coinDialog.bindData(bookInfo.getTitle(),""+currCoin, discount, lastPayChapterName, payChapters,payInfo);
		coinDialog.show();
	
	}
	/**
	 * Set when the user starts a recharge from the discount dialog; the next successful
	 * loadPayInfo clears it and re-runs showPaymentDialog.
	 */
	private boolean awaitingPurchase = false;
	/**
	 * Shows the recharge dialog for a balance that does not cover the batch. For a logged-in user
	 * it first fetches the goods list from CHANGE_GOODS and shows the dialog whether or not that
	 * call succeeds.
	 */
	private void showDiscountDialog(int currCoin) {
		if (discountDialog == null) {
			discountDialog = new BuyChapterDialog(this,new BuyChapterDialog.OnCoinBuyListener() {
				@Override
				public void onBuy(String money, int coin) {
					// The flag is set before leaving for payment or login, so that when onResume
					// calls loadPayInfo the purchase flow resumes with the new balance.
					awaitingPurchase = true;
					//调用之前要判断是否登陆
					if(appContext.isUserLogged()){
						PayLauncher payLauncher = new PayLauncher();
						// Request code 100 matches the check in onActivityResult.
						payLauncher.startPay(BookDownSelectActivity.this,appContext.getChannel(),money+"",coin,100);
					}else{
						Intent intent = new  Intent(BookDownSelectActivity.this,LoginUI.class);
						startActivity(intent);
					}
				}

				@Override
				public void onClose() {
					if (discountDialog != null && discountDialog.isShowing()) {
						discountDialog.dismiss();
					}
				}
			});
		}
		
		double discount = payInfo.getDiscount_sale() > 0 ? payInfo.getDiscount_sale() : payInfo.getDiscount();
		discountDialog.bindData(bookInfo.getTitle(), ""+currCoin, lastPayChapterName , payChapters , payInfo , discount );
		AppContext appContext=(AppContext) this.getApplicationContext();
		if(appContext.isUserLogged()){
			HashMap<String, Object> p=new HashMap<String, Object>();
			p.put("userid", appContext.getUserId());
			p.put("ui",0);
			p.put("ui_id",0);
			if(httpClient==null){
				httpClient=new RequestQueue(this);
			}
			RequestBuilder request=new RequestBuilder(this);
			request.setParams(p);
			request.setUrl(ApiUrls.CHANGE_GOODS);
			RequestCallback callback = new RequestCallback(){

				@Override
				public void onStart(RequestError error) {

				}

				@Override
				protected HttpResponse parseResponse(String jsonData, HttpResponse response) throws Exception {
					// The goods list is parsed inside parseResponse, and the dialog is shown from
					// there only when the list is non-null; failure and error callbacks show it
					// without a list.
					BaseBean<ChangeGoodsBean> responseBean = new Gson().fromJson(jsonData, new TypeToken<BaseBean<ChangeGoodsBean>>() {}.getType());
					ChangeGoodsBean goodsBeanMainInfo = responseBean.getData();
					ArrayList<PayBean> listPayBean = goodsBeanMainInfo.getData();
					if (listPayBean!=null) {
						discountDialog.setGoodsList( listPayBean);
						discountDialog.show();
					}
					return null;
				}

				@Override
				public void onFinish(boolean success, RequestError error) {

				}

				@Override
				public void onFailure(HttpResponse response, RequestError error) {
					discountDialog.show();
				}

				@Override
				public void onSuccess(Object result, RequestError error) {

				}

				@Override
				public void onError(HttpResponse response, RequestError error) {
					discountDialog.show();
				}
			};
			
			httpClient.add(request, callback);
			
			
		}else{
			discountDialog.show();
		}
	}
	/**
	 * Shows a toast when there is no network. Otherwise it requests a pay ident with an encrypted
	 * user-id payload and passes the decoded ident and the auto flag to confirmBuyChapters.
	 */
	private void requestPayIdent(final int is_auto) {
		if(!appContext.isNetworkConnected()){
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			final int tp = 0;
			SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
			Gson gson = new Gson();
			String secrtStr = gson.toJson(secrtInfo);
			final EncryptMD5CustomAES cipher = new EncryptMD5CustomAES();
			// The user-id JSON is encrypted with EncryptMD5CustomAES before being sent as
			// en_secrt.
			String sercrt = cipher.encode(secrtStr, "AES_KEY_PLACEHOLDER");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ident_type", tp);
			params.put("en_secrt", sercrt);
			params.put("userid", appContext.getUserId());
			params.put("ui", 0);
			params.put("ui_id", 0);

			// The signature is computed over every other parameter and added last, so it does not
			// sign itself.
			String sign = QuickAsy.getSign(params);
			params.put("sign", sign);

			final HttpRequest3 httpRequest = new HttpRequest3(httpClient, this,ApiUrls.PAY_IDENT, 2, params, new TypeToken<BaseBean<Payinfo>> () {}.getType(), false, new HttpRequest3.ApiCallback() {

						@Override
						public void onSuccess(Object obj, String msg, int status, int next, int totalCount) {
							Payinfo payinfo = (Payinfo) obj;
							// The same cipher object decodes the ident returned in the reply.
							final String identStr = cipher.decode(payinfo.getPay_ident(), "AES_KEY_PLACEHOLDER");
							confirmBuyChapters(identStr,is_auto);
						}

						@Override
						public void onFailure(HttpResponse r) {
							Toast.makeText(BookDownSelectActivity.this, "购买失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(RequestError e) {
							Toast.makeText(BookDownSelectActivity.this, "购买失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
			httpRequest.setRetryCount(1);
			httpRequest.send();// 发起请求
		}

	}
	
	
	/**
	 * Wraps the ident in a PayIdent, encrypts its JSON, and sends it together with the JSON list
	 * of paid cids and the auto flag. A successful reply queues the batch.
	 */
	private void confirmBuyChapters(String ident,int is_auto){
		PayIdent payIdent = new PayIdent(ident);
		// 对ident加密
		Gson gson = new Gson();
		String identStr = gson.toJson(payIdent);
		EncryptMD5CustomAES cImpl = new EncryptMD5CustomAES();
		String identEncryStr = cImpl.encode(identStr, "AES_KEY_PLACEHOLDER");
		// 构造购买章节的参数
		if (selectedCids == null) {
			selectedCids = new ArrayList<Integer>();
		} else {
			selectedCids.clear();
		}
		// The cids follow payChapters' descending index order set in doStartDownload.
		for (int i = 0; i < payChapters.size(); i++) {
			selectedCids.add(payChapters.get(i).getCid());
		}
		String selectedCidsStr = gson.toJson(selectedCids);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ident_type", 0);
		params.put("en_secrt", identEncryStr);
		params.put("userid", appContext.getUserId());
		params.put("cid", selectedCidsStr);
		params.put("auto",is_auto);
		params.put("ui", 0);
		params.put("ui_id", 0);
		// Signed over all parameters with an extra method argument, then the sign is added last,
		// as in requestPayIdent.
		String sign = QuickAsy.getSign(params,"confirm_buy_chapter");
		params.put("sign", sign);
		String url = ApiUrls.CONFIRM_BUY_CHAPTER;
		HttpRequest3 buyChapterReq = new HttpRequest3(httpClient, BookDownSelectActivity.this, url, 2, params,
                new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
                }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object obj, String msg, int status, int next, int totalCount) {
            	onDownloadSubmitted();
            }

            @Override
            public void onFailure(HttpResponse r) {
            	// A failure reply with code 23 is handled like success and queues the batch; other
            	// failures are only logged.
            	if(r!=null && r.getCode()==23){
            		onDownloadSubmitted();
            	}
            	if(r!=null){
            		Log.e("error", r.getCode()+r.getMessage());
            	}
            	
            }

            @Override
            public void onError(RequestError e) {

            }
        });
		buyChapterReq.setRetryCount(1);
		buyChapterReq.send();
		

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results of the recharge started with request code 100 are handled, and only when
		// data came back.
		if (requestCode == 100 && data != null) {
			String curCoin = data.getStringExtra("cur_coin");
			if(curCoin!= null){
				int tempCur_coin = Integer.parseInt(curCoin);
				payInfo.setCoin(tempCur_coin);
			}
			Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
			// Re-runs the affordability check with the new balance against the unchanged totalCoin
			// of the current batch.
			showPaymentDialog();
		}
	}
	
	/**
	 * Clears the coin sum and paid count before a new batch is scanned.
	 */
	private void resetPayTotals(){
		totalCoin = 0;
		payChapterCount = 0;
	}
	
	/**
	 * Creates download tasks for the chosen chapters in ascending index order and posts a progress
	 * notification. It then clears all picks and returns the page to its unselected state.
	 */
	private void onDownloadSubmitted() {
		this.selectedCount = 0;
		Collections.sort(selectedChapters, new ChapterIndexAscComparator());
		// When the batch covered every chapter of the book, select all is disabled, since nothing
		// is left to pick.
		if(downloadedCount >= cloneChapterList().size()){
			selectAllLayout.setClickable(false);
			selectAllText.setText("全选");
			selectAllText.setEnabled(false);
			startDownText.setEnabled(false);
		}else{
			selectAllLayout.setClickable(true);
		}
		int len = selectedChapters.size();
		
		// The tip joins the download text, a space, the title and the first chapter's name with no
		// space between, plus the etc string when more than one chapter is queued.
		String tip = this.getResources().getString(R.string.down_loading) + " " + bookInfo.getTitle();
		for (int i = 0; i < len; i++) {
			CartoonBookChapterInfo chapter = selectedChapters.get(i);
			if (i == 0) {
				tip += chapter.getName();
				if(len > 1){
					tip += " " + this.getResources().getString(R.string.etc);
				}
			}
			if (downloader.containsNormalItem(chapter.getCid())) {// 已经在下载队列中的章节，不会重复下载
				continue;
			}
			if (downloader.containsDownloadItem(chapter.getCid())) {// 已经下载过的章节，不会重复下载
				continue;
			}
			
			// The params carry the chapter cid in startIndex, the book id in endIndex, the image
			// host in tag, the picture quality in priority and the chapter size in startTime.
			DownloadParams params = new DownloadParams();
			params.startIndex = chapter.getCid();
			params.endIndex = bookInfo.getId();
			params.callback = downloadManager;
			params.downloadData = downloader;
			params.context = this;
			params.autoStart = true;
			params.tag = imageHost;
			params.priority = picQuality;
			params.startTime = getChapterSize(chapter);
			
			
			CartoonHelper.addDownloadTask(params,chapter, bookInfo, 0);
		}
		// The chosen list is emptied once its tasks are created, so a later toggle or size
		// recalculation starts from nothing.
		selectedChapters.clear();
		Intent intent = new Intent(this, DownloadDetailsActivity.class);
		intent.putExtra("id", bookInfo.getId());
		intent.putExtra("author", bookInfo.getAuthor());
		// The notification opens the download details page for this book and starts at progress 0
		// of 100.
		NotificationHelper.showProgressNotification(this, bookInfo.getId(), tip, tip, 100, 0, false, intent);
		
		// Setting allSelected to true makes toggleSelectAll take its clearing branch, which resets
		// every flag and hides the summary.
		this.allSelected = true;
		this.selectedBytes = 0;
		this.toggleSelectAll();
		this.chapterAdapter.notifyDataSetChanged();

		AppContext appContext = AppUtils.getAppContext(this);
		// Runs the app's 2G network check, passing the saved download tip setting.
		appContext.checkNetworkFor2GDownload(appContext.isSaveDownTip());
		
	}
	
	/**
	 * Counts chapters already downloaded or queued in refreshDownloadState, and the chapters of
	 * the current batch in doStartDownload.
	 */
	private long downloadedCount ;
	/**
	 * Recounts downloaded and queued chapters from the download data, updates their flags and sets
	 * the select all and Start controls to match. It runs on resume and from the listener.
	 */
	public void refreshDownloadState(){
		downloadedCount = 0;
		chapterTotal = cloneChapterList().size();
		if(chapterTotal == 0){
			int color = getResources().getColor(R.color.book_txt_color);
			selectAllText.setTextColor(color);
			startDownText.setTextColor(color);
		}else{
			for (int i = 0; i < chapterTotal; i++) {
				CartoonBookChapterInfo chapter = cloneChapterList().get(i);
				int cid = chapter.getCid();
				// A downloaded chapter is marked and counted. A chapter that is neither downloaded
				// nor queued loses any flag other than chosen. A queued chapter is counted and
				// given state 2.
				if (downloader.containsDownloadItem(cid)) {
					chapter.setIsDownload(true);
					downloadedCount++;
				}else if(!downloader.containsDownloadItem(cid) && !downloader.containsNormalItem(cid)){//没下载也不等待下载
                	if(!chapter.isSelect()){
                		chapter.setSelect(0);
                	}
                } else {
                	downloadedCount++;
                	chapter.setSelect(2);
                }
			}
			// When every chapter is downloaded or queued, both controls are disabled; otherwise
			// select all stays usable and Start is enabled only while a chapter is chosen.
			if(downloadedCount >= chapterTotal){
				selectAllLayout.setClickable(false);
				selectAllText.setEnabled(false);
				startDownText.setEnabled(false);
			}else if (downloadedCount == 0 && selectedCount == 0) {//未选全部，未选其他章节。都无法开始下载
				selectAllLayout.setClickable(true);
				selectAllText.setEnabled(true);
				startDownText.setEnabled(false);
			} else if (selectedCount == 0) {//未选中其他章节，无法开始下载
				selectAllLayout.setClickable(true);
				selectAllText.setEnabled(true);
				startDownText.setEnabled(false);
			} else {
				selectAllLayout.setClickable(true);
				selectAllText.setEnabled(true);
				startDownText.setEnabled(true);
			}
		}
		
		
		
	}	

	/**
	 * Redraws the grid; it is safe to call before the adapter exists.
	 */
	public void refreshChapterList(){
		if(chapterAdapter != null){
			chapterAdapter.notifyDataSetChanged();
		}
    }
	/**
	 * Attached to the book's download data in onResume and removed in onDestroy; it keeps the grid
	 * in step with queue changes.
	 */
	CartoonDownloadData.DownloadTaskListener downloadListener = new CartoonDownloadData.DownloadTaskListener() {

		@Override
		public void onItemQueued(int id, int position, DownloadGroup group, DownloadTask task) {
        	
		}

		@Override
		public void onItemProgress(int id, int position, long progress, DownloadTask task, int queuepostion) {
			 // The queue position is turned back into a list index with the same mapping
			 // doStartDownload used, so progress lands on the right chapter in either sort order.
			 if(allChapters != null && allChapters.size() > 0){
		        	if(sortText.getText().equals("倒序")){
		        		allChapters.get(queuepostion).setState(2);
		        		allChapters.get(queuepostion).setProgress(task.getProgressPercent());
		        	}else{
		        		allChapters.get(allChapters.size() - queuepostion -1).setState(2);
		        		allChapters.get(allChapters.size() - queuepostion -1).setProgress(task.getProgressPercent());
		        	}
		        	BookDownSelectActivity.this.refreshChapterList();
		        }
		}

		// Removal, completion and addition all recount the download state before redrawing, so the
		// counts and button states follow the queue.
		@Override
		public void onItemRemoved(int id, int position, DownloadGroup group, DownloadTask task, boolean state, int queuePosition) {
			//刷新下载队列
			BookDownSelectActivity.this.refreshDownloadState();
        	BookDownSelectActivity.this.refreshChapterList();			
		}

		@Override
		public void onItemRefreshed(int id, int position, DownloadGroup group, DownloadTask task, ImagePageLoader ps) {
			//刷新章节
			refreshChapterList();
			
		}

		@Override
		public void onItemCompleted(int id, int position, DownloadGroup group, DownloadTask task ,int queuePosition) {
			//刷新下载列表和章节列表
			BookDownSelectActivity.this.refreshDownloadState();
        	BookDownSelectActivity.this.refreshChapterList();        	
        	
		}

		@Override
		public void onItemAdded(int id, int position, CartoonBookChapterInfo chapter, ImagePageLoader ps, DownloadTask task) {
			//刷新下载列表和章节列表
			BookDownSelectActivity.this.refreshDownloadState();
			BookDownSelectActivity.this.refreshChapterList();
		}
		
		@Override
		public void onDefaultItemChanged(int preId, DownloadTask newTask) {
		}

		@Override
		public void onWaitingChanged(DownloadTask task, int preState) {

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Pay info is reloaded on each resume, so returning from login or payment picks up the
		// current balance and any awaited purchase.
		this.loadPayInfo();
		
		refreshDownloadState();
		if (downloader != null && downloadListener != null) {
			// The listener is attached here rather than in onCreate, so it is set again every time
			// the page comes back to the front.
			downloader.setTaskListener(downloadListener);
		}
        this.refreshChapterList();
        if(popupWindow != null){
        	popupWindow.dismiss();
        }
	}

	/**
	 * Any exception thrown by dismiss is ignored so that cancel still runs; null dialogs are
	 * skipped.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception ex) {

			}
			dialog.cancel();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.dismissDialog(discountDialog);
		this.dismissDialog(coinDialog);
		if (downloader != null) {
			// Detaching the listener stops the shared download data from calling back into this
			// finished activity.
			downloader.setTaskListener(null);
		}
		if (httpClient != null) {
            // Pending requests are cancelled and the queue stopped; the null lets
            // showDiscountDialog's null check create a new queue if needed.
            httpClient.cancelAll();
			httpClient.stop();
			httpClient = null;
		}
		
	}

	/**
	 * 清除已选中的章节标识
	 */
	private void clearSelectedFlags() {
		// Resets the chosen flag on the chapters in selectedChapters, leaving chapters with other
		// states untouched; the counts and byte total are not changed.
		int len = selectedChapters.size();
		for (int i = 0; i < len; i++) {
			CartoonBookChapterInfo chapter = selectedChapters.get(i);
			if (chapter.isSelect()) {
				chapter.setSelect(0);
			}
		}
	}
	
  /**
   * 更新图片质量选择
   * @param pos 图片质量的位置
   */
	protected void changePicQuality(int pos,boolean isClick){
		// A click is dropped when the app's network check returns true; otherwise the quality is
		// applied, saved as the download quality and the chosen size recalculated.
		if(isClick){
			if(AppUtils.getAppContext(this).checkNetworkAndTip()){
	            return;
	        }
		}
		
		this.picQuality=pos;
		qualityText.setText(qualityLabels[this.picQuality]);
		appContext.setSaveDownQuality(picQuality);
		recalcSelectedSize();
	}
	/**
	 * 重新计算所选章节的大小。
	 */
	protected void recalcSelectedSize(){
        // Runs only while something is chosen. It rebuilds the byte total from selectedChapters
        // under the current picQuality and skips null entries.
        if(selectedCount > 0){
        	selectedBytes=0;
        	for(int i=0,len=this.selectedChapters.size();i<len;i++){// 重新计算下载内容大小。
        		CartoonBookChapterInfo chapter = this.selectedChapters.get(i);
        		if (chapter != null) {
        			selectedBytes += this.getChapterSize(chapter);
        		}
        	}
        	this.updateSelectionUi(true);
        }
    }
	/**
	 * 根据图片质量返回相应的章节大小。
	 */
	protected long getChapterSize(CartoonBookChapterInfo chapter){
		// Example: a chapter with size 30 MB, n_size 20 MB and l_size 10 MB counts 20 MB at
		// quality 1, 10 MB at quality 2, and 30 MB at 0 or any other value.
		long size = chapter.getSize();
		if (picQuality == 1) {
			size = chapter.getN_size();
		} else if (picQuality == 2) {
			size = chapter.getL_size();
		}
		return size;
	}
	private String downPath;
	private SharedPreferences prefs;
	
	/**
	 * Free space on the download path's file system, available blocks times block size, formatted
	 * for display.
	 */
	public String getFreeSpaceText() {
		String value = null;
		StatFs sf = new StatFs(downPath);
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		value = FileUtils.formatFileSize(blockSize * freeBlocks);
		return value;
	}

	/**
	 * The same free space in raw bytes, compared with selectedBytes in startDownload.
	 */
	public long getFreeSpaceBytes() {
		long value = 0;
		StatFs sf = new StatFs(downPath);
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		value = blockSize * freeBlocks;
		return value;
	}
	
	public void openDownloadManager() {
		AppUtils.openActivity(this, OffLineDownLoadActivity.class);
		
	}
	
	private DeleteDialog spaceDialog;
	
	/**
	 * Requests the chapter list for the book's bookid with view_type 0 and a signed query; a
	 * failed call only shows a toast.
	 */
	private void loadChapterList() {
		HttpClient.get().url(ApiUrls.CHAPTER_LIST)
				.addParam("id", String.valueOf(bookInfo.getBookid()))
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("view_type", "0")
				.sign(true, "get_chapter_list240")
				.build().execute(new ResultCallback2() {

					@Override
					public void onError(Call call, Exception e, int id) {
						Toast.makeText(BookDownSelectActivity.this, "章节加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(Object response, int id) {
						String jsonStr = (String) response;
						if (jsonStr != null) {
							BaseBean<CartoonChapterObj> bean = GsonUtils.fromJsonToQcBean(jsonStr, CartoonChapterObj.class);
							onChapterListLoaded(bean);
						}
					}
				});
	}
	/**
	 * Accepts only a reply with code 0 and a non-empty list. It stores the cdn, chapters and lock
	 * type on the book, marks downloaded chapters and hands a descending copy to the adapter.
	 */
	private void onChapterListLoaded(
			BaseBean<CartoonChapterObj> bean) {
		if (bean != null && bean.getCode() == 0) {
			CartoonChapterObj chapterListObj = bean.getData();
			if (chapterListObj != null && this.bookInfo != null) {
				this.bookInfo.setCdn(chapterListObj.getCdn());
				ArrayList<CartoonBookChapterInfo> chapterList = chapterListObj.getData();
				int lock_type = chapterListObj.getLock_type();
				if (chapterList != null && chapterList.size() != 0) {
					if (this.bookInfo.getChapterList() != null) {
						this.bookInfo.getChapterList().clear();
					}
					this.bookInfo.setChapterList(chapterList);
					this.bookInfo.setLock_type(lock_type);
					for (int i=0; i<chapterList.size(); i++) {
						if(downloader != null && chapterList != null && chapterList.get(i) != null && chapterList.get(i).getCid() > 0){
							// The page number becomes the chapter index that the comparators sort
							// by.
							chapterList.get(i).setChapterIndex(chapterList.get(i).getPage());
							// Downloaded chapters get state 2, the same value refreshDownloadState
							// gives queued chapters.
							if(downloader.containsDownloadItem(chapterList.get(i).getCid())){
								chapterList.get(i).setSelect(2);
							}
						}
					}
					allChapters = cloneChapterList();		
					// Descending by index, for example pages 3, 2, 1; the sort label is left as it
					// was.
					Collections.sort(allChapters, new ChapterIndexDescComparator());
					chapterAdapter.updateChapters(allChapters);
					refreshChapterList();
				}
			}
		}
	}
	
	/**
	 * Compares by subtracting chapter indexes: index 3 against 7 gives -4, so 3 comes first.
	 */
	private class ChapterIndexAscComparator implements Comparator<Object> {// 按章节的Index升序排序
        @Override
        public int compare(Object first, Object second) {
        	CartoonBookChapterInfo chapter1 = (CartoonBookChapterInfo) first;
        	CartoonBookChapterInfo chapter2 = (CartoonBookChapterInfo) second;
        	return chapter1.getChapterIndex() - chapter2.getChapterIndex();
        }
    }
	/**
	 * Subtracts in the other order, so index 7 comes before 3.
	 */
	private class ChapterIndexDescComparator implements Comparator<Object> {// 按章节的Index降序排序
        @Override
        public int compare(Object first, Object second) {
        	CartoonBookChapterInfo chapter1 = (CartoonBookChapterInfo) first;
        	CartoonBookChapterInfo chapter2 = (CartoonBookChapterInfo) second;
        	return chapter2.getChapterIndex() - chapter1.getChapterIndex();
        }
    }
	/**
	 * 重置章节的选中状态
	 */

	@Override
	protected void onBackKeyDown() {
		// Hardware back clears the chosen flags just as the back button in the title bar does.
		super.onBackKeyDown();
		clearSelectedFlags();
	}
}
