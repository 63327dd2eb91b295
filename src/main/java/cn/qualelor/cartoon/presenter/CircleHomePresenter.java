/*
 * Drives the circle home screen: it picks the guest or user state, loads pages of square or
 * followed-circle posts, and reports counts and screen states to a CircleHomeView. Screen states
 * are the int fields stateGuest (0) through stateFailed (6), passed to showState. loadConcernState
 * checks whether the user follows any circle and, only then, starts loadPosts for the followed
 * feed. Paging across loadPosts calls is kept in nextStart. setUserId must be called before any
 * request, otherwise 0 is sent as the user id.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.TieziListBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.view.CircleHomeView;

import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleHomePresenter {

    private final Context context;
    private final CircleHomeView listener;

    private AppContext appContext;
    private int userId;
    /**
     * Paging cursor: the start sent by the next loadPosts(true, …) call, replaced by each
     * response's end; 0 means there is no further page.
     */
    public int nextStart;
    public int stateGuest = 0;
    public int stateUser = 1;
    public int stateNoConcern = 2;
    public int stateNoData = 3;
    public int stateLoaded = 4;
    public int statePending = 5;
    public int stateFailed = 6;

    public CircleHomePresenter(CircleHomeView view, Context context) {
        this.context = context;
        listener = view;
        appContext = AppContext.getInstance();
    }

    public void checkLoginState(int model) {
    	boolean login = AppUtils.getAppContext(context).isUserLogged();
        if (!login) {
                listener.showState(stateGuest);
        } else {
                listener.showState(stateUser);
        }
    }

    public void setUserId(int id) {
        this.userId = id;
    }

    /**
     * The followed feed uses a signed GET and the square feed an unsigned POST. Both carry the
     * user id and the start cursor, and the request is tagged 1 for followed and 0 for square.
     */
    public void loadPosts(final boolean loadMore, final boolean concern) {
        String url;
        if (concern) {
            url = ApiUrls.CONCERN_POSTS;
        } else {
            url = ApiUrls.SQUARE_POSTS;
        }
        int model = concern ? 1 : 0;
        // A fresh load restarts from 0, while loading more keeps the cursor from the last
        // response; for example, end 20 from page one sends start=20.
        nextStart = loadMore ? nextStart : 0;
        (concern ? HttpClient.get().url(url).addParam("userid", String.valueOf(userId))
                .addParam("start", String.valueOf(nextStart)).tag(model).sign(true, null).build()
                : HttpClient.post().url(url).addParam("userid", String.valueOf(userId))
                .addParam("start", String.valueOf(nextStart)).tag(model).build())
                .execute(new JsonResponseCallback(context, TieziListBean.class) {

            @Override
            public void onResponse(Object response, int id) {
                TieziListBean listBean = (TieziListBean) response;
                handleResponse(listBean, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                listener.showMessage("获取数据失败");
                listener.showState(stateFailed);
            }

            // A callback id of 1 also sends onNewWorkCount(1). An end of 0 triggers onNoMore and
            // anything else onHasMore. The same test becomes onPostsLoaded's has-more flag, with
            // !loadMore as its refresh flag.
            public void handleResponse(TieziListBean listBean, int id) {
                super.onResponse(listBean, id);
                if (id == 1) {
                    listener.onNewWorkCount(1);
                }

                if (listBean != null) {
                    nextStart = listBean.getEnd();
                    if (nextStart == 0) {
                        listener.onNoMore();
                    } else {
                        listener.onHasMore();
                    }

                    ArrayList<CircleDetailPostInfo> list = listBean.getData();
                    // Non-empty first pages are also written to the local record store: key 6
                    // holds the list as JSON, and key 5 is set to "true" for the followed feed.
                    // Later pages are not saved.
                    if (list != null && list.size() != 0) {
                        if (concern) {
                            saveLocalRecord(loadMore, 5, "true");
                        }
                        saveLocalRecord(loadMore, 6, new Gson().toJson(list));
                        listener.onPostsLoaded(!loadMore, nextStart == 0 ? false : true, list, concern);
                    } else {
                        // Only an empty first page of the followed feed shows stateNoData; an
                        // empty square feed or later page leaves the screen as it is.
                        if (concern && !loadMore) {
                            listener.showState(stateNoData);
                        }
                    }
                } else {
                    if (concern && !loadMore) {
                        listener.showState(stateNoData);
                    }
                }
            }
        });
    }

    /**
     * Writes only when loadMore is false, under AppContext's user id with -1L as the last
     * argument. Storage errors are printed and swallowed so that loading still continues.
     */
    public void saveLocalRecord(boolean loadMore, int key, String data) {
        if (!loadMore) {
            try {
                appContext.getImageManager().saveRecord(appContext.getUserId(), key, data, -1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadConcernState(){
    	RequestBuilder requestBuilder = HttpClient.post().url(ApiUrls.CONCERN_STATE);
    	requestBuilder.addParam("userid", userId+"").sign(true, null).tag(this.context).build().execute(new ResultCallback2() {

			@Override
			public void onError(Call call, Exception e, int id) {
				listener.showMessage("获取数据失败");
			}

			@Override
			public void onResponse(String response, int id) {
				// The global refresh flag is cleared on any response, before its code is checked.
				LockType.needRefresh = false;
				handleConcernState(response);
			}
		});
    }

    public void loadNewWorkCount(){
    	RequestBuilder requestBuilder = HttpClient.post().url(ApiUrls.NEW_WORK_COUNT);
    	requestBuilder.addParam("userid", userId+"").sign(true, null).tag(this).build().execute(new ResultCallback2() {

			@Override
			public void onError(Call call, Exception e, int id) {
			}

			@Override
			public void onResponse(String response, int id) {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.has("data")) {
						JSONObject data = obj.getJSONObject("data");
						if (data.has("new_work_count")) {
							// A JSON null count is reported as 0. A missing data object or key
							// sends nothing, and malformed JSON is only printed.
							int newWorkCount = data.isNull("new_work_count") ? 0 : data.getInt("new_work_count");
							listener.onNewWorkCount(newWorkCount);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }

    /**
     * Any nonzero code, missing data, or concern_num of 0 or less shows stateNoConcern. A
     * concern_num of 3, for example, starts a fresh followed-feed load instead.
     */
    private void handleConcernState(final String result) {
    	int jsonInt = JsonUtils.getJsonInt(result, "code");
        if (jsonInt == 0) {
        	String textString = JsonUtils.getJsonString(result, "data");
        	if(textString!= null){
        		int concernNum = JsonUtils.getJsonInt(textString, "concern_num");
        		if(concernNum > 0){
        			loadPosts(false, true);
        		}else{
        			listener.showState(stateNoConcern);
        		}
        	}else{
        		listener.showState(stateNoConcern);
        	}

        } else {
            listener.showState(stateNoConcern);
        }
    }
}
