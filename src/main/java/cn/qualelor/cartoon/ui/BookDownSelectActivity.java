/*
 * Lets the user tick chapters of the book passed in the "bookinfo" extra and queue them for
 * download at a chosen picture quality. Grid taps and the select-all button keep selectedChapters,
 * selectedCount and selectedSize in step, and the download button's label shows that size.
 * Pressing download separates chapters with a pay or VIP lock. With none, downloads start at once;
 * otherwise the user must be logged in, and the pay info fetched in onResume routes to auto-buy, a
 * buy dialog or a recharge dialog, each ending in startDownloadTasks. Download task callbacks
 * re-run refreshChapterState so running or finished chapters are marked as state 2.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterSelectAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.api.CacheUtils;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.config.LockType;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.RechargeDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.loader.HeadLoadTask;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.model.DownloadTaskParams;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.util.FileUtils;
import cn.qualelor.cartoon.util.SignUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载勾选界面
 * 
 * @ClassName: BookDownSelectActivity
 */
public class BookDownSelectActivity extends BaseActivity {

    protected View backLayout;

    protected TextView titleTxt;

    protected Button downButton;

    protected Button allButton;

    protected GridView chapterGrid;

    protected View qualityLayout;

    protected PopupWindow qualityPopup;

    protected String[] qualityNames;

    protected TextView qualityTxt;

    protected BookInfo bookInfo;

    /**
     * Replaced in onCreate by the very list held by bookInfo, so select flags set here are written
     * onto bookInfo's chapter objects; the adapter renders this list.
     */
    protected List<CartoonBookChapterInfo> chapters = new ArrayList<CartoonBookChapterInfo>();

    /**
     * Chapters in the order they were ticked; emptied by startDownloadTasks once downloads are
     * queued.
     */
    protected List<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();

    protected int chapterCount;

    protected int selectedCount;

    /**
     * Sum of getChapterSize for the selected chapters at the current quality; recalcSize rebuilds
     * it when the quality changes.
     */
    protected int selectedSize;

    protected ChapterSelectAdapter chapterAdapter;

    protected boolean allSelected;

    protected String imageUrl = ApiUrls2.DEFAULT_IMAGE_URL;

    /**
     * 1 makes getChapterSize use n_size, 2 uses l_size, any other value the plain size; it also
     * indexes qualityNames for the label.
     */
    protected int picQuality = 1;// 书的图片清晰度

    protected DownloadTask downloadManager;

    protected DownloadManager2 chapterManager;

    int pendingCount = 0;
	/**
	 * lockedPrice, lockedCount, lockedChapters and lockedName are rebuilt by downloadSelected on
	 * each press and then read by the dialogs and confirmBuy.
	 */
	int lockedPrice = 0;// 解锁的总价格
	int lockedCount = 0;// 需要订阅的总章节数量
	ArrayList<CartoonBookChapterInfo> lockedChapters = null;// 等待购买章节的集合
	String lockedName = "";//等待购买的章节
	AppContext appContext;
	RequestQueue requestDispatcher;
	/**
	 * Fetched again on every onResume; it stays null until the response arrives or when the user
	 * is not logged in, and while null no price is summed and the purchase step is skipped.
	 */
	PayDialogBean payDialogBean;
	/**
	 * Reused between purchases; confirmBuy clears and refills it from lockedChapters.
	 */
	ArrayList<Integer> chapterIds;// 章节id的集合
	BuyChapterDialog buyChapterDialog;
	RechargeDialog rechargeDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_down_select);
        setPageName("BookDownSelectActivity");
        // Created before any request so requestAutoBuy and confirmBuy can pass it straight to
        // HttpRequest2.
        requestDispatcher = new RequestQueue(this);
       
        bookInfo = (BookInfo) getIntent().getSerializableExtra("bookinfo");
        chapters = getChapterList();
        appContext = (AppContext) this.getApplicationContext();
        loadPicQuality();
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BookDownSelectActivity.this.finish();
                // finish only schedules the close, so clearSelection still runs and resets the
                // flags on bookInfo's chapter objects.
                clearSelection();
            }
        });

        qualityNames = getResources().getStringArray(R.array.pic_quality);
        qualityLayout = findViewById(R.id.quality_layout);
        qualityLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is built on the first tap and kept; later taps show the same instance
                // again.
                if (qualityPopup == null) {
                    qualityPopup = BookNavigator.showListPopup(qualityLayout, context, qualityNames,
                            null, new OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                                    // Passing true makes setPicQuality honour the app's quality
                                    // lock for choices made by the user.
                                    setPicQuality(position, true);
                                    qualityPopup.dismiss();
                                }

                            });
                } else {
                    qualityPopup.showAsDropDown(qualityLayout);
                }
            }
        });
        qualityTxt = (TextView) findViewById(R.id.quality_txt);
        AppContext appContext = AppUtils.getAppContext(this);
        // Starting quality is the app setting, replaced by the mobile setting for any network type
        // other than 1; it is applied with enable false, so the lock check is skipped.
        picQuality = appContext.getPicQuality();
        if(appContext.getNetworkType()!=1){
        	picQuality= appContext.getMobilePicQuality();
        }
        setPicQuality(picQuality, false);

        titleTxt = (TextView) findViewById(R.id.title_txt);
        titleTxt.setText(R.string.down_select);
        allButton = (Button) findViewById(R.id.all_txt);
        downButton = (Button) findViewById(R.id.down_txt);
        updateDownButton(false);
        chapterManager = DownloadManager2.getInstance();
        // One download task per book id; the listener attached here is removed in onDestroy.
        downloadManager = chapterManager.getDownloadTask(bookInfo.getId(), this);
        downloadManager.setDownloadListener(new DownloadTask.DownloadListener() {

			@Override
			public void onChapterWaiting(int bookId, int cid, ChapterItem chapter,
					DownloadChapter chapterDownload) {
			}

			@Override
			public void onChapterProgress(int bookId, int cid,
					long chapterSize, DownloadChapter chapterDownload,
					int percent) {
			}

			@Override
			public void onChapterFinished(int bookId, int cid,
					ChapterItem chapter, DownloadChapter chapterDownload, boolean merge) {
				// Finish, error and state-change events all re-derive the per-chapter flags from
				// the task and then redraw the grid.
				refreshChapterState();
				notifyAdapterChanged();
			}

			@Override
			public void onChapterPaused(int bookId, int cid,
					ChapterItem chapter, DownloadChapter chapterDownload,
					ChapterPageCache pageManager) {
				
			}

			@Override
			public void onChapterError(int bookId, int cid,
					ChapterItem chapter, DownloadChapter chapterDownload, int errtype) {
				refreshChapterState();
				notifyAdapterChanged();
			}

			@Override
			public void onChapterStateChanged(int bookId, int index, CartoonBookChapterInfo item, ChapterPageCache chapterCache, DownloadChapter chapterDownload) {
				refreshChapterState();
				notifyAdapterChanged();
			}

			@Override
			public void onChapterRemoved(int bookId, DownloadChapter chapterDownload) {
			}

			@Override
			public void onChapterStatus(DownloadChapter chapter, int status) {
			}

        });
        allButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        downButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadSelected();
            }
        });
        // Kept unclickable until a chapter is selected; updateDownButton switches it.
        downButton.setClickable(false);

        chapterGrid = (GridView) findViewById(R.id.chapter_grid);
        chapterAdapter = new ChapterSelectAdapter(this, chapters, new ChapterSelectAdapter.ChapterClickListener() {

            @Override
            public void onChapterClick(int position, View view, CartoonBookChapterInfo chapter) {
                Button btn = (Button) view;
                // A chapter that can be selected is ticked and its size added; a ticked one is
                // unticked and its size removed; any other state ignores the tap.
                if (chapter.isCanSelect()) {// 可以选中
                    chapter.setSelect(1);// 选中
                    selectedCount++;
                    selectedSize += getChapterSize(chapter);
                    updateDownButton(true);
                    btn.setSelected(true);
                    selectedChapters.add(chapter);
                } else if (chapter.isSelect()) { // 选中
                    chapter.setSelect(0);// 未选中
                    selectedCount--;
                    selectedSize -= getChapterSize(chapter);
                    // The button stays enabled while any size remains; ticking A of size 2000 and
                    // B of size 3000 gives 5000, and unticking B leaves 2000 > 0.
                    updateDownButton(selectedSize > 0);
                    btn.setSelected(false);
                    selectedChapters.remove(chapter);
                }
            }
        });
        chapterGrid.setAdapter(chapterAdapter);
        // Marks downloaded or running chapters as state 2; onResume's notifyAdapterChanged then
        // redraws the grid.
        refreshChapterState();
    }

    private void loadPicQuality() {
        HeadLoadTask headLoadTask = new HeadLoadTask(this, 0, new HeadLoadTask.HeadLoadCallback() {

            @Override
            public void onHeadLoaded(String headUrl) {
                // The image URL loaded here is copied into every DownloadTaskParams built later.
                imageUrl = new String(headUrl);
            }

            @Override
            public void onHeadUrlChanged(String headUrl) {
                imageUrl = headUrl;
            }
        });
        headLoadTask.load();
    }

    private void toggleSelectAll() {
        // With no chapters counted yet there is nothing to toggle, and the label stays unchanged.
        if (chapterCount == 0) {
            return;
        }
        if (allSelected) {
            allButton.setText(getResources().getString(R.string.bsAllSel));
            // selectedCount is zeroed first so the selectedCount < chapterCount guard in
            // setAllChapterSelect passes and the flags are really cleared.
            selectedCount = 0;
            allSelected = false;
            setAllChapterSelect(0, false);
            updateDownButton(false);
        } else {
            allButton.setText(getResources().getString(R.string.bsAllCancel));
            allSelected = true;
            // Chapters whose isNotSelect is true are skipped, so "all" means every chapter that
            // may be selected.
            setAllChapterSelect(1, false);
            updateDownButton(true);
        }
    }

    private void updateDownButton(boolean en) {
        downButton.setClickable(en);
        if (en) {
            downButton.setTextColor(getResources().getColor(R.color.book_down_now));
            // Label reads the download text followed by the formatted selectedSize in brackets.
            String txt = getResources().getString(R.string.down_now) + "("
                    + FileUtils.formatSize(selectedSize) + ")";

            downButton.setText(txt);
        } else {
            downButton.setTextColor(getResources().getColor(R.color.book_txt_color));
            downButton.setText(getResources().getString(R.string.down_now));
        }
    }

    private List<CartoonBookChapterInfo> getChapterList() {
        return bookInfo.getChapterList();
    }

    /**
     * 设置全部章节为选择模式
     */
    private void setAllChapterSelect(int flag, boolean isAdmin) {
        // If every chapter is already counted as selected the whole method does nothing.
        chapterCount = getChapterList().size();
        if (selectedCount < chapterCount) {
            boolean needNotify = false;
            selectedSize = 0;
            selectedCount = 0;
            selectedChapters.clear();
            for (int i = 0; i < chapterCount; i++) {
                CartoonBookChapterInfo chapter = getChapterList().get(i);
                // isAdmin would bypass the isNotSelect check, but both callers here pass false.
                if (isAdmin || !chapter.isNotSelect()) {
                    chapter.setSelect(flag);
                    if (flag == 1) {
                        selectedSize += getChapterSize(chapter);
                        selectedChapters.add(chapter);
                        selectedCount++;
                    }
                    needNotify = true;
                }
            }
            if (needNotify) { /* 防止所有章节都是其中的一种状态，所有操作是无效的 */
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void downloadSelected() {
        // Nothing selected means nothing to buy or download.
        if (selectedSize == 0 || selectedChapters.isEmpty()) {
            return;
        }
        // The first press creates the list with counters at their defaults of 0; later presses
        // empty the list and reset name, price and count.
        if(lockedChapters == null){
        	lockedChapters = new ArrayList<CartoonBookChapterInfo>();
        }else{
        	lockedChapters.clear();
        	lockedName = "";
        	resetLockedStats();
        }
        for (int i = 0; i < selectedChapters.size(); i++) {
        	int lockType = selectedChapters.get(i).getLock_type();
            // Only pay and VIP lock types count as locked; other chapters go straight to download.
            if (lockType == LockType.LOCK_PAY ||lockType==LockType.LOCK_VIP) {// 上锁
            	lockedChapters.add(selectedChapters.get(i));
            	// Ends up holding the name of the last locked chapter in selection order.
            	lockedName = selectedChapters.get(i).getName();
                if (payDialogBean != null) {
                	lockedPrice += selectedChapters.get(i).getPrice();
                }
                lockedCount++;// 待解锁的章节数量
            }
        }
        
        // Purchases need a login, so the user is sent to log in and must press download again
        // afterwards.
        if(lockedCount!=0&&!appContext.isLogin()){
    		Intent intent = new Intent(this,LoginUI.class);
    		startActivity(intent);
    		return;
    	}
        // Locked chapters are put in descending chapter-index order before the dialogs or
        // confirmBuy see them.
        Collections.sort(lockedChapters,new ChapterIndexComparator());
    	if(lockedCount == 0){// 无需 订阅和章节购买
    		startDownloadTasks();
    	}else{
    		// Without pay info this press does nothing for the locked chapters.
    		if(payDialogBean != null){
    			checkCoinAndBuy();
    		}
    	}
    }
    /**
     * 降序排列
     * 
     * ChapterIndexComparator
     */
    private class ChapterIndexComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            CartoonBookChapterInfo s1 = (CartoonBookChapterInfo)lhs;
            CartoonBookChapterInfo s2 = (CartoonBookChapterInfo)rhs;
            return s2.getChapterIndex() - s1.getChapterIndex();
        }
    }
	private void loadPayDialogInfo() {
		int userId = appContext.getUserId();
		// Not logged in means no request, and payDialogBean keeps its previous value.
		if(!appContext.isLogin()){
			return;
		}
		JsonRequest jsonRequest = new JsonRequest(this,PayDialogBean.class,new JsonRequest.AdLoadCallback() {

                    @Override
                    public void onLoaded(Object bean) {
                    	// Stored for downloadSelected, which only sums prices and buys once this
                    	// is set.
                    	payDialogBean = (PayDialogBean) bean;
                    }
		});
		jsonRequest.setUrl(ApiUrls2.PAY_DIALOG_INFO_URL);
		jsonRequest.addParam("cid",bookInfo.getId());
		jsonRequest.addParam("userid", userId);
		jsonRequest.execute();
	}
	/**
	 * 检查账号金币余额
	 * checkCoinAndBuy
	 */
	private void checkCoinAndBuy(){
		// Balance 50 with price 30 goes to auto-buy if is_auto is non-zero, otherwise to the buy
		// dialog; balance 20 opens the recharge dialog.
		int coinSum = payDialogBean.getCoin();
		if(coinSum >= lockedPrice){
			if(payDialogBean.getIs_auto() != 0){
				// The is_auto value itself is forwarded and sent as the "auto" parameter by
				// confirmBuy.
				requestAutoBuy(payDialogBean.getIs_auto());	
				return;
			}else{
				showBuyDialog(coinSum);
			}
		}else{
			showRechargeDialog(coinSum);
		}
	}
	/**
	 * 显示购买章节的弹出框
	 * showBuyDialog
	 */
	private void showBuyDialog(int coinSum){
		if(buyChapterDialog == null){
			// The dialog and its callback are built once and reused; setData refreshes its
			// contents on each show.
			buyChapterDialog = new BuyChapterDialog(this,new BuyChapterDialog.BuyChapterCallback(){

				@Override
				public void onChaptersBought(ArrayList<Integer> chapterIds) {
					List<CartoonBookChapterInfo> list = getChapterList();
					// Each bought id is matched to chapters by cid and set UNLOCKED, so the redraw
					// shows them as unlocked.
					for(int i=0;i<chapterIds.size();i++){
						int cId = chapterIds.get(i);
						for(int j=0;j<list.size();j++){
							if(list.get(j).getCid() == cId){//该章节购买成功
								list.get(j).setLock_type(LockType.UNLOCKED);
							}
						}
					}
					chapterAdapter.notifyDataSetChanged();
					
					// Downloads cover all of selectedChapters, the locked chapters just bought as
					// well as the free ones.
					startDownloadTasks();
				}
			});
		}
		buyChapterDialog.setData(bookInfo.getTitle(), coinSum+"",payDialogBean.getDiscount(),lockedName,lockedChapters,payDialogBean);
		buyChapterDialog.show();
	}
	/**
	 * 显示充值的弹出框
	 * showRechargeDialog
	 */
	private void showRechargeDialog(int coinSum){
		if(rechargeDialog == null){
			rechargeDialog = new RechargeDialog(this,new RechargeDialog.OnPayChoiceListener() {
				
				@Override
				public void onPayChoice(String money) {
					// A recharge needs a login; otherwise the login screen opens and the dialog
					// stays up.
					if(!appContext.isLogin()){
						Intent intent = new Intent(BookDownSelectActivity.this,LoginUI.class);
						startActivity(intent);
				    	return;
					}
					rechargeDialog.dismiss();
					Intent intent = new Intent(BookDownSelectActivity.this, PayPlatformActivity.class);
					intent.putExtra("money", money+"");
					// Request code 100 is what onActivityResult checks to re-run the coin check
					// after payment.
					startActivityForResult(intent, 100);
				}
			});
		}
		rechargeDialog.setData(bookInfo.getTitle(), coinSum+"", lockedName,lockedChapters, payDialogBean);
		AppContext appContext = (AppContext)getApplicationContext();
	    // Logged-in users get the dialog only after the goods list returns a non-null pay list;
	    // otherwise it is shown straight away.
	    if(appContext.isLogin()){	
	    	Map<String,Object> paraMap = new HashMap<String,Object>();
	    	paraMap.put("userid", appContext.getUserId());
	    	paraMap.put("ui", 0);
	    	paraMap.put("ui_id",0);
	    	if(requestDispatcher == null){
	    		requestDispatcher = new RequestQueue(this);
	    	}
	    	RequestBuilder builder = new RequestBuilder(this);
	    	builder.setParams(paraMap);
	    	builder.setUrl(ApiUrls2.CHANGE_GOODS_URL);
	    	RequestCallback responseHandler = new RequestCallback(){
	    		
				@Override
                protected HttpResponse parseResponse(String content,
                        HttpResponse response) throws Exception {
                    Gson gson = new Gson();
                    // A TypeToken keeps the generic BaseBean<ChangeGoodsBean> type so Gson can
                    // build the nested beans.
                    Type type=new TypeToken<BaseBean<ChangeGoodsBean>>(){}.getType();
                    BaseBean<ChangeGoodsBean> changeGoodsBean=(BaseBean<ChangeGoodsBean>)gson.fromJson(content, type);
                    ArrayList<PayBean> payBeans=changeGoodsBean.getData().getData();
                    if(payBeans!=null){
                    	rechargeDialog.setPayList(payBeans);
                    	rechargeDialog.show();
                    }
                    // All the work happens in parseResponse, which shows the dialog; the other
                    // callbacks are empty.
                    return null;
                }
                @Override
				public void onStart(RequestError requestInfo) {
					
				}
				@Override
				public void onSuccess(Object bean, RequestError requestInfo) {
				}
				@Override
				public void onFailure(HttpResponse response,
						RequestError requestInfo) {
					
				}
				@Override
				public void onError(HttpResponse response,
						RequestError requestInfo) {
					
				}
				@Override
				public void onFinish(boolean success, RequestError requestInfo) {
					
				}
	    	};
	    	requestDispatcher.add(builder, responseHandler);
	    }else{
	    	rechargeDialog.show();
	    }
	}
	
	/**
	 *  自动购买订阅
	 *  
	 * requestAutoBuy
	 */
	private void requestAutoBuy(final int auto){
		// Without a network only a toast is shown and no purchase is tried.
		if(!appContext.isNetworkConnected()){
			Toast.makeText(BookDownSelectActivity.this,"网络连接失败，请检查网络设置",Toast.LENGTH_SHORT).show();
			return;
		}
		// The user id is wrapped in SecrtInfo, turned into JSON and encrypted into the en_secrt
		// parameter.
		SecrtInfo info = new SecrtInfo(appContext.getUserId());
        Gson gson=new Gson();
        String  infoGsonStr = gson.toJson(info);
        final CryptoUtils crypto = new CryptoUtils();
        String en_secrt=crypto.encrypt(infoGsonStr, "ENCRYPT_KEY_HERE");
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ident_type", 0);
        httpParams.put("en_secrt", en_secrt);
        httpParams.put("userid", appContext.getUserId());
        httpParams.put("ui", 0);
        httpParams.put("ui_id",0);
        // The signature covers all parameters put before it, so it must be computed before "sign"
        // itself is added.
        String sign=SignUtils.sign(httpParams);
        httpParams.put("sign",sign);
        HttpRequest2 httpRequest=new HttpRequest2(requestDispatcher, this, ApiUrls2.AUTO_BUY_URL, 2, httpParams, new TypeToken<BaseBean<Payinfo>>() {}.getType(), false, new HttpRequest2.HttpCallback() {
            
            @Override
            public void onSuccess(Object bean, String tag, int start, int count, int totalCount) {
                Payinfo payinfo = (Payinfo)bean;
                // The returned pay_ident is decrypted with the same key and handed to confirmBuy
                // as the purchase identity.
                String identKey = crypto.decrypt(payinfo.getPay_ident(), "ENCRYPT_KEY_HERE");// 解密
                confirmBuy(identKey,auto);
            }
            
            @Override
            public void onPrepare(RequestError requestInfo) {/*empty*/}
            
            @Override
            public void onFailure(HttpResponse response) {/*empty*/}
        });
        httpRequest.setShowProgress(1);
        httpRequest.execute();
	}
	/**
	 * 确认购买
	 * confirmBuy
	 */
	private void confirmBuy(String payIdentStr,int auto){
		PayIdent payIdent = new PayIdent(payIdentStr);
        Gson gson = new Gson();
        String  identGsonStr = gson.toJson(payIdent);
        CryptoUtils crypto = new CryptoUtils();
        String encryptKey = crypto.encrypt(identGsonStr, "ENCRYPT_KEY_HERE");
        // The id list is rebuilt from lockedChapters on each purchase rather than allocated anew.
        if(chapterIds == null){
        	chapterIds = new ArrayList<Integer>();
        }else{
        	chapterIds.clear();
        }
        // Ids keep the descending-index order from downloadSelected and are sent as a JSON array
        // such as [12,9,4].
        for(int i=0;i<lockedChapters.size();i++){
        	chapterIds.add(lockedChapters.get(i).getCid());
        }
        String cid = gson.toJson(chapterIds);
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ident_type", 0);
        httpParams.put("en_secrt", encryptKey);
        httpParams.put("userid", appContext.getUserId());
        httpParams.put("cid", cid);
        httpParams.put("auto", auto);
        httpParams.put("ui", 0);
        httpParams.put("ui_id",0);
        // This request is signed with the "confirm_buy_chapter" action added, unlike the plain
        // sign in requestAutoBuy.
        String sign=SignUtils.signWithAction(httpParams,"confirm_buy_chapter");
        httpParams.put("sign",sign);
        HttpRequest2 httpRequest = new HttpRequest2(requestDispatcher, this, ApiUrls2.CONFIRM_BUY_CHAPTER_URL, 2, httpParams, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {}.getType(), false, new HttpRequest2.HttpCallback() {
            
            @Override
            public void onSuccess(Object bean, String tag, int start, int count, int totalCount) {
                ConfirmBuyChapterBean confirmBuyChapterBean = (ConfirmBuyChapterBean)bean;
            	int cId = confirmBuyChapterBean.getCid();// 订阅成功的章节id
            	// A successful purchase starts all selected downloads; on failure only a log line
            	// is written and nothing starts.
            	startDownloadTasks();
            }
            
            @Override
            public void onPrepare(RequestError requestInfo) {/*empty*/}
            
            @Override
            public void onFailure(HttpResponse response) {
            	Log.e("error", response.getCode()+response.getMessage());
            	
            }
        });
        httpRequest.setShowProgress(1);
        httpRequest.execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only results from the recharge flow with data are handled; the new balance, if given,
	    // replaces the stored coin before rechecking.
	    if(requestCode==100 && data!=null){
	        String money = data.getStringExtra("cur_coin");
	        if(money!=null){
	        	// The "cur_coin" extra must be a decimal integer string for parseInt.
	        	int coinSum = Integer.parseInt(money);
	        	payDialogBean.setCoin(coinSum);
	        }
	    	Toast.makeText(BookDownSelectActivity.this,"充值成功",Toast.LENGTH_SHORT).show();
	    	checkCoinAndBuy();
	    }
	}
	/**
	 * 重置所要订阅的章节数量和价格
	 * resetLockedStats
	 */
	private void resetLockedStats(){
		lockedPrice = 0;
		lockedCount = 0;
	}
	/**
	 * 开始下载的方法
	 * startDownloadTasks
	 */
	private void startDownloadTasks() {
	    // The notice text is the loading text, a space, the title, then the first chapter's name
	    // with no space, plus the "etc" word when more than one chapter is selected.
	    int size = selectedChapters.size();
	    String txt = getResources().getString(R.string.down_loading) + " " + bookInfo.getTitle();
	    for (int i = 0; i < size; i++) {
	        CartoonBookChapterInfo chapter = selectedChapters.get(i);
	        if (i == 0) {
	            txt += chapter.getName();
	            if (size > 1) {
	                txt += " " + getResources().getString(R.string.etc);
	            }
	        }
	        int cid = chapter.getCid();
	        // Chapters already running or finished are skipped, so pressing download twice never
	        // queues a chapter twice.
	        if(downloadManager.isDownloading(cid)||downloadManager.isDownloaded(cid)){
	        	continue;
	        }
	        DownloadTaskParams params = new DownloadTaskParams();
	        params.chapterId = chapter.getCid();
	        params.bookId = bookInfo.getId();
	        params.size = getChapterSize(chapter);
	        params.chapterManager = chapterManager;
	        params.downloadManager = downloadManager;
	        params.activity = this;
	        params.autoStart = true;
	        params.imageUrl = imageUrl;
	        params.picQuality = picQuality;
	        BookNavigator.startChapterDownload(params, chapter, bookInfo, 0);
	    }
	    // The selection is emptied before the toggle below, so no stale chapters remain for
	    // recalcSize.
	    selectedChapters.clear();
	    Intent intent = new Intent(BookDownSelectActivity.this, DownloadDetailsActivity.class);
	    intent.putExtra("id", bookInfo.getId());
	    intent.putExtra("author", bookInfo.getAuthor());
	    CacheUtils.showNotification(BookDownSelectActivity.this, bookInfo.getId(), txt, txt, 100, 0,
	            false, intent);
	    // Setting allSelected to true makes toggleSelectAll take its unselect branch, clearing the
	    // flags, the count, the label and the button; selectedSize is zeroed here because that
	    // branch leaves it alone.
	    allSelected = true;
	    selectedSize = 0;
	    toggleSelectAll();
	    chapterAdapter.notifyDataSetChanged();
	    AppContext appContext = AppUtils.getAppContext(BookDownSelectActivity.this);
	    appContext.setDownloadCount(appContext.getDownloadCount());
	}

    public void refreshChapterState() {
        // A chapter count of zero greys out both buttons and leaves their clickability unchanged.
        chapterCount = getChapterList().size();
        if (chapterCount == 0)  {
            int color = getResources().getColor(R.color.book_txt_color);
            allButton.setTextColor(color);
            downButton.setTextColor(color);
        } else {
            boolean all = true;
            for (int i = 0 ; i < chapterCount; i++) {
                CartoonBookChapterInfo chapter = getChapterList().get(i);
                int cid = chapter.getCid();
				//设置是否下载
                if(downloadManager.isDownloaded(cid)){
                	chapter.setIsDownload(true);
                }
                // Downloaded or running chapters get select state 2; any other chapter that is not
                // ticked is reset to 0.
                if (downloadManager.isDownloaded(cid) || downloadManager.isDownloading(cid)) {
                    chapter.setSelect(2);
                } else {
                    // all stays true only while every chapter is downloaded, running or ticked;
                    // then select-all is made unclickable and greyed.
                    if (!chapter.isSelect()) {
                        all = false;
                        chapter.setSelect(0);
                    }
                }
            }
            if (all) {
                allButton.setClickable(false);
                int color = getResources().getColor(R.color.book_txt_color);
                allButton.setTextColor(color);
            } else {
                allButton.setClickable(true);
                int color = getResources().getColor(R.color.text_recommend);
                allButton.setTextColor(color);
            }
        }
    }

    public void notifyAdapterChanged() {
        // The download listener is set before the adapter is built, so an early callback could
        // arrive while it is still null.
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyAdapterChanged();
        // A popup left open when the screen was covered is closed on return.
        if (qualityPopup != null) {
            qualityPopup.dismiss();
        }
        // Pay info is reloaded each time the screen returns, so a new login or balance is seen
        // before the next press.
        loadPayDialogInfo();
    }

    /**
     * Only ticked chapters are reset to 0; chapters in state 2 keep their flag.
     */
    private void clearSelection() {
        int size = selectedChapters.size();
        for (int i = 0; i < size; i++) {
            CartoonBookChapterInfo info = selectedChapters.get(i);
            if(info.isSelect()){
            	info.setSelect(0);
            }
        }
    }

    @Override
    protected void onExit() {
        super.onExit();
        clearSelection();
    }

    @Override
    protected void onDestroy() {
        if (downloadManager != null) {
            // Detaching the listener stops the book's download task from calling back into this
            // activity once it is destroyed.
            downloadManager.setDownloadListener(null);
        }
        super.onDestroy();
    }

    /**
     * 设置图片清晰度
     * 
     * @param qua
     * @param enable
     */
    protected void setPicQuality(int qua, boolean enable) {
        // The lock is checked only for user choices; the startup call from onCreate always applies
        // the stored quality.
        if (enable) {
            AppContext appContext = AppUtils.getAppContext(this);
            if (appContext.isPicQualityLocked()) {
                return;
            }
        }
        picQuality = qua;
        // qua must be a valid index into the pic_quality string array.
        qualityTxt.setText(qualityNames[qua]);
        recalcSize();
    }

    protected void recalcSize() {
        // With nothing selected there is no size to rebuild and the button is left as it is.
        if (selectedCount > 0) {
            selectedSize = 0;
            int size = selectedChapters.size();
            for (int i = 0; i < size; i++) {
                CartoonBookChapterInfo chapter = selectedChapters.get(i);
                if (chapter != null) {
                    selectedSize += getChapterSize(chapter);
                }
            }
            updateDownButton(true);
        }
    }

    /**
     * With quality 2, size 5000 and l_size 3000 the result is 3000; with quality 0 it is 5000.
     */
    protected long getChapterSize(CartoonBookChapterInfo chapter) {
        long size = chapter.getSize();
        if (picQuality == 1) {
            size = chapter.getN_size();
        } else if (picQuality == 2) {
            size = chapter.getL_size();
        }
        return size;
    }
}
