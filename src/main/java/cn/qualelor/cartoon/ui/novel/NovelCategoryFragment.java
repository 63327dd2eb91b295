/*
 * Shows a grid of novel categories and opens a tag search when one is tapped. Two sources fill the
 * same categories list: a cached response under key 34, parsed on the main thread after a short
 * background delay, and a network request whose raw reply is saved back under that key.
 * refreshCategories chooses between them, and showNoNet swaps the grid for a retry view when there
 * is nothing to show and no connection. A press highlights the cell under the finger until
 * release, and a tap highlights the cell and clears it 200 ms later through a handler.
 */
package cn.qualelor.cartoon.ui.novel;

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
import cn.qualelor.cartoon.adapter.SearchNovelCategoryAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CategoryObj;
import cn.qualelor.cartoon.qcbean.Categroyinfo;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util.SearchBar;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelCategoryFragment extends LazyFragment {

    /**
     * Used as the page name and sent as the "ui" request parameter.
     */
    private String pageTag = "FragmentNovlCategory";
    private GridView categoryGrid;
    private View categoryLayout = null;
    private View noNetLayout = null;
    private SearchNovelCategoryAdapter categoryAdapter = null;
    private List<Categroyinfo> categories = new ArrayList<Categroyinfo>();
    private GestureDetector gestureDetector;
    private Handler handler;
    /**
     * Adapter position of the cell that is highlighted by the current press, or -1 when none is.
     * onShowPress sets it and ACTION_UP resets it.
     */
    private int pressedPosition = -1;
    private RequestQueue httpClient;
    AppContext appContext;

    public NovelCategoryFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(pageTag);
        this.appContext = (AppContext) getActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_category, container, false);
        this.bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        // layout
        this.categoryLayout = view.findViewById(R.id.categorylayout);
        this.categoryGrid = (GridView) view.findViewById(R.id.categoryGridView);
        noNetLayout = view.findViewById(R.id.no_net_layout);
        // Tapping the retry view acts only when a connection exists; otherwise it stays on screen.
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appContext.isNetworkConnected()) {
                    showNoNet(false);
                    loadCategories();
                }
            }
        });

        // The request queue has to exist before loadData runs, because loadData can reach
        // loadCategories, which uses it.
        this.httpClient = new RequestQueue(getActivity());
        // initGridView runs before loadData so that categoryAdapter exists when a cached or
        // network result calls setImageBaseUrl and notifyDataSetChanged.
        this.initGridView();
        this.loadData();
    }

    @Override
    public void loadData() {
        this.refreshCategories();
    }

    @Override
    public View createContentView() {
        // Returns null because the view is inflated in onCreateView instead.
        return null;
    }

    public void loadCategories() {
        // When offline, the retry view appears only if the list is still empty; categories already
        // shown stay on screen.
        if (!appContext.isNetworkConnected()) {
            if (this.categories.isEmpty()) {
                this.showNoNet(true);
            }
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ui", pageTag);
            params.put("ui_id", 0);
            params.put("userid", AppUtils.getAppContext(getActivity()).getUserId());
            params.put("type", 0);
            HttpRequest3 request = new HttpRequest3(this.httpClient,
                    getActivity(),
                    ApiEndpoints.tagListAltUrl,
                    1,
                    params,
                    new TypeToken<BaseBean<CategoryObj>>() {
                    }.getType(),
                    false,
                    new HttpRequest3.ApiCallback() {
                        public void onSuccess(Object result,
                                              String rawResult,
                                              int start,
                                              int end, int code) {
                            // The raw JSON is saved under key 34, the same key
                            // loadCachedCategories reads, so a later start can show these
                            // categories before the network answers.
                            NovelCategoryFragment.this.saveCache(34, rawResult);
                            CategoryObj categoryObj = (CategoryObj) result;
                            List<Categroyinfo> data = categoryObj.getData();
                            // srcHost is taken from every response, but the list and adapter
                            // change only when data is non-empty, so an empty reply keeps the
                            // previous categories.
                            srcHost=categoryObj.getSrc_host();
                            if (data != null && data.size() != 0) {
                                categories.clear();
                                categories.addAll(data);
                                categoryAdapter.setImageBaseUrl(srcHost);
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }

                        // Both error callbacks are empty, so the list and the visible layout stay
                        // as they were.
                        public void onHttpError(HttpResponse response) {}

                        public void onRequestError(RequestError error) {}
                    });
            request.setMethod(1);
            request.execute();
        }

    }

    protected void saveCache(int key, String result) {
        AppContext appContext = AppUtils.getAppContext(getActivity());
        ApiCache.save(appContext.getApiClient(), key, result);
    }

    /**
     * Base address for category images, handed to the adapter. It is empty until a cached or
     * network response provides one.
     */
    String srcHost = "";
    protected void initGridView() {
        // An existing adapter is reused, so the grid keeps showing the same shared categories
        // list.
        if (this.categoryAdapter == null) {
            this.categoryAdapter = new SearchNovelCategoryAdapter(getActivity(), categories, srcHost);
        }
        this.categoryGrid.setAdapter(this.categoryAdapter);
        this.categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NovelCategoryFragment.this.setItemHighlight((ViewGroup) view, true);
                // The highlight set here is cleared by the handler 200 ms later, so a quick tap
                // also shows feedback.
                Message msg = new Message();
                msg.obj = view;
                // handler is assigned further down in this method, and clicks can only arrive
                // after initGridView has returned, so it is set by then.
                handler.sendMessageDelayed(msg, 200L);
                Categroyinfo category = (Categroyinfo) NovelCategoryFragment.this.categoryAdapter.getItem(position);
                NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
                params.category = category.getLabel_id();
                params.keyword = category.getLabelname();
                params.type = SearchBar.MODE_TAG;
                params.from = 0;
                NovelCategoryFragment.this.openSearch(NovelCategoryFragment.this.getActivity(), params, false);
            }
        });
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ViewGroup view = (ViewGroup) msg.obj;
                NovelCategoryFragment.this.setItemHighlight(view, false);
            }
        };
        this.gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            public void onShowPress(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                // pointToPosition gives the adapter position under the point, or -1 when the press
                // falls between cells.
                NovelCategoryFragment.this.pressedPosition = NovelCategoryFragment.this.categoryGrid.pointToPosition(x, y);
                if (NovelCategoryFragment.this.pressedPosition != -1) {
                    // getChildAt counts only the visible children, so the first visible position
                    // is subtracted. For example, position 14 with first visible 12 is child 2.
                    ViewGroup view = (ViewGroup) NovelCategoryFragment.this.categoryGrid.getChildAt(NovelCategoryFragment.this.pressedPosition - NovelCategoryFragment.this.categoryGrid.getFirstVisiblePosition());
                    NovelCategoryFragment.this.setItemHighlight(view, true);
                }

            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            public boolean onDown(MotionEvent e) {
                // Every callback here returns false, so the touch listener returns false and the
                // grid keeps its own scrolling and click handling.
                return false;
            }
        });
        this.categoryGrid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                
                // ACTION_UP removes the press highlight. It returns false so the grid still
                // performs the item click.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (NovelCategoryFragment.this.pressedPosition != -1) {
                        ViewGroup view = (ViewGroup) NovelCategoryFragment.this.categoryGrid.getChildAt(NovelCategoryFragment.this.pressedPosition - NovelCategoryFragment.this.categoryGrid.getFirstVisiblePosition());
                        NovelCategoryFragment.this.setItemHighlight(view, false);
                        NovelCategoryFragment.this.pressedPosition = -1;
                    }
                } else {
                    // Events other than ACTION_UP go to the gesture detector, which can fire
                    // onShowPress for a held press.
                    result = NovelCategoryFragment.this.gestureDetector.onTouchEvent(event);
                }

                return result;
            }
        });
    }

    private void openSearch(FragmentActivity activity, NovelSearchResultActivity.SearchParams params, boolean onHomePage) {
        // Only keyword, clicked, label and category are put in the intent. The screen is started
        // through AppUtils.startLoggedActivity.
        Intent intent = new Intent(activity, NovelCategorySearchActivity.class);
        intent.putExtra("text", params.keyword);
        intent.putExtra("click", params.clicked);
        intent.putExtra("label", params.label);
        intent.putExtra("category", params.category);
        AppUtils.startLoggedActivity(activity, NovelCategorySearchActivity.class, intent, onHomePage);
    }

    private void setItemHighlight(ViewGroup view, boolean highlight) {
        if (view != null) {
            // The cell layout is expected to hold the shadow view at child 1 and a TextView at
            // child 2. If either is missing, nothing changes.
            View shadow = view.getChildAt(1);
            View text = view.getChildAt(2);
            if (shadow != null && text != null) {
                if (highlight) {
                    // Highlighted cells get the select background and black text, and released
                    // cells go back to the shadow drawable and the normal text color.
                    shadow.setBackgroundColor(this.getResources().getColor(R.color.category_item_select_bg));
                    ((TextView) text).setTextColor(Color.BLACK);
                } else {
                    shadow.setBackgroundResource(R.drawable.shape_category_shadow);
                    ((TextView) text).setTextColor(this.getResources().getColor(R.color.category_item_text));
                }

            }
        }
    }

    private void parseCategories(String data) {
        // A null or empty string is skipped. Otherwise it is parsed with the same
        // BaseBean<CategoryObj> type as the network reply.
        if (!StringUtils.isEmpty(data)) {
            Gson gson = new Gson();
            BaseBean<CategoryObj> baseBean = gson.fromJson(data, new TypeToken<BaseBean<CategoryObj>>() {
            }.getType());
            CategoryObj resultObj = baseBean.getData();
            if (resultObj != null) {
                List<Categroyinfo> list = resultObj.getData();
                // As on the network path, srcHost is updated even when the list is empty, and the
                // grid changes only for a non-empty list.
                srcHost = resultObj.getSrc_host();
                if (list != null && list.size() != 0) {
                    this.categories.clear();
                    this.categories.addAll(list);
                    this.categoryAdapter.setImageBaseUrl(srcHost);
                    this.categoryAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    public boolean loadCachedCategories() {
        // The handler is created on the calling thread, the main thread here, so parseCategories
        // and the adapter updates run there and not on the worker thread.
        final Handler cacheHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    String cache = msg.obj.toString();
                    NovelCategoryFragment.this.parseCategories(cache);
                }
            }
        };
        boolean result = false;
        final AppContext appContext = AppUtils.getAppContext(getActivity());
        final String cache = ApiCache.load(appContext.getApiClient(), 34);
        // Any non-empty string counts as a cache hit. A true result means a parse has been
        // scheduled, not that categories were found.
        if (!cache.isEmpty()) {
            Thread thread = new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = cache;

                    try {
                        // The message is posted after a 50 ms delay. If the sleep is interrupted,
                        // the trace is printed and the message is still sent.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    cacheHandler.sendMessage(msg);
                }
            };
            thread.start();
            result = true;
        }

        return result;
    }

    private void refreshCategories() {
        // A hit means cached categories are on their way, so the retry view is hidden at once.
        boolean hasCache = this.loadCachedCategories();
        if (hasCache) {
            this.showNoNet(false);
        }

        // The network is asked when there is no cache, which shows the retry view if offline, or
        // when online, which refreshes cache and list. Offline with a cache, only the cache is
        // used.
        if (!hasCache || appContext.isNetworkConnected()) {
            this.loadCategories();
        }
    }

    protected void showNoNet(boolean show) {
        if (show) {
            // Each view changes only when it is in the opposite state, so repeated calls with the
            // same flag change nothing.
            if (this.categoryLayout.getVisibility() == View.VISIBLE) {
                this.categoryLayout.setVisibility(View.GONE);
            }

            if (this.noNetLayout.getVisibility() == View.GONE) {
                this.noNetLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.categoryLayout.getVisibility() == View.GONE) {
                this.categoryLayout.setVisibility(View.VISIBLE);
            }

            if (this.noNetLayout.getVisibility() == View.VISIBLE) {
                this.noNetLayout.setVisibility(View.GONE);
            }
        }

    }
}
