/*
 * Shows a vertical list of strip entries loaded page by page from the strip-list endpoint, and
 * lets a tap on an entry's cover unlock and open that chapter. The first load and pull-to-refresh
 * request from start 0 and replace the adapter data. Scrolling to rest on the last row requests
 * from the saved endPosition and appends. A cover tap asks the chapter endpoint: if it returns
 * images the reader opens at once; otherwise the returned pop data picks an unlock dialog, an
 * automatic pay-ident then confirm-buy request pair, or a recharge dialog. Later steps read
 * currentStrip, price, coin, discount and popData, which the chapter response sets.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.StripAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.qcbean.StripManInfo;
import cn.qualelor.cartoon.qcbean.StripManObj;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StripFragment extends LazyFragment {

    /**
     * Rebuilt with one entry before each dialog or purchase; confirmBuy turns its cids into the
     * JSON array sent as the cid parameter.
     */
    ArrayList<CartoonBookChapterInfo> chapters = new ArrayList<CartoonBookChapterInfo>();
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StripAdapter stripAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set on every scroll from the layout manager, because the scroll-state callback does not
     * supply a position.
     */
    private int lastVisiblePosition;
    /**
     * Paging cursor taken from the server's end value and sent as start for the next load-more;
     * only non-empty pages overwrite it, and it stays 0 until the first non-empty page.
     */
    private int endPosition;
    /**
     * True while a load-more request is in flight; set once a load-more page comes back empty.
     */
    private boolean loadingMore, noMorePages;
    AppContext appContext;
    PayReadDialog unlockDialog;
    BuyChapterDialog rechargeDialog;
    RequestQueue httpClient;
    /**
     * chapterCid is the chapter of the last cover tap, matched against the dialog's bought cid.
     * coin is the spendable balance, regular plus limited coin. price is the chapter price.
     */
    int chapterCid, price, coin;
    StripManInfo currentStrip;
    /**
     * Created once and cleared on reuse by confirmBuy.
     */
    ArrayList<Integer> cidList;
    PayDialogBean popData;
    /**
     * CDN prefix passed with the tapped entry; the reader's cover URL is this prefix followed by
     * the strip's thumb_rank.
     */
    String imageUrlPrefix;
    /**
     * Multiplier on price, used in the affordability check only while a discount sale is active.
     */
    double discount;

    /**
     * The application context is cast once here; later steps use it for login state, network
     * state, user id and channel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching, so the fragment machinery adds the
        // view itself; initViews then wires it and starts the first load.
        View view = inflater.inflate(R.layout.fragment_fragment_strip_cartoon, container, false);
        initViews(view);
        return view;
    }

    /**
     * The content view comes from onCreateView instead.
     */
    @Override
    public View createContentView() {
        return null;
    }

    /**
     * Loads the first page from cursor 0, replacing whatever the adapter holds.
     */
    @Override
    public void loadData() {
        loadStrips(true, 0);
    }

    private void initViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts 100 px above the top and travels down 80 dp, converted for the screen
        // density; for example, at density 2.0 that is 160 px.
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        stripAdapter = new StripAdapter(getActivity());
        recyclerView.setAdapter(stripAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新数据
                loadStrips(true, 0);
            }
        });
        // A row tap opens the detail screen with the entry's bookid and thid; a cover tap goes
        // through the unlock flow with the adapter's CDN prefix.
        stripAdapter.setStripClickListener(new StripAdapter.StripClickListener() {

            @Override
            public void onItemClick(StripManInfo stripManInfo, int position) {
                Intent intent = new Intent(getActivity(), TiaomanNewDetailActivity.class);
                int bid = stripManInfo.getBookid();
                intent.putExtra("bookid", bid);
                intent.putExtra("thid", stripManInfo.getThid());
                getContext().startActivity(intent);
            }

            @Override
            public void onCoverClick(StripManInfo stripManInfo, String cdnUrl) {
                unlockChapter(stripManInfo,cdnUrl);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load-more fires only when scrolling has stopped, the last visible index plus one
                // equals the item count (for example, index 19 of 20 items), no load-more is in
                // flight, and no empty page has ended paging.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == stripAdapter.getItemCount()
                        && !loadingMore && !noMorePages) {
                    // Load state 1 is set just before a load-more request; 0 is set after a page
                    // is appended, and 2 when a page is empty or there is no network.
                    stripAdapter.setLoadState(1);
                    // 上拉数据加载
                    loadStrips(false, endPosition);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        // The first page is requested as soon as the views are wired, rather than waiting for any
        // later lifecycle call.
        loadData();
    }

    /**
     * Request code 100 is the one the recharge dialog passes to PayLauncher. When the result
     * carries cur_coin, it replaces both the local balance and popData's coin. showPayChoice then
     * re-runs with the new balance, so a now-sufficient balance moves on to unlocking. popData is
     * already set, because the recharge dialog is only reached after a chapter response.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && data != null) {
            String cur = data.getStringExtra("cur_coin");
            if (cur != null) {
                coin = Integer.parseInt(cur);
                popData.setCoin(coin);
            }
            Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
            showPayChoice();
        }
    }

    /**
     * After returning from the login screen opened by the recharge dialog, a still-showing dialog
     * is dismissed and the unlock is repeated for the same strip. This gets pop data for the
     * logged-in user. The recharge dialog is checked first, so only one unlock request is sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appContext.isUserLogged()) {
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
                unlockChapter(currentStrip, imageUrlPrefix);
            } else if (unlockDialog != null && unlockDialog.isShowing()) {
                unlockDialog.dismiss();
                unlockChapter(currentStrip, imageUrlPrefix);
            }
        }
    }

    /**
     * Reads the first-page response stored under the app cache key in slot 35, the same slot
     * loadStrips writes to. It returns early on an empty string, a null parse or an empty list,
     * but the CDN prefix is applied before the list check.
     */
    private void loadCachedData() {
        AppUtils appUtils = AppUtils.getInstance(getActivity());
        String obtainCacheKey = appUtils.getCacheKey();
        String cache = ApiCache.getCache(obtainCacheKey, 35);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        Gson gson = new Gson();
        StripManObj stripManObj = gson.fromJson(cache, StripManObj.class);
        if (stripManObj == null) {
            return;
        }
        String cdnUrl = stripManObj.getCdn();
        stripAdapter.setCdnUrl(cdnUrl);
        List<StripManInfo> list = stripManObj.getData();
        if (list == null || list.size() == 0) {
            return;
        }
        stripAdapter.setData(list);
    }

    /**
     * isFirst chooses between replacing and appending; start is the paging cursor. Without
     * network, the method shows a toast, sets load state 2 and stops the spinner, sends no
     * request, and leaves loadingMore unchanged.
     */
    private void loadStrips(final boolean isFirst, int start) {
        AppUtils appUtils = AppUtils.getInstance(getActivity());
        boolean _isNetworkOK = appUtils.isNetworkConnected();
        if (!_isNetworkOK) {
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
                    .show();
            stripAdapter.setLoadState(2);
            refreshLayout.setRefreshing(false);
        } else {
            int userId = appUtils.getUserId();
            HttpRequest2 hr = new HttpRequest2(getActivity(), StripManObj.class, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object data) {
                    StripManObj listData = ( StripManObj) data;
                    if (listData != null) {
                        // 保存分页读取截止点
                        int end = listData.getEnd();
                        String cdnUrl = listData.getCdn();
                        stripAdapter.setCdnUrl(cdnUrl);
                        List<StripManInfo> list = listData.getData();
                        // On an empty page, only load-more marks paging as ended; an empty first
                        // page leaves noMorePages as it was.
                        if (list == null || list.size() == 0) {
                            stripAdapter.setLoadState(2);
                            if (!isFirst) {
                                noMorePages = true;
                            }
                        } else {
                            if (isFirst) {
                                stripAdapter.setData(list);
                                // Clearing noMorePages on a non-empty first page lets load-more
                                // work again after a refresh that follows an exhausted list.
                                noMorePages = false;
                                refreshLayout.setRefreshing(false);
                            } else {
                                stripAdapter.appendData(list);
                                stripAdapter.setLoadState(0);
                            }
                            // Updated only for non-empty pages, so an empty page keeps the
                            // previous cursor.
                            endPosition = end;
                        }
                    }
                }
            });
            // Receives the raw response body, which is cached only while endPosition is still 0.
            // The first launch load is cached; a refresh after a page set endPosition to 20 is
            // not.
            hr.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String data) {
                    // 如果是首次加载，首先缓存服务器的响应数据
                    if (endPosition == 0) {
                        saveCache(35, data);
                    }
                }
            });
            // Runs after any outcome: it stops the spinner, and for load-more it releases the
            // in-flight guard so the scroll listener can request again.
            hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    refreshLayout.setRefreshing(false);
                    if (!isFirst) {
                        loadingMore = false;
                    }
                }
            });
            hr.setUrl(ApiUrls.STRIP_LIST);
            hr.addParam("start", start);
            hr.addParam("userid", userId);
            if (!isFirst) {
                // Set just before the request is sent, so further idle scroll events do not start
                // a duplicate load-more.
                loadingMore = true;
            }
            hr.execute();
        }

    }

    /**
     * Stores the value under the app's cache key in the given numbered slot; loadStrips uses slot
     * 35.
     */
    protected void saveCache(int fix, String cacheValue) {
        AppUtils appUtils = AppUtils.getInstance(getActivity());
        String key = appUtils.getCacheKey();
        ApiCache.saveCache(key, fix, cacheValue);
    }

    /**
     * Requires network, otherwise it only shows a toast. The request queue is created lazily and
     * shared with the recharge, pay-ident and confirm-buy requests, and onDestroy cancels it.
     * chapterCid is recorded before sending, so the unlock dialog can match against it.
     */
    private void unlockChapter(final StripManInfo stripManInfo, final String cdnUrl) {
        if (appContext.isNetworkConnected()) {
            if (httpClient == null) {
                httpClient = new RequestQueue(getActivity());
            }
            chapterCid = stripManInfo.getCar_number();
            int userId = appContext.getUserId();
            HashMap<String, Object> allParams = new HashMap<String, Object>();
            allParams.put("userid", userId);
            allParams.put("cid", stripManInfo.getCar_number());
            allParams.put("ui", pageName);
            allParams.put("ui_id", 0);
            // The signature is computed over userid, cid, ui and ui_id with the get_chapter_240
            // tag, and only then added, so it does not cover itself.
            String sign = QuickAsy.getSign(allParams, "get_chapter_240");
            allParams.put("sign", sign);
            final RequestBuilder requestBuilder = new RequestBuilder(getActivity());
            requestBuilder.setParams(allParams);
            requestBuilder.setUrl(ApiUrls.GET_CHAPTER);
            RequestCallback requestCallback = new RequestCallback() {

                @Override
                protected HttpResponse parseResponse(String body, HttpResponse resp) throws Exception {
                    HttpResponse re = new HttpResponse();
                    resp.setBody(resp.getBody());
                    re.setData(body);
                    re.setCode(0);
                    return re;
                }

                @Override
                public void onStart(RequestError error) {
                }

                @Override
                public void onSuccess(Object data, RequestError error) {
                    try {
                        // The top-level data field is read as a string and decoded again into
                        // LockChapterBean; only JSONException is caught here.
                        String _data = new JSONObject(data.toString()).getString("data");
                        Gson gson = new Gson();
                        Type type = new TypeToken<LockChapterBean>() {
                        }.getType();
                        LockChapterBean dataBean = gson.fromJson(_data, type);
                        ArrayList<BookImageInfo> lockChapterList = dataBean.getData();
                        // The strip and prefix are stored only on a successful response, so later
                        // dialogs, purchases and onResume retries use the strip of the last
                        // answered tap.
                        currentStrip = stripManInfo;
                        imageUrlPrefix = cdnUrl;
                        if (dataBean.getIs_reduce() == 1) {
                            Toast.makeText(getActivity(), "解锁成功", Toast.LENGTH_SHORT).show();
                        }
                        // A non-empty image list means the chapter is already readable, so the
                        // reader opens directly, using the CDN prefix plus thumb_rank as the
                        // cover.
                        if (lockChapterList != null && lockChapterList.size() != 0) {
                            TiaomanReadActivity.launchReader(currentStrip.getBookid(), currentStrip.getCar_number(), 0, true, getContext(), currentStrip.getTitle(), cdnUrl + currentStrip.getThumb_rank(), null, true);
                        } else {
                            popData = dataBean.getPop_data();
                            // The balance counts limited coin too; for example, 30 coin plus 20
                            // limit_coin gives 50.
                            coin = popData.getCoin() + popData.getLimit_coin();
                            price = popData.getPrice();
                            // A positive discount_sale takes precedence over the regular discount.
                            if (popData.getDiscount_sale() > 0) {
                                discount = popData.getDiscount_sale();
                            } else {
                                discount = popData.getDiscount();
                            }
                            showPayChoice();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpResponse resp, RequestError error) {
                    Log.e("error", resp.getCode() + resp.getMessage());
                }

                @Override
                public void onError(HttpResponse resp,
                              RequestError error) {
                }

                @Override
                public void onFinish(boolean isTimeout,
                              RequestError error) {
                }
            };
            httpClient.add(requestBuilder, requestCallback);
        } else {
            AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置");
        }
    }

    /**
     * The sale path compares the balance with the discounted price: with price 100 and discount
     * 0.8, a balance of 80 passes (80 >= 80.0) and 79 goes to recharge. The regular path compares
     * with the full price. An affordable chapter shows the unlock dialog when is_auto is 0; any
     * other is_auto value buys directly and is sent as the auto flag.
     */
    private void showPayChoice() {
        if (popData.getDiscount_sale() > 0) {
            // 折扣促销
            if (coin >= price * discount) {
                if (popData.getIs_auto() == 0) {
                    // 余额够，弹阅读章节弹框
                    showUnlockDialog();
                } else {
                    // 余额够，自动购买
                    requestPayIdent(popData.getIs_auto());
                }
            } else {
                // 余额不够，弹充值
                showRechargeDialog();
            }
        } else {
            // 普通销售
            if (coin >= price) {
                if (popData.getIs_auto() == 0) {
                    // 余额够，弹阅读章节弹框
                    showUnlockDialog();
                } else {
                    // 余额够，自动购买
                    requestPayIdent(popData.getIs_auto());
                }
            } else {
                // 余额不够，弹充值
                showRechargeDialog();
            }
        }
    }

    /**
     * The dialog is built once and reused; its listener reads the fields when it fires, so it
     * follows the current strip. The reader opens only when the first bought cid equals the tapped
     * chapter. Each call rebinds the title, balance text, discount, latest chapter name and the
     * single-chapter list.
     */
    private void showUnlockDialog() {

        if (unlockDialog == null) {
            unlockDialog = new PayReadDialog(getContext(),
                    new PayReadDialog.BuyChapterListener() {

                        @Override
                        public void onBought(ArrayList<Integer> cids) {
                            int cid = cids.get(0);
                            if (cid == chapterCid) {
                                Toast.makeText(getActivity(), "解锁成功", Toast.LENGTH_SHORT).show();
                                TiaomanReadActivity.launchReader(currentStrip.getBookid(), currentStrip.getCar_number(), 0, true, getContext(), currentStrip.getTitle(), imageUrlPrefix + currentStrip.getThumb_rank(), null, true);
                            }
                        }
                    });
        }
        chapters.clear();
        CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
        chapterInfo.setCid(currentStrip.getCar_number());
        chapterInfo.setBid(currentStrip.getBookid());
        chapterInfo.setPrice(price);
        chapters.add(chapterInfo);
        unlockDialog.bindData(currentStrip.getTitle(), "" + coin, discount, currentStrip.getUpdate_chapter_name(), chapters, popData);
        unlockDialog.show();
    }

    /**
     * The dialog is built once. Buying while logged in dismisses it and starts payment with
     * request code 100, whose result is handled by onActivityResult. Buying while logged out opens
     * the login screen, and onResume later retries the unlock.
     */
    private void showRechargeDialog() {
        if (rechargeDialog == null) {
            rechargeDialog = new BuyChapterDialog(getActivity(),
                    new BuyChapterDialog.OnCoinBuyListener() {

                        @Override
                        public void onBuy(String goodsId, int price) {
                            if (appContext.isUserLogged()) {
                                rechargeDialog.dismiss();

                                PayLauncher launcher = new PayLauncher();
                                launcher.startPay(getActivity(), appContext.getChannel(), goodsId + "",
                                        price, 100);
                            } else {
                                startActivity(new Intent(getActivity(), LoginUI.class));
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        chapters.clear();
        CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
        chapterInfo.setCid(currentStrip.getCar_number());
        chapterInfo.setBid(currentStrip.getBookid());
        chapterInfo.setPrice(price);
        chapters.add(chapterInfo);
        rechargeDialog.bindData(currentStrip.getTitle(), "" + coin, currentStrip.getUpdate_chapter_name(),
                chapters, popData, discount);
        // For a logged-in user, the goods list is fetched first, and the dialog is shown from the
        // response handler only when the list is non-null. A logged-out user sees the dialog at
        // once without goods.
        if (appContext.isUserLogged()) {
            HashMap<String, Object> allParams = new HashMap<String, Object>();
            allParams.put("userid", appContext.getUserId());
            allParams.put("ui", 0);
            allParams.put("ui_id", 0);
            if (httpClient == null) {
                httpClient = new RequestQueue(getActivity());
            }
            RequestBuilder requestBuilder = new RequestBuilder(getActivity());
            requestBuilder.setParams(allParams);
            requestBuilder.setUrl(ApiUrls.CHANGE_GOODS);
            RequestCallback requestCallback = new RequestCallback() {

                @Override
                protected HttpResponse parseResponse(String body, HttpResponse resp) throws Exception {
                    Gson gson = new Gson();
                    Type type = new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType();
                    BaseBean<ChangeGoodsBean> bean = gson.fromJson(body, type);
                    ChangeGoodsBean changeGoodsBean = bean.getData();
                    ArrayList<PayBean> list = changeGoodsBean.getData();
                    if (list != null) {
                        rechargeDialog.setGoods(list);
                        rechargeDialog.show();
                    }
                    // All handling happens here; onSuccess and the other callbacks are empty.
                    return null;
                }

                @Override
                public void onStart(RequestError error) {
                }

                @Override
                public void onSuccess(Object data, RequestError error) {
                }

                @Override
                public void onFailure(HttpResponse resp, RequestError error) {
                }

                @Override
                public void onError(HttpResponse resp,
                              RequestError error) {
                }

                @Override
                public void onFinish(boolean isTimeout,
                              RequestError error) {
                }
            };
            httpClient.add(requestBuilder, requestCallback);
        } else {
            rechargeDialog.show();
        }
    }


    /**
     * First step of the automatic purchase. The user id is wrapped as JSON, encoded with
     * EncryptMD5CustomAES, sent with a signature, and the returned pay_ident is decoded with the
     * same key and passed to confirmBuy. The single-chapter list is rebuilt first because
     * confirmBuy reads it. Error and failure callbacks are empty.
     */
    private void requestPayIdent(final int auto) {
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        chapters.clear();
        CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
        chapterInfo.setCid(currentStrip.getCar_number());
        chapterInfo.setBid(currentStrip.getBookid());
        chapterInfo.setPrice(price);
        chapters.add(chapterInfo);

        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        Gson gson = new Gson();
        String secrtJSON = gson.toJson(secrtInfo);
        final EncryptMD5CustomAES encrypMethod = new EncryptMD5CustomAES();
        String encodeSecret = encrypMethod.encode(secrtJSON, "ENCODE_SECRET_PLACEHOLDER");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", encodeSecret);
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);
        String sign = QuickAsy.getSign(params);
        params.put("sign", sign);

        HttpRequest3 request = new HttpRequest3(httpClient, getActivity(), ApiUrls.PAY_IDENT,
                2, params, new TypeToken<BaseBean<Payinfo>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {

            @Override
            public void onError(RequestError error) {
            }

            @Override
            public void onFailure(HttpResponse resp) {
            }

            @Override
            public void onSuccess(Object data, String serverTime, int errCode, int total,
                          int code) {
                Payinfo payinfo = (Payinfo) data;
                String pay_ident = payinfo.getPay_ident();
                pay_ident = encrypMethod.decode(pay_ident, "ENCODE_SECRET_PLACEHOLDER");
                confirmBuy(pay_ident, auto);
            }
        });
        request.setRequestFlag(1);
        request.execute();
    }

    /**
     * Second step: the decoded ident is wrapped as JSON, encoded again, and sent with the chapter
     * cids and the auto flag, signed with the confirm_buy_chapter tag. One chapter with cid 1203
     * is sent as "[1203]". On success the reader opens for the current strip.
     */
    private void confirmBuy(String payIdent, int auto) {
        PayIdent payIdentObj = new PayIdent(payIdent);
        Gson gson = new Gson();
        String payIdentJSON = gson.toJson(payIdentObj);
        final EncryptMD5CustomAES encrypMethod = new EncryptMD5CustomAES();
        String encodePayIdent = encrypMethod.encode(payIdentJSON, "ENCODE_SECRET_PLACEHOLDER");
        if (cidList == null) {
            cidList = new ArrayList<Integer>();
        } else {
            cidList.clear();
        }
        for (int i = 0; i < chapters.size(); i++) {
            CartoonBookChapterInfo chapter = chapters.get(i);
            cidList.add(chapter.getCid());
        }
        String cidStr = gson.toJson(cidList);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", encodePayIdent);
        params.put("userid", appContext.getUserId());
        params.put("cid", cidStr);
        params.put("auto", auto);
        params.put("ui", 0);
        params.put("ui_id", 0);
        String sign = QuickAsy.getSign(params, "confirm_buy_chapter");
        params.put("sign", sign);

        HttpRequest3 request = new HttpRequest3(httpClient, getActivity(), ApiUrls.CONFIRM_BUY_CHAPTER,
                2, params,
                new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
                }.getType(), false, new HttpRequest3.ApiCallback() {

            @Override
            public void onError(RequestError error) {
            }

            @Override
            public void onFailure(HttpResponse resp) {
                android.util.Log.e("error", resp.getCode() + resp.getMessage());
            }

            @Override
            public void onSuccess(Object data, String serverTime, int errCode, int total,
                          int code) {
                ConfirmBuyChapterBean bean = (ConfirmBuyChapterBean) data;
                bean.getCid();
                TiaomanReadActivity.launchReader(currentStrip.getBookid(), currentStrip.getCar_number(), 0, true, getContext(), currentStrip.getTitle(), imageUrlPrefix + currentStrip.getThumb_rank(), null, true);
            }
        });
        request.setRequestFlag(1);
        request.execute();
    }

    /**
     * Accepts null. Exceptions from dismiss are swallowed, and cancel is still called afterwards.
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

    /**
     * Pending requests are cancelled and the queue is stopped and cleared, so a later unlock would
     * build a new queue. Both dialogs are then closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (httpClient != null) {
            httpClient.cancelAll();
            httpClient.stop();
            httpClient = null;
        }
        dismissDialog(rechargeDialog);
        dismissDialog(unlockDialog);
    }

}
