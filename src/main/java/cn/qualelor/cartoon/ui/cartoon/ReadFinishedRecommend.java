/*
 * Shows the screen reached after reading to the end of a book: a list of recommended books, an ad
 * banner, a five-star rating panel, a push-update toggle and a reward entry. onCreate reads the
 * book id and flags from the launching intent and wires every button. It then starts separate
 * network loads for the recommendation list, the book's score, the user's own rating, the ad and
 * the reward status, and each callback updates only its own views. The recommendation list lives
 * in a static field, so a later instance for the same book reuses it. Star clicks keep a
 * zero-based pressed index in userGradeValue, and the grade button submits that index plus one.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.BookScoreLoader;
import cn.qualelor.cartoon.request.CollectAddRequest;
import cn.qualelor.cartoon.request.RecommendBooksLoader;
import cn.qualelor.cartoon.request.ScoreRequest;
import cn.qualelor.cartoon.request.SelfScoreLoader;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 读完推荐界面
 *
 */
public class ReadFinishedRecommend extends BaseActivity {
    public static final String TAG = "ReadFinishedRecommend";
	/** 获取按钮状态 true更新推送的状态 false原始*/
	public static final String PUSH_SET_KEY = "push_set";
	/** 获取ID key*/
	public static final String BOOK_ID_KEY = "book_id";
	/** 0横屏*/
	public static final String ORIENTATION_KEY = "orientation";
	public static final String BOOK_STATE_KEY = "book_state";
	public static final String BOOK_INFO_KEY = "book_info";

	public static final String BOOK_DETAIL_INFO_KEY = "bookdetailinfo";

	/**
	 * Minimum gap in milliseconds between two refresh clicks that start a reload; a click inside
	 * this window after the last accepted one is ignored.
	 */
	public static final int REFRESH_INTERVAL_MS = 1000;

	/** 退出按钮*/
	private RelativeLayout backLayout;

	/** 返回首页按钮*/
	private RelativeLayout goHomeButton;

	protected TextView titleText;
	
	/**
	 * This list is static, so it is shared by every instance of this screen and outlives the
	 * activity. A new instance reuses it and loads when it is empty or holds another book's list. The adapter holds this
	 * same list, so onLoaded refills it in place instead of replacing it.
	 */
	private static List<CartoonBookDetailInfo> recommendBooks = new ArrayList<CartoonBookDetailInfo>();
	/**
	 * Book id the static recommendBooks list was last filled for; onCreate reloads when it differs
	 * from the current bookId. It is set only in onLoaded, so a load that never delivers leaves
	 * the old id.
	 */
	private static int recommendBookId;
	
	private BookListAdapter3 adapter;
    private ListView bookListView;
    private PublishCooldown netHelper;

    /**
     * True while a recommendation request is in flight; loadRecommendList returns early while it
     * is set, and the loader's onFinish clears it.
     */
    private boolean recommendLoading = false;
    private View infoLayout;
    private TextView updatePushButton;
    /**
     * Whether update push is on for this book. It starts from the intent extra, changes only in
     * the collect paths below, and updatePushText mirrors it into the button text.
     */
    private boolean pushEnabled;
	private int bookInfo;
    private TextView gradeButton;
    private boolean bookState;
    private TextView starText;

    private TextView starNumText;

	/**
	 * Set once loadGradeState finds an existing rating; while true, star clicks never enable the
	 * grade button.
	 */
	private boolean graded;
    
    private String gradeNumFormat;
    
    /**
     * The five star views in order star1 to star5, so the array index is the zero-based star
     * position used by userGradeValue.
     */
    private View[] starViews = new View[5];
    
    private StarClickListener starClickListener = new StarClickListener();

    /**
     * Zero-based index of the selected star, or -1 for none. The grade button submits this plus
     * one, so selecting the third star (index 2) sends a score of 3.
     */
    private int userGradeValue = -1;

    private LinearLayout endTipLayout;

	private int bookId;
	
	private final int starOnIcon = R.drawable.icon_favor_up;
	private final int starOffIcon = R.drawable.icon_favor_normal;
	
	private PushPermissionDialog loadingDialog;

    private RelativeLayout adLayout;
    private SimpleDraweeView adImage;

    private ImageView refreshButton;
    /** 上次刷新点击时间 */
    private long lastRefreshTime = 0;

	RelativeLayout rewardLayout;
	TextView rewardText;
	/**
	 * Created lazily by requestRewardStatus and stopped in onDestroy.
	 */
	RequestQueue coinLoader;
	AppContext appContext;
	String author;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setPageName("ReadFinishedRecommend");
        setContentView(R.layout.readfinishedrecommend);
        appContext= AppUtils.getAppContext(this);

        Intent intent = getIntent();
        
        bookInfo = intent.getIntExtra(BOOK_INFO_KEY,0);
        
        bookState = intent.getBooleanExtra(BOOK_STATE_KEY,false);
		author = intent.getStringExtra("author");
        
        endTipLayout=(LinearLayout) findViewById(R.id.end_tip);
        
        pushEnabled = intent.getBooleanExtra(PUSH_SET_KEY, false);

        bookId = intent.getIntExtra(BOOK_ID_KEY, 0);
        
        // An orientation extra of 0 requests landscape; the default of 1 and any other value leave
        // the requested orientation unchanged.
        if(intent.getIntExtra(ORIENTATION_KEY, 1)==0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
        }

        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.createBackListener(this));
		titleText=(TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.readfinished_title);
		goHomeButton=(RelativeLayout) findViewById(R.id.go_home_btn);
		goHomeButton.setVisibility(View.VISIBLE);
		rewardLayout = (RelativeLayout) findViewById(R.id.rl_toushi);

		goHomeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.openActivity(ReadFinishedRecommend.this, MainActivity.class, true);
			}
		});
        
        // netHelper throttles recommendation requests; loadRecommendList asks it before each load
        // and records each one it starts.
        netHelper = new PublishCooldown();

        bookListView = (ListView) findViewById(R.id.book_list);
        // The adapter is given the static list itself, so clearing or refilling recommendBooks and
        // then calling notifyDataSetChanged updates the view without a new adapter.
        adapter = new BookListAdapter3(this, recommendBooks, 3);
        bookListView.setAdapter(adapter);

        // Reload when nothing is cached or the cache belongs to another book; clearing first keeps
        // the previous book's entries off screen while the request runs.
        if (recommendBooks.isEmpty() || recommendBookId != bookId) {
            recommendBooks.clear();
            adapter.notifyDataSetChanged();
            loadRecommendList();
        }
        
        loadingDialog=new PushPermissionDialog(this);
        
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> map = new HashMap<String, String>();
				// Events are labelled by one-based position, so the first row reports interest
				// point 1.
				map.put("点击普通漫画最新章节尾页兴趣点", "普通漫画最新章节尾页兴趣点"+(position+1));
				MobclickAgent.onEvent(ReadFinishedRecommend.this, "event_ordinarycartoon_newview_interest_pv", map);
				EventTracker.track(ReadFinishedRecommend.this, "event_ordinarycartoon_newview_interest_pv", 1, map);
				// The pv event is sent on every click; the uv event and the stored click time are
				// sent and saved only when shouldReportUv finds no click for this position and
				// event type today.
				Long clickTime = System.currentTimeMillis();
				if (shouldReportUv(position+1,clickTime,1)) {
					appContext.getApiClient().saveClickTime(position + 1, clickTime, 1, 0, 0);
					MobclickAgent.onEvent(ReadFinishedRecommend.this, "event_ordinarycartoon_newview_interest_uv", map);
					EventTracker.track(ReadFinishedRecommend.this, "event_ordinarycartoon_newview_interest_uv", 1, map);
				}

                CartoonBookDetailInfo cartoonBookDetailInfo=(CartoonBookDetailInfo) adapter.getBook(position);
                // A view_type of 0 opens the regular detail entry; every other value goes to
                // startTiaomanDetail.
                if(cartoonBookDetailInfo.getView_type() == 0) {
                    CartoonHelper.openBookDetailEntry(ReadFinishedRecommend.this, cartoonBookDetailInfo.getId(), true, cartoonBookDetailInfo);
                } else {
                    CartoonHelper.startTiaomanDetail(ReadFinishedRecommend.this, cartoonBookDetailInfo.getId(), true, cartoonBookDetailInfo);
                }
            }
        });
        
        infoLayout = findViewById(R.id.info_layout);
        updatePushButton = (TextView) findViewById(R.id.update_btn);
        gradeButton = (TextView) findViewById(R.id.grade_btn);
        starText = (TextView) findViewById(R.id.star_txt);
        starNumText = (TextView) findViewById(R.id.star_num_txt);

        refreshButton = (ImageView) findViewById(R.id.refresh_book_list);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // lastRefreshTime starts at 0, so the first click always passes. A second click
                // 800 ms later is dropped, and one 1200 ms later reloads.
                long nowTime = Calendar.getInstance().getTimeInMillis();
                if (nowTime - lastRefreshTime > REFRESH_INTERVAL_MS) {
                    lastRefreshTime = nowTime;
                    loadRecommendList();
                }
            }
        });

		rewardText = (TextView) findViewById(R.id.tv_cartoon_toushi);

		rewardText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logged-in users get the reward screen for this book with booktype 0, plus the
				// author when the intent supplied one; others are sent to login.
				if (appContext.isUserLogged()) {
					//获取打赏页信息
					Intent intent = new Intent(ReadFinishedRecommend.this, NewPropsRewardActivity.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("booktype", 0);
					if(null != author) {
						intent.putExtra("author", author);
					}
					AppUtils.openActivity(ReadFinishedRecommend.this,NewPropsRewardActivity.class,intent);

					// Replaces the default transition so the reward screen slides in from the
					// bottom.
					ReadFinishedRecommend.this.overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
				} else {
					Intent intent = new Intent(ReadFinishedRecommend.this, LoginUI.class);
					AppUtils.openActivity(ReadFinishedRecommend.this,LoginUI.class,intent);

				}
			}
		});
        
        // gradeNumFormat must be read before the first showGradeNum call, which formats it with
        // the rating count; 0 is shown until loadScore returns.
        gradeNumFormat = getResources().getString(R.string.grade_num);  
        showGradeNum(0);
        
        starViews[0] = findViewById(R.id.star1);
        starViews[0].setOnClickListener(starClickListener);
        starViews[1] = findViewById(R.id.star2);
        starViews[1].setOnClickListener(starClickListener);
        starViews[2] = findViewById(R.id.star3);
        starViews[2].setOnClickListener(starClickListener);
        starViews[3] = findViewById(R.id.star4);
        starViews[3].setOnClickListener(starClickListener);
        starViews[4] = findViewById(R.id.star5);
        starViews[4].setOnClickListener(starClickListener);
        
        updatePushButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePush();
            }
        });
    
        gradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // userGradeValue is zero-based, so adding one turns the selected index into a
                // score from 1 to 5. Star clicks enable this button only for an index of 0 or
                // more.
                submitGrade(userGradeValue + 1);
            }
        });
        
        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        adImage = (SimpleDraweeView) findViewById(R.id.iv_ad_cartoon_recommend);

        TextView jumpComment = (TextView)findViewById(R.id.jump_comment);
        jumpComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the reader screens held in ActivityStack before finishing this one, so
                // going back does not land on the reader's last page.
                ActivityStack.getInstance().finishActivity(ImagePagerActivity.class);
                ActivityStack.getInstance().finishActivity(BookChapterActivity.class);
                finish();
            }
        });

        // All stars start dark and unclickable, with the button disabled; loadGradeState then
        // enables the stars only if the user has not rated this book.
        loadScore();
        updateStars(userGradeValue, false);
        setGradeEnabled(false);
        loadGradeState();
        
        loadAd(bookId);
		requestRewardStatus(this);
    }

	/**
	 * Decides whether a click counts as a unique visit. It returns true when no time is stored for
	 * this position and event type (stored value 0), or when the stored time falls on a different
	 * day from clickTime. Example: a stored click yesterday at 23:00 and a click today at 08:00
	 * give true; a second click today gives false once the caller has saved the new time. The last
	 * two getClickTime arguments are fixed at 0, matching the saveClickTime calls.
	 */
	private boolean shouldReportUv(int position, Long clickTime,int eventType) {
		Long reportTime = appContext.getApiClient().getClickTime(position, eventType, 0, 0);
		if (reportTime == 0 || !StringUtils.isSameDay(reportTime, clickTime)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks the server whether this book offers coin rewards and shows or hides rewardLayout from
	 * the answer. The queue is created once per activity and reused; the request is a GET with the
	 * user id, the book id and two fixed zero parameters.
	 */
	private void requestRewardStatus(final Context con) {
		if(null == coinLoader){
			coinLoader = new RequestQueue(con);
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", appContext.getUserId());
		map.put("bookid", bookId);
		map.put("ui", 0);
		map.put("ui_id", 0);

		RequestBuilder builder = new RequestBuilder(con);
		builder.setPost(false);
		builder.setUrl(ApiUrls.BOOK_COIN_STATUS);
		builder.setParams(map);
		RequestCallback callback = new RequestCallback() {
			@Override
			protected HttpResponse parseResponse(String response, HttpResponse httpResponse) throws Exception {
				// The work is done while parsing. data is itself a JSON string holding get_coin; a
				// get_coin of 1 shows the reward entry and any other number hides it. getString
				// throws a JSONException when a key is missing, so visibility stays as it was.
				JSONObject jo=new JSONObject(response);
				String data=jo.getString("data");
				if(data!=null){
					JSONObject jo2=new JSONObject(data);
					String getcoin=jo2.getString("get_coin");
					if(getcoin!=null){
						if(Integer.parseInt(getcoin)==1){
							rewardLayout.setVisibility(View.VISIBLE);
						}else{
							rewardLayout.setVisibility(View.GONE);
						}
					}
				}
				// No result object is produced, and the empty callbacks below take no further
				// action on success, failure or error.
				return null;
			}

			@Override
			public void onStart(RequestError requestError) {

			}

			@Override
			public void onSuccess(Object o, RequestError requestError) {

			}

			@Override
			public void onFailure(HttpResponse httpResponse, RequestError requestError) {

			}

			@Override
			public void onError(HttpResponse httpResponse, RequestError requestError) {

			}

			@Override
			public void onFinish(boolean b, RequestError requestError) {

			}
		};
		coinLoader.add(builder, callback);
		coinLoader.start();
	}

    /**
     * Loads recommendations for the current book into the shared static list. It returns without
     * requesting while a load is running or when netHelper refuses a request, and records each
     * started request with markRequest so netHelper can judge the next one.
     */
    protected void loadRecommendList() {
        if (recommendLoading) {
            return;
        }
        
        if (!netHelper.canRequest(this, false)) {
            return;
        }
        
        netHelper.markRequest();
        
        AppContext appDelegate = AppUtils.getAppContext(this);
        int userId = appDelegate.getUserId();
        
        RecommendBooksLoader loader = new RecommendBooksLoader(appDelegate, userId, 2, 
                "[6,7]", 3, bookId, new RecommendBooksLoader.RecommendCallback() {
                    public void onLoaded(List<BookPrivateInfo> ru_books, int ads_ptr, int ads_cnt, String title) {
                        // Refills the shared list in place because the adapter holds this same
                        // list; recording recommendBookId here ties the cache to the book it was
                        // loaded for.
                        recommendBooks.clear();
                        recommendBooks.addAll(ru_books);
                        recommendBookId = bookId;
                        
                        adapter.setMode(3);
                        adapter.notifyDataSetChanged();
                    }
                    
                    public void onFinish() {
                        recommendLoading = false;
                    }
                });
        loader.start();
        // The flag blocks further calls until the loader's onFinish clears it.
        recommendLoading = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, so the panel reappears and the push label refreshes when the
        // user returns with a connection.
        updateInfoLayout();
    }
    
    protected void updateInfoLayout() {
        // INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift when
        // the connection comes back.
        if (!AppUtils.getAppContext(this).isNetworkConnected()) {
            infoLayout.setVisibility(View.INVISIBLE);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            updatePushText();
        }
    }
    
    protected void updatePushText() {
        if (pushEnabled) {
            updatePushButton.setText(R.string.cancel_update_push1);
        } else {
            updatePushButton.setText(R.string.set_update_push1);
        }
    }

    /**
     * Flips update push for this book. For a logged-in user, turning it on adds the book to the
     * server collection and sets the flag only in the success callback, which also adds the local
     * copy. For a guest, the flag becomes whatever the local add returns.
     */
    protected void togglePush() {
        final AppContext appDelegate = AppUtils.getAppContext(mThis);
        final int userId = appDelegate.getUserId();
        if (!pushEnabled) {
            final CollectBook book = new CollectBook();
            book.setBookId(bookId);
            book.setUserId(userId);
            
            if (appDelegate.isUserLogged()) {
                CollectManager.CollectAddTask.AddCallback callback = new CollectManager.CollectAddTask.AddCallback() {
                    public void onAddSuccess(int id, int cart) {
                        pushEnabled = true;
                        CollectManager.addLocalCollect(appDelegate, book, userId, true);
                        updatePushText();
                    }
                    public void onAddFailure(int id, int cart) {
                        pushEnabled = false;
                        updatePushText();
                    }
                };
                CollectManager.addCollect(appDelegate, book, userId, callback);
            } else {
                pushEnabled = CollectManager.addLocalCollect(appDelegate, book, 0, true);
                updatePushText();
            }

            // Runs right after the add starts, for guests too, without waiting for the server
            // callback.
            CartoonHelper.checkPushNotify(appDelegate, loadingDialog);
        } else{
            // A failed remove leaves pushEnabled true. A guest's flag changes only when the
            // local removal reports success.
            if (appDelegate.isUserLogged()) {
                CollectManager.CollectRemoveTask.RemoveCallback callback = new CollectManager.CollectRemoveTask.RemoveCallback() {
                    public void onRemoveSuccess(int id, int cart) {
                    	pushEnabled = false;
                    	CollectManager.deleteLocalCollect(appDelegate, ReadFinishedRecommend.this.bookId, userId, true);
                    	updatePushText();
                    }
                    public void onRemoveFailure(int id, int cart) {
                    	pushEnabled = true;
                    	updatePushText();
                    }
                };
                CollectManager.removeCollect(appDelegate, bookId, userId, callback);
            } else {
                if (CollectManager.deleteLocalCollect(appDelegate, bookId, 0, true)) {
                    pushEnabled = false;
                    updatePushText();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the dialog so it is not left attached to a destroyed activity, and stops the
        // reward queue so its callback no longer runs against these views.
        if (loadingDialog!=null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (coinLoader != null) {
            coinLoader.stop();
        }
    }
    
    /**
     * Sends push mode 1 when push is off and 0 when it is on, but only with a network connection.
     * The button stays unclickable until onFinish, which blocks repeat taps during the request.
     * onSuccess takes the state from the mode the server returns and copies it onto the cached
     * collect entry for the first returned book id.
     */
    protected void submitUpdatePush() {
        boolean request;
        if (pushEnabled) {// 有这个
        	request = false;
        } else {
        	request = true;
        }
        int mode=request?1:0;
        final int _mode = mode;
        boolean availble = AppUtils.isNetworkAvailable(this);
        if (availble) {
            updatePushButton.setClickable(false);
            
            AppContext appDelegate = AppUtils.getAppContext(this);
            List<Integer> bookIds = new ArrayList<Integer>();
            bookIds.add(bookId);
            
            CollectAddRequest.CollectAddCallback callback = new CollectAddRequest.CollectAddCallback() {
                public void onSuccess(int total, List<Integer> adds, int mode, boolean closed) {
                	pushEnabled = mode > 0;
                	
                	if (adds != null && !adds.isEmpty()) {
                	    int bookId = adds.get(0);
                	    CollectBook book = CollectManager.findCollectById(bookId);
                	    if (book != null) {
                	        book.setPushMode(mode);
                	    }
                	}
                	
                    updatePushText();
                }
                public void onFinish() {
                    updatePushButton.setClickable(true);
                }
            };
            CollectAddRequest updateRequest = new CollectAddRequest(this, appDelegate.getUserId(), bookIds, _mode, true, callback);
            updateRequest.start();
        }
    }
    
    /**
     * The callback's score, users and avg are passed to showScore in that order; sale and grade
     * are not used.
     */
    protected void loadScore() {
        AppContext appDelegate = AppUtils.getAppContext(this);
        BookScoreLoader loader = new BookScoreLoader(this, appDelegate.getUserId(), bookId, new BookScoreLoader.BookScoreCallback() {
            public void success(int sale, int grade, int score, int users, double avg) {
                showScore(score, users, avg);
            }
        });
        loader.start();
    }
    
    /**
     * gradeNumFormat takes one integer; a count of 12 fills its placeholder with 12.
     */
    protected void showGradeNum(int gradeNum) {
        String str = String.format(gradeNumFormat, gradeNum);
        starNumText.setText(str);
    }
    
    /**
     * score must be the one-based value. On success the local store keeps the server's score and
     * vote, and the first vote stars are lit but locked. The button is disabled, and
     * userGradeValue becomes vote minus one, back in the zero-based form that star clicks compare
     * against.
     */
    protected void submitGrade(int score) {
        AppContext appDelegate = AppUtils.getAppContext(this);
        ScoreRequest gradeRequest = new ScoreRequest(this, appDelegate.getUserId(), bookId, score, new ScoreRequest.ScoreCallback() {
            public void success(int ret, int score, int vote, int result, int users, double avg_score) {
                saveLocalGrade(score, vote);
                updateStars(vote, false);
                showScore(result, users, avg_score);
                setGradeEnabled(false);
                userGradeValue = vote - 1;
                AppUtils.showToast(mThis, R.string.grade_ok);
            }
        });
        gradeRequest.start();
    }

    /**
     * Stores the score and vote through the api client; getLocalGrade reads a stored grade back by
     * user id.
     */
    protected void saveLocalGrade(int score, int vote) {
        final AppContext appDelegate = AppUtils.getAppContext(this);
        appDelegate.getApiClient().saveGrade(score, vote);
    }
    
    protected int getLocalGrade(int userId) {
        final AppContext appDelegate = AppUtils.getAppContext(this);
        return appDelegate.getApiClient().getGrade(userId);
    }

    /**
     * Lights the first ratings stars and darkens the rest. A value above five is clamped to five,
     * and zero or a negative value lights none. With ratings 3, indices 0 to 2 get starOnIcon and
     * indices 3 and 4 get starOffIcon. light sets whether the stars accept clicks.
     */
    protected void updateStars(int ratings, boolean light) {
        int total = starViews.length;
        if (ratings > total) {
            ratings = total;
        }
        
        int resId;
        for (int i = 0; i < total; i++) {
            View view = starViews[i];
            if (i >= ratings) {
                resId = starOffIcon;
            } else {
                resId = starOnIcon;
            }
            view.setBackgroundResource(resId);
            view.setEnabled(light);
        }
    }

    /**
     * The first argument is not read. The second becomes the rating count, and avgScore is shown
     * with one decimal: 4.25 prints as 4.3. Locale.CHINA fixes the decimal point as a dot.
     */
    protected void showScore(int users, int gradeNum, double avgScore) {
        String avg = String.format(Locale.CHINA, "%.1f", avgScore);
        starText.setText(avg);
        showGradeNum(gradeNum);
    }

    /**
     * Fetches the user's own rating for this book. Any value of 0 or more marks the book as
     * graded, lights that many stars and locks them; -1 leaves all stars dark and clickable.
     */
    protected void loadGradeState() {
        AppContext appDelegate = AppUtils.getAppContext(this);
        SelfScoreLoader loader = new SelfScoreLoader(this, appDelegate.getUserId(), bookId, new SelfScoreLoader.SelfScoreCallback() {
            public void success(int userId, int bookId, int ratings) {
            	userGradeValue = ratings;
            	graded = userGradeValue > -1;
                updateStars(userGradeValue, !graded);
            }
        });
        loader.start();
    }

    /**
     * 点击星星回调
     */
    private class StarClickListener implements View.OnClickListener {
        /**
         * Lights every star up to and including the clicked one. pressed stays -1 until the
         * clicked view is reached, and it is set only after that view is painted. Clicking star3
         * paints indices 0 to 2 on and indices 3 and 4 off, and sets pressed to 2.
         */
        public void onClick(View v) {
            int total = starViews.length;
            int pressed = -1;
            View view;
            int resId;
            for (int i = 0; i < total; ++i) {
                view = starViews[i];
                if (pressed == -1) {
                    resId = starOnIcon;
                } else {
                    resId = starOffIcon;
                }
                
                view.setBackgroundResource(resId);
                
                if (view == v) {
                    pressed = i;
                }
            }
            
            // Only a changed selection updates state; the grade button is enabled only for a real
            // selection when the book has not already been rated.
            if (pressed != userGradeValue) {
            	userGradeValue = pressed;
                boolean enabled = false;
                if (userGradeValue < 0) {
                    enabled = false;
                }else if(graded){
                	enabled = false;
                }else {
                    enabled = true;
                }
                setGradeEnabled(enabled);
            }
        }
    }

	/**
	 * Requests an ad for this book and shows it only when one arrives with a thumbnail; a null
	 * result, a null thumb or a request error hides the ad area.
	 */
	public void loadAd( int bookId) {
		final AppContext appcontext=AppUtils.getAppContext(mThis);
		int id=appcontext.getUserId();
		HttpRequest2 request=new HttpRequest2(mThis, AdInfo.class, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (null == obj) {
					adLayout.setVisibility(View.GONE);
				}else {
					final AdInfo item= (AdInfo) obj;
					if(item.thumb == null)
					{
						adLayout.setVisibility(View.GONE);
					}else {
						adImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("点击普通漫画最新章节尾页广告事件", "点击普通漫画最新章节尾页广告事件_"+item.id+"/"+item.title);
								MobclickAgent.onEvent(ReadFinishedRecommend.this, "event_ad_ordinarycartoon_newtailview_pv", map);
								EventTracker.track(ReadFinishedRecommend.this, "event_ad_ordinarycartoon_newtailview_pv", 5, map);
								// Ad clicks use the same daily unique-visit check as list rows,
								// with position 1 and event type 5, kept apart from the list's
								// event type 1.
								Long clickTime = System.currentTimeMillis();
								if (shouldReportUv(1,clickTime,5)) {
									appContext.getApiClient().saveClickTime(1, clickTime, 5, 0, 0);
									MobclickAgent.onEvent(ReadFinishedRecommend.this, "event_ad_ordinarycartoon_newtailview_uv", map);
									EventTracker.track(ReadFinishedRecommend.this, "event_ad_ordinarycartoon_newtailview_uv", 5, map);
								}

								// For types 2 to 4, item.value must be numeric text because
								// Integer.valueOf parses it. Type 1 uses it as a URL, and any
								// other type only logs the click.
								int type = item.type;
								if(type==1){ //跳转到WEB页面
									Intent intent=new Intent(mThis,AdvertiseWebActivity.class);
									intent.putExtra("url",item.value);
									AppUtils.openActivity(mThis,AdvertiseWebActivity.class,intent);


								}else if(type==2){
									openBook(Integer.valueOf(item.value));
								}else if(type==3){
									CartoonHelper.openBookDetail(mThis, Integer.valueOf(item.value), null);
								}else if(type==4){
									BookNavigator.openNovel(ReadFinishedRecommend.this, Integer.valueOf(item.value));
								}
							}
						});
						adLayout.setVisibility(View.VISIBLE);
						// 圆角图片
						((GenericDraweeHierarchy)adImage.getHierarchy())
								.setRoundingParams(RoundingParams.fromCornersRadius(AppUtils.dpToPx(mThis, 8)));
						adImage.setImageURI(Uri.parse(item.thumb));
					}
				}
			}
		});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				adLayout.setVisibility(View.GONE);
			}
		});
		request.setUrl(ApiUrls.AD_INFO);
		request.addParam("userid", id);
		request.addParam("bid", bookId);
		request.addParam("type_map","2");
		request.send();
	}

	/**
	 * 设置点击状态
	 * @param enabled
     */
	protected void setGradeEnabled(boolean enabled){
		// The text colour follows the enabled state, with a separate colour for the disabled
		// button.
		int colorId = enabled ? R.color.bookdetails_bookname_color : R.color.readfinish_grade_disabled_color;
        gradeButton.setEnabled(enabled);
        gradeButton.setTextColor(getResources().getColor(colorId));
	}

	/**
	 * Ad clicks of type 2 reach BookNavigator.openBook through this method.
	 */
	protected void openBook(int bookId) {
		BookNavigator.openBook(this, bookId);
	}
}
