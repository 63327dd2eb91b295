/*
 * Shows the message thread for one feedback item and lets the user post a reply to it. The target
 * id and problem type come from the launching intent, and the op_head preference is passed to
 * ReportDetailAdapter. loadDetails fetches the thread from the current start offset, parses the
 * list with Gson and either replaces or appends the adapter's items, moving start to the reply's
 * end. sendMessage posts the input text and, on a code 0 reply, inserts the echoed content at
 * position 0 of the reversed list and clears the input.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReportDetailAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ReportDetailInfo;
import cn.qualelor.cartoon.bean.ReportUpLoadSucInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 反馈消息详情界面
 */
public class ReportIssueDetailAc extends BaseActivity implements View.OnClickListener {

    private ARecyclerView listView;
    private TextView sendButton;
    private EditText inputEdit;
    private View backLayout;
    private AppContext appContext;
    /**
     * Read once in onCreate from the app context and reused in every request.
     */
    private int userId;
    private ReportDetailAdapter adapter;
    /**
     * Feedback thread id from the targetid extra; 0 if the extra is absent.
     */
    private int targetId;
    private View rootView;
    private InputMethodManager inputMethodManager;
    private int problemType;
    private SharedPreferences prefs;
    private String opHead;
    /**
     * Offset for the next detail request; set to the end of each successful reply.
     */
    int start = 0;
    private int endCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_issue_list);
        targetId = getIntent().getIntExtra("targetid", 0);
        problemType = getIntent().getIntExtra("problem_type",0);
        prefs = AppConstants.getPreferences(mThis);
        // An empty string when no op_head value is stored.
        opHead = prefs.getString("op_head", "");
        appContext = AppUtils.getAppContext(mThis);
        userId = appContext.getUserId();
        initViews();
        bindListeners();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText("反馈详情");
        backLayout = findViewById(R.id.back_layout);
        listView = (ARecyclerView) findViewById(R.id.rv_issueList);
        inputEdit = (EditText) findViewById(R.id.et_chat);
        sendButton = (TextView) findViewById(R.id.tv_send);
        adapter = new ReportDetailAdapter(mThis);
        adapter.setOpHead(opHead);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mThis);
        linearLayoutManager.setStackFromEnd(true);
        // Reverse layout draws position 0 at the bottom, so messages inserted at 0 appear next to
        // the input, and scrolling to 0 brings them into view.
        linearLayoutManager.setReverseLayout(true);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(adapter);
        // This is the only call of loadDetails in this class, and it passes refresh true, so the
        // adapter's items are replaced.
        loadDetails(true);

    }


    private void loadDetails( final boolean refresh) {
        GetRequestBuilder builder = HttpClient.get().url(ApiUrls.REPORT_DETAIL_LIST);

        builder.addParam("userid", ""+(userId));
        builder.addParam("start", ""+start);
        builder.addParam("targetid", ""+targetId);
        builder.build().execute(new ResultCallback2() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String)response,id);
            }
            public void handleResponse(String response, int id) {
                int  code  = JsonUtils.getJsonInt(response,"code");
                // Any code other than 0 skips parsing but still scrolls to position 0.
                if (code == 0){
                    String data = JsonUtils.getJsonString(response,"data");
                    endCursor = JsonUtils.getJsonInt(data,"end");
                    // For example, a reply with end 20 sets start to 20 for the next request.
                    start = endCursor;
                    String listString = JsonUtils.getJsonString(data,"data");
                    List<ReportDetailInfo> detailInfos = new Gson().fromJson(listString,new TypeToken<List<ReportDetailInfo>>() {}.getType());
                    // When refresh is true the list is replaced; when false the items are appended
                    // after the existing ones.
                    if (refresh){
                        adapter.setItems(detailInfos);
                    }else {
                        adapter.appendItems(detailInfos);
                    }
                }
                listView.smoothScrollToPosition(0);
            }

        });
    }

    private ReportDetailInfo createLocalDetail(String content){
        return new ReportDetailInfo(content,1, System.currentTimeMillis()/1000);
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_send:
                sendMessage();
                break;
            case R.id.back_layout:
                finish();
                break;
        }
    }

    private void sendMessage() {
        String message = inputEdit.getText().toString();
        if (StringUtils.isEmpty(message)) {
            // Empty input only shows a toast; nothing is sent.
            AppUtils.showToast(mThis, "输入内容不能为空");
        }else {

            Map<String, String> params = new HashMap<String, String>();
            // The content and the device id go into the map passed to headers(true, params). User,
            // problem type, page count and target are added as separate params.
            String device = appContext.getAndroidId();

            params.put("content", inputEdit.getText().toString());
            params.put("device", device);
            PostFormBuilder builder = HttpClient.post().url(ApiUrls.REPORT_SUBMIT);
            builder.addParam("userid",String.valueOf(userId));
            builder.addParam("problem_type",""+problemType);
            builder.addParam("page_count","0");
            builder.addParam("targetid",""+targetId);
            builder.headers(true, params).build().execute(new ResultCallback2() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // On failure the typed text is kept, so it can be sent again.
                    AppUtils.showToast(mThis, "发送失败，请稍后重试");
                }
                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String)response,id);
                }
                public void handleResponse(String response, int id) {

                    Type type = new TypeToken<BaseBean<ReportUpLoadSucInfo>>() {}.getType();
                    // Gson maps the body into a BaseBean with a ReportUpLoadSucInfo payload; only
                    // code 0 updates the list.
                    BaseBean<ReportUpLoadSucInfo> baseBean = new Gson().fromJson(response, type);
                    if (baseBean.getCode()==0){
                        ReportUpLoadSucInfo upLoadSucInfo = baseBean.getData();
                        // The shown message uses the content the server returned, type 0, and the
                        // local time in whole seconds.
                        ReportDetailInfo reportDetailInfo = new ReportDetailInfo(upLoadSucInfo.getContent(),0,System.currentTimeMillis()/1000);
                        // Inserted at position 0, the bottom of the reversed list, then scrolled
                        // into view.
                        adapter.addItem(0,reportDetailInfo);
                        clearInput();
                        listView.smoothScrollToPosition(0);

                    }
                }

            });
        }
    }

    private void clearInput() {
        inputEdit.setText("");
        inputEdit.clearFocus();
        // Gets the input method service from the root view's context and hides the keyboard for
        // that view's window.
        inputMethodManager = (InputMethodManager) rootView
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
