/*
 * Shows another user's profile: a header with avatar, nickname, level badge and follow button,
 * four grids of that user's comic and novel favorites and history, and a paged list of their
 * works. onCreate binds views, builds the header, attaches adapters and click handlers, then
 * starts loadUserInfo, which fills the header and all four grids from one response, and loadWorks,
 * which pages the works list. Tapping a novel opens the reader from locally stored chapters,
 * fetching and saving them first through loadChapters when none are stored. followUser and
 * unfollowUser flip followState after their requests succeed.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.adapter.CollectGridAdapter;
import cn.qualelor.cartoon.adapter.NovelCollectGridAdapter;
import cn.qualelor.cartoon.adapter.WorksListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.task.ConcernTask;
import cn.qualelor.cartoon.task.ThemeUnconcernRequest;
import cn.qualelor.cartoon.task.WorksLoadTask;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.MyCollect;
import cn.qualelor.cartoon.qcbean.hitTimeInfo;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * targetId, read from the launching intent, picks whose profile is shown; the viewer is the uid
 * held by AppContext.
 */
public class PersonalHomeActivity extends BaseActivity {

	/**
	 * One queue shared by loadUserInfo, loadChapters and reportHitTime; the first two each add
	 * their request and then call start.
	 */
	private RequestQueue requestHelper;

	private CollectGridAdapter cartoonCollectAdapter;
	private NovelCollectGridAdapter novelCollectAdapter;
	private NovelCollectGridAdapter novelHistoryAdapter2;

	/**
	 * These lists and the two history lists below back the grid adapters built in onCreate;
	 * loadUserInfo refills them in place with clear and addAll, and the click handlers index into
	 * them by grid position.
	 */
	private List<MyCollect> novelCollectList = new ArrayList<MyCollect>();
	private List<MyCollect> cartoonCollectList = new ArrayList<MyCollect>();

	
	private AppContext appContext;
	/**
	 * Chapters of the novel tapped last, set from the local store on click or from the network in
	 * loadChapters, and read by openReader, which needs it filled before it is called.
	 */
	private ArrayList<ChapterInfo> chapters;

	private String nickname;
	private String avatarUrl;
	private int userLevel;
	/**
	 * 1 means the viewer follows targetId; refreshHeader and the follow button treat any other
	 * value as not following.
	 */
	private int followState;

	private int unusedCount;
	private int spareCount;
	/**
	 * Comes from the "targetid" intent extra and is 0 when that extra is absent.
	 */
	private int targetId;

	@Bind(R.id.ta_works_listview)
	RefreshListView ta_works_listview;
	private WorksListAdapter worksAdapter;
	private List<SquareNewstInfo> worksList = new ArrayList<SquareNewstInfo>();
	/**
	 * True while a works request is running, so a pull-to-refresh in that time does not start a
	 * second one.
	 */
	private boolean loadingWorks;
	private String worksApiPath = ApiUrls2.WORKS_PATH;
	/**
	 * Page passed to WorksLoadTask: 0 on the first load, then whatever page number the task
	 * reports back in onLoaded.
	 */
	private int worksPage;

	/**
	 * Inflated header holding every view below except the works list itself; initHeaderViews adds
	 * it to that list.
	 */
	private View headerView;

	SimpleDraweeView avatarView;
	TextView nicknameView;
	GridView cartoonCollectGrid;
	GridView novelCollectGrid;
	GridView novelHistoryGrid;
	GridView cartoonHistoryGrid;
	TextView moreCartoonCollect;
	TextView moreNovelCollect;
	TextView moreTaCartoon;
	TextView moreTaNovel;
	TextView signText;
	RelativeLayout signLayout;
	ImageView levelImage;
	LinearLayout taCartoonLayout;
	LinearLayout taNovelLayout;
	LinearLayout taCollectCartoonLayout;
	LinearLayout taCollectNovelLayout;

	TextView noWorksTip;
	LinearLayout worksLayout;

	private List<MyCollect> cartoonHistoryList = new ArrayList<MyCollect>();
	private List<MyCollect> novelHistoryList = new ArrayList<MyCollect>();
	private CollectGridAdapter cartoonHistoryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_home);
		// Binding must come first, because initHeaderViews adds the header to ta_works_listview.
		ButterKnife.bind(this);
		// The header views must exist before the adapters and listeners below are attached to
		// them.
		initHeaderViews();
		requestHelper = new RequestQueue(this);

		appContext = AppUtils.getAppContext((Context) this);
		int uid = appContext.getUid();
		targetId = getIntent().getIntExtra("targetid", 0);
		cartoonCollectAdapter = new CollectGridAdapter(cartoonCollectList,
				this, R.layout.bookshelffavorgridviewitem);
		cartoonCollectGrid.setAdapter(cartoonCollectAdapter);
		
		cartoonHistoryAdapter = new CollectGridAdapter(cartoonHistoryList,
				this, R.layout.bookshelffavorgridviewitem);
		cartoonHistoryGrid.setAdapter(cartoonHistoryAdapter);

		novelCollectAdapter = new NovelCollectGridAdapter(novelCollectList,
				this, R.layout.bookshelfnovelfavorgridviewitem);
		novelCollectGrid.setAdapter(novelCollectAdapter);

		novelHistoryAdapter2 = new NovelCollectGridAdapter(novelHistoryList,
				this, R.layout.bookshelfnovelfavorgridviewitem);
		novelHistoryGrid.setAdapter(novelHistoryAdapter2);

		worksAdapter = new WorksListAdapter(this, worksList, worksApiPath);
		// The header has already been added by initHeaderViews before the list gets its adapter.
		ta_works_listview.setAdapter(worksAdapter);

		cartoonCollectGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (cartoonCollectList != null) {
					// view_type 0 opens through openBook; any other value opens through
					// openAlternateBook.
					if (cartoonCollectList.get(position).getView_type() == 0) {
						BookNavigator.openBook(PersonalHomeActivity.this,
								cartoonCollectList.get(position).getBookid(),
								null);
					} else {
						BookNavigator.openAlternateBook(PersonalHomeActivity.this,
								cartoonCollectList.get(position).getBookid(),
								null);
					}

				}
			}
		});
		cartoonHistoryGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (cartoonHistoryList != null) {
					// Same routing as the favorites grid, applied to the comic history list.
					if (cartoonHistoryList.get(position).getView_type() == 0) {
						BookNavigator.openBook(PersonalHomeActivity.this,
								cartoonHistoryList.get(position).getBookid(),
								null);
					} else {
						BookNavigator.openAlternateBook(PersonalHomeActivity.this,
								cartoonHistoryList.get(position).getBookid(),
								null);
					}

				}
			}
		});


		novelCollectGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				int bookid = novelCollectList.get(position).getBookid();
				String bname = novelCollectList.get(position).getTitle();
				String bookThumb = novelCollectList.get(position).getThumb();
				// Chapters are looked up in the local book store first.
				chapters = appContext.getBookDao().getChapterList(bookid);
				// No stored chapters and no network means nothing opens; with a network,
				// loadChapters fetches and stores the chapters and then opens the reader itself.
				if (chapters.size() == 0) {
					if (appContext.isNetworkConnected()) {
						loadChapters(bookid, bname, bookThumb);
					}

				} else {
					openReader(bookid, bname, bookThumb);
				}
				// The hit time is reported on every tap, whether or not the reader opens.
				reportHitTime(bookid);
			}
		});
		novelHistoryGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int bookid = novelHistoryList.get(position).getBookid();
				String bname = novelHistoryList.get(position).getTitle();
				String bookThumb = novelHistoryList.get(position).getThumb();
				// Same open-or-fetch path as the novel favorites grid.
				chapters = appContext.getBookDao().getChapterList(bookid);
				if (chapters.size() == 0) {
					if (appContext.isNetworkConnected()) {
						loadChapters(bookid, bname, bookThumb);
					}

				} else {
					openReader(bookid, bname, bookThumb);
				}
				reportHitTime(bookid);
			}
		});
		moreTaCartoon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalHomeActivity.this,
						MoreBookListActivity.class);
				// With history present the more screen is seeded with the first book's id; with
				// none, MoreBookListActivity starts with no extras.
				if(cartoonHistoryList != null && cartoonHistoryList.size() != 0){
					intent.putExtra("more_type", 1);
					intent.putExtra("more_extra_id", cartoonHistoryList.get(0).getBookid());
					intent.putExtra("is_except", false);
				}
				
				AppUtils.startActivity(PersonalHomeActivity.this,
						MoreBookListActivity.class, intent);
			}
		});

		moreTaNovel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalHomeActivity.this,
						NovelMoreListActivity.class);
				if(novelHistoryList != null && novelHistoryList.size() != 0){
					// The novel variant passes the id as a string and the exclude flag as the int
					// 1, unlike the comic variant's boolean.
					intent.putExtra("bookid", ""+novelHistoryList.get(0).getBookid());
					intent.putExtra("isexcept", 1);
				}
				
				AppUtils.startActivity(PersonalHomeActivity.this,
						NovelMoreListActivity.class, intent);
			}
		});

		moreCartoonCollect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalHomeActivity.this,
						TaBookShelfActivity.class);
				// Both favorites links open the same shelf screen, told apart only by the
				// iscartoon flag.
				intent.putExtra("iscartoon", true);
				intent.putExtra("targetid", targetId);
				AppUtils.startActivity(PersonalHomeActivity.this,
						TaBookShelfActivity.class, intent);
			}
		});

		moreNovelCollect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalHomeActivity.this,
						TaBookShelfActivity.class);
				intent.putExtra("iscartoon", false);
				intent.putExtra("targetid", targetId);
				AppUtils.startActivity(PersonalHomeActivity.this,
						TaBookShelfActivity.class, intent);
			}
		});

		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalHomeActivity.this,
						TAAccountSettingNewActivity.class);
				intent.putExtra("targetid", targetId);
				AppUtils.startActivity(PersonalHomeActivity.this,
						TAAccountSettingNewActivity.class, intent);

			}
		});
		
		ta_works_listview.setOnRefreshListener(new RefreshListView.RefreshListener() {
			
			@Override
			public void onRefresh() {
				// A refresh during a load is ignored; the load already running ends the refresh
				// state when it returns.
				if(!loadingWorks){
					loadWorks();
				}
				
			}
		});
		signLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Logged-out viewers go to the login screen; otherwise followState picks which
				// request flips the follow state.
				if (appContext.isLogin()) {
					if (followState == 1) {
						unfollowUser();
					} else {
						followUser();
					}
				} else {
					startActivity(new Intent(PersonalHomeActivity.this,
							LoginUI.class));
				}
			}
		});
		// Position 0 goes out as the start offset of the user-info request.
		loadUserInfo(uid, targetId, 0);
		loadWorks();
		
	}
	/**
	 * Inflates the header with no parent, caches its views in fields and attaches the header to
	 * ta_works_listview, so it needs the ButterKnife binding done first.
	 */
	public void initHeaderViews() {
		headerView = LayoutInflater.from(PersonalHomeActivity.this).inflate(
				R.layout.personal_home_header, null);
		avatarView = (SimpleDraweeView) headerView.findViewById(R.id.mine_img);
		nicknameView = (TextView) headerView.findViewById(R.id.mine_title);
		cartoonCollectGrid = (GridView) headerView
				.findViewById(R.id.cartoon_collect_gridview);
		novelCollectGrid = (GridView) headerView
				.findViewById(R.id.novel_collect_gridview);
		novelHistoryGrid = (GridView) headerView
				.findViewById(R.id.his_novel_gridview);
		cartoonHistoryGrid = (GridView) headerView
				.findViewById(R.id.his_cartoon_gridview);
		moreCartoonCollect = (TextView) headerView
				.findViewById(R.id.more_cartoon_collect);
		moreNovelCollect = (TextView) headerView
				.findViewById(R.id.more_novel_collect);
		moreTaCartoon = (TextView) headerView.findViewById(R.id.more_ta_cartoon);
		moreTaNovel = (TextView) headerView.findViewById(R.id.more_ta_novel);
		signText = (TextView) headerView.findViewById(R.id.textview_sign);
		signLayout = (RelativeLayout) headerView.findViewById(R.id.sign_layout);
		levelImage = (ImageView) headerView.findViewById(R.id.level_img);
		taCartoonLayout = (LinearLayout) headerView.findViewById(R.id.ta_cartoon_layout);
		taNovelLayout = (LinearLayout) headerView.findViewById(R.id.ta_novel_layout);
		taCollectCartoonLayout = (LinearLayout) headerView.findViewById(R.id.ta_collect_cartoon_layout);
		taCollectNovelLayout = (LinearLayout) headerView.findViewById(R.id.ta_collect_novel_layout);
		noWorksTip = (TextView) headerView.findViewById(R.id.no_works_tip);
		worksLayout = (LinearLayout) headerView.findViewById(R.id.works_layout);
		ta_works_listview.addHeaderView(headerView);
	}
	/**
	 * Finishes the activity, whichever view was clicked.
	 */
	public void onClick(View v) {
		finish();
	}

	/**
	 * Sends a GET to the user-info endpoint for targetId on behalf of uid and does all its work in
	 * parseResponse; the other callbacks are empty, so a failed request leaves the header and
	 * grids as they were.
	 */
	public void loadUserInfo(int uid, int targetId, int position) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("ui_id", 0);
		args.put("ui", 0);
		args.put("userid", uid);
		args.put("start", position);
		args.put("target_id", targetId);
		RequestBuilder builder = new RequestBuilder(this);
		builder.setPost(false);
		builder.setUrl(ApiUrls2.USER_INFO);
		builder.setParams(args);
		RequestCallback handler = new RequestCallback() {

			@Override
			public void onStart(com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onSuccess(Object obj, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onFailure(HttpResponse resp, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onError(HttpResponse resp, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onFinish(boolean success, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			protected HttpResponse parseResponse(String responseString,
					HttpResponse resp) throws Exception {
				// The "data" field is read as a string and parsed again as its own object; every
				// key in it is optional, and a missing key leaves the matching field or grid
				// unchanged.
				JSONObject jo = new JSONObject(responseString);
				String data = jo.getString("data");
				JSONObject uo = new JSONObject(data);
				if (uo.has("nickname")) {
					nickname = uo.getString("nickname");
				}
				if (uo.has("head")) {
					avatarUrl = uo.getString("head");
				}
				if (uo.has("user_lv_title")) {
					JSONObject uto = uo.getJSONObject("user_lv_title");
					// A null level id becomes 0, which levelIconRes maps to the level one badge.
					userLevel = uto.isNull("exp_lv_id") ? 0 : uto
							.getInt("exp_lv_id");
				}
				if (uo.has("is_concern")) {
					followState = uo.getInt("is_concern");
				}
				// The header is redrawn once its fields are read, before any grid is filled.
				refreshHeader();
				if (uo.has("favoriteG")) {
					String favoriteG = uo.getString("favoriteG");
					Gson gson = new Gson();
					// Each list key holds a JSON array string of MyCollect entries, decoded with
					// Gson.
					List<MyCollect> cartoonCollectListnew = gson.fromJson(
							favoriteG, new TypeToken<List<MyCollect>>() {
							}.getType());
					// An empty or null result hides the whole section; a non-empty one replaces
					// the old entries rather than appending to them.
					if(cartoonCollectListnew != null && cartoonCollectListnew.size() != 0){
						taCollectCartoonLayout.setVisibility(View.VISIBLE);
						cartoonCollectGrid.setVisibility(View.VISIBLE);
						cartoonCollectList.clear();
						cartoonCollectList.addAll(cartoonCollectListnew);
						cartoonCollectAdapter.notifyDataSetChanged();
					}else{
						taCollectCartoonLayout.setVisibility(View.GONE);
						cartoonCollectGrid.setVisibility(View.GONE);
					}
					

				}

				if (uo.has("favoriteF")) {
					String favoriteF = uo.getString("favoriteF");
					Gson gson = new Gson();
					List<MyCollect> novelCollectListnew = gson.fromJson(
							favoriteF, new TypeToken<List<MyCollect>>() {
							}.getType());
					if(novelCollectListnew != null && novelCollectListnew.size() != 0){
						taCollectNovelLayout.setVisibility(View.VISIBLE);
						novelCollectGrid.setVisibility(View.VISIBLE);
						novelCollectList.clear();
						novelCollectList.addAll(novelCollectListnew);
						novelCollectAdapter.notifyDataSetChanged();
					}else{
						taCollectNovelLayout.setVisibility(View.GONE);
						novelCollectGrid.setVisibility(View.GONE);
					}
					

				}

				if (uo.has("game")) {
					String favoriteS = uo.getString("game");
					Gson gson = new Gson();
					List<MyCollect> cartoonHistoryListnew = gson.fromJson(
							favoriteS, new TypeToken<List<MyCollect>>() {
							}.getType());
					if (cartoonHistoryListnew != null && cartoonHistoryListnew.size() != 0) {
						// The more link shows only at four or more history comics; for example,
						// three entries keep it hidden.
						if(cartoonHistoryListnew.size() >=4){
							moreTaCartoon.setVisibility(View.VISIBLE);
						}else{
							moreTaCartoon.setVisibility(View.GONE);
						}
						taCartoonLayout.setVisibility(View.VISIBLE);
						cartoonHistoryGrid.setVisibility(View.VISIBLE);
						cartoonHistoryList.clear();
						cartoonHistoryList.addAll(cartoonHistoryListnew);
						cartoonHistoryAdapter.notifyDataSetChanged();
					} else {
						taCartoonLayout.setVisibility(View.GONE);
						cartoonHistoryGrid.setVisibility(View.GONE);

					}
					

				}

				if (uo.has("fiction")) {
					String fiction = uo.getString("fiction");
					Gson gson = new Gson();
					List<MyCollect> novelHistoryListnew = gson.fromJson(fiction,
							new TypeToken<List<MyCollect>>() {
							}.getType());
					if (novelHistoryListnew != null
							&& novelHistoryListnew.size() != 0) {
						// Novel history uses a lower threshold: three or more entries show the
						// more link, while two hide it.
						if(novelHistoryListnew.size() >=3){
							moreTaNovel.setVisibility(View.VISIBLE);
						}else{
							moreTaNovel.setVisibility(View.GONE);
						}
						taNovelLayout.setVisibility(View.VISIBLE);
						novelHistoryGrid.setVisibility(View.VISIBLE);
						novelHistoryList.clear();
						novelHistoryList.addAll(novelHistoryListnew);
						novelHistoryAdapter2.notifyDataSetChanged();
					} else {
						taNovelLayout.setVisibility(View.GONE);
						novelHistoryGrid.setVisibility(View.GONE);
					}

					

				}
				return resp;
			}
		};

		requestHelper.add(builder, handler);
		requestHelper.start();
	}

	
	/**
	 * Starts a WorksLoadTask for targetId's personal works at worksPage, and does nothing when no
	 * AppContext is available.
	 */
	protected void loadWorks() {
		AppContext ac = AppUtils.getAppContext((Context) this);
		if (ac != null) {
			int userid = ac.getUid();
			loadingWorks = true;
			WorksLoadTask task = new WorksLoadTask(ac, ac.getUid(), targetId,
					WorksLoadTask.TYPE_PERSONAL, worksPage,
					new WorksLoadTask.WorksLoadCallback() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoaded(int type, int page,
								ArrayList<SquareNewstInfo> newstInfos) {
							// An empty page means no more items when some are already shown;
							// otherwise the user has no works, and the tip replaces the works
							// layout.
							if (newstInfos == null || newstInfos.size() == 0) {
								if (worksList != null && worksList.size() != 0) {
									AppUtils.showToast(
											PersonalHomeActivity.this,
											R.string.msg_nomore_fail);
								} else {
									noWorksTip.setVisibility(View.VISIBLE);
									worksLayout.setVisibility(View.GONE);
								}
								
							} else {
								// The first page replaces whatever was shown before
								if (worksPage == 0) {
									worksList.clear();

								}
								worksList.addAll(newstInfos);
								// The next load asks for the page number the task returned.
								worksPage = page;
								noWorksTip.setVisibility(View.GONE);
								worksLayout.setVisibility(View.VISIBLE);
								
							}
							// The adapter is notified and the refresh ended on both empty and
							// non-empty results.
							worksAdapter.notifyDataSetChanged();
							loadingWorks = false;
							ta_works_listview.onRefreshComplete();
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onError() {
							// The error path also ends the pull-to-refresh state.
							loadingWorks = false;
							ta_works_listview.onRefreshComplete();
						}
					});
			task.execute();
		}
	}

	/**
	 * Pushes the fields parsed by loadUserInfo into the header views; safe to call again whenever
	 * those fields change.
	 */
	public void refreshHeader() {
		// An empty avatar URL keeps whatever image the view already shows.
		if (!StringUtils.isEmpty(avatarUrl)) {
			Uri uri = Uri.parse(avatarUrl);
			avatarView.setImageURI(uri);
		}
		levelImage.setImageResource(levelIconRes(userLevel));
		nicknameView.setText(nickname);
		// The follow button is hidden when the viewer is looking at their own profile.
		if (targetId == appContext.getUid()) {
			signLayout.setVisibility(View.GONE);
		} else {
			signLayout.setVisibility(View.VISIBLE);
			// The label and background mirror followState; followUser and unfollowUser set the
			// same pair when they succeed.
			if (followState == 1) {
				signText.setText("已关注");
				signLayout
						.setBackgroundResource(R.drawable.regist_btn_gray_bg);
			} else {
				signText.setText("+关注");
				signLayout
						.setBackgroundResource(R.drawable.regist_btn_bg);
			}
		}
	}
	
	/**
	 * Builds SquareNewstInfo items from the "plaza_works" object: returns null when that object or
	 * its "data" array is missing, and otherwise one item per array element.
	 */
	public ArrayList<SquareNewstInfo> parseWorks(JSONObject datajo) {
		ArrayList<SquareNewstInfo> infos = null;
		try {
			if (datajo.has("plaza_works")) {
				JSONObject sq = datajo.getJSONObject("plaza_works");
				// The group-level head is copied into every item.
				String head = sq.isNull("head") ? "" : sq.getString("head");
				if (!sq.has("data")) {
					return infos;
				}
				JSONArray datas = sq.getJSONArray("data");
				infos = (ArrayList<SquareNewstInfo>) new ArrayList<>();
				for (int i = 0; i < datas.length(); i++) {
					JSONObject dss = datas.getJSONObject(i);
					SquareNewstInfo squareNewstInfo = new SquareNewstInfo();
					// isNull is true for both absent keys and JSON null, so either case gives 0 or
					// the empty string instead of throwing.
					squareNewstInfo.setId(dss.isNull("id") ? 0 : dss
							.getInt("id"));
					squareNewstInfo.setThumb(dss.isNull("thumb") ? "" : dss
							.getString("thumb"));
					squareNewstInfo.setPraise(dss.isNull("praise") ? 0 : dss
							.getInt("praise"));
					squareNewstInfo.setAuthor(dss.isNull("author") ? "" : dss
							.getString("author"));
					squareNewstInfo.setUserid(dss.isNull("userid") ? 0 : dss
							.getInt("userid"));
					squareNewstInfo.setTime(dss.isNull("time") ? 0 : dss
							.getLong("time"));
					squareNewstInfo.setHead(head);
					squareNewstInfo.setContent(dss.isNull("content") ? ""
							: dss.getString("content"));
					squareNewstInfo.setPraised(dss.isNull("praised") ? 0 : dss
							.getInt("praised"));
					squareNewstInfo.setSrc_server_id(dss
							.isNull("src_server_id") ? 0 : dss
							.getInt("src_server_id"));
					squareNewstInfo.setPage_count(dss.isNull("page_count") ? 0
							: dss.getInt("page_count"));
					squareNewstInfo.setDanmu_count(dss.isNull("danmu_count") ? 0
							: dss.getInt("danmu_count"));
					squareNewstInfo.setComment_num(dss.isNull("comment_num") ? 0
							: dss.getInt("comment_num"));
					squareNewstInfo.setShare_count(dss.isNull("share_count") ? 0
							: dss.getInt("share_count"));
					squareNewstInfo.setIsLocal(false);
					// Pictures are set only when work_pic exists; items without it get no
					// setWork_pic call.
					if (dss.has("work_pic")) {
						JSONArray ja = dss.getJSONArray("work_pic");
						ArrayList<WorkPic> works = new ArrayList<WorkPic>();
						for (int j = 0; j < ja.length(); j++) {
							WorkPic workp = new WorkPic();
							JSONObject jj = ja.getJSONObject(j);
							workp.setId(jj.isNull("id") ? 0 : jj.getInt("id"));
							workp.setPage(jj.isNull("page") ? 0 : jj
									.getInt("page"));
							workp.setThumb(jj.isNull("thumb") ? "" : jj
									.getString("thumb"));
							workp.setWork_id(jj.isNull("work_id") ? 0 : jj
									.getInt("work_id"));
							workp.setSrc_server_id(jj.isNull("src_server_id") ? 0
									: jj.getInt("src_server_id"));
							works.add(workp);
						}
						squareNewstInfo.setWork_pic(works);
					}
					infos.add(squareNewstInfo);
				}
			}
		} catch (JSONException e) {
			// A parse error partway through the array stops the loop, and the items built so far
			// are still returned.
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Fetches the chapter list for bookid, stores each chapter locally, then opens the reader; the
	 * other callbacks are empty, so on failure nothing opens.
	 */
	private void loadChapters(int bookid, final String bname, final String bookThumb) {

		// LinkedHashMap keeps the parameters in insertion order.
		LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
		args.put("id", bookid);
		// Logged-out viewers are sent as user 0.
		args.put("userid", appContext.isLogin() ? appContext.getUid() : 0);
		args.put("ui", "FragmentNovelCollect");
		args.put("ui_id", 0);
		RequestBuilder builder = new RequestBuilder(this);
		builder.setPost(false);
		builder.setUrl(ApiUrls.CHAPTER_LIST);
		builder.setParams(args);
		RequestCallback handler = new RequestCallback() {

			@Override
			public void onStart(com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onSuccess(Object obj, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onFailure(HttpResponse resp, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onError(HttpResponse resp, com.netlib.http.core.RequestError requestInfo) {
			}

			@Override
			public void onFinish(boolean success, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			protected HttpResponse parseResponse(String responseString,
					HttpResponse resp) throws Exception {
				JSONObject json = new JSONObject(responseString);
				String data = json.getString("data");
				Gson gson = new Gson();
				// The "data" string is itself a wrapper, and its own data holds the chapter array.
				BaseBean<ArrayList<ChapterInfo>> basebean = gson.fromJson(data,
						new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
						}.getType());
				// Replaces the shared chapters field so that openReader sees the fetched list.
				chapters = basebean.getData();
				JSONObject jo = new JSONObject(data);
				for (int i = 0; i < chapters.size(); i++) {
					ChapterInfo ci = chapters.get(i);
					appContext.getBookDao().saveChapter(ci);
				}
				openReader(bookid, bname, bookThumb);
				return null;
			}
		};

		requestHelper.add(builder, handler);
		requestHelper.start();

	}

	/**
	 * Starts ReadActivity at the chapter saved in this viewer's reading history for bookid, or at
	 * the first chapter when there is no history; it does nothing when chapters is empty.
	 */
	private void openReader(int bookid, final String bname, String bookThumb) {
		BookHistoryBean bookHistoryBean = appContext.getBookDao().getBookHistory(bookid,
				appContext.getUid());
		if (chapters.size() != 0) {
			ChapterInfo fci = chapters.get(0);
			Intent intent = new Intent(this, ReadActivity.class);
			if (bookHistoryBean != null) {
				// Resume from the chapter recorded in the reading history
				int cid = bookHistoryBean.getCid();
				// If the saved cid is not in the list, fci stays on the first chapter while the
				// cid extra still carries the saved id.
				for (int i = 0; i < chapters.size(); i++) {
					if (chapters.get(i).getCid() == cid) {
						fci = chapters.get(i);
						break;
					}
				}
				int mindex = bookHistoryBean.getMindex();
				intent.putExtra("bookName", bname);
				intent.putExtra("bookThumb", bookThumb);
				intent.putExtra("cid", cid);
				// mindex is passed as a string, not an int.
				intent.putExtra("mindex", "" + mindex);
			} else {
				intent.putExtra("bookName", bname);
				intent.putExtra("bookThumb", bookThumb);
			}
			intent.putExtra("bookid", bookid);
			intent.putExtra("chapterinfo", fci);
			// The full chapter list travels with the intent along with the starting chapter.
			intent.putExtra("chapterlist", chapters);
			startActivity(intent);

		}
	}

	/**
	 * Sends a hit for book id and, on success, writes the returned time into the matching entries
	 * of AppGlobals.bookList; failures are ignored.
	 */
	public void reportHitTime(int id) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("ui", 0);
		args.put("ui_id", 0);
		args.put("userid", appContext.getUid());
		args.put("bid", id);
		HttpRequest2 req = new HttpRequest2(requestHelper, this,
				ApiUrls.HIT_TIME, 2, args,
				new TypeToken<BaseBean<hitTimeInfo>>() {
				}.getType(), false, new HttpRequest2.HttpCallback() {

					@Override
					public void onSuccess(Object bb, String msg, int error,
							int uiid, int requestid) {
						hitTimeInfo info = (hitTimeInfo) bb;
						// There is no break, so every entry sharing the bid is updated; for
						// example, two entries with bid 7 both receive the time.
						for (int i = 0; i < AppGlobals.bookList.size(); i++) {
							if (AppGlobals.bookList.get(i).getBid() == info
									.getBid()) {
								AppGlobals.bookList.get(i).setHit_time(
										info.getTime());
							}
						}
					}

					@Override
					public void onStart(com.netlib.http.core.RequestError requestInfo) {
					}

					@Override
					public void onFailure(HttpResponse resp) {
					}
				});
		req.setMode(1);
		req.execute();
	}

	/**
	 * Sends a follow request from the current user to targetId; does nothing when no AppContext is
	 * available.
	 */
	private void followUser() {
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int userid = ac.getUid();
			ConcernTask task = new ConcernTask(this, userid, targetId, 1);
			task.setCallback(new ApiRequest.ApiCallback() {

				@Override
				public void onSuccess(Object result,
						Map<String, Object> params, Map<String, File> files) {
					Map content = (Map) result;
					// The button and followState change only when the returned id equals targetId;
					// the error callbacks are empty, so a failed request leaves the button as it
					// was.
					if ((Integer) content.get("id") == targetId) {
						signText.setText("已关注");
						signLayout
								.setBackgroundResource(R.drawable.regist_btn_gray_bg);
						AppUtils.showMessage(PersonalHomeActivity.this, "关注成功", 1);
						followState = 1;
					}
				}

				@Override
				public void onRequestError(RequestError error,
						Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onError(ApiError error,
						Map<String, Object> params, Map<String, File> files) {
					
				}
			});
			task.execute();
		}
	}

	/**
	 * Mirror of followUser: it sends the unfollow request and resets the button and followState to
	 * not following.
	 */
	private void unfollowUser() {
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int userid = ac.getUid();
			ThemeUnconcernRequest task = new ThemeUnconcernRequest(this,
					userid, targetId, 1);
			task.setCallback(new ApiRequest.ApiCallback() {

				@Override
				public void onSuccess(Object result,
						Map<String, Object> params, Map<String, File> files) {
					Map content = (Map) result;
					// Same check as in followUser: the state resets only when the returned id
					// matches targetId.
					if ((Integer) content.get("id") == targetId) {
						signText.setText("+关注");
						signLayout
								.setBackgroundResource(R.drawable.regist_btn_bg);
						AppUtils.showMessage(PersonalHomeActivity.this, "取消关注成功", 1);
						followState = 0;
					}
				}

				@Override
				public void onRequestError(RequestError error,
						Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onError(ApiError error,
						Map<String, Object> params, Map<String, File> files) {
					
				}
			});
			task.execute();
		}
	}

	// Maps an experience level to its badge drawable; unknown levels get 0
	public int levelIconRes(int level) {
		// Levels 0 and 1 share the first badge, and each level from 2 to 20 has its own drawable;
		// for example, 10 gives level_twn.
		int res = R.drawable.level_one;
		switch (level) {
		case 0:
		case 1:
			res = R.drawable.level_one;
			break;
		case 2:
			res = R.drawable.level_two;
			break;
		case 3:
			res = R.drawable.level_three;
			break;
		case 4:
			res = R.drawable.level_four;
			break;
		case 5:
			res = R.drawable.level_five;
			break;
		case 6:
			res = R.drawable.level_six;
			break;
		case 7:
			res = R.drawable.level_seven;
			break;
		case 8:
			res = R.drawable.level_eight;
			break;
		case 9:
			res = R.drawable.level_nine;
			break;
		case 10:
			res = R.drawable.level_twn;
			break;
		case 11:
			res = R.drawable.level_eleven;
			break;
		case 12:
			res = R.drawable.level_twelve;
			break;
		case 13:
			res = R.drawable.level_thirteen;
			break;
		case 14:
			res = R.drawable.level_fourteen;
			break;
		case 15:
			res = R.drawable.level_fifteen;
			break;
		case 16:
			res = R.drawable.level_sixteen;
			break;

		case 17:
			res = R.drawable.level_seventeen;
			break;

		case 18:
			res = R.drawable.level_eighteen;
			break;

		case 19:
			res = R.drawable.level_nineteen;
			break;

		case 20:
			res = R.drawable.level_twenty;
			break;

		default:
			res = 0;
			break;

		}
		return res;
	}
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Forwards activity results to the UMeng share API so the flows it started from this
		// screen receive their callbacks.
		UMShareAPI.get(this).onActivityResult(arg0, arg1, arg2);

	}

	
}
