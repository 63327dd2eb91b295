/*
 * Shows the posts of the circle tied to one book inside a tab of TiaomanNewDetailActivity, which
 * setUp casts the host to. onCreateView inflates the layout and creates the image viewer, then
 * binds views, then runs setUp (adapter plus loadCircleData), then wires clicks. The order matters
 * because setUp needs the bound RecyclerView and bindListeners needs the adapter. For a logged-in
 * user the response fills the adapter, sets the host's tab badge from work_num and picks the empty
 * or the filled layout. Tapping a post opens CardDetailActivity, and both the all-circle label and
 * the empty-state button open SquareCircleDetailActivity for the book's thid.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.CircleDetailsPostBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.util2.GsonUtils;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * 精彩圈子Tab
 **/

public class TiaomanCircleFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Image viewer created in onCreateView before setUp, so the adapter receives it there; onPause
     * only recreates the field when it is null.
     */
    private com.transferee.transfer.Transferee transferee;
    private FragmentInteractionListener listener;
    private TiaomanNewDetailActivity activity;
    private AppContext appContext;
    /**
     * Sent as the bid request parameter; stays 0 when the fragment is built with the no-arg
     * constructor.
     */
    private int bookId;
    //配置
    private RecyclerView circleList;
    private Button emptyButton;
    private TextView circleAllText;//精彩圈子按钮
    private RelativeLayout noCardLayout;
    private LinearLayout haveCircleLayout;
    //绑定适配器
    private CircleDetailAdapter2 adapter;

    /**
     * Throws at attach time when the host does not implement FragmentInteractionListener, so a
     * wrong host fails before any view is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener){
            listener = (FragmentInteractionListener) context;
        }else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public TiaomanCircleFragment(){

    }

    public TiaomanCircleFragment(int bookId) {
        this.bookId=bookId;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (transferee==null){
            transferee=com.transferee.transfer.Transferee.getDefault(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View rootView=LayoutInflater.from(getContext()).inflate(R.layout.fragment_cartoon_circle, null);
        transferee=com.transferee.transfer.Transferee.getDefault(getContext());
        bindViews(rootView);
        setUp();
        bindListeners();
        return rootView;
    }

    private void bindViews(View view){
        circleList=(RecyclerView)view.findViewById(R.id.cartoon_cirlcle_rv);
        circleAllText=(TextView)view.findViewById(R.id.cartoon_circle_all_tv);
        // Turns off nested scrolling so the list does not dispatch nested scroll events to a
        // parent.
        circleList.setNestedScrollingEnabled(false);
        noCardLayout=(RelativeLayout)view.findViewById(R.id.rl_no_card);
        emptyButton=(Button)view.findViewById(R.id.btn_null_card);
        haveCircleLayout=(LinearLayout)view.findViewById(R.id.ll_have_circle);
    }

    private void setUp(){
        // Any host other than TiaomanNewDetailActivity throws ClassCastException here; the
        // response handler and onClick both rely on this reference.
        activity=(TiaomanNewDetailActivity)getActivity();
        appContext=AppContext.getInstance();
        // A one-column vertical staggered grid, so posts are laid out as a single vertical list.
        circleList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        //适配器
       adapter=new CircleDetailAdapter2(getContext(),0);
        // Posts show their circle name, and the adapter shares the image viewer created in
        // onCreateView.
        adapter.setTransferee(transferee);
        adapter.setShowCircleName(true);
        circleList.setAdapter(adapter);
        loadCircleData();
    }

    private void bindListeners(){
        circleAllText.setOnClickListener(this);
        emptyButton.setOnClickListener(this);
        adapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
            @Override
            public void onPostClick(int position, CircleDetailPostInfo post) {
                // Passes the post id, its list position and show_circle=true, and starts the
                // screen with request code 100.
                Intent intent=new Intent(getContext(), CardDetailActivity.class);
                intent.putExtra("work_id",post.getId());
                intent.putExtra("position",position);
                intent.putExtra("show_circle",true);
                startActivityForResult(intent,100);
            }
        });
    }

    private void loadCircleData(){
        // Nothing is requested when logged out, so the layout keeps its inflated state and the tab
        // badge is not touched.
        if (appContext.isLoggedIn()){
            HttpClient.get()
                    .url(ApiUrls.BOOK_CIRCLE_POSTS)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("start","0")
                    .addParam("bid",String.valueOf(bookId))
                    .build()
                    .execute(new ResultCallback2() {
                        // Network errors are ignored and leave the views as inflated.
                        @Override
                        public void onError(Call call, Exception e, int code) {

                        }

                        @Override
                        public void onResponse(Object response, int code) {
                            handleResponse((String) response,code);
                        }

                        // Parses the JSON into BaseBean<CircleDetailsPostBean>; a null string or a
                        // null parse result does nothing. Code 0 is success, and any other code
                        // shows the server message as a toast and resets the badge to "0".
                        public void handleResponse(String response,int id){
                            if (response == null) {
                                return;
                            }
                            BaseBean<CircleDetailsPostBean> baseBean = GsonUtils.fromJsonToBean(response, CircleDetailsPostBean.class);
                            if(null !=baseBean){
                                if(baseBean.getCode()==0){
                                    CircleDetailsPostBean circlePostBean=baseBean.getData();
                                    // The adapter's posts are only replaced when the list is
                                    // non-empty, so an empty list keeps whatever it already held.
                                    if(circlePostBean!=null && circlePostBean.getData()!=null && circlePostBean.getData().size()>0){
                                        adapter.setPosts(baseBean.getData().getData());
                                    }
                                    // The badge shows work_num as given, falling back to "0" when
                                    // the bean or the count is missing.
                                    if(circlePostBean!=null && null!=circlePostBean.getWork_num()){
                                        activity.setTabBadgeTextIfThid(circlePostBean.getWork_num());
                                    }else{
                                        activity.setTabBadgeTextIfThid("0");
                                    }
                                    //如果精彩圈子为空
                                    if(circlePostBean==null || StringUtils.toInt(circlePostBean.getWork_num(), 0)==0){
                                        noCardLayout.setVisibility(View.VISIBLE);
                                        haveCircleLayout.setVisibility(View.GONE);
                                    }else{
                                        noCardLayout.setVisibility(View.GONE);
                                        haveCircleLayout.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    AppUtils.showToast(getContext(), baseBean.getMsg(), Toast.LENGTH_SHORT);
                                    activity.setTabBadgeTextIfThid("0");
                                }

                            }
                        }


                    });
        }
    }



    @Override
    public void onClick(View v) {
        // Both ids fall through to the same branch; the circle id is read from the host's
        // bookDetail at click time, so it must be loaded by then.
        switch (v.getId()){
            case R.id.cartoon_circle_all_tv:
            case R.id.btn_null_card:
                //跳转条漫圈子
                Intent intent=new Intent(getContext(), SquareCircleDetailActivity.class);
                intent.putExtra("circleId",activity.bookDetail.getThid());
                startActivity(intent);
                break;

        }
    }


}
