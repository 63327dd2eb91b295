/*
 * Lists the entries the current user follows, loaded page by page from ApiUrls.MY_FOCUS_URL, with
 * a checkbox that switches the adapter into edit mode. loadFocusList sends startCursor and the
 * user id, appends the returned data to focusList and stores the server's end in endCursor.
 * Load-more copies endCursor into startCursor and requests again, and stops once end is 0. Tapping
 * a row opens a profile for result; a returned isFocus of 2 removes that row. After each change,
 * updateEmptyState switches between the list and the tip layout.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ThemeListAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyFocusBean;
import cn.qualelor.cartoon.bean.NewSquareFocusBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

import java.util.ArrayList;

import okhttp3.Call;

public class SquareMyFoucusActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    private TextView titleText;
    private CheckBox focusCheckBox;
    /**
     * Mirrors the checkbox and is passed to the adapter as its edit mode.
     */
    private boolean checkedState;
    private ArrayList<NewSquareFocusBean> focusList;
    ThemeListAdapter2 focusAdapter;
    ARecyclerView recyclerView;
    private RelativeLayout tipLayout;
    /**
     * Adapter position of the last tapped row; onActivityResult reads it to know which row to
     * drop.
     */
    private int selectedPosition = 0;
    /**
     * startCursor is the "start" sent in the next request; endCursor is the server's end from the
     * last response, where 0 means no further page.
     */
    int startCursor = 0;
    int endCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_my_foucus);
        setPageName("SquareMyFoucusActivity");
        initViews();
        if(focusList != null && focusList.size() > 0){
            startCursor = 0;
            focusList.clear();
        }
        loadFocusList();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("我的关注");
        findViewById(R.id.back_layout).setOnClickListener(
                AppUtils.getBackClickListener(this));
        focusCheckBox = (CheckBox)findViewById(R.id.square_dashen_work_guanzhu);
        tipLayout = (RelativeLayout)findViewById(R.id.tip_layout);
        focusCheckBox.setOnCheckedChangeListener(this);
        focusList = new ArrayList<NewSquareFocusBean>();
        recyclerView = (ARecyclerView)findViewById(R.id.recycleView);
        recyclerView.init(this);
        focusAdapter = new ThemeListAdapter2(this, focusList);
        focusAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                selectedPosition = recyclerView.getChildAdapterPosition(itemView);
                openProfile(selectedPosition);
            }

            @Override
            public void onItemLongClick(View itemView) {

            }
        });
        recyclerView.setAdapter(focusAdapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
        // An end of 0 stops the load-more spinner instead of sending another request.
        if(endCursor!=0){
            startCursor = endCursor;
            loadFocusList();
        }else {
            recyclerView.setLoadMoreFreshing(false);
        }
            }
        });
        recyclerView.enableLoadMore();

    }


    private void openProfile(int selectedPosition) {
        // A negative adapter position is ignored, and rows whose userid is 0 do not open a
        // profile.
        if(selectedPosition < 0){
            return;
        }
        if(focusList != null && focusList.size() > selectedPosition){
            if(focusList.get(selectedPosition).getUserid() == 0){
                return;
            }else{
                Intent intent = new Intent(SquareMyFoucusActivity.this, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", focusList.get(selectedPosition)
                        .getUserid());
                intent.putExtra("isFocus", true);
                // Request code 1000; onActivityResult checks the result code against 1000, so the
                // profile screen must return 1000 with an "isFocus" extra for the row to change.
                startActivityForResult(intent, 1000);
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean checked) {
        checkedState = checked;
        refreshAdapterChecked();
    }

    private void refreshAdapterChecked() {
        if(focusAdapter != null){
            focusAdapter.setEditMode(checkedState);
            focusAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An isFocus of 2 removes the row at selectedPosition, e.g. tap row 3, the profile returns
        // 2, row 3 goes and the empty state is checked again. The size check skips the removal
        // when the list no longer reaches that position.
        if(data != null && resultCode == 1000){
            int isFocus = data.getIntExtra("isFocus", 0);
            if(isFocus == 2){
                if(focusList != null && focusList.size() > 0){
                    if(focusList.size() > selectedPosition){
                        focusList.remove(selectedPosition);
                        focusAdapter.notifyDataSetChanged();;
                        updateEmptyState();
                    }
                }
            }
        }
    }
    /**
     * Nothing is sent without an app context or with user id 0; when offline the load is only
     * marked finished.
     */
    private void loadFocusList() {
        AppContext appContext = AppUtils.getAppContext(this);

        if(appContext != null){
            int userid = appContext.getUserId();
            if(userid != 0){
                if (!NetworkUtils.isNetworkAvailable(mThis)) {
                    recyclerView.setOnLoadFinish(true);
                    return;
                }

                 String Url=ApiUrls.MY_FOCUS_URL;
                 HttpClient.get().url(Url)
                         .addParam("start", "" + startCursor)
                         .addParam("userid", ""+userid).tag(this).build()
                         .execute(new JsonResponseCallback(SquareMyFoucusActivity.this, MyFocusBean.class) {
                             @Override
                             public void onResponse(Object object, int id) {
                                 this.handleBean((MyFocusBean) object,id);
                             }

                             @Override
                             public void onError(Call call, Exception e, int id) {
                                 super.onError(call, e, id);
                                 recyclerView.setOnLoadFinish(true);
                                 updateEmptyState();
                             }
                             // Runs the base onResponse first, then appends any returned items
                             // without clearing. For example, a response with end 20 makes the
                             // next load-more send start=20, and an end of 0 turns load-more off.
                             public void handleBean(MyFocusBean responseBean, int id) {
                                 super.onResponse(responseBean,id);
                                 if (responseBean != null) {
                                     endCursor = responseBean.getEnd();
                                     if(responseBean.getData() != null){
                                         ArrayList<NewSquareFocusBean> tempList = responseBean.getData();
                                         if(tempList != null && tempList.size() != 0){
                                             if(responseBean.getStart()==0){
                                             }
                                             focusList.addAll(tempList);
                                         }
                                     }
                                         if(endCursor==0){
                                             recyclerView.setLoadMoreFreshing(false);
                                         }else {
                                             recyclerView.setOnLoadFinish(true);
                                         }

                                     focusAdapter.notifyDataSetChanged();

                                 }
                                 updateEmptyState();
                             }
                         });
            }

        }
    }

    /**
     * The list shows only when it has items; the visibility check skips the switch when the list
     * is already shown.
     */
    private void updateEmptyState(){
        if(focusList != null && focusList.size() > 0){
            if(recyclerView.getVisibility()!=View.VISIBLE){
                tipLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }else{
            tipLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


}
