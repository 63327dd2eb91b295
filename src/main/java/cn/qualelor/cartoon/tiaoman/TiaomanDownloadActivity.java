/*
 * Lets the user pick chapters of one comic and queue them for offline download, stopping for
 * payment when locked chapters are among them. onCreate reads the download path, builds the views,
 * reads the book id and detail from the intent, asks for a share URL, loads chapters from the
 * network or local storage, and fetches this book's download data from the shared wait queue.
 * onResume re-derives chapter states, registers the download-progress listener and reloads pay
 * info. Taps move chapter state between 0 and 1 while selectedCount and selectedSize track the
 * choice. The start button runs startDownload, which either enqueues directly or goes through
 * checkPayment, the pay-read dialog, auto-buy or coin recharge; each path can end in
 * enqueueSelected.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.DownloadListAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadParams;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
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
import cn.qualelor.cartoon.ui.download.OffLineDownLoadActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util2.LockType;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Besides showing the list, the activity receives row taps from DownloadListAdapter through
 * onChapterClick.
 */
public class TiaomanDownloadActivity extends BaseActivity implements DownloadListAdapter.OnChapterClickListener{

    private TextView chapterCountText;
    private TextView chapterSizeText;
    private TextView freeSizeText;
    private RelativeLayout selectAllLayout;
    private TextView selectAllText;
    private RelativeLayout startDownLayout;
    private TextView startDownText;
    private RelativeLayout selectChapterLayout;

    RecyclerView chapterRecycler;//章节显示
    DownloadListAdapter adapter;//下载列表Adapter
    private LinearLayoutManager layoutManager;
    RequestQueue requestQueue;
    /**
     * The same list object is handed to the adapter, so a state change on an element here shows in
     * the list after a notify call. After a network fetch it is held in reversed server order.
     */
    ArrayList<CartoonBookChapterInfo> chapters;
    AppContext appContext;
    protected CartoonDownloadData downloadData;
    protected DownCartoonWaitQueue downloadQueue;
    private TextView sortText;
    /**
     * Stays 0 when the intent has no "bookid" extra; fetchChapters then shows an error toast and
     * never loads chapters.
     */
    int bookId = 0;//漫画ID
    /**
     * Rebuilt by each startDownload call and re-sorted by page in enqueueSelected, so it only
     * holds the most recent selection.
     */
    ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<>();//当前选中的章节
    /**
     * Decides which branch the select-all button runs on its next tap, and is updated by
     * single-row taps too.
     */
    boolean allSelected = false;
    private DeleteDialog deleteDialog;
    CartoonBookDetailInfo bookDetail;// 漫画基本信息
    /**
     * Read when each DownloadParams is built, so tasks created before loadShareUrl answers carry
     * the default value.
     */
    protected String baseUrl = ApiUrls.DEFAULT_BASE_URL;
    /**
     * Picks which size field getChapterSize reads: 1 selects n_size, 2 selects l_size, and any
     * other value selects size. It is also copied into each task's priority.
     */
    protected int sizeMode = 1;

    private int totalChapterCount;
    private long selectedSize;
    /**
     * Counted by refreshChapterStates. When it reaches the chapter count, the select-all button is
     * disabled and onChapterClick ignores taps.
     */
    private int selectableCount;
    private Button managerButton;
    
    PayDialogBean payDialogBean;//支付对话框数据
    PayReadDialog payReadDialog;//阅读支付对话框
    BuyChapterDialog buyChapterDialog; //购买章节对话框
    ArrayList<Integer> cidList;//cid列表Json格式

    private SharedPreferences prefs;
    private String downPath;
    /**
     * Rows currently in state 1. Select-all adds to it, single taps add or subtract one, and
     * enqueueSelected sets it back to 0.
     */
    int selectedCount = 0;
    /**
     * Sum of the prices of the selected locked chapters. startDownload only adds to it while
     * payDialogBean is non-null, and it is cleared only through resetLockedStats.
     */
    int totalPrice = 0;
    int lockedCount = 0;//已锁定的章节数
    ArrayList<CartoonBookChapterInfo> lockedChapters = null;//选中的锁定章节
    /**
     * Name of the last locked chapter met in selection order. It is passed to both payment
     * dialogs.
     */
    String chapterName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_tiaomandownload);
        // Preferences are loaded once per instance. downPath must be set before initViews, because
        // initViews calls getFreeSpaceText, which opens StatFs on that path.
        if (prefs == null) prefs = AppConstants.getPreferences(this);
        downPath = prefs.getString("down_path",
                AppConstants.DEFAULT_DOWN_PATH);
        // The adapter is created here. It has to exist before loadChapters, because the offline
        // branch binds the local chapters to it at once.
        initViews();
        bookId = getIntent().getIntExtra("bookid", 0);
        bookDetail = (CartoonBookDetailInfo) getIntent().getSerializableExtra("bookinfo");
        appContext = (AppContext)getApplicationContext();
        // Queue used by the goods-list, pay-identity and confirm-buy requests.
        requestQueue = new RequestQueue(this);
        appContext = (AppContext) getApplicationContext();
        loadShareUrl();
        loadChapters();
        // Sets downloadData. onResume's refreshChapterStates and registerTaskListener read it, so
        // it must be ready before the first resume.
        initDownloadData();
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * With a network the list arrives asynchronously through fetchChapters. Without one, local
     * chapters are read synchronously and bound only if non-null. The local list is not reversed
     * and refreshChapterStates is not run on it here, so in that case its states are derived at
     * the next onResume.
     */
    private void loadChapters() {
        if(appContext.isNetworkConnected()){
            fetchChapters(bookId);//联网状态获取漫画章节
        }else{
            chapters = appContext.getApiClient().getLocalChapters(bookId, this);//无网络状态获取漫画本地章节
            if (chapters!=null){
                adapter.setChapters(chapters);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 
     * @Description:更新章节的下载状态和全选、下载按钮的显示状态
     * @param bookId
     */
    private void refreshChapterStates(int bookId){
    	// Reset first, because this method runs on every resume and on every network load; without
    	// it the count would keep growing.
    	selectableCount  = 0;
        DownloadGroup group = appContext.getApiClient().getDownloadGroup(bookId);
        // With a non-empty download group, grouped chapters are forced to state 3. Chapters that
        // are either normal items or already in the download set both count as selectable. Without
        // a group, only normal items count.
        if(group !=null && !group.isEmpty()){
            if (chapters != null) {
            	for (int i=0; i<chapters.size(); i++){
                    CartoonBookChapterInfo data = chapters.get(i);
                    int cid = data.getCid();
                    if (group.containsId(data.getCid())) {
                        data.setState(3);
                    }
                    if(downloadData.isNormalItemAvailable(cid)
                            || downloadData.containsDownloadItem(cid)){
                        selectableCount +=1;
                    }
                }
            	// Example: with 10 chapters all counted, selectableCount is 10, so select-all and
            	// start are disabled and the grey drawable is set. This branch also hides the
            	// selection summary bar; the no-group branch below does not.
            	if(selectableCount>=chapters.size()){
            		selectAllLayout.setClickable(false);
            		selectAllText.setEnabled(false);
                    startDownText.setEnabled(false);
            		Drawable drawable = TiaomanDownloadActivity.this.getResources().getDrawable(R.drawable.select_all_no_select);
        	    	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        	    	selectChapterLayout.setVisibility(View.GONE);
        	    	selectAllText.setCompoundDrawables(drawable, null, null, null);
            	}else{
                    // In this else branch selectableCount is already below the chapter count, so
                    // only selectedCount chooses between the idle look and the look with
                    // downloading enabled.
                    if (selectedCount == 0 &&selectableCount <= chapters.size()) {
                    	selectAllLayout.setClickable(true);
                    	selectAllText.setSelected(true);
                        startDownText.setEnabled(false);
                    }else{
                        selectAllLayout.setClickable(true);
                        selectAllText.setEnabled(true);
                        startDownLayout.setClickable(true);
                        startDownText.setEnabled(true);
                    }
                }
            	
            }
        }else{
            if (chapters != null) {//非下载也能有队列中的
                for (int i=0; i<chapters.size(); i++){
                    CartoonBookChapterInfo data = chapters.get(i);
                    int cid = data.getCid();
                    if(downloadData.isNormalItemAvailable(cid)){
                        selectableCount +=1;
                    }
                }
                // Same all-selectable check as above, counting only chapters reported by
                // isNormalItemAvailable.
                if(selectableCount>=chapters.size()){
                    selectAllLayout.setClickable(false);
                    selectAllText.setEnabled(false);
                    startDownText.setEnabled(false);
                    Drawable drawable = TiaomanDownloadActivity.this.getResources().getDrawable(R.drawable.select_all_no_select);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    selectAllText.setCompoundDrawables(drawable, null, null, null);//未选中状态效果
                }else{
                	if (selectedCount == 0 &&selectableCount <= chapters.size()) {
                    	selectAllLayout.setClickable(true);
                    	selectAllText.setSelected(true);//选中状态效果
                        startDownText.setEnabled(false);
                    }else{
                    	selectAllLayout.setClickable(true);
                        selectAllText.setEnabled(true);
                        startDownLayout.setClickable(true);
                        startDownText.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * 初始化下载队列
     */
    private void initDownloadData() {
        // 加载已经下载和正在下载的
    	downloadQueue = DownCartoonWaitQueue.getInstance();
        downloadData = downloadQueue.getOrCreateDownData(
                bookId, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is built in initViews, so it is non-null here. The refresh re-derives states
        // and counters from the current download group each time the screen returns.
        if(adapter!=null){
            refreshChapterStates(bookId);
            adapter.notifyDataSetChanged();
        }
        // 注册进度监听
        registerTaskListener();
        // The pay info is refreshed on every resume. When payPending is set, a successful load
        // reruns checkPayment.
        loadPayInfo();
    }

    /**
     *
     * @Description:注册下载进度监听
     */
    private void registerTaskListener(){
        downloadData
                .setTaskListener(new CartoonDownloadData.DownloadTaskListener(){

                    @Override
                    public void onItemAdded(int position, int type,
                                            CartoonBookChapterInfo chapterInfo, ImagePageLoader imageData,
                                            DownloadTask task) {

                    }

                    @Override
                    public void onItemProgress(int position, int total, long transferBytes, DownloadTask task, int type) {
                        if(chapters !=null ){
                            // The row index is taken from the type argument. State 2 is set
                            // together with the task's percent, and only that row is redrawn.
                            chapters.get(type).setState(2);
                            chapters.get(type).setProgress(task.getProgressPercent());
                            adapter.notifyItemChanged(type);
                        }
                    }

                    @Override
                    public void onDefaultItemChanged(int type,
                                                     DownloadTask item) {

                    }

                    @Override
                    public void onItemRemoved(int position, int type,
                                              DownloadGroup group, DownloadTask task, boolean isDownOver, int chapterCid) {
                        if(chapters !=null ){
                            // The row index is taken from chapterCid. State 0 makes the row
                            // selectable again in onChapterClick and in select-all.
                            chapters.get(chapterCid).setState(0);
                            adapter.notifyItemChanged(chapterCid);
                        }
                    }

                    @Override
                    public void onItemCompleted(int position, int type,
                                                DownloadGroup group, DownloadTask task, int chapterCid) {
                        if(chapters !=null ){
                            // State 3 keeps the row out of select-all sizing in selectChapters and
                            // out of single-tap toggling.
                            chapters.get(chapterCid).setState(3);
                            adapter.notifyItemChanged(chapterCid);
                        }
                    }


                    @Override
                    public void onItemRefreshed(int position, int type,
                                                DownloadGroup group, DownloadTask task,
                                                ImagePageLoader taskData) {

                    }

                    @Override
                    public void onItemQueued(int position, int type,
                                             DownloadGroup group, DownloadTask task) {

                    }

                    @Override
                    public void onWaitingChanged(DownloadTask task,int type) {

                    }

                });
    }

    private void initViews() {
        ((TextView)findViewById(R.id.title_txt)).setText("下载选择");
        ((RelativeLayout)findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    	selectAllLayout = (RelativeLayout)findViewById(R.id.rl_select_all_chapter);
    	selectAllText = (TextView) findViewById(R.id.select_all_chapter);
    	startDownLayout = (RelativeLayout) findViewById(R.id.rl_start_down);
    	startDownText = (TextView) findViewById(R.id.start_down);
    	selectChapterLayout = (RelativeLayout) findViewById(R.id.rl_select_chapter);
        // The summary bar stays hidden until setDownloadEnabled(true) shows it with a count and
        // size.
        selectChapterLayout.setVisibility(View.GONE);
    	chapterCountText = (TextView) findViewById(R.id.chapterCount);
        chapterSizeText = (TextView) findViewById(R.id.chapterSize);
        freeSizeText = (TextView)findViewById(R.id.freeSize);
        sortText = (TextView) findViewById(R.id.sort_strip_chapter);
        // Free space is measured once, when the screen is created, and is not refreshed after
        // downloads.
        freeSizeText.setText(getFreeSpaceText());
        // Throughout this class setSelected(true) is paired with the 全选 label and
        // setSelected(false) with 取消全选.
        selectAllText.setSelected(true);
        // Start stays disabled until at least one chapter is selected.
        startDownLayout.setClickable(false);
        chapterRecycler = (RecyclerView) findViewById(R.id.recycleView);
        managerButton = (Button) findViewById(R.id.btn_right);
        managerButton.setVisibility(View.VISIBLE);
        managerButton.setText(getResources().getString(R.string.down_manager));
        managerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDownloadManager();
            }
        });
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chapterRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator)chapterRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new DownloadListAdapter(this);
        chapterRecycler.setAdapter(adapter);
        // Reversal flips the layout, not the data. Adapter positions therefore still match indices
        // in chapters, which onChapterClick and the listener rely on. The current mode is read
        // back from the label text.
        sortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortText.getText().equals("倒序")){
                    layoutManager.setStackFromEnd(true);
                    layoutManager.setReverseLayout(true);
                    adapter.notifyDataSetChanged();
                    sortText.setText("正序");
                    sortText.setSelected(true);
                }else{
                    layoutManager.setStackFromEnd(false);
                    layoutManager.setReverseLayout(false);
                    adapter.notifyDataSetChanged();
                    sortText.setText("倒序");
                    sortText.setSelected(false);
                }
            }
        });
    	selectAllLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row in state 0 moves to state 1 and adds one to selectedCount; rows already
				// selected are not counted again. Example: 5 chapters, 2 of them in state 3, none
				// selected, gives selectedCount 3.
				if(!allSelected){
                    if (chapters != null && chapters.size() != 0) {
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getState() == 0) {//选择未下载的章节
                                chapters.get(i).setState(1);
                                selectedCount++;
                            }
                        }
                        if(selectedCount>0){
                            startDownText.setEnabled(true);
                            startDownLayout.setClickable(true);
                        }else{
                            startDownText.setEnabled(false);
                            startDownLayout.setClickable(false);
                        }
                        adapter.notifyDataSetChanged();
                        allSelected = true;//全部选中
                    }
					selectAllText.setSelected(false);	//选中状态效果
					selectAllText.setText("取消全选");
					// Recomputes selectedSize from scratch over every row not in state 2 or 3.
					// setDownloadEnabled(true) then shows that count and size.
					selectChapters(SELECT_STATE_SELECTED, true);
                    setDownloadEnabled(true);
				}else{
                    // Selected rows go back to state 0. The counters are then forced to 0 below,
                    // whatever the loop subtracted.
                    if (chapters != null && chapters.size() != 0) {
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getState() == 1) {
                                chapters.get(i).setState(0);
                                selectedCount--;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        allSelected = false;
                        if(selectedCount>0){
                            startDownText.setEnabled(true);
                            startDownLayout.setClickable(true);
                        }else{
                            startDownText.setEnabled(false);
                            startDownLayout.setClickable(false);
                        }

                    }
                    selectedCount = 0;
                    selectedSize = 0;
					selectAllText.setSelected(true);	//未选中状态效果
					selectChapters(SELECT_STATE_NORMAL, false);
					chapterSizeText.setText(FileUtils.formatFileSize(selectedSize));
					selectAllText.setText("全选");
                    setDownloadEnabled(false);

				}
			}
		});
    	//开始下载
    	startDownLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Nothing happens when no chapter is selected. Without a network, only the app's
                // network tip is shown.
                if(selectedCount>0) {
                    if(!appContext.isNetworkConnected()){
                        appContext.checkNetworkAndTip();
                    }else {
                        startDownText.setTextColor(getResources().getColor(
                                R.color.edit_textview_color));
                        // Example: 300 MB selected and 200 MB free shows the warning dialog.
                        // Confirming it still starts the download; cancelling only closes it.
                        if (selectedSize > getAvailableBytes()) {
                            if (deleteDialog == null) {
                                deleteDialog = new DeleteDialog(TiaomanDownloadActivity.this);
                            }
                            deleteDialog.setTipResource(R.string.space_less_than);
                            deleteDialog.setFirstTitleResource(R.string.downtips);
                            deleteDialog.setSecondTitleResource(R.string.downcontent);
                            deleteDialog.setTipVisible(true);
                            deleteDialog
                                    .setListener(new DeleteDialog.ChoiceListener() {

                                        @Override
                                        public void onConfirm() {
                                            startDownload();
                                            deleteDialog.cancel();
                                        }

                                        @Override
                                        public void onCancel() {
                                            deleteDialog.cancel();
                                        }
                                    });
                            deleteDialog.show();
                        } else {
                            startDownload();
                        }
                    }
                }
			}
		});


    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // Collects rows in state 1 that are not already normal items, storing each row's list
        // index in position. Each one also raises selectableCount, which enqueueSelected later
        // compares with the chapter count.
        if (chapters != null && chapters.size() != 0) {
            selectedChapters.clear();
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).getState() == 1) {
                    if(!downloadData.isNormalItemAvailable(chapters.get(i).getCid())){
                        chapters.get(i).setPosition(i);
                        selectedChapters.add(chapters.get(i));
                        selectableCount +=1;
                    }
                }
            }



            if (!selectedChapters.isEmpty() && selectedChapters.size() != 0) {
                //开始计算章节是否已经锁定了
                if (lockedChapters == null) {
                    lockedChapters = new ArrayList<>();
                } else {
                    lockedChapters.clear();
                    chapterName = "";
                    resetLockedStats();
                }
                for (int index = 0; index < selectedChapters.size(); index++) {
                    int lockType = selectedChapters.get(index).getLock_type();
                    // Both LOCKED and TIME_LOCKED chapters need payment. Their price is summed and
                    // they are counted and kept for the payment dialogs and the confirm-buy cid
                    // list.
                    if ((lockType == LockType.LOCKED || lockType == LockType.TIME_LOCKED)) {
                        //章节加入锁定章节队列 用于刷新已支付的章节
                        lockedChapters.add(selectedChapters.get(index));
                        //显示最后一个锁定章节名
                        chapterName = selectedChapters.get(index).getName();
                        //计算锁定总价
                        if (payDialogBean != null) {
                            totalPrice += selectedChapters.get(index).getPrice();
                        }
                        //计算锁定总章节数
                        lockedCount++;
                    }
                }
                // Locked chapters are ordered by descending page, and that order reaches the
                // dialogs and the submitted cid array.
                Collections.sort(lockedChapters, new PageDescComparator());
                //为零标示用户选中的章节全部都有没有被锁定
                if (lockedCount == 0) {
                    enqueueSelected();
                } else {
                    // With locked chapters but no pay info loaded yet, this tap enqueues nothing.
                    if (payDialogBean != null)
                        checkPayment();
                }
            }
        }
    }

    /**
     * 选择状态：0-normal; 1-selected
     */
    private static final int SELECT_STATE_NORMAL = 0;
    private static final int SELECT_STATE_SELECTED = 1;
    /**
     * 选择章节
     * @param state
     * @param isAllSelect
     */
    private void selectChapters(int state, boolean isAllSelect){
        totalChapterCount = getChapterList().size();
        selectedSize = 0;//选中的章节大小
        if (chapters!=null ){
            boolean update = false;
            for (int i = 0; i<chapters.size();i++){
                CartoonBookChapterInfo data = chapters.get(i);
                // Rows that are downloading (2) or in the download group (3) keep their select
                // flag and add no size.
                if (isAllSelect && data.getState() != 3
                        && data.getState() != 2) {
                    data.setSelect(state);
                    if(state == 1){//选中状态加上下载的大小
                        selectedSize += getChapterSize(data);
                    }
                    update = true;
                }
            }

            if (update){
                adapter.notifyDataSetChanged();
            }
        }
    }

    public List<CartoonBookChapterInfo> getChapterList() {
        return bookDetail.getChapterList();
    }

    /**
     * 检查支付
     * 计算所需要的总金额，与用户已有的总金额作对比
     */
    private void checkPayment() {
        // Regular and limited coins are pooled. discount_sale takes precedence when positive,
        // otherwise the plain discount is used.
        int totalCoin = payDialogBean.getCoin() + payDialogBean.getLimit_coin();
        double discount = payDialogBean.getDiscount_sale() > 0 ? payDialogBean.getDiscount_sale() : payDialogBean.getDiscount();
        //有折扣
        if (payDialogBean.getDiscount_sale() > 0) {
            //判断总金币是否大于等于全套的价格
            if (totalCoin >= discount * totalPrice) {
                //没有自动购买的标记
                if (payDialogBean.getIs_auto() == 0) {
                    showPayReadDialog(totalCoin);
                    //有自动购买的标记，执行自动购买流程
                } else if (payDialogBean.getIs_auto() == 1) {
                    autoBuy(payDialogBean.getIs_auto());
                    //未知状态
                } else {
                    showPayReadDialog(totalCoin);
                }
                //金币不足的情况
            } else {
                showBuyChapterDialog(totalCoin);
            }
            //无折扣
        } else {
            // Without a sale the full totalPrice is compared. In the example above, 100 < 120, so
            // the recharge dialog opens instead.
            if (totalCoin >= totalPrice) {
                if (payDialogBean.getIs_auto() == 0) {
                    showPayReadDialog(totalCoin);
                } else if (payDialogBean.getIs_auto() == 1) {
                    autoBuy(payDialogBean.getIs_auto());
                } else {
                    showPayReadDialog(totalCoin);
                }
            } else {
                showBuyChapterDialog(totalCoin);
            }
        }
    }

    /**
     * 确认下载
     */
    private void enqueueSelected() {
        // Does nothing when no chapter was counted as selectable. startDownload raises this count
        // for each chapter it collects.
        if( selectableCount!=0){//添加到下载队列中
            // Tasks are added in ascending page order, whatever order the list is displayed in.
            Collections.sort(selectedChapters, new PageAscComparator());//按页码正序排列

            selectedCount = 0;
            startDownText.setEnabled(false);
            startDownLayout.setClickable(false);
            // After this enqueue every chapter is accounted for, so select-all is disabled with
            // the grey drawable.
            if(selectableCount==chapters.size()){
                selectAllLayout.setClickable(false);
                selectAllText.setEnabled(false);
                Drawable drawable = TiaomanDownloadActivity.this.getResources().getDrawable(R.drawable.select_all_no_select);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                selectAllText.setCompoundDrawables(drawable, null, null, null);
            }
            int len = selectedChapters.size();
            for (int i = 0; i < len; i++) {
                //过滤掉正在下载或者已经下载好了的章节
                int cid = selectedChapters.get(i).getCid();
                // Chapters already available or already in the download set are skipped. This
                // covers a chapter that was queued by another path after it was selected.
                if(!downloadData.isNormalItemAvailable(cid)
                        && !downloadData.containsDownloadItem(cid)){//下载队列中是否存在这个任务
                    final DownloadParams param = new DownloadParams();
                    // Each task's book, chapter, base URL, size mode and expected size are carried
                    // in these DownloadParams fields: startIndex holds the chapter cid, endIndex
                    // the bookId, priority the sizeMode and startTime the chapter size in bytes.
                    param.startIndex = cid;
                    param.endIndex = bookId;
                    param.callback = downloadQueue;
                    param.downloadData = downloadData;
                    param.context = this;
                    param.autoStart = true;
                    param.tag = baseUrl;
                    param.priority = sizeMode;
                    param.startTime = getChapterSize(selectedChapters.get(i));
                    CartoonHelper.addDownloadTask(param,
                            selectedChapters.get(i),
                             bookDetail, 1);
                }
            }
            // The byte total is cleared after queueing. The chapter rows themselves are not reset
            // here.
            selectedSize = 0;//重置总大小
        }
    }

    /**
     * 显示阅读支付弹框
     */
    private void showPayReadDialog(int totalCoin) {
        // The dialog and its listener are created once and reused. bindData below refreshes its
        // contents on every call.
        if (payReadDialog == null)
            payReadDialog = new PayReadDialog(this,
                    new PayReadDialog.BuyChapterListener() {
                        @Override
                        public void onBought(ArrayList<Integer> cidList) {
                            // Each bought cid is matched against every loaded chapter and marked
                            // BOUGHT. Then the current selection is enqueued and pay info is
                            // reloaded to pick up the new balance.
                            postRefreshEvent();//通知更新自动购买状态
                            for (int i=0;i<cidList.size();i++){
                                int cid = cidList.get(i);
                                for (int j =0;j<chapters.size();j++){
                                    if (chapters.get(j).getCid() == cid){
                                        //将章节的支付状态修改为已经支付
                                        chapters.get(j).setLock_type(LockType.BOUGHT);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            //入队
                            enqueueSelected();
                            //更新payInfo信息
                            loadPayInfo();
                        }
                    });
        //显示阅读支付款
        payReadDialog.bindData(bookDetail.getTitle(), "" + totalCoin,
                payDialogBean.getDiscount_sale() > 0 ? payDialogBean.getDiscount_sale() : payDialogBean.getDiscount(),
                chapterName, lockedChapters,payDialogBean);
        payReadDialog.show();
    }

    /**
     * 显示金币购买弹框
     */
    private void showBuyChapterDialog(int totalCoin) {
        // Created once and reused. Only its bound data and goods list change between calls.
        if (buyChapterDialog == null) {
            //自定义充值弹框页面加载功能
            buyChapterDialog = new BuyChapterDialog(this,
                    new BuyChapterDialog.OnCoinBuyListener() {
                        /**
                         * 充值方法
                         * @param id
                         * @param channel
                         */
                        @Override
                        public void onBuy(String id, int channel) {
                            // A logged-in user goes to the pay flow with request code 100, which
                            // onActivityResult listens for. Otherwise the login screen opens and
                            // this dialog stays open.
                            if (appContext.isUserLogged()) {
                                buyChapterDialog.dismiss();
                                //调用pay服务
                                PayLauncher launcher = new PayLauncher();
                                launcher.startPay(TiaomanDownloadActivity.this, appContext.getChannel(),
                                        "" + id, channel, 100);
                            } else {
                                Intent toLogin = new Intent(
                                        TiaomanDownloadActivity.this, LoginUI.class);
                                startActivity(toLogin);
                            }
                        }

                        @Override
                        public void onCancel() {//取消方法
                            if (buyChapterDialog != null && buyChapterDialog.isShowing()) {
                                buyChapterDialog.dismiss();
                                // Marks the purchase as pending, so the next successful
                                // loadPayInfo reruns checkPayment.
                                payPending = true;
                            }
                        }
                    });
        }
        double discount = payDialogBean.getDiscount_sale() > 0 ? payDialogBean.getDiscount_sale() : payDialogBean.getDiscount();
        buyChapterDialog.bindData(bookDetail.getTitle(), "" + totalCoin, chapterName, lockedChapters, payDialogBean, discount);
        //判断用户是否登录，已经登录的话，除了更新漫画数据，还需要获取金币套餐数据
        if (appContext.isUserLogged()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userid", appContext.getUserId());
            params.put("ui", 0);
            params.put("ui_id", 0);
            RequestBuilder builder = new RequestBuilder(this);
            builder.setParams(params);
            builder.setUrl(ApiUrls.CHANGE_GOODS_LIST);
            RequestCallback requestCallback = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(String jsonResp, HttpResponse resp) throws Exception {
                    //解析数据
                    BaseBean<ChangeGoodsBean> rebateBean = new Gson().fromJson(jsonResp, new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ChangeGoodsBean changeGoodsBean = rebateBean.getData();
                    ArrayList<PayBean> datas = changeGoodsBean.getData();
                    //设置数据源并显示
                    if (datas != null) {
                        buyChapterDialog.setGoodsList(datas);
                        buyChapterDialog.show();
                    }

                    return null;
                }

                @Override
                public void onStart(RequestError error) {

                }

                @Override
                public void onSuccess(Object requestObj, RequestError error) {

                }

                @Override
                public void onFailure(HttpResponse resp, RequestError error) {

                }

                @Override
                public void onError(HttpResponse resp, RequestError error) {

                }

                @Override
                public void onFinish(boolean network, RequestError result) {

                }
            };
            requestQueue.add(builder, requestCallback);

            //未登录的情况下展示购买对话框
        } else {
            buyChapterDialog.show();
        }
    }

    /**
     * 从支付界面跳转过来接收状态值，判断是否支付成功
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 matches the request code given to PayLauncher.startPay. A null Intent skips
        // everything, including the success toast.
        if (requestCode == 100) {
            if (data != null) {
                String goodsid = data.getStringExtra("cur_coin");
                if (goodsid != null) {
                    // The cur_coin extra replaces the regular coin balance, while limit_coin is
                    // kept. Example: "150" with limit_coin 20 gives checkPayment a total of 170
                    // against the unchanged totalPrice. A non-numeric value makes Integer.parseInt
                    // throw.
                    int remain = Integer.parseInt(goodsid);
                    payDialogBean.setCoin(remain);
                }
                Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
                checkPayment();
            }
        }
    }

    //重置锁定章节相关数据
    private void resetLockedStats() {
        // Called by startDownload only when lockedChapters is reused, before it recounts the new
        // selection.
        totalPrice = 0;
        lockedCount = 0;
    }

    //页码降序比较
    private class PageDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            CartoonBookChapterInfo entity1 = (CartoonBookChapterInfo) o1;
            return ((CartoonBookChapterInfo) o2).getPage() -
                    entity1.getPage();
        }
    }

    //页码升序比较
    private class PageAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            CartoonBookChapterInfo entity1 = (CartoonBookChapterInfo) o1;
            CartoonBookChapterInfo entity2 = (CartoonBookChapterInfo) o2;
            int p1 = entity1.getPage();
            int p2 = entity2.getPage();
            int res = p1 - p2;
            return res;
        }
    }

    /**
     * Set only when the recharge dialog is cancelled. While true, each successful loadPayInfo
     * reruns checkPayment.
     */
    private boolean payPending = false;//购买请求挂起标志

    /**
     * 自动购买
     */
    private void autoBuy(final int is_auto) {
        //判断网络代码
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else {
            //先获取秘钥对象
            final SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
            Gson gson = new Gson();
            final String secrt = gson.toJson(secrtInfo);
            //调用AES加密
            final EncryptMD5CustomAES encryptMD5CustomAES = new EncryptMD5CustomAES();
            final String en_secrt = encryptMD5CustomAES.encode(secrt, "YOUR_AES_KEY");
            //发送请求
            Map<String, Object> params = new HashMap<>();
            params.put("ident_type", 0);
            params.put("en_secrt", en_secrt);
            params.put("userid", appContext.getUserId());
            params.put("ui", 0);
            params.put("ui_id", 0);
            // The sign is computed over the parameters before it is added, so it is not part of
            // its own input.
            String sign = QuickAsy.getSign(params); // 获取生成的sign
            params.put("sign",sign);
            HttpRequest3 pReq = new HttpRequest3(requestQueue, TiaomanDownloadActivity.this,
                    ApiUrls.GET_PAY_IDENT, 2, params, new TypeToken<BaseBean<Payinfo>>() {
            }.getType(), false, new HttpRequest3.ApiCallback() {
                @Override
                public void onSuccess(Object t, String result, int method, int code, int api) {
                    final Payinfo pidBean = (Payinfo) t;
                    String payIdent = pidBean.getPay_ident();
                    // The server's pay_ident is decoded with the same key and handed over as the
                    // secret for the confirm step.
                    String deSecrt = encryptMD5CustomAES.decode(payIdent, "YOUR_AES_KEY");
                    requestConfirmBuy(deSecrt, is_auto);
                }

                @Override
                public void onFailure(HttpResponse response) {
                    // A failure is only logged, and no download is queued.
                    Log.e("error", response.getMessage());
                }

                @Override
                public void onError(RequestError result) {

                }
            });
            pReq.setRequestMode(1);
            pReq.execute();
        }
    }

    /**
     * 请求确认购买
     *
     * @param secrtJson
     */
    private void requestConfirmBuy(String secrtJson, final int is_auto) {

        // The decoded identity is wrapped in PayIdent, serialized and AES-encoded again for the
        // en_secrt parameter.
        final PayIdent payIdent = new PayIdent(secrtJson);
        Gson gson = new Gson();
        String payStr = gson.toJson(payIdent);
        final EncryptMD5CustomAES encryptMD5CustomAES = new EncryptMD5CustomAES();
        String en_secrt = encryptMD5CustomAES.encode(payStr, "YOUR_AES_KEY");
        //设置提交的章节数组
        if (cidList == null) {
            cidList = new ArrayList<>();
        } else {
            cidList.clear();
        }
        // The cid parameter is a JSON array of the locked chapters in their descending-page order.
        // Example: locked cids 105 (page 5) and 102 (page 2) give "[105,102]".
        for (int x = 0; x < lockedChapters.size(); x++) {
            cidList.add(lockedChapters.get(x).getCid());
        }
        String cid = gson.toJson(cidList);
        Map<String, Object> params = new HashMap<>();
        params.put("ident_type", 0);
        params.put("en_secrt", en_secrt);
        params.put("userid", appContext.getUserId());
        params.put("cid", cid);
        //购买章节，auto=1标示自动购买
        params.put("auto", is_auto);
        params.put("ui", 0);
        params.put("ui_id", 0);
        // Unlike the pay-identity request, this sign is computed with the extra
        // "confirm_buy_chapter" argument.
        String sign = QuickAsy.getSign(params, "confirm_buy_chapter"); // 获取生成的sign
        params.put("sign",sign);
        HttpRequest3 pReq = new HttpRequest3(requestQueue, TiaomanDownloadActivity.this,
                ApiUrls.CONFIRM_BUY_CHAPTER, 2, params, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object t, String result, int method, int code, int api) {
                // Success enqueues the selection. The local lock_type of the bought chapters is
                // left as it was.
                enqueueSelected();
            }

            @Override
            public void onFailure(HttpResponse response) {
                if(response!=null){
                    //错误码为23时同样加入下载队列
                    if (response.getCode()==23){
                        enqueueSelected();
                    }
                }
                Log.e("error", response.getCode()+response.getMessage());
            }

            @Override
            public void onError(RequestError result) {

            }
        });
        pReq.setRequestMode(1);
        pReq.execute();
    }

    /**
     * baseUrl keeps the ApiUrls default until this callback arrives, and is replaced with the
     * callback string on success; a failure keeps the default.
     */
    private void loadShareUrl() {
        new ShareUrlRequest(this, 0,
                new ShareUrlRequest.UrlCallback() {

                    @Override
                    public void onUrlReceived(String shareUrl) {
                        // Only DownloadParams built after this point carry the received URL as
                        // their tag.
                        TiaomanDownloadActivity.this.baseUrl = new String(shareUrl);
                    }

                    @Override
                    public void onUrlError(String result) {
                    }
                }).start();
    }

    /**
     * 请求得到漫画章节列表
     */
    private void fetchChapters(final int id) {
        // An id of 0 stops here with a toast, so chapters stays null and the list stays empty.
        if (0 == id) {
            AppUtils.showToast(TiaomanDownloadActivity.this,
                    R.string.CartoonBookId_Error);
            return;
        }
        int userid = appContext.getUserId();
        HashMap<String,String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("userid",userid+"");
            
        params.put("view_type", "1");
        // The request is tagged with this activity, and onDestroy cancels it through
        // HttpClient.cancelTag(this).
        HttpClient.get().url(ApiUrls.CHAPTER_LIST).params(params).sign(true, "get_chapter_list240").tag(this).build()
                .execute(new ResultCallback2() {
				@Override
				public void onResponse(Object response, int requestId) {
				    parseChapters((String) response, requestId);
				}
				
				@Override
				public void onError(Call call, Exception e, int requestId) {
					// Tells an offline failure apart from a server or parse failure, and shows a
					// different message for each.
					if (!NetworkUtils.isNetworkAvailable(TiaomanDownloadActivity.this)) {
						appContext.checkNetworkAndTip();
					} else {
						Toast.makeText(TiaomanDownloadActivity.this, "章节加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
				
				public void parseChapters(String response, int requestId) {
					Gson gson = new Gson();
				    java.lang.reflect.Type type=new TypeToken<BaseBean<CartoonChapterObj>>(){}.getType();
				    BaseBean<CartoonChapterObj> beans= gson.fromJson(response, type);
				    CartoonChapterObj chapterObj = beans.getData();
				    // The fetched list replaces any earlier one, such as the offline list.
				    chapters = chapterObj.getData();
                    //章节列表的初始化
                    refreshChapterStates(id);
				    // The CDN value from the response is handed to the adapter as its image
				    // prefix.
				    adapter.setImagePrefix(chapterObj.getCdn());
				    // Reversed in place before binding, so adapter position 0 shows the last
				    // chapter of the server's order.
				    Collections.reverse(chapters); //列表倒序
				    adapter.setChapters(chapters);
					adapter.notifyDataSetChanged();
				}
			});
    }

    /**
     * 章节列表的单击listener,设置选中与取消选中
     */
    @Override
    public void onChapterClick(int position, CartoonBookChapterInfo chapter) {
        // Taps are ignored once every chapter is selectable, and rows in any state other than 0 or
        // 1 are not toggled.
        if (selectableCount!=chapters.size() && chapters != null && chapters.size() != 0) {
            if (chapters.get(position).getState() == 0) {
                //选中后，变为选中状态，选中数量加1
                chapters.get(position).setState(1);
                selectedCount ++;
                // Example: with sizeMode 1 and a chapter n_size of 2,000,000, selectedSize grows
                // by 2,000,000 bytes.
                selectedSize += getChapterSize(chapter);
                setDownloadEnabled(true);
            } else if (chapters.get(position).getState() == 1) {
                //取消选中
                chapters.get(position).setState(0);
                selectedCount --;
                selectedSize = selectedSize - getChapterSize(chapter);
                // Keyed on the remaining byte total rather than the count, so the summary bar
                // hides once the selected sizes sum to 0.
                setDownloadEnabled(selectedSize > 0);
            }
            adapter.notifyItemChanged(position);//单章节刷新
            if (selectedCount <= 0) {
                startDownText.setEnabled(false);
                startDownLayout.setClickable(false);
                startDownText.setTextColor(getResources().getColor(R.color.comment_txt_color));
            } else {
                startDownText.setEnabled(true);
                startDownLayout.setClickable(true);
                startDownText.setTextColor(getResources().getColor(R.color.update_txt_color));
            }
            // Equal counts switch the button to its 取消全选 look. Any other count restores 全选, so the
            // next select-all tap selects again.
            if (selectedCount == chapters.size()) {
                allSelected = true;
                selectAllText.setSelected(false);
                selectAllText.setText("取消全选");
            } else {
                allSelected = false;
                selectAllText.setSelected(true);
                selectAllText.setText("全选");
            }
        }
    }

    /**
     * Enabling shows the summary bar with the current count and formatted size. Disabling hides it
     * and greys the start label.
     */
    private void setDownloadEnabled(boolean enabled){
        startDownLayout.setClickable(enabled);
        startDownText.setEnabled(enabled);
        if (enabled){
            selectChapterLayout.setVisibility(View.VISIBLE);
            startDownText.setEnabled(true);
            startDownText.setTextColor(getResources().getColor(R.color.update_txt_color));
            chapterCountText.setText(selectedCount + "个章节共");
            chapterSizeText.setText(FileUtils.formatFileSize(selectedSize));
        } else {
            selectChapterLayout.setVisibility(View.GONE);
            startDownText.setEnabled(false);
            startDownText.setTextColor(getResources().getColor(R.color.comment_txt_color));
        }
    }

    /**
     * Starts from the generic size and overrides it for modes 1 and 2. Example: with sizeMode 2
     * the result is l_size, and with 0 it stays size.
     */
    protected long getChapterSize(CartoonBookChapterInfo chapter){
        long size = chapter.getSize();
        if(sizeMode == 1){
            size = chapter.getN_size();
        }else if(sizeMode == 2){
            size = chapter.getL_size();
        }
        return size;
    }


    /**
     * 加载支付信息
     * 已登录则调接口刷新，未登录则显示购买弹框
     */
    private void loadPayInfo() {
        // This value is sent under the "cid" key, so the pay info is requested per book.
        int bookid = bookId;
        int userid = appContext.getUserId();

        if (appContext.isUserLogged()) {
            HttpRequest2 pReq = new HttpRequest2(TiaomanDownloadActivity.this,
                    PayDialogBean.class, new HttpRequest2.SuccessCallback() {

                @Override
                public void onSuccess(Object response) {
                    // A successful load replaces payDialogBean, which startDownload's price sum
                    // and checkPayment read.
                    payDialogBean = (PayDialogBean) response;
                    if (payPending) {
                        checkPayment();
                    }
                }
            });

            pReq.setUrl(ApiUrls.PAY_DIALOG_INFO);
            pReq.addParam("cid", Integer.valueOf(bookid));
            pReq.addParam("userid", Integer.valueOf(userid));
            pReq.execute();
        } else {
            // A logged-out user gets an empty bean, so later payment checks run on a non-null
            // object. An existing hidden recharge dialog is shown again.
            if (payDialogBean == null) {
                payDialogBean = new PayDialogBean();
            }
            if (buyChapterDialog != null && !buyChapterDialog.isShowing()) {
                buyChapterDialog.show();
            }
        }
    }

    /**
     * Dismissal is attempted only while showing, and any exception from it is swallowed. cancel
     * then runs in every case.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
            }
            dialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog(buyChapterDialog);
        dismissDialog(payReadDialog);
        // downloadData comes from the shared queue and can outlive this activity. Clearing the
        // listener stops its callbacks from touching this activity's chapters and adapter.
        if (downloadData != null)
            downloadData
                    .setTaskListener((CartoonDownloadData.DownloadTaskListener)null);
        // Cancels any chapter-list request still in flight, which carries this activity as its
        // tag.
        HttpClient.getInstance().cancelTag(this);
        ActivityStack.getInstance().removeActivity(this);
    }

    public void openDownloadManager() {
        AppUtils.openActivity(this,
                OffLineDownLoadActivity.class);
    }

    public String getFreeSpaceText(){
        // Free bytes are available block count times block size. Both values are widened to long
        // before multiplying, so large volumes do not overflow int. Example: 4096 × 250,000 =
        // 1,024,000,000 bytes.
        StatFs stat = new StatFs(downPath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long allSize = blockSize * availableBlocks;
        return FileUtils.formatFileSize(allSize);
    }

    /**
     * Same calculation as getFreeSpaceText, returned as raw bytes for the space check before
     * downloading.
     */
    public long getAvailableBytes(){
        StatFs stat = new StatFs(downPath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long allSize = blockSize * availableBlocks;
        return allSize;
    }

    private void postRefreshEvent() {
        EventBusMessage message = new EventBusMessage<>();
        // Code 7 is posted on the default EventBus after a purchase in the pay-read dialog.
        message.setCode(7);
        EventBus.getDefault().post(message);
    }
}
