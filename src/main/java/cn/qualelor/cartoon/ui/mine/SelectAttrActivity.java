/*
 * Edits one of four profile selections, chosen by the EXTRA_FROM_TYPE extra. The options load into
 * selectedItems, which the adapter shares. Sex options are built locally, with the server's
 * current label deciding which one is checked; the other types are loaded through CollectTask.
 * Checking or unchecking an item sets changed and enables or greys out the confirm button. Confirm
 * gathers the ids of the checked items and sends them with saveSex or saveAttributes. On success
 * persistSelection writes the selection into AppContext, and the screen finishes with result code
 * 4.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SelectAttrAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ChangeSexinfo;
import cn.qualelor.cartoon.qcbean.SexInfo;
import cn.qualelor.cartoon.qcbean.SexInfoObj;
import cn.qualelor.cartoon.request.CollectTask;
import cn.qualelor.cartoon.request.SaveAttributesRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 性别、兴趣爱好、属性和漫画偏好设置
 */

public class SelectAttrActivity extends BaseActivity {
    /**
     * 选择来源
     */
    public static String EXTRA_FROM_TYPE = "from_type";
    /**
     * 兴趣爱好
     */
    public static final int TYPE_HOBBY = 0;
    /**
     * 属性
     */
    public static final int TYPE_ATTRIBUTE = 1;
    /**
     * 漫画偏好
     */
    public static final int TYPE_CARTOON = 2;
    /**
     * 性别
     */
    public static final int TYPE_SEX = 3;
    /**
     * Passed to every request as its page name, and as the "ui" query value for the two sex
     * requests.
     */
    protected String pageName = "SelectAttrActivity";

    /**
     * Holds every option, checked or not; checked items are the ones whose hasStatus() is true.
     * The same list object is given to the adapter, so the loaders replace its contents in place.
     */
    protected List<BookBadgeResources> selectedItems = new ArrayList<BookBadgeResources>();
    protected SelectAttrAdapter attrAdapter;

    /**
     * Set when an item gets checked or unchecked.
     */
    protected boolean changed = false;

    /**
     * Comes from the intent. A missing extra gives 0, which is TYPE_HOBBY.
     */
    protected int type;

    /**
     * Queue used by the HttpRequest3 calls in loadSexOptions and saveSex.
     */
    private RequestQueue requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(pageName);
        setContentView(R.layout.select_attr);
        requestManager = new RequestQueue(this);


        Intent intent = getIntent();
        // A value outside 0 to 3 leaves the title unset, and the screen then loads through
        // loadAttributes.
        type = intent.getIntExtra(EXTRA_FROM_TYPE, 0);

        TextView title = (TextView) findViewById(R.id.title_txt);

        if (type == TYPE_SEX) {
            title.setText("性别");

        } else if (type == TYPE_HOBBY) {
            title.setText("兴趣爱好");
        } else if (type == TYPE_ATTRIBUTE) {
            title.setText("属性");

        } else if (type == TYPE_CARTOON) {
            title.setText("漫画偏好");
        }

        RelativeLayout backImg = (RelativeLayout) findViewById(R.id.close_img);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        final Button confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When nothing was toggled, confirm just returns result 4 without any request.
                if (!changed) {
                    setResult(4);
                    finish();
                    return;
                }
                int size = selectedItems.size();
                // An empty option list, for example when loading has not finished, also closes
                // without saving.
                if (size < 1) {
                    setResult(4);
                    finish();
                    return;
                }
                // Only checked items go into ids. Unchecked options are left out, so the server
                // receives the full checked set.
                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < size; i++) {
                    BookBadgeResources detailItem = selectedItems.get(i);
                    if (detailItem.hasStatus()) {
                        int badgeId = detailItem.getId();
                        ids.add(badgeId);
                    }
                }

                // Sex is saved through its own endpoint; the other three types share
                // SaveAttributesRequest, which is also given the type.
                if (type == TYPE_SEX) {
                    saveSex(ids);
                } else {
                    saveAttributes(ids);
                }
            }
        });

        ListView listView = (ListView) findViewById(R.id.select_grid);
        attrAdapter = new SelectAttrAdapter(this, selectedItems);
        attrAdapter.setOnCheckListener(new SelectAttrAdapter.OnAttrCheckListener() {
            @Override
            public void onItemChecked(BookBadgeResources item, boolean checked) {

                // Any check or uncheck marks the selection as changed, and the button state below
                // is recomputed either way.
                changed = true;
                // The checked ids are counted again after each toggle. For example, unchecking the
                // last checked item leaves ids empty, so the button turns grey and stops taking
                // clicks.
                int size = selectedItems.size();
                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < size; i++) {
                    BookBadgeResources detailItem = selectedItems.get(i);
                    if (detailItem.hasStatus()) {
                        int badgeId = detailItem.getId();
                        ids.add(badgeId);
                    }
                }
                if (ids.size() != 0) {
                    confirmButton.setBackgroundResource(R.drawable.ok_btn_bg);
                    confirmButton.setClickable(true);
                } else {
                    confirmButton.setBackgroundResource(R.drawable.ok_btn_gray_bg);
                    confirmButton.setClickable(false);
                }

            }

        });


        // The adapter is attached before loading starts; the loaders later refresh it with
        // notifyDataSetChanged.
        listView.setAdapter(attrAdapter);
        if (type == TYPE_SEX) {
            loadSexOptions();
        } else {
            loadAttributes();
        }

    }

    /**
     * 提交  兴趣爱好、属性和漫画偏好的提交方法
     */
    protected void saveAttributes(final List<Integer> ids) {
        AppContext appContext = AppUtils.getAppContext(this);
        SaveAttributesRequest request = new SaveAttributesRequest(mThis, appContext.getUserId(), type, ids);

        request.setPageName(pageName);
        request.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onResult(Object result, Map<String, Object> query, Map<String, File> files) {
                persistSelection(ids);
                // The result is cast to a map, and the score info is looked up under its
                // "get_score" key.
                Map<String, Object> value = (Map<String, Object>) result;
                if (value.containsKey("get_score")) {
                    GetScoreInfo getScoreInfo = (GetScoreInfo) value.get("get_score");
                    if (getScoreInfo != null) {
                        AppContext appContext = AppUtils.getAppContext(mThis);
                        appContext.getScoreTask().setFlag(getTypeName(), true);
                        appContext.saveScoreTask();
                        AppUtils.showScoreInfo(getScoreInfo, mThis);
                    }
                }
                setResult(4);
                finish();
            }
            @Override
            public void onFinished() {
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> query, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException exception, Map<String, Object> query, Map<String, File> files) {
            }
        });
        request.execute();
    }

    /**
     * 性别提交
     */
    protected void saveSex(final List<Integer> ids) {
        AppContext appContext = AppUtils.getAppContext(this);
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("ui", pageName);
        queries.put("ui_id", 0);
        queries.put("userid", appContext.getUserId());
        if (ids == null || ids.size() == 0) {
            queries.put("id", "");
        } else {
            queries.put("id", ids.get(0));
        }

        HttpRequest3 request = new HttpRequest3(requestManager, this, ApiUrls.CHANGE_SEX, 2, queries,
                new TypeToken<BaseBean<ChangeSexinfo>>() {
                }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object result, String body, int start, int end, int code) {
                persistSelection(ids);
                setResult(4);
                finish();
            }

            @Override
            public void onResponse(HttpResponse response) {

            }
            @Override
            public void onError(com.netlib.http.core.RequestError error) {

            }
        });

        request.setPriority(1);
        request.execute();
    }

    /**
     * 获得 Type  根据操作的类型返回指定的变量名
     */
    protected String getTypeName() {
        switch (type) {
            case TYPE_HOBBY:
                // 兴趣爱好
                return UserTaskState.getKeyName(4);
            case TYPE_ATTRIBUTE:
                // 属性
                return UserTaskState.getKeyName(2);
            case TYPE_CARTOON:
                // 漫画偏好
                return UserTaskState.getKeyName(3);
            default:
                return "";
        }
    }

    /**
     * Builds the stored value by walking selectedItems and reading each hasStatus(). For the
     * attribute, hobby and cartoon types, each checked id is followed by a comma, so checked ids 3
     * and 7 give "3,7,". Each type is written through its own AppContext setter: setRegisterCode,
     * setSignature or setRemark.
     */
    private void persistSelection(List<Integer> ids) {
        AppContext appContext = AppContext.getInstance();
        if (type == TYPE_ATTRIBUTE) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectedItems.size(); i++) {
                BookBadgeResources detailItem = selectedItems.get(i);
                if (detailItem.hasStatus()) {
                    sb.append(detailItem.getId() + ",");
                } else {
                    sb.append("");
                }
            }
            appContext.setRegisterCode(sb + "");

        } else if (type == TYPE_SEX) {
            // The sex value joins the ids with no separator, so a single checked id such as 2 is
            // stored as "2" through setNickname.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectedItems.size(); i++) {
                BookBadgeResources detailItem = selectedItems.get(i);
                if (detailItem.hasStatus()) {
                    sb.append(detailItem.getId());
                } else {
                    sb.append("");
                }
            }
            appContext.setNickname(sb + "");
        } else if (type == TYPE_HOBBY) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectedItems.size(); i++) {
                BookBadgeResources detailItem = selectedItems.get(i);
                if (detailItem.hasStatus()) {
                    sb.append(detailItem.getId() + ",");
                } else {
                    sb.append("");
                }
            }
            appContext.setSignature(sb + "");

        } else if (type == TYPE_CARTOON) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectedItems.size(); i++) {
                BookBadgeResources detailItem = selectedItems.get(i);
                if (detailItem.hasStatus()) {
                    sb.append(detailItem.getId() + ",");
                } else {
                    sb.append("");
                }
            }
            appContext.setRemark(sb + "");
        }
    }

    protected void loadAttributes() {
        AppContext appContext = AppUtils.getAppContext(this);

        // The user id is passed twice, along with the type, and the list starts at page index 0.
        CollectTask request = new CollectTask(this, appContext.getUserId(), appContext.getUserId(), type, true, true);
        request.setPageName(pageName);
        request.setPageIndex(0);
        request.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onResult(Object result, Map<String, Object> query, Map<String, File> files) {
                // The list is replaced in place so the adapter sees it, and the adapter gets the
                // type before it redraws.
                List<BookBadgeResources> userFavoriteDetails = (List<BookBadgeResources>) result;

                selectedItems.clear();
                selectedItems.addAll(userFavoriteDetails);

                attrAdapter.setAttrType(type);
                attrAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFinished() {
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> query, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException exception, Map<String, Object> query, Map<String, File> files) {
            }
        });
        request.execute();
    }

    /**
     * 获取性别数据
     */

    protected void loadSexOptions() {
        AppContext appContext = AppUtils.getAppContext(this);

        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("ui", pageName);
        queries.put("ui_id", 0);
        queries.put("userid", appContext.getUserId());

        // Fetches the user's current label. Only that label comes from the server; the option list
        // is built locally in onSuccess.
        HttpRequest3 request = new HttpRequest3(requestManager, this, ApiUrls.GET_SEX, 1, queries,
                new TypeToken<BaseBean<SexInfoObj>>() {
                }.getType(), true, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object result, String body, int start, int end, int code) {
                SexInfoObj sexInfoObj = (SexInfoObj) result;
                // Two fixed options are built here with ids 1 and 2. The server result only
                // decides which of them starts checked.
                List<SexInfo> sexInfoList = new ArrayList<SexInfo>();
                SexInfo maleInfo = new SexInfo();
                maleInfo.setLabel_id(1);
                maleInfo.setLabelname("男");
                sexInfoList.add(maleInfo);
                SexInfo femaleInfo = new SexInfo();
                femaleInfo.setLabel_id(2);
                femaleInfo.setLabelname("女");
                sexInfoList.add(femaleInfo);
                // This local type shadows the field, so the activity's type stays TYPE_SEX.
                int type = 0;
                // Labels 1, 4, 6 and 8 select option 1, and labels 2, 3, 5 and 7 select option 2.
                // Any other label leaves 0, which matches neither option, so nothing starts
                // checked. For example, label 5 gives 2, so the second option gets status 1.
                switch (sexInfoObj.getLabel_id()) {
                    case 1:
                        type = 1;
                        break;
                    case 2:
                        type = 2;
                        break;
                    case 3:
                        type = 2;
                        break;
                    case 4:
                        type = 1;
                        break;
                    case 5:
                        type = 2;
                        break;
                    case 6:
                        type = 1;
                        break;
                    case 7:
                        type = 2;
                        break;
                    case 8:
                        type = 1;
                        break;
                }
                List<BookBadgeResources> userFavoriteDetails = new ArrayList<BookBadgeResources>();
                for (SexInfo sexInfo : sexInfoList) {
                    BookBadgeResources userFavoriteDetail = new BookBadgeResources();
                    if (type == sexInfo.getLabel_id()) {
                        userFavoriteDetail.setStatus(1);
                    }
                    userFavoriteDetail.setId(sexInfo.getLabel_id());
                    userFavoriteDetail.setName(sexInfo.getLabelname());
                    userFavoriteDetails.add(userFavoriteDetail);
                }

                selectedItems.clear();
                selectedItems.addAll(userFavoriteDetails);

                attrAdapter.setAttrType(SelectAttrActivity.TYPE_SEX);
                attrAdapter.notifyDataSetChanged();
            }

            @Override
            public void onResponse(HttpResponse response) {

            }
            @Override
            public void onError(com.netlib.http.core.RequestError error) {

            }
        });


        request.setPriority(1);
        request.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finish() runs before super.onKeyDown, which still receives the key, and super's
            // return value is passed back.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
