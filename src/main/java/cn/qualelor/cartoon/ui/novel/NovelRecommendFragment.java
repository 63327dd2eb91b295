/*
 * Builds and fills a scrolling novel recommendation page made of a topic banner, a horizontal rank
 * carousel, several novel grids, a short update list and tappable topic images. onCreateView
 * inflates the layout, and initViews wires the views and adapters and then calls loadData.
 * loadData repaints sections from ApiCache through loadFromCache before requestAllData fires the
 * network requests. Most requests carry a cache key that loadFromCache reads back on a later
 * start. The loadingData flag keeps fetches from overlapping, pull-to-refresh reaches
 * requestAllData through refreshHandler, and bindTopicImages records the list positions that
 * onClick hands to openTopic.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelGridAdapter;
import cn.qualelor.cartoon.adapter.NovelUpdateAdapter;
import cn.qualelor.cartoon.adapter.RankAdapter2;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CategroyHotInfo;
import cn.qualelor.cartoon.qcbean.JsonBaseBean;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelRecommendTitleInfo;
import cn.qualelor.cartoon.qcbean.NovelTopicInfo;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util.NovelBannerController;
import cn.qualelor.cartoon.util.NovelTopicBanner;
import cn.qualelor.cartoon.util.NovelTopicLoader;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.widget.MyRecyclerView;
import cn.qualelor.cartoon.widget.ScrollGridView;
import cn.qualelor.cartoon.widget.VerticalSwipeRefreshLayout;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the header buttons, topic images and "more" rows wired in
 * initViews, so onClick dispatches on the clicked view's id.
 */
public class NovelRecommendFragment extends LazyFragment implements
        View.OnClickListener {
    /**
     * Section type codes. Each is sent as the "type" parameter of a recommendation or advertise
     * request and compared with a title's parsed posid in setTitleTexts to choose which section
     * heading gets that name. TYPE_UPDATE appears only in that title match, for the hz heading.
     */
    private static int TYPE_HOT = 1;
    private static int TYPE_TOPIC = 3;
    private static int TYPE_NEW = 20;
    private static int TYPE_FREE = 18;
    private static int TYPE_FINISHED = 21;
    private static int TYPE_MONTHLY = 22;
    private static int TYPE_WEEKLY = 23;
    private static int TYPE_UPDATE = 27;
	/**
	 * Header views, looked up and given listeners at the start of initViews.
	 */
	private ImageView backButton;
	private TextView titleView;
	private TextView tab1Text;
	private TextView tab2Text;
	private ImageView searchButton;
    private ScrollView contentScrollView;
    private FrameLayout bannerContainer;
    /**
     * Receives topic lists from topicLoader, both from its cache read in loadFromCache and from
     * its network load in requestAllData.
     */
    private NovelTopicBanner bannerController;
    /**
     * Created lazily by whichever of loadFromCache or requestAllData runs first, with the same
     * constructor arguments, so both share one loader afterwards.
     */
    private NovelTopicLoader topicLoader;

    private LinearLayout recommendLayout;
    /**
     * Shown in place of recommendLayout by showNoNetLayout(true) when there is neither cached data
     * nor a network connection.
     */
    private View noNetLayout;
    private SimpleDraweeView topic1Img;
    private SimpleDraweeView topic2Img;
    private SimpleDraweeView topic3Img;
    private SimpleDraweeView topic4Img;
    private SimpleDraweeView hotTopicImg;
    private SimpleDraweeView hotTopic1Img;
    private SimpleDraweeView topic7Img;
    private SimpleDraweeView topic8Img;
    private SimpleDraweeView topic9Img;
    private TextView topicTitle;
    private TextView typeStr1;
    private TextView topic2Title;
    private TextView typeStr2;
    private RelativeLayout hotTopicLayout;
    private RelativeLayout otherLayout;
    private SimpleDraweeView newUpdateImg;
    /**
     * title
     * */
    private TextView edTitle;
    private TextView nwTitle;
    private TextView nuTitle;
    private TextView hgTitle;
    private TextView ynTitle;
    private TextView trTitle;
    private TextView hzTitle;
    private TextView novelTitle;
    private TextView novelFlag;
    private TextView novelHit;
    private TextView newUpdateContent;
    private ListView newUpdateListView;
    private TextView line;

    private LinearLayout newUpdateLayout;
    /**more*/
    private RelativeLayout edMore;
    private RelativeLayout nuMore;
    private RelativeLayout hgMore;
    private RelativeLayout ynMore;
    private RelativeLayout trMore;
    private RelativeLayout hzMore;

    private ScrollGridView edGrid;
    private ScrollGridView nuGridView;
    private ScrollGridView nwGridView;
    private ScrollGridView hgGridView;
    private ScrollGridView ynGridView;
    private ScrollGridView trGridView;
    private ScrollGridView hzGridView;

    /**
     * Backing lists for the hg, yn, tr and hz grids. initViews seeds each with four empty
     * NovelDetailInfo entries so the grids draw four placeholder cells before any data arrives.
     */
    private List<NovelDetailInfo> hgItems = new ArrayList<NovelDetailInfo>();

    private List<NovelDetailInfo> ynItems = new ArrayList<NovelDetailInfo>();

    private List<NovelDetailInfo> trItems = new ArrayList<NovelDetailInfo>();

    private List<NovelDetailInfo> hzItems = new ArrayList<NovelDetailInfo>();

    /**
     * Queue shared by every HttpRequest3 built in requestAllData.
     */
    private RequestQueue requestClient;
    private NovelGridAdapter newsAdapter;
    private NovelGridAdapter edAdapter;
    private NovelGridAdapter hgAdapter;
    private NovelGridAdapter ynAdapter;
    private NovelGridAdapter trAdapter;
    private NovelGridAdapter hzAdapter;
    private NovelUpdateAdapter newUpdateAdapter;
    /**
     * Application context taken in onCreate. refreshIfNeeded uses it for the connectivity check
     * and loadFromCache for the API client passed to ApiCache.
     */
    public AppContext appContext;
    /**
     * Passed to setPageName in onCreate and sent as the "ui" parameter of every request in
     * requestAllData.
     */
    private String pageTag = "FragmentNovlRecommend";
    /**
     * Read only by openCategory, which does nothing for an index at or past this list's size.
     */
    List<CategroyHotInfo> hotCategories = new ArrayList<CategroyHotInfo>();
    /**
     * Topic list whose positions topic1Index through hotTopic1Index point into. Both the cache
     * path and the network path copy into it the same list they pass to bindTopicImages, so the
     * recorded indices line up.
     */
    ArrayList<NovelTopicInfo> topics = new ArrayList<NovelTopicInfo>();
    private List<NovelDetailInfo> edNovels = new ArrayList<NovelDetailInfo>();
    /**
     * Positions in topics recorded by bindTopicImages for each image slot. They stay 0 until a
     * topic of the matching advertise type arrives, so a tap on such a slot opens topics.get(0)
     * when the list is non-empty.
     */
    private int topic1Index = 0;
    private int topic2Index = 0;
    private int topic3Index = 0;
    private int topic4Index = 0;
    private int hotTopicIndex = 0;
    private int hotTopic1Index = 0;

    /**
     * Set true once requestAllData gets past its guards. Only the rank request's callbacks clear
     * it, so the flag follows that one request rather than the whole batch.
     */
    private boolean loadingData = false;
    /**
     * Backs newsAdapter. The local variables named nwlst in loadFromCache and in the free-list
     * callback shadow this field, so those code paths never touch this list.
     */
    private List<NovelDetailInfo> nwlst = new ArrayList<NovelDetailInfo>();
    private MyRecyclerView rank_recycler;
    private RankAdapter2 adapter;
    /**
     * nuNovels holds the whole free list for the nu grid and the update header. updateNovels holds
     * at most its first six entries for the update ListView.
     */
    private List<NovelDetailInfo> nuNovels = new ArrayList<NovelDetailInfo>();
    private List<NovelDetailInfo> updateNovels = new ArrayList<NovelDetailInfo>();


    private TextView prefectureOneTitle;
    private LinearLayout rankMore;
    private VerticalSwipeRefreshLayout refreshLayout;
    private View hgRecommendParent;
    private View ynRecommendParent;
    private View trRecommendParent;
    private View hzRecommendParent;
    private NovelBannerController novelBannerController = null;
    /**
     * Backing list of RankAdapter2. It is cleared and refilled in place so the adapter keeps the
     * same list reference.
     */
    private List<NovelDetailInfo> rankNovels = new ArrayList<NovelDetailInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(pageTag);
        // The cast assumes the application object is an AppContext. Any other type would throw
        // ClassCastException here.
        appContext = (AppContext)getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has already called requestAllData, so this assigns a new queue
        // over the one that call created lazily. Later requests go through this queue.
        requestClient = new RequestQueue(getActivity());
    }

    /**
	 * 刷新界面并请求网络数据
	 */
	@Override
	public void loadData()
	{
		// Cache first, so sections paint from stored responses, then the network requests that
		// overwrite them as they arrive.
		refreshIfNeeded();
		requestAllData();
	}

	@Override
	public View createContentView()
	{
		// Returns null because this fragment builds its view in onCreateView instead.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false: the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater
				.inflate(R.layout.fragment_novel_recommend, container, false);
		initViews(view);
		return view;
	}
	private void initViews(View v)
	{

		backButton = (ImageView)v.findViewById(R.id.iv_back);
		titleView = (TextView)v.findViewById(R.id.tv_title);
		tab1Text = (TextView)v.findViewById(R.id.tv_tab_1);
		tab2Text = (TextView)v.findViewById(R.id.tv_tab_2);
		searchButton = (ImageView)v.findViewById(R.id.iv_search);
		titleView.setText(R.string.novel);
		backButton.setOnClickListener(this);
		tab1Text.setTextColor(getResources().getColor(
				R.color.novel_update_flag));
		tab2Text.setTextColor(getResources().getColor(
				R.color.novel_update_flag));
		tab1Text.setText(R.string.novel_rank);
		tab2Text.setText(R.string.novel_classify);
		tab1Text.setOnClickListener(this);
		tab2Text.setOnClickListener(this);
		searchButton.setOnClickListener(this);

        // The refresh layout and its ScrollView are built in code rather than in XML. The content
        // layout is inflated into the ScrollView and the pair is added under recommendLayout.
        refreshLayout = new VerticalSwipeRefreshLayout(getActivity());
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts 100 px above the top and settles 80 dp down. For example, at a
        // density of 3.0 the end offset is 240 px.
        refreshLayout.setProgressViewOffset(false, -100,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        contentScrollView = new ScrollView(getActivity());
        refreshLayout.addView(contentScrollView);
		noNetLayout = v.findViewById(R.id.no_net_layout);
		recommendLayout = (LinearLayout)v.findViewById(R.id.recommend_layout_id);
		//添加下拉刷新
		recommendLayout.setVisibility(View.VISIBLE);
		
        recommendLayout.addView(refreshLayout);
        // Clears any children before the single content view is added, because a ScrollView
        // accepts only one direct child.
        contentScrollView.removeAllViews();
        LayoutInflater inf = AppUtils.getLayoutInflater(getActivity());
        // Inflated with a null parent, so the root's layout params come from ScrollView.addView
        // rather than from the XML root.
        View inflate = inf.inflate(R.layout.novel_recommend_layout_new, null);
        contentScrollView.addView(inflate);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An empty message is enough, because refreshHandler reacts to any message. The
                // 4000 ms delay means a pull shows the spinner for four seconds before
                // requestAllData runs.
                Message msg = Message.obtain();
                refreshHandler.sendMessageDelayed(msg,4000);
            }
        });
        edTitle = (TextView) inflate.findViewById(R.id.edTitleName);
        nwTitle= (TextView) inflate.findViewById(R.id.nwTitleName);
        nuTitle= (TextView) inflate.findViewById(R.id.nuTitleName);
        hgTitle = (TextView) inflate.findViewById(R.id.hgTitleName);
        ynTitle= (TextView) inflate.findViewById(R.id.ynTitleName);
        trTitle= (TextView) inflate.findViewById(R.id.trTitleName);
        hzTitle= (TextView) inflate.findViewById(R.id.hzTitleName);
        prefectureOneTitle = (TextView) inflate.findViewById(R.id.prefectrue_one_title);
        topic1Img= (SimpleDraweeView)inflate.findViewById(R.id.topic1Img);
        // Each topic image uses the same cover drawable as its placeholder while loading and as
        // its fallback when the load fails.
        GenericDraweeHierarchy hierarchy1 = topic1Img.getHierarchy();
        hierarchy1.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy1.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic2Img= (SimpleDraweeView)inflate.findViewById(R.id.topic2Img);
        GenericDraweeHierarchy hierarchy2 = topic2Img.getHierarchy();
        hierarchy2.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy2.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic3Img= (SimpleDraweeView)inflate.findViewById(R.id.topic3Img);
        GenericDraweeHierarchy hierarchy3 = topic3Img.getHierarchy();
        hierarchy3.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy3.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic4Img= (SimpleDraweeView)inflate.findViewById(R.id.topic4Img);
        GenericDraweeHierarchy hierarchy4 = topic4Img.getHierarchy();
        hierarchy4.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy4.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        hotTopicImg= (SimpleDraweeView)inflate.findViewById(R.id.hotTopicImg);
        GenericDraweeHierarchy h5 = hotTopicImg.getHierarchy();
        h5.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        h5.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topicTitle = (TextView) inflate.findViewById(R.id.topic_title);
        typeStr1 = (TextView) inflate.findViewById(R.id.tv_type_str1);
        hotTopicLayout= (RelativeLayout) inflate.findViewById(R.id.hottopic_layout);
        hotTopic1Img= (SimpleDraweeView)inflate.findViewById(R.id.hotTopic1Img);
        GenericDraweeHierarchy h6 = hotTopic1Img.getHierarchy();
        h6.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        h6.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic2Title = (TextView) inflate.findViewById(R.id.topic2_title);
        typeStr2 = (TextView) inflate.findViewById(R.id.tv_type_str2);
        topic7Img= (SimpleDraweeView)inflate.findViewById(R.id.topic7Img);
        GenericDraweeHierarchy h7 = topic7Img.getHierarchy();
        h7.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        h7.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic8Img= (SimpleDraweeView)inflate.findViewById(R.id.topic8Img);
        GenericDraweeHierarchy h8 = topic8Img.getHierarchy();
        h8.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        h8.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        topic9Img= (SimpleDraweeView)inflate.findViewById(R.id.topic9Img);
        GenericDraweeHierarchy h9 = topic9Img.getHierarchy();
        h9.setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
        h9.setFailureImage(getActivity().getResources().getDrawable(R.drawable.icon_cover_home01));
		// The wide topic images are sized from the display width at an aspect of 3.6 to 1. For
		// example, a width of 1080 px gives a height of 300 px.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams lps = hotTopicImg.getLayoutParams();
		lps.width = width;
		lps.height = (int) (width/3.6);
		hotTopicImg.setLayoutParams(lps);
		// Both wide images receive the same LayoutParams instance, so they end up with identical
		// sizes.
		hotTopic1Img.setLayoutParams(lps);
        bannerContainer = (FrameLayout)inflate.findViewById(R.id.fl_banner);
        // The banner controller draws into bannerContainer. It must exist before loadData, because
        // both topic callbacks call bannerController.setTopics.
        bannerController = new NovelTopicBanner(getContext(), bannerContainer);


		rankMore = (LinearLayout)inflate.findViewById(R.id.rankmore);
        rankMore.setOnClickListener(this);

        rank_recycler = (MyRecyclerView) inflate.findViewById(R.id.myRecyclerView);
        // Keeps the nested RecyclerView from taking focus inside the ScrollView.
        rank_recycler.setFocusable(false);
        adapter = new RankAdapter2(rankNovels, getActivity(),R.layout.rankbroad_item);
        // Two spans with horizontal orientation lay the rank items out as two rows that scroll
        // sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rank_recycler.setAdapter(adapter);
        rank_recycler.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new RankAdapter2.RankItemClickListener(){

            @Override
            public void onItemClick(View view, int position) {
                // The position comes from RankAdapter2 and indexes rankNovels, the list that
                // adapter was built on.
                openNovel(rankNovels.get(position));
            }
        });
		edMore = (RelativeLayout)inflate.findViewById(R.id.edMore);
		edMore.setOnClickListener(this);
		edGrid = (ScrollGridView)inflate.findViewById(R.id.edGridView);
		// All adapter fields are reset to null just above, so each following null check is true
		// and every grid gets a fresh adapter and click listener on each pass through initViews.
		edAdapter = null;
		newsAdapter = null;
		hgAdapter = null;
		ynAdapter = null;
		trAdapter = null;
		hzAdapter = null;
		if (edAdapter == null)
		{
		    edAdapter = new NovelGridAdapter(edNovels,
                    getActivity(), R.layout.edgridviewitem,true);
			edGrid.setAdapter(edAdapter);
			edGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
				    openNovel(edNovels.get(position));
				}
			});
		}
        topic1Img.setOnClickListener(this);
        topic2Img.setOnClickListener(this);
        topic3Img.setOnClickListener(this);
        topic4Img.setOnClickListener(this);
        hotTopicImg.setOnClickListener(this);
        hotTopic1Img.setOnClickListener(this);
        topic7Img.setOnClickListener(this);
        topic8Img.setOnClickListener(this);
        topic9Img.setOnClickListener(this);
        nwGridView = (ScrollGridView)inflate.findViewById(R.id.nwGridView);
		if (newsAdapter == null)
		{
			newsAdapter = new NovelGridAdapter(nwlst,
                    getActivity(),R.layout.edgridviewitem,false);
			nwGridView.setAdapter(newsAdapter);
			nwGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
				    openNovel(nwlst.get(position));
				}
			});
		}
        line= (TextView) inflate.findViewById(R.id.line);
        newUpdateImg= (SimpleDraweeView) inflate.findViewById(R.id.new_update_img);
        GenericDraweeHierarchy h = newUpdateImg.getHierarchy();
        // Rounds the update cover's corners by 5 dp (converted to px by AppUtils.dip2px) and draws
        // a 1 px border in the frame colour.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(AppUtils.dip2px(getActivity(), 5));
        roundingParams.setBorder(getResources().getColor(R.color.new_homepage_frame_color),1);
        h.setRoundingParams(roundingParams);

        novelTitle= (TextView) inflate.findViewById(R.id.noveltitle);
        novelFlag= (TextView) inflate.findViewById(R.id.novelflag);
        novelHit= (TextView) inflate.findViewById(R.id.novel_hit);
        newUpdateContent= (TextView) inflate.findViewById(R.id.new_update_content);
        newUpdateListView= (ListView) inflate.findViewById(R.id.new_update_listview);
		// The ListView shows updateNovels, which the free-list paths cap at six entries.
		newUpdateAdapter = new NovelUpdateAdapter(updateNovels,getActivity());
		newUpdateListView.setAdapter(newUpdateAdapter);
		newUpdateListView.setSelector(R.drawable.sel_background);
		newUpdateListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The bounds check keeps a tap on a row beyond the current list, for example after
				// updateNovels was cleared, from reaching openNovel.
				if ((updateNovels != null &&updateNovels.size() != 0) &&(updateNovels.size() > position)){
					openNovel(updateNovels.get(position));
				}
			}

		});
        nuMore=(RelativeLayout) inflate.findViewById(R.id.nuMore);
        nuMore.setOnClickListener(this);
        newUpdateLayout= (LinearLayout) inflate.findViewById(R.id.new_update_layout);
        newUpdateLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Opens the first free novel, and does nothing while nuNovels is empty.
				if ((nuNovels !=null &&nuNovels.size() != 0) )
				{	
				    openNovel(nuNovels.get(0));
				}
			}
		});
        nuGridView=(ScrollGridView) inflate.findViewById(R.id.nuGridView);
        nuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
                // Indexes nuNovels, the list the free-list paths fill.
                openNovel(nuNovels.get(position));
			}
		});
        hgRecommendParent = inflate.findViewById(R.id.hgRecommendParent);
		hgMore=(RelativeLayout) inflate.findViewById(R.id.hgMore);
		hgMore.setOnClickListener(this);
		hgGridView=(ScrollGridView) inflate.findViewById(R.id.hgGridView);
		// Four placeholder entries. loadFromCache or the hg request replaces them once real data
		// exists, and openNovel on a placeholder opens it with whatever bookid a blank
		// NovelDetailInfo carries.
		hgItems.add(new NovelDetailInfo());
		hgItems.add(new NovelDetailInfo());
		hgItems.add(new NovelDetailInfo());
		hgItems.add(new NovelDetailInfo());
		if (hgAdapter == null)
		{
			hgAdapter = new NovelGridAdapter(hgItems,
                    getActivity(),R.layout.edgridviewitem,false);
			hgGridView.setAdapter(hgAdapter);
			hgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{

                    openNovel(hgItems.get(position));
				}
			});
		}
        ynRecommendParent = inflate.findViewById(R.id.ynRecommendParent);
		ynMore=(RelativeLayout) inflate.findViewById(R.id.ynMore);
		ynMore.setOnClickListener(this);
		ynGridView=(ScrollGridView) inflate.findViewById(R.id.ynGridView);
		ynItems.add(new NovelDetailInfo());
		ynItems.add(new NovelDetailInfo());
		ynItems.add(new NovelDetailInfo());
		ynItems.add(new NovelDetailInfo());
		if (ynAdapter == null)
		{
			ynAdapter = new NovelGridAdapter(ynItems,
                    getActivity(),R.layout.edgridviewitem,false);
			ynGridView.setAdapter(ynAdapter);
			ynGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
                    openNovel(ynItems.get(position));
				}
			});
		}
        trRecommendParent = inflate.findViewById(R.id.trRecommendParent);
		trMore=(RelativeLayout) inflate.findViewById(R.id.trMore);
		trMore.setOnClickListener(this);

		trGridView=(ScrollGridView) inflate.findViewById(R.id.trGridView);
		trItems.add(new NovelDetailInfo());
		trItems.add(new NovelDetailInfo());
		trItems.add(new NovelDetailInfo());
		trItems.add(new NovelDetailInfo());
		if (trAdapter == null)
		{
			trAdapter = new NovelGridAdapter(trItems,
                    getActivity(),R.layout.edgridviewitem,false);
			trGridView.setAdapter(trAdapter);
			trGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
                    openNovel(trItems.get(position));
				}
			});
		}
        hzRecommendParent = inflate.findViewById(R.id.hzRecommendParent);
		hzMore=(RelativeLayout) inflate.findViewById(R.id.hzMore);
        hzMore.setOnClickListener(this);
		hzGridView=(ScrollGridView) inflate.findViewById(R.id.hzGridView);
		// Only this list is cleared before seeding, so it holds exactly four placeholders even if
		// initViews runs again on the same fragment instance.
		hzItems.clear();
		hzItems.add(new NovelDetailInfo());
		hzItems.add(new NovelDetailInfo());
		hzItems.add(new NovelDetailInfo());
		hzItems.add(new NovelDetailInfo());
		if (hzAdapter == null)
		{
			hzAdapter = new NovelGridAdapter(hzItems,
                    getActivity(),R.layout.edgridviewitem,false);
			hzGridView.setAdapter(hzAdapter);
			hzGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
                    openNovel(hzItems.get(position));
				}
			});
		}
        
	    // This must stay last in initViews because loadFromCache writes to every adapter, list and
	    // section parent assigned above. Moving it earlier would hit null fields.
	    loadData();

	}
    
    private void refreshIfNeeded() {
        // 先读取本地缓存数据
        boolean cached = loadFromCache();
        if (cached) {
            showNoNetLayout(false);
        }
        
        // The no-net view is shown only when nothing came from the cache and there is no
        // connection. Cached data with no network, or a network with an empty cache, both keep
        // recommendLayout visible.
        if (cached || appContext.isNetworkConnected()) {
            showNoNetLayout(false);
        } else {
            showNoNetLayout(true);
        }
    }

    /**
     * Swaps recommendLayout and noNetLayout. Each view is changed only when it is not already in
     * the target state.
     */
    protected void showNoNetLayout(boolean exception) {
        if (exception) {
            if (recommendLayout.getVisibility() == View.VISIBLE) {
                recommendLayout.setVisibility(View.GONE);
            }
            
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (recommendLayout.getVisibility() == View.GONE) {
                recommendLayout.setVisibility(View.VISIBLE);
            }
            
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    public boolean loadFromCache() {
        boolean rankLoaded = false;
        boolean edLoaded = false;
        boolean nuLoaded = false;
        boolean hgLoaded = false;
        boolean ynLoaded = false;
        boolean trLoaded = false;
        boolean topicsLoaded = false;
        boolean titlesLoaded = false;
        // Uses the same constructor arguments as requestAllData, so whichever method runs first
        // creates the loader and the other reuses it.
        if (topicLoader == null) {
            topicLoader = new NovelTopicLoader(getContext(), 0);
        }
        
        // The loader reports whether its own cache held topics. That result takes part in the
        // return value alongside the section flags below.
        boolean loaded = topicLoader.loadFromCache(new NovelTopicLoader.CachedTopicCallback() {
            
            @Override
            public void onCacheLoaded(List<NovelTopicInfo> local) {
                bannerController.setTopics(local);
            }
        });
        // Each cache key matches the key set on the request that writes it: 24 rank, 23 ed grid,
        // 27 free list, 28 hg, 29 yn, 30 tr, 25 topics, 32 titles. A null or empty parse leaves
        // that section unchanged.
        ArrayList<NovelDetailInfo> rankCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 24), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        // Refilling the existing list in place keeps RankAdapter2's reference valid, so
        // notifyDataSetChanged is enough.
        if (rankCached != null && rankCached.size() != 0){
        	rankLoaded = true;
            rankNovels.clear();
            rankNovels.addAll(rankCached);
            adapter.notifyDataSetChanged();
        }
        
        ArrayList<NovelDetailInfo> edCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 23), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        if (edCached != null && edCached.size() != 0){
        	edLoaded = true;
        	edNovels.clear();
            edNovels.addAll(edCached);
            edAdapter.notifyDataSetChanged();
        }
        ArrayList<NovelDetailInfo> nuCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 27), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        if (nuCached != null && nuCached.size() != 0){
        	nuLoaded = true;
        	nuNovels.clear();
            nuNovels.addAll(nuCached);
            // Copies the cached free list into a local list used only to choose the update rows.
            // The separator line ends up hidden on both branches below.
            List<NovelDetailInfo> nwlst = new ArrayList<NovelDetailInfo>();
            if ((nuNovels != null &&nuNovels.size() != 0)){
                nwlst.addAll(nuCached);
            }
            if (nuNovels != null && nuNovels.size() != 0){

                line.setVisibility(View.GONE);
            }
            else {
                line.setVisibility(View.GONE);
            }
            updateNovels.clear();
            // Takes at most six rows for the update list. For example, 10 cached novels give 6
            // rows, and 4 give all 4.
            if (nwlst.size()>6){
                for(int i=0 ;i<6;i++){
                    updateNovels.add(nwlst.get(i));
                }
            }
            else {
                updateNovels.addAll(nwlst);
            }
            newUpdateAdapter.notifyDataSetChanged();
        }
        // For hg, yn and tr, an empty cache hides the whole section. The four placeholder entries
        // stay in the list but are not shown.
        ArrayList<NovelDetailInfo> hgCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 28), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        if (hgCached != null && hgCached.size() != 0){
        	hgRecommendParent.setVisibility(View.VISIBLE);
        	hgLoaded = true;
        	hgItems.clear();
            hgItems.addAll(hgCached);
            hgAdapter.notifyDataSetChanged();
        }
        else{
            hgRecommendParent.setVisibility(View.GONE);
        }
        ArrayList<NovelDetailInfo> ynCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 29), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        if (ynCached != null && ynCached.size() != 0){
        	ynLoaded = true;
        	ynRecommendParent.setVisibility(View.VISIBLE);
        	ynItems.clear();
            ynItems.addAll(ynCached);
            ynAdapter.notifyDataSetChanged();
        }
        else{
            ynRecommendParent.setVisibility(View.GONE);
        }
        ArrayList<NovelDetailInfo> trCached = (ArrayList<NovelDetailInfo>)parseData(ApiCache.getCache(appContext.getApiClient(), 30), new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType());
        if (trCached != null && trCached.size() != 0){
            trRecommendParent.setVisibility(View.VISIBLE);
        	trLoaded = true;
        	trItems.clear();
            trItems.addAll(trCached);
            trAdapter.notifyDataSetChanged();
        }
        else{
            trRecommendParent.setVisibility(View.GONE);
        }
        // Topics and titles are stored as BaseBean bodies, so they go through parseBaseData rather
        // than parseData.
        ArrayList<NovelTopicInfo> topicsCached = (ArrayList<NovelTopicInfo>)parseBaseData(ApiCache.getCache(appContext.getApiClient(), 25), new TypeToken<BaseBean<ArrayList<NovelTopicInfo>>>(){}.getType());
        if (topicsCached != null && topicsCached.size() != 0){
        	topicsLoaded = true;
        	topics.clear();
        	topics.addAll(topicsCached);
        	bindTopicImages(topicsCached);
        }

        // Section headings from the last title response, matched to sections by posid in
        // setTitleTexts.
        ArrayList<NovelRecommendTitleInfo> titlesCached = (ArrayList<NovelRecommendTitleInfo>)parseBaseData(ApiCache.getCache(appContext.getApiClient(), 32), new TypeToken<BaseBean<ArrayList<NovelRecommendTitleInfo>>>(){}.getType());
        if (titlesCached != null && titlesCached.size() != 0){
            titlesLoaded = true;
            setTitleTexts(titlesCached);
        }

        // Stops any spinner, since the cached content is already on screen.
        refreshLayout.setRefreshing(false);
        // 有一个本地数据加载成功，就视为加载成功
        return loaded || rankLoaded || edLoaded || nuLoaded || hgLoaded || ynLoaded || trLoaded|| topicsLoaded||titlesLoaded;
    }
	public void requestAllData()
	{
        // The first call comes from onCreateView through loadData, before onActivityCreated has
        // built the queue, so one is created here.
        if (requestClient == null) {
            requestClient = new RequestQueue(getActivity());
        }
        
        // With no AppContext or no connection, the method stops the spinner, clears loadingData
        // and returns without sending anything.
        final AppContext ac = AppUtils.getAppContext(getActivity());
        if (ac == null) {
            loadingData = false;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        
        if (!ac.isNetworkConnected()) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            loadingData = false;
            return;
        }
        
        // A batch whose rank request has not yet completed is still running. The method then only
        // stops the spinner and returns.
        if (loadingData) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        // Cleared by the offline and no-context exits above and by the rank request's onSuccess,
        // onFailure and onError.
        loadingData = true;

        if (topicLoader == null) {
            topicLoader = new NovelTopicLoader(getContext(), 0);
        }
        // Topic banner data takes its own path through topicLoader. A failure is ignored and the
        // banner keeps what it showed from the cache.
        topicLoader.load(new NovelTopicLoader.TopicLoadListener() {
            @Override
            public void onTopicsLoaded(List<NovelTopicInfo> topics, int code) {
                bannerController.setTopics(topics);
            }

            @Override
            public void onFailed() {

            }
        });

        final Map<String, Object> titleParams = new HashMap<String, Object>();
        titleParams.put("ui", pageTag);
        titleParams.put("ui_id", 0);
        // Logged-out users are sent a userid of 0. The same rule applies to every request below.
        titleParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
        HttpRequest3 titleHttp = new HttpRequest3(requestClient,
                getActivity(), ApiEndpoints.mainRecommendTitleUrl,
                1, titleParams,  new TypeToken<BaseBean<ArrayList<NovelRecommendTitleInfo>>>(){}.getType(), false, new HttpRequest3.ApiCallback(){

            @Override
            public void onSuccess(Object data, String body, int start, int end,
                          int code) {
                ArrayList<NovelRecommendTitleInfo> lst = (ArrayList<NovelRecommendTitleInfo>)data;
                setTitleTexts(lst);

            }

            @Override
            public void onFailure(HttpResponse response) {

            }

            @Override
            public void onError(RequestError info) {
            }

        });
        // Key 32 is the entry that loadFromCache reads back for the section titles.
        titleHttp.setCacheKey(32);
        // Only the titles and topics requests set cache mode 1. The other requests keep
        // HttpRequest3's default mode.
        titleHttp.setCacheMode(1);
        titleHttp.execute();


        final Map<String, Object> rankParams = new HashMap<String, Object>();
        rankParams.put("ui", pageTag);
        rankParams.put("ui_id", 0);
        rankParams.put("label", 0);
        rankParams.put("get_type",0);
        rankParams.put("home",1);
        rankParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
        rankParams.put("start",0);
        HttpRequest3 rankHttp = new HttpRequest3(requestClient,
                getActivity(), ApiEndpoints.labelRankUrl,
                1, rankParams,  new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(), false, new HttpRequest3.ApiCallback(){

            @Override
            public void onSuccess(Object data, String body, int start, int end,
                          int code) {
                ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                // An empty or null rank response keeps the cached list on screen rather than
                // blanking it.
                if (lst != null && lst.size() != 0){
                    rankNovels.clear();
                    rankNovels.addAll(lst);
                    adapter.notifyDataSetChanged();
                }
                // The three callbacks of this request each clear the flag, so whatever way it
                // ends, the next requestAllData call can proceed.
                loadingData = false;
            }

            @Override
            public void onFailure(HttpResponse response) {
                loadingData = false;
            }

            @Override
            public void onError(RequestError info) {
                loadingData = false;

            }

        });
        // Key 24 is the entry that loadFromCache reads back for the rank list.
        rankHttp.setCacheKey(24);
        rankHttp.execute();

        final Map<String, Object> params = new HashMap<String, Object>();
	    params.put("ui", pageTag);
	    params.put("ui_id", 0);
	    params.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    // TYPE_HOT fills the ed grid, and its response is cached under key 23.
	    params.put("type", TYPE_HOT);
	    params.put("start",0);
	    HttpRequest3 http = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, params,  new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(), false, new HttpRequest3.ApiCallback(){

			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                // As with the rank list, an empty response leaves the current ed grid in place.
                if (lst != null && lst.size() != 0){
                    edNovels.clear();
                    edNovels.addAll(lst);
                    edAdapter.notifyDataSetChanged();
                }

			}

			@Override
			public void onFailure(HttpResponse response) {

			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Key 23 is the entry that loadFromCache reads back for the ed grid.
	    http.setCacheKey(23);
	    http.execute();
	    final Map<String, Object> topicParams = new HashMap<String, Object>();
	    topicParams.put("ui", pageTag);
	    topicParams.put("ui_id", 0);
	    topicParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    topicParams.put("type", TYPE_TOPIC);
	    // Topics come from the advertise endpoint with TYPE_TOPIC. The response both replaces
	    // topics and repositions the image slots through bindTopicImages.
	    HttpRequest3 topicHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainAdvertiseUrl,
				1, topicParams,  new TypeToken<BaseBean<ArrayList<NovelTopicInfo>>>(){}.getType(), false, new HttpRequest3.ApiCallback(){

			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelTopicInfo> lst = (ArrayList<NovelTopicInfo>)data;
				if (lst != null && lst.size() != 0){
                    topics.clear();
                    topics.addAll(lst);
					bindTopicImages(lst);
				}
			}

			@Override
			public void onFailure(HttpResponse response) {

			}

			@Override
			public void onError(RequestError info) {

			}
			
		});
	    // Key 25 is the entry that loadFromCache reads back for the topic images.
	    topicHttp.setCacheKey(25);
	    topicHttp.setCacheMode(1);
	    topicHttp.execute();

	    final Map<String, Object> newParams = new HashMap<String, Object>();
	    newParams.put("ui", pageTag);
	    newParams.put("ui_id", 0);
	    newParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    newParams.put("type",TYPE_NEW);
	    newParams.put("start", 0);
	    HttpRequest3 newHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, newParams, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(),
				 false, new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                if (lst != null && lst.size() != 0){
                    nwlst.clear();
                    nwlst.addAll(lst);
                    newsAdapter.notifyDataSetChanged();
                }
			}

			@Override
			public void onFailure(HttpResponse response) {

                // A failed request empties the nw grid, while an onError callback leaves its
                // contents unchanged.
                nwlst.clear();
                newsAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Cache key 26 is not among the keys loadFromCache reads.
	    newHttp.setCacheKey(26);
	    newHttp.execute();
	    final Map<String, Object> nuParams = new HashMap<String, Object>();
	    nuParams.put("ui", pageTag);
	    nuParams.put("ui_id", 0);
	    nuParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    nuParams.put("type",TYPE_FREE);
	    nuParams.put("start", 0);
	    HttpRequest3 nuHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, nuParams, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(),
				 false, new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                // Unlike the other sections, a null or empty free list empties nuNovels and the
                // update rows, because the clear comes before the null check.
                nuNovels.clear();
                if (lst != null) {
                    nuNovels.addAll(lst);
                }
                List<NovelDetailInfo> nwlst = new ArrayList<NovelDetailInfo>();
				if ((lst != null &&lst.size() != 0)){
				    nwlst.addAll(lst);
                }
				if (nwlst != null && nwlst.size() != 0){

					line.setVisibility(View.GONE);
				}
				else {
					line.setVisibility(View.GONE);
				}
                updateNovels.clear();
				// Keeps at most six update rows, the same rule loadFromCache applies to cached
				// data.
				if (nwlst.size()>6){
					for(int i=0 ;i<6;i++){
                        updateNovels.add(nwlst.get(i));
                    }
				}
				else {
                    updateNovels.addAll(nwlst);
				}
                newUpdateAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(HttpResponse response) {

			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Key 27 is the entry that loadFromCache reads back for the free and update lists.
	    nuHttp.setCacheKey(27);
	    nuHttp.execute();
	    final Map<String, Object> hgParams = new HashMap<String, Object>();
	    hgParams.put("ui", pageTag);
	    hgParams.put("ui_id", 0);
	    hgParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    hgParams.put("type",TYPE_FINISHED);
	    hgParams.put("start", 0);
	    HttpRequest3 hgHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, hgParams, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(),
				 false, new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                // A non-empty response shows the hg section and refills its grid. An empty or null
                // one hides the section.
                if (lst != null && lst.size() != 0){
                    hgRecommendParent.setVisibility(View.VISIBLE);
                    hgItems.clear();
                    hgItems.addAll(lst);
                    hgAdapter.notifyDataSetChanged();
                }else{
                    hgRecommendParent.setVisibility(View.GONE);
                }
			}

			@Override
			public void onFailure(HttpResponse response) {

                // On failure the list is emptied but the section's visibility is left unchanged.
                // The yn and tr callbacks below follow the same pattern.
                hgItems.clear();
                hgAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Key 28 is the entry that loadFromCache reads back for the hg grid.
	    hgHttp.setCacheKey(28);
	    hgHttp.execute();
	    final Map<String, Object> ynParams = new HashMap<String, Object>();
	    ynParams.put("ui", pageTag);
	    ynParams.put("ui_id", 0);
	    ynParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    ynParams.put("type",TYPE_MONTHLY);
	    ynParams.put("start", 0);
	    HttpRequest3 ynHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, ynParams, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(),
				 false, new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                if (lst != null && lst.size() != 0){
                    ynRecommendParent.setVisibility(View.VISIBLE);
                    ynItems.clear();
                    ynItems.addAll(lst);
                    ynAdapter.notifyDataSetChanged();
                }else{
                    ynRecommendParent.setVisibility(View.GONE);
                }
			}

			@Override
			public void onFailure(HttpResponse response) {
                ynItems.clear();
                ynAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Key 29 is the entry that loadFromCache reads back for the yn grid.
	    ynHttp.setCacheKey(29);
	    ynHttp.execute();
	    final Map<String, Object> trParams = new HashMap<String, Object>();
	    trParams.put("ui", pageTag);
	    trParams.put("ui_id", 0);
	    trParams.put("userid", ac.isUserLogged()?ac.getUserId():0);
	    trParams.put("type",TYPE_WEEKLY);
	    trParams.put("start", 0);
	    HttpRequest3 trHttp = new HttpRequest3(requestClient,
				getActivity(), ApiEndpoints.mainRecommendUrl,
				1, trParams, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>(){}.getType(),
				 false, new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int end,
					int code) {
				ArrayList<NovelDetailInfo> lst = (ArrayList<NovelDetailInfo>)data;
                if (lst != null && lst.size() != 0){
                    trRecommendParent.setVisibility(View.VISIBLE);
                    trItems.clear();
                    trItems.addAll(lst);
                    trAdapter.notifyDataSetChanged();
                }else{
                    trRecommendParent.setVisibility(View.GONE);
                }
			}

			@Override
			public void onFailure(HttpResponse response) {
                trItems.clear();
                trAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(RequestError info) {
				
			}
			
		});
	    // Key 30 is the entry that loadFromCache reads back for the tr grid.
	    trHttp.setCacheKey(30);
	    trHttp.execute();

        // Stops the spinner right after queuing the requests, without waiting for any response.
        if(refreshLayout != null){
            refreshLayout.setRefreshing(false);
        }


	}

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. Any message it receives triggers a refresh.
     */
    private Handler refreshHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Stops the pull spinner, then starts a new batch. requestAllData itself returns early
            // while the previous rank request is still running.
            refreshLayout.setRefreshing(false);
            requestAllData();
        }
    };
    /**
     * Maps each title to a section heading by its numeric posid. For example, posid "20" equals
     * TYPE_NEW and sets nwTitle, and posid 2 matches a branch that does nothing. A null or
     * non-numeric posid makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public void setTitleTexts(List<NovelRecommendTitleInfo> titlesCached) {
        if (titlesCached != null && titlesCached.size() != 0){
            for (NovelRecommendTitleInfo item : titlesCached) {
                if (Integer.parseInt(item.getPosid()) == TYPE_HOT) {
                    edTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_NEW) {
                    nwTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_FREE) {
                    nuTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_FINISHED) {
                    hgTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_MONTHLY) {
                    ynTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_WEEKLY) {
                    trTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == TYPE_UPDATE) {
                    hzTitle.setText(item.getName());
                } else if (Integer.parseInt(item.getPosid()) == 2) {
                }
            }
        }
    }
    /**
     * Fills the single update header from the first novel: cover, title, description and a view
     * count formatted by AppUtils.formatCount with a fixed suffix. An empty or null list changes
     * nothing.
     */
    public void bindNewUpdate(List<NovelDetailInfo> nuCached) {
    	if (nuCached != null && nuCached.size() != 0) {
    		NovelDetailInfo info = nuCached.get(0);
            Uri imageURI = Uri.parse(info.getThumb());
            newUpdateImg.setImageURI(imageURI);
            novelTitle.setText(info.getTitle());
            newUpdateContent.setText(info.getDescription());
            novelHit.setText(AppUtils.formatCount(info.getViews()) + "人气");

            String show_label = info.getShow_label();
			try {
                // show_label is read as a JSON array of arrays, and the flag text is element 1 of
                // the first inner array. For example, [["a","b"]] sets the flag to "b". Malformed
                // JSON is caught, logged, and leaves the flag unchanged.
                JSONArray array = new JSONArray(show_label);
                if (array != null && array.length() != 0) {
                    JSONArray firstLabel = array.getJSONArray(0);
                    if (firstLabel != null && firstLabel.length() >= 2) {
                        String string = firstLabel.getString(1);
                        novelFlag.setText(string);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }


	/**
	 * Assigns each topic to an image slot by advertise type (3, 4, 6 and 7 to the four small
	 * images, 2 and 5 to the two wide ones) and records its position in the given list. Other
	 * types are skipped. When two topics share a type, the later one wins. For example, [type 2,
	 * type 3] sets hotTopicIndex to 0 and topic1Index to 1.
	 */
	protected void bindTopicImages(List<NovelTopicInfo> topics) {
		for(int i = 0; i < topics.size(); i++) {
			NovelTopicInfo info = topics.get(i);
            Uri imageURI = Uri.parse(info.getCover());
            switch (info.getAdvertise_type()) {
                case 3:
                    topic1Img.setImageURI(imageURI);
                    topic1Index = i;
                    break;
                case 4:
                    topic2Img.setImageURI(imageURI);
                    topic2Index = i;
                    break;
                case 6:
                    topic3Img.setImageURI(imageURI);
                    topic3Index = i;
                    break;
                case 7:
                    topic4Img.setImageURI(imageURI);
                    topic4Index = i;
                    break;
                case 2:
                    typeStr1.setText(info.getType_str());
                    topicTitle.setText(info.getTitle());
                    hotTopicImg.setImageURI(imageURI);
                    hotTopicIndex = i;
                    break;
                case 5:
                    typeStr2.setText(info.getType_str());
                    topic2Title.setText(info.getTitle());
                    hotTopic1Img.setImageURI(imageURI);
                    hotTopic1Index = i;
            }

		}
	}



	/**
	 * A null novel is ignored. Otherwise the detail screen receives the bookid as a string
	 * together with the whole record.
	 */
	public void openNovel(NovelDetailInfo info){
		if (info != null) {
			CartoonHelper.openNovelDetail(getActivity(), String.valueOf(info.getBookid()),info);
		}

	}
	/**
	 * Ignores an index outside topics. A topic of type 0 opens NovelTopicinfoActivity with its
	 * advertise type and title, and any other type opens AdvertiseWebActivity with getMan_id as
	 * the "url" extra.
	 */
	protected void openTopic(int index) {
		if (topics != null &&topics.size() != 0) {
			if (topics.size() > index) {
                NovelTopicInfo topic = topics.get(index);
				if (topic != null) {
                    if (topic.getType() == 0) {
						Intent intent = new Intent(getActivity(),NovelTopicinfoActivity.class);
						intent.putExtra("type", topic.getAdvertise_type());
						intent.putExtra("topic_title_name", topic.getTitle());
						AppUtils.startActivity(getActivity(), NovelTopicinfoActivity.class, intent);
                    } else {
						Intent it = new Intent(getActivity(), AdvertiseWebActivity.class);
                        it.putExtra("url", topic.getMan_id());
						AppUtils.startActivity(getActivity(), AdvertiseWebActivity.class, it);
					}
				}
			}
		}
	}
	@Override
	public void onClick(View v)
	{
       // One intent is built for every click. Only the "more" cases use it, each adding its own
       // "type" extra, or "urlType" for the free list, plus the section heading currently shown as
       // "title".
       Intent intent = new Intent(getActivity(),NovelRecommendActivity.class);
        switch (v.getId())
        {
            case R.id.topic1Img:
                openTopic(topic1Index);
                break;
            case R.id.topic2Img:
                openTopic(topic2Index);
                break;
            case R.id.hotTopicImg:
                openTopic(hotTopicIndex);
                break;
            case R.id.hotTopic1Img:
                openTopic(hotTopic1Index);
                break;
            case R.id.topic3Img:
                openTopic(topic3Index);
                break;
            case R.id.topic4Img:
                openTopic(topic4Index);
                break;
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.edMore:

                intent.putExtra("type", 19);
                intent.putExtra("title", edTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.hgMore:

                intent.putExtra("type", 24);
                intent.putExtra("title", hgTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.ynMore:

                intent.putExtra("type", 25);
                intent.putExtra("title", ynTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.trMore:

                intent.putExtra("type", 26);
                intent.putExtra("title", trTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.hzMore:

                intent.putExtra("type", 29);
                intent.putExtra("title", hzTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.topic7Img:
                // The three category images map to fixed positions 0 to 2 in hotCategories.
                openCategory(0);
                break;
            case R.id.topic8Img:
                openCategory(1);
                break;
            case R.id.topic9Img:
                openCategory(2);
                break;
            case R.id.nuMore:

                intent.putExtra("urlType", 1);
                intent.putExtra("title", nuTitle.getText());
                AppUtils.startActivity(getActivity(), NovelRecommendActivity.class, intent);
                break;
            case R.id.tv_tab_1:

                // The tab, rank-more and search cases call startActivity directly rather than
                // going through AppUtils.startActivity.
                Intent rankIntent = new Intent(getActivity(),NovelRankActivity.class);
                getActivity().startActivity(rankIntent);
                break;
            case R.id.tv_tab_2:

                Intent classifyIntent = new Intent(getActivity(),NovelClassifyActivity.class);
                getActivity().startActivity(classifyIntent);
                break;
            case R.id.rankmore:
				Intent itMore = new Intent(getActivity(),NovelWeekRankActivity.class);
                getActivity().startActivity(itMore);
                break;
            case R.id.iv_search:
                Intent itsearch = new Intent(getActivity(),NovelSearchContentActivity.class);
                getActivity().startActivity(itsearch);
                break;
            default:
                break;
        }
	}


	/**
	 * Launches a tag-mode search for the category at the given index, using its label id as the
	 * category and its label name as the keyword. It does nothing when hotCategories is null or
	 * too short.
	 */
	public void openCategory(int index){
		if (hotCategories != null && hotCategories.size() > index) {
			CategroyHotInfo item = hotCategories.get(index);
			NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
			params.category = item.getLabel_id();
			params.keyword = item.getLabelname();
			params.type = SearchBar.MODE_TAG;
			params.from = 0;
			NovelSearchResultActivity.launch(getActivity(), params, false);
		}
	}
	/**
	 * Reads a cached JsonBaseBean body. The outer JSON's "data" value is taken as a string, parsed
	 * again by Gson as the given JsonBaseBean type, and that bean's data is returned. An empty
	 * input gives null.
	 */
	public Object parseData(String raw, Type type) {
        Object result = null;
        if(StringUtils.isEmpty(raw)){
            return result;
        }
        try {
            // getString returns the text form of whatever sits under "data". A missing key throws
            // JSONException, which is caught so the method returns null. Only JSONException is
            // caught, so a Gson parse failure propagates.
            raw = new JSONObject(raw).getString("data");
            result = ((JsonBaseBean<?>)new Gson().fromJson(raw, type)).getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
	/**
	 * Reads a cached BaseBean body by parsing the whole string with Gson and returning its data.
	 * An empty input gives null.
	 */
	public Object parseBaseData(String raw, Type type) {
        Object result = null;
        if(StringUtils.isEmpty(raw)){
            return result;
        }
        // Unlike parseData, there is no try block here, so a Gson parse exception propagates to
        // loadFromCache.
        return ((BaseBean<?>)new Gson().fromJson(raw, type)).getData();
    }
}
