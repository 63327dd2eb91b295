/*
 * Shows books recommended after a novel is finished, for the book whose id, name, cover and
 * collected flag arrive as intent extras. onCreate reads those extras and wires the list and
 * buttons in initViews, then requests the recommended list and, if the id is nonzero, whether the
 * feeding panel should show. onResume rereads the collected flag from the local record, and
 * collect toggles the server-side collection, with collectPending blocking a second request until
 * updateCollectButton clears it. List taps, the comments button and the back button close
 * activities through ActivityStack before opening or leaving.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcRead.ChapterActivity;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.NovelAddCollect;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelOtherInfo;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

/**
 * 书籍完本推荐
 */
public class NovelFinishRecommendActivity extends BaseActivity {

    @Bind(R.id.lv_novel_finish_favor)
    ListView lvFavor;
    @Bind(R.id.tv_novel_finish_collect)
    TextView storebtn;
    @Bind(R.id.tv_cartoon_toushi)
    TextView tv_cartoon_toushi;
    @Bind(R.id.rl_toushi)
    RelativeLayout rl_toushi;

    protected NovelDetailAdapter adapter;
    /**
     * Shared with the adapter: loadRecommendList refills this same list in place and notifies the
     * adapter, so the field must keep pointing at the list the adapter was given.
     */
    private List<NovelDetailInfo> novelList;
    private int bookId;
    private String bookName;
    private String thumbUrl;
    /**
     * Whether the book is in the user's collection; taken from the intent, recomputed in onResume,
     * and afterwards changed through updateCollectButton.
     */
    private boolean collected;
    private int userId;
    private AppContext appContext;
    /**
     * True while an add or remove request is in flight; set in collect and cleared only by
     * updateCollectButton.
     */
    private boolean collectPending;
    private TextView homeButton;
    /**
     * Created on first use by loadToushiState and cancelled, stopped and released in onDestroy.
     */
    RequestQueue networkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setPageName("NovelFinishRecommendActivity");
        setContentView(R.layout.activity_novel_finish_recommend);
        ButterKnife.bind(this);
        initViews();
        //网络请求书籍推荐数据
        loadRecommendList();
        // 0 is the default when the bookid extra is missing, and then no feeding-state request is
        // sent.
        if (bookId != 0) {
            // 加载投食
            loadToushiState(this);
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        // Read here as an int, while the detail pages opened from this screen receive their book
        // id as a string extra.
        bookId = intent.getIntExtra("bookid", 0);
        bookName = intent.getStringExtra("name");
        thumbUrl = intent.getStringExtra("thumb");
        collected = intent.getBooleanExtra("collected", false);
        appContext = AppUtils.getAppContext(this);
        ((TextView)this.findViewById(R.id.title_txt)).setText("书籍推荐");
        homeButton = (TextView)this.findViewById(R.id.tv_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        novelList = new ArrayList<>();
        adapter = new NovelDetailAdapter(this, novelList);
        lvFavor.setAdapter(adapter);
        lvFavor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //activity的管理工具
                ActivityStack stack = ActivityStack.getInstance();
                // Closes the reader, chapter list, this page and any detail page before opening
                // the tapped book's detail page; position i indexes novelList, the same list the
                // adapter shows.
                stack.finishActivity(ReadActivity.class);//关闭
                stack.finishActivity(ChapterActivity.class);
                stack.finishActivity(NovelFinishRecommendActivity.class);
                stack.finishActivity(NovelNewDetailActivity.class);
                //启动NovelNewDetailActivity
                Intent intent = new Intent(mThis, NovelNewDetailActivity.class);
                intent.putExtra("bookid", "" + novelList.get(i).getBookid());
                AppUtils.startActivity(mThis, NovelNewDetailActivity.class, intent);
            }
        });
        //投食
        tv_cartoon_toushi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否登陆
                if (appContext.isUserLogged()) {
                    Intent intent = new Intent(NovelFinishRecommendActivity.this, NewPropsRewardActivity.class);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("booktype", 1);
                    AppUtils.startActivity(NovelFinishRecommendActivity.this, NewPropsRewardActivity.class, intent);
                    NovelFinishRecommendActivity.this.overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
                } else {
                    Intent intent = new Intent(NovelFinishRecommendActivity.this, LoginUI.class);
                    AppUtils.startActivity(NovelFinishRecommendActivity.this, NewPropsRewardActivity.class, intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        userId = appContext.getUserId();
        // 查询是否收藏过此书
        collected = appContext.getApiClient().findCollect(bookId, userId) != null;
        updateCollectButton(collected);

    }

    /**
     * 加载投食状态
     */
    private void loadToushiState(Context context) {
        if (networkTask == null) {
            networkTask = new RequestQueue(context);
        }

        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        int ui = 0;
        int ui_id = 0;
        requestParams.put("userid", appContext.getUserId());
        requestParams.put("bookid", bookId);
        requestParams.put("ui", ui);
        requestParams.put("ui_id", ui_id);
        RequestBuilder builder = new RequestBuilder(context);
        builder.setPost(false);
        builder.setUrl(ApiEndpoints.bookGiveUrl);
        builder.setParams(requestParams);
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onStart(RequestError error) {

            }

            @Override
            public void onFinish(boolean success, RequestError error) {

            }

            @Override
            public void onError(HttpResponse response, RequestError error) {


            }

            @Override
            public void onSuccess(Object result, RequestError error) {

            }

            @Override
            protected HttpResponse parseResponse(String body, HttpResponse response)
                    throws Exception {
                System.out.println("ss---" + body);
                // The body is read as JSON whose data field holds an object with get_coin; for
                // example data {"get_coin":"1"} shows the feeding panel and any other number hides
                // it. A missing key or a non-numeric value makes getString or parseInt throw out
                // of this method. Returning null leaves onSuccess nothing to use, so all the work
                // happens here.
                JSONObject json = new JSONObject(body);
                String data = json.getString("data");
                if (data != null) {
                    JSONObject obj = new JSONObject(data);
                    String get_coin = obj.getString("get_coin");
                    if (get_coin != null) {
                        if (Integer.parseInt(get_coin) == 1) {
                            rl_toushi.setVisibility(View.VISIBLE);
                        } else {
                            rl_toushi.setVisibility(View.GONE);
                        }
                    }
                }
                return null;
            }

            @Override
            public void onFailure(HttpResponse response, RequestError error) {

            }
        };
        // add queues the request and start runs the queue; later calls reuse the same queue.
        networkTask.add(builder, callback);
        networkTask.start();
    }


    /**
     * 网络请求书籍推荐数据
     */
    private void loadRecommendList() {
        // The user id is read fresh here rather than from the field, because onCreate calls this
        // before onResume has set the field.
        int userId = AppUtils.getAppContext(this).getUserId();
        HttpRequest2 request = new HttpRequest2(this, NovelOtherInfo.class,
                new HttpRequest2.SuccessCallback() {

                    @Override
                    public void onSuccess(Object obj) {
                        if (obj != null) {
                            NovelOtherInfo recommendList = (NovelOtherInfo) obj;
                            // An empty or missing data list leaves the current entries on screen,
                            // so a refresh that returns nothing keeps the old list.
                            if (recommendList.data == null || recommendList.data.size() == 0) {

                            } else {
                                novelList.clear();
                                novelList.addAll(recommendList.data);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        request.setUrl(ApiEndpoints.sameBooksUrl);
        request.addParam("bid", bookId);
        request.addParam("userid", userId);
        request.execute();
    }

    /**
     * 收藏按钮
     */
    @OnClick(R.id.tv_novel_finish_collect)
    void collect() {
        if (!appContext.isUserLogged()) {
            AppUtils.openActivity(mThis, LoginUI.class);
        } else {
            // firstLoad is set before the pending and network checks, so every tap by a logged-in
            // user sets it, even one that sends no request.
            CollectManager2.firstLoad = true;
            if (collectPending) {
                return;
            }
            // A true result stops here before collectPending is set, so the next tap can try
            // again.
            if (appContext.checkNetworkAndTip()) {
                return;
            }
            collectPending = true;
            final int userId = appContext.getUserId();
            if (!collected) {
                HttpRequest2 request = new HttpRequest2(this, NovelAddCollect.class, new HttpRequest2.SuccessCallback() {
                    @Override
                    public void onSuccess(Object resultData) {
                        if (resultData != null) {
                            // On success the button flips first, then a local record is saved and
                            // any cached chapter list for the book, for example CACHE_CHAPTER_DIR
                            // + "42" for id 42, is moved to COLLECT_CHAPTER_DIR + "42".
                            updateCollectButton(true);
                            // 保存收藏记录
                            appContext.getApiClient().addCollect(bookId, userId, bookName, thumbUrl);
                            // 缓存的章节列表文件移动到收藏目录
                            if (FileUtils.fileExists(AppConstants.CACHE_CHAPTER_DIR, String.valueOf(bookId))) {
                                FileUtils.moveFile(AppConstants.CACHE_CHAPTER_DIR + bookId, AppConstants.COLLECT_CHAPTER_DIR + bookId);
                            }
                        }
                    }
                });
                request.setErrorCallback(new HttpRequest2.ErrorCallback() {

                    @Override
                    public void onError(HttpResponse resp) {
                        // On failure the button is redrawn with the unchanged state, which also
                        // clears collectPending.
                        updateCollectButton(collected);
                    }
                });
                request.setShowProgress(true);
                request.addParam("bid", bookId);
                request.addParam("userid", userId);
                request.setUrl(ApiEndpoints.addCollectUrl);

                request.execute();
            } else {
                HttpRequest2 request = new HttpRequest2(this, NovelDeleteCollect.class, new HttpRequest2.SuccessCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        if (result != null) {
                            // Removal mirrors adding: the button, then the local record, then the
                            // collected chapter list file if it exists.
                            updateCollectButton(false);
                            // 删除收藏记录
                            appContext.getApiClient().deleteCollect(bookId, userId);
                            // 删除收藏的章节列表文件
                            File collectMapFile = new File(AppConstants.COLLECT_CHAPTER_DIR + bookId);
                            if (collectMapFile.exists()) {
                                FileUtils.deleteFile(collectMapFile);
                            }
                        }
                    }
                });
                request.setErrorCallback(new HttpRequest2.ErrorCallback() {

                    @Override
                    public void onError(HttpResponse resp) {
                        updateCollectButton(collected);
                    }
                });
                // Removal sends the id as a JSON array string, so book 42 goes out as "[42]",
                // while adding sends the bare 42.
                JSONArray ja = new JSONArray();
                ja.put(bookId);
                String bids = ja.toString();
                request.setShowProgress(true);
                request.addParam("bid", bids);
                request.addParam("userid", userId);
                request.setUrl(ApiEndpoints.delCollectUrl);
                request.execute();
            }
        }
    }

    /**
     * Copies the add-collection result fields into a NovelBookCollect for this book and appends it
     * to the shared list in CollectManager2.
     */
    private void saveCollectLocally(NovelAddCollect resultData) {
        NovelBookCollect collect = new NovelBookCollect();
        collect.setBid(bookId);
        collect.setAdddate(resultData.adddate);
        collect.setHit_time(resultData.hit_time);
        collect.setCoid(resultData.coid);
        collect.setBpush(resultData.push);
        CollectManager2.collects.add(collect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkTask != null) {
            networkTask.cancelAll();
            networkTask.stop();
            networkTask = null;
        }
    }

    /**
     * 设置收藏按钮状态
     */
    protected void updateCollectButton(boolean collected) {
        // Setting the field first makes the next tap of collect choose the right request; clearing
        // collectPending last reopens the button after either a success or an error.
        this.collected = collected;
        if (collected) {
            storebtn.setText(getResources().getString(R.string.del_collect));
        } else {
            storebtn.setText(getResources().getString(R.string.add_collect_2));
        }
        collectPending = false;
    }

    @OnClick(R.id.tv_novel_finish_go_comments)
    void goComments() {
        //这里有可能会进其他activity,所有要将这些Activity关闭
        ActivityStack stack = ActivityStack.getInstance();
        stack.finishActivity(ReadActivity.class);//关闭
        stack.finishActivity(ChapterActivity.class);
        stack.finishActivity(NovelFinishRecommendActivity.class);
        // The detail page gets this book's id as a string; unlike a list tap, an open detail page
        // is not closed first.
        Intent intent = new Intent(this, NovelNewDetailActivity.class);
        intent.putExtra("bookid", "" + bookId);
        startActivity(intent);
    }

    @OnClick(R.id.iv_novel_finish_refresh)
    void onRefresh(){
        // Reloads into the same list; the adapter is notified only if the server returns entries.
        loadRecommendList();
    }

    /**
     * 回到主页
     */
    private void goHome() {
        startActivity(new Intent(NovelFinishRecommendActivity.this, MainActivity.class));
    }
    @OnClick(R.id.back_layout)
    void onBack(){
        ActivityStack.getInstance().finishActivity(NovelFinishRecommendActivity.class);
    }
}
