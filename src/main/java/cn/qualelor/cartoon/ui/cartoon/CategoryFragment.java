/*
 * Shows a grid of comic categories and opens a tag search when a cell is tapped. onCreateView
 * binds the views, and onActivityCreated builds the adapter and listeners. The first loadData call
 * fills the grid from the local cache, parsed on the main thread after a short delay, and then
 * from the network through CollectDataManager. The field items is the one list the adapter reads,
 * so both loaders clear and refill it before notifying the adapter. selectedPosition is shared by
 * the gesture detector, the touch listener and clearSelection so the pressed-cell highlight
 * follows the finger. setupCategoryList must run before either loader, because both dereference
 * the adapter.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchCategoryAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.BaseResourceMapper;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.collect.CollectDataManager;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends LazyFragment  {
	private GridView gridView;
	/**
	 * Created in setupCategoryList; it clears a clicked cell's highlight 200 ms after the click.
	 */
	private Handler handler;
	private GestureDetector gestureDetector;
	private AppContext appContext;
	private View categoryLayout = null;
	private View noNetLayout = null;

	private SearchCategoryAdapter adapter = null;
	private List<BaseResourceMapper> items = new ArrayList<BaseResourceMapper>();

	/**
	 * Lets ensureLoaded run the cache-then-network load only on the first loadData call.
	 */
	protected boolean isFirstLoad = true;
	/**
	 * Adapter position of the cell highlighted by a press, or -1 (GridView.INVALID_POSITION) when
	 * no cell is pressed.
	 */
	private int selectedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentCategory");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentcategory, container,
				false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {

		appContext = AppUtils.getAppContext(getActivity());

		categoryLayout = view.findViewById(R.id.categorylayout);
		gridView = (GridView) view.findViewById(R.id.categoryGridView);
		
		noNetLayout = view.findViewById(R.id.no_net_layout);
		noNetLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Retries only when connected; tapping the panel while offline leaves it shown.
				if (AppUtils.getAppContext(getActivity()).isNetworkConnected()) {
					setNoNetVisible(false);
					loadCategories();
				}

			}
		});
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setupCategoryList();
	}

	public void loadCategories() {

		// When offline with categories already shown, the grid stays as it is; the no-network
		// panel replaces it only when there is nothing to show.
		if (!AppUtils.getAppContext(getActivity()).isNetworkConnected()) {
			if (items.isEmpty())
				setNoNetVisible(true);
		} else
			CollectDataManager.getInstance().loadData(getActivity(), 0,0, new CollectDataManager.DataCallback() {

				@Override
				public void onDataLoaded(List<BaseResourceMapper> categories,String hostUrl) {
					// The list is refilled in place because it is the instance handed to
					// SearchCategoryAdapter.
					items.clear();
					items.addAll(categories);
					adapter.setImageBaseUrl(hostUrl);
					adapter.notifyDataSetChanged();
				}
			});
	}

	/**
	 * 设置分类列表的适配器、点击统计与按压高亮效果
	 */

	protected void setupCategoryList() {
		// The adapter is created only once, so a repeat call keeps the same adapter and the items
		// list it was given.
		if (adapter == null) {
			adapter = new SearchCategoryAdapter(getActivity(), items);
			gridView.setAdapter(adapter);
		}

		// One map is reused by every click, and the put below overwrites its single key, so each
		// event carries only the latest cell; for example, the first cell sends "漫画分类_模块_1_"
		// followed by its label name.
		final HashMap<String,String> params = new HashMap<String,String>();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final BaseResourceMapper item = (BaseResourceMapper) adapter.getItem(position);

				SearchResult.SearchParams searchParams = new SearchResult.SearchParams();
				
				//分类总PV
				MobclickAgent.onEvent(getContext(), "event_cartoon_class_total");
		        EventTracker.onEvent(getContext(),"event_cartoon_class_total",0,null);
				
				//分类PV 
		        params.put("漫画分类_模块", "漫画分类_模块_"+(position+1)+"_"+item.getLabelName());
				MobclickAgent.onEvent(getContext(), "event_cartoon_class_pv", params);
				EventTracker.onEvent(getContext(), "event_cartoon_class_pv", 104, params);
		        
		        //分类UV
		        Long cur = System.currentTimeMillis();
		        // The per-cell UV event fires at most once a day for each position: the visit time
		        // is saved and the event sent only when shouldRecordVisit finds no earlier visit,
		        // or one on another day.
		        if(shouldRecordVisit(position, 104, "default", cur ))
		        {
		        	appContext.getApiClient().saveVisitTime(position,cur ,104, "default");//保存最新使用情况
		        	
		        	MobclickAgent.onEvent(getContext(), "event_cartoon_class_uv", params);
		        	EventTracker.onEvent(getContext(), "event_cartoon_class_uv", 104, params);
		        }

				// The cell is highlighted right away, and the delayed message below makes the
				// handler undo it 200 ms later.
				highlightItem((ViewGroup) view, true);

				Message m = new Message();
				m.obj = view;
				handler.sendMessageDelayed(m, 200);

				searchParams.category = item.getLabelId();
				searchParams.keyword = item.getLabelName();
				// openSearch copies only keyword, clicked, label and category into the intent.
				searchParams.type = SearchBar.MODE_TAG;
				searchParams.from = 0;
			
				openSearch(getActivity(), searchParams, false);

			}
		});

		handler = new Handler() {

			public void handleMessage(Message message) {

				super.handleMessage(message);

				ViewGroup view = (ViewGroup) message.obj;
				highlightItem(view, false);
			}
		};

		// Every callback returns false and only onShowPress acts, highlighting the cell under the
		// finger once the press has been held briefly without moving.
		gestureDetector = new GestureDetector(getActivity(),
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
						int x = (int) e.getX();
						int y = (int) e.getY();

						selectedPosition = gridView.pointToPosition(x, y);

						if (selectedPosition != GridView.INVALID_POSITION) {
							// getChildAt takes an index among the visible children, so the adapter
							// position is offset by the first visible one: with first visible 6
							// and selected 8, child 2 is used.
							ViewGroup view = (ViewGroup) gridView
									.getChildAt(selectedPosition
											- gridView.getFirstVisiblePosition());
							highlightItem(view, true);
						}

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});

		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On release the press highlight is cleared and false is returned, so the grid
				// still handles the tap; every other event goes to the gesture detector.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (selectedPosition != GridView.INVALID_POSITION) {
						ViewGroup selectedView = (ViewGroup) gridView
								.getChildAt(selectedPosition
										- gridView.getFirstVisiblePosition());
						highlightItem(selectedView, false);

						selectedPosition = GridView.INVALID_POSITION;
					}
					return false;
				} else
					return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	//划分访问是否为uv
	private boolean shouldRecordVisit(int type,int cal_type,String token,Long cur )
	{
		// A stored time of 0 means this position has never been recorded, so the visit counts;
		// otherwise it counts only if the last visit fell on a different day from cur.
		Long last = appContext.getApiClient().getLastVisitTime(type,cal_type,token);
		if(last==0)//首次使用
			return true;
		else
			if(!StringUtils.isSameDay(last, cur))//不同天
				return true;
		return false;
	}

	private void openSearch(FragmentActivity fragmentActivity,
			SearchResult.SearchParams searchParams, boolean isFullSearch) {

		Intent intent = new Intent(fragmentActivity, CategorySearchActivity.class);
		intent.putExtra("text", searchParams.keyword);
		intent.putExtra("click", searchParams.clicked);
		intent.putExtra("label", searchParams.label);
		intent.putExtra("category", searchParams.category);
		AppUtils.startActivity(fragmentActivity, CategorySearchActivity.class, intent,isFullSearch);
	}

	/**
	 * Relies on the cell layout: child 1 gets the background and child 2 must be a TextView. A
	 * null cell or a missing child is ignored.
	 */
	private void highlightItem(ViewGroup item, boolean highlighted) {
		if (item == null)
			return;

		View contentView = item.getChildAt(1);
		View labelView = item.getChildAt(2);

		if (contentView == null || labelView == null)
			return;

		if (highlighted) {
			contentView.setBackgroundColor(getResources().getColor(
					R.color.category_item_select_bg));
			((TextView) labelView).setTextColor(Color.BLACK);

		} else {
			contentView
					.setBackgroundResource(R.drawable.shape_category_shadow);
			((TextView) labelView).setTextColor(getResources().getColor(
					R.color.category_item_text));
		}
	}

	/**
	 * 清除选中状态
	 */
	public void clearSelection() {
		// Uses the same child-index mapping as the touch handling, and does nothing when no cell
		// is pressed.
		if (selectedPosition != -1) {
			ViewGroup item = (ViewGroup) gridView.getChildAt(selectedPosition
					- gridView.getFirstVisiblePosition());
			highlightItem(item, false);
			selectedPosition = -1;
		}
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Delegates to ensureLoaded, so calls after the first do nothing.
	 */
	@Override
	public void loadData() {
		ensureLoaded();

	}

	@Override
	public View createContentView() {
		return null;
	}

	/**
	 * 解析分类数据 JSON，并刷新列表
	 * 
	 * @param content
	 */
	private void parseCategories(String content) {

		// Expects {"data":{"src_host":…, "data":[{"label_id","labelname","pic_url"}…]}}. A missing
		// field becomes 0 or "", and a missing outer or inner "data" leaves the grid untouched.
		try {
			JSONObject o = new JSONObject(content);
			if (o.has("data")) {

				o = o.getJSONObject("data");

				String hosturl = "";
				if (o.has("src_host"))
					hosturl = o.getString("src_host");

				if (o.has("data")) {

					JSONArray items = o.getJSONArray("data");
					int count = items.length();

					// Entries are collected apart from the field, so a JSONException partway
					// through leaves the shown list unchanged.
					List<BaseResourceMapper> temp = new ArrayList<BaseResourceMapper>();

					for (int i = 0; i < count; i++) {
						JSONObject oi = items.getJSONObject(i);
						BaseResourceMapper category = new BaseResourceMapper();
						int id = 0;
						String label = "";
						String picUrl = "";

						if (oi.has("label_id"))
							id = oi.getInt("label_id");

						if (oi.has("labelname"))
							label = oi.getString("labelname");

						if (oi.has("pic_url"))
							picUrl = oi.getString("pic_url");

						category.setLabelId(id);
						category.setLabelName(label);
						category.setPicUrl(picUrl);
						temp.add(category);
					}

					// The this. prefix is needed because the local JSONArray named items shadows
					// the field.
					this.items.clear();
					this.items.addAll(temp);
					adapter.setImageBaseUrl(hosturl);
					adapter.notifyDataSetChanged();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取本地缓存的分类数据，若存在则稍后在主线程中解析显示。
	 * 
	 * @return 是否存在本地缓存
	 */
	public boolean fetchCategoriesAsync() {
		// The handler is created on the calling thread, so parseCategories runs there and may
		// touch the adapter; the worker thread only sleeps 50 ms and posts the cached text with
		// what = 1.
		final Handler saveHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					String content = msg.obj.toString();
					parseCategories(content);
					break;
				}
			}
		};
		boolean hasLocalData=false;
		// An empty cache makes the method return false and post nothing.
		final String content = ApiCache.getCache(AppUtils.getAppContext(getActivity()).getApiClient(),8);
		if(content.isEmpty())
			hasLocalData=false;
		else
		{
			hasLocalData=true;
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = content;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					saveHandler.sendMessage(msg);
				}
			}.start();
		}
		return hasLocalData;
	}

	private void ensureLoaded() {

		if (isFirstLoad) {

			// Cached categories are shown first, and the network request is still made, refilling
			// items again when it answers.
			boolean hasLocalData = fetchCategoriesAsync();

			if (hasLocalData)
				setNoNetVisible(false);

			loadCategories();

			isFirstLoad = false;
		}
	}

	/**
	 * Keeps the grid and the no-network panel mutually exclusive, touching only the views whose
	 * visibility must change.
	 */
	protected void setNoNetVisible(boolean visible) {

		if (visible) {
			if (categoryLayout.getVisibility() == View.VISIBLE)
				categoryLayout.setVisibility(View.GONE);

			if (noNetLayout.getVisibility() == View.GONE)
				noNetLayout.setVisibility(View.VISIBLE);
		} else {
			if (categoryLayout.getVisibility() == View.GONE)
				categoryLayout.setVisibility(View.VISIBLE);

			if (noNetLayout.getVisibility() == View.VISIBLE)
				noNetLayout.setVisibility(View.GONE);
		}
	}
}
