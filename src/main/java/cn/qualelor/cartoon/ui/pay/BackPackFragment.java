/*
 * Shows the user's giftable props as swipeable pages of six, with a shared panel that describes
 * the selected prop. onCreateView binds the views, registers with EventBus and requests the list.
 * setupPages splits the reply's items and server time into PropsPageFragment pages behind a
 * ViewPager with a dot indicator. Pages post an EventBusMessage when a prop is selected, and
 * changeBtnText fills the description and cost text from it. currentPage is shared by the page
 * listener, the indicator and setUserVisibleHint, which forwards visibility to the page on screen
 * so that page re-posts its selection.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.PropsListInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.MyPageIndicator;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BackPackFragment extends BaseFragment  {
    /**
     * Argument keys for newInstance. onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ViewPager viewPager;
    private ClearableFragmentAdapter pagerAdapter;
    private MyPageIndicator pageIndicator;
    private TextView consumeText;
    private TextView descriptionText;
    private TextView specialDescText;
    private LinearLayout descriptionLayout;
    private String param1Value;
    private String param2Value;
    private FragmentInteractionListener listener;
    private cn.qualelor.cartoon.AppContext appContext;
    /**
     * Index of the page the pager shows. The page listener updates it so the previous dot can be
     * cleared, and setUserVisibleHint uses it to reach the visible page fragment; it starts at 0
     * to match the first page.
     */
    private int currentPage = 0;

    public BackPackFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BackPackFragment.
     */
    public static BackPackFragment newInstance(String param1, String param2) {
        // Values travel in the arguments Bundle rather than in fields, so they survive the
        // framework re-creating the fragment through the empty constructor.
        BackPackFragment fragment = new BackPackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the empty constructor is used directly, and both values then
        // stay null.
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_back_pack, container, false);
        // Views must be bound before the request, because the reply handler writes to the
        // indicator and text views through setupPages. The list is requested again each time the
        // view is created.
        bindViews(layout);
        loadGiveItems();
        return layout;
    }

    private void bindViews(View v)
    {
        appContext = AppContext.getInstance();
        viewPager = (ViewPager)v.findViewById(R.id.viewpager);
        pageIndicator = (MyPageIndicator)v.findViewById(R.id.back_pack_adapter_circle);
        consumeText = (TextView)v.findViewById(R.id.tv_xiaohao);
        descriptionText = (TextView)v.findViewById(R.id.props_description_tv);
        specialDescText = (TextView)v.findViewById(R.id.props_special_description_tv);
        descriptionLayout = (LinearLayout) v.findViewById(R.id.props_description_ll);
        // onCreateView can run more than once for one instance, so registration is guarded, since
        // EventBus throws when the same subscriber registers twice. onDestroy unregisters once.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    private void setupPages(List<PropsInfo> propsList,long time)
    {
        pagerAdapter = new ClearableFragmentAdapter(getChildFragmentManager(),getContext());
        // A null or empty list goes to the else branch, which still gives the pager one page so
        // that page can show its empty state.
        if(propsList!=null&&propsList.size()>0)
        {
            // six items per page
            int pageSize = (int) Math.ceil(propsList.size()/6f);
            // pageSize rounds up through float division: 14 items give ceil(2.33) = 3 pages. Pages
            // 0 and 1 take indices 0–5 and 6–11, and the last page takes what remains, 12–13.
            for(int i=0;i<pageSize;i++)
            {
                ArrayList<PropsInfo> goods = new ArrayList<>();
                // Every page but the last is full, so the fixed range i*6 to i*6+5 stays in
                // bounds; only the last page reads up to the list size.
                if(i<pageSize-1)
                {
                    for(int m=i*6;m<i*6+6;m++)
                    {
                        goods.add(propsList.get(m));
                    }
                    // Each page gets its own slice, its index and the server time. Page 0 uses its
                    // index to select its first item on its own.
                    PropsPageFragment fragment = new PropsPageFragment(goods,i,time);
                    pagerAdapter.addFragment(fragment);
                }else{
                    for(int j=i*6;j<propsList.size();j++)
                    {
                        goods.add(propsList.get(j));
                    }
                    PropsPageFragment fragment = new PropsPageFragment(goods,i,time);
                    pagerAdapter.addFragment(fragment);
                }
            }
            // A single page gets no dots; with 3 pages, three dots are created.
            if(pageSize>1)
            {
                pageIndicator.InitIndicatorItems(pageSize);
            }else{
                pageIndicator.InitIndicatorItems(0);
            }
            // A non-empty list shows the cost, description and special-description views, which
            // the empty branch below hides.
            if(consumeText.getVisibility()==View.GONE)
            {
                consumeText.setVisibility(View.VISIBLE);
            }
            if(descriptionLayout.getVisibility()==View.GONE)
            {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            if(specialDescText.getVisibility()==View.GONE)
            {
                specialDescText.setVisibility(View.VISIBLE);
            }
        }else{
            // With an empty page 0, PropsPageFragment shows its no-data layout and posts code 12,
            // while this branch hides the panel views.
            pagerAdapter.addFragment(new PropsPageFragment(new ArrayList<PropsInfo>(),0,time));
            pageIndicator.InitIndicatorItems(0);
            if(consumeText.getVisibility()==View.VISIBLE)
            {
                consumeText.setVisibility(View.GONE);
            }
            if(descriptionLayout.getVisibility()==View.VISIBLE)
            {
                descriptionLayout.setVisibility(View.GONE);
            }
            if(specialDescText.getVisibility()==View.VISIBLE)
            {
                specialDescText.setVisibility(View.GONE);
            }
        }
        // The pager always opens on page 0, so its dot is marked selected before the adapter is
        // set.
        pageIndicator.onPageSelected(0);
        viewPager.setAdapter(pagerAdapter);
        // The listener moves the highlight from the old dot to the new one and records the new
        // index in currentPage.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.onPageUnSelected(currentPage);
                pageIndicator.onPageSelected(position);
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initData()
    {
    }

    /**
     * Forwards to the host activity, which onAttach requires to implement the listener. After
     * onDestroy the listener is null and the call is skipped.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentInteractionListener fails at attach time rather
        // than at its first interaction.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
        // Pairs with the guarded register in bindViews; after this call, changeBtnText stops
        // receiving page events.
        EventBus.getDefault().unregister(this);
    }

    private void loadGiveItems(){
        // Without a connection, only a toast is shown and no request is made, so the pager never
        // gets an adapter.
        if (!appContext.isNetworkConnected()) {
            AppUtils.showToast(getActivity(),"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
        }else {
            // The signed request carries the user id, and the callback casts the response object
            // to the raw JSON string.
            HttpClient.get().url(ApiUrls.USER_GIVE_ITEMS_LIST)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .sign(true, "get_user_give_items_list")
                    .build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String)response,id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    AppUtils.showToast(getActivity(),"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
                }

                public void handleResponse(String response,int id){
                    // A null response, a null bean, or a missing data object or list is dropped
                    // without feedback. A non-zero code shows the server's message, and code 0
                    // passes the list and server time to setupPages.
                    if (null != response){
                        BaseBean<PropsListInfo> bean = GsonUtils.fromJsonToBean(response,PropsListInfo.class);
                        if (null != bean){
                            if (bean.getCode() == 0){
                                if(bean.getData()!=null)
                                {
                                    if(bean.getData().getData()!=null){
                                        setupPages(bean.getData().getData(),bean.getData().getTime());
                                    }
                                }
                            }else {
                                AppUtils.showToast(getActivity(),bean.getMsg(),Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // pagerAdapter stays null until the list arrives. After that, the hint goes to the
        // fragment the adapter returns for currentPage, which re-posts its selection or code 12 so
        // the shared panel matches the page on screen.
        if(pagerAdapter!=null)
            pagerAdapter.getItem(currentPage).setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Runs on the main thread because it changes views. Only code 11 with type_pay 1 and non-null
     * data updates the panel; every other code, including the 12 that empty pages post, reaches
     * the default branch and changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeBtnText(EventBusMessage<PropsInfo> data){
        if(data!=null){
            switch (data.getCode()){
                case 11:
                    if(data.getData()!=null)
                    {
                        PropsInfo propsInfo = data.getData();
                        int type = data.getType_pay();
                        if(data.getType_pay()==1)
                        {
                            if(descriptionLayout.getVisibility()==View.GONE)
                            {
                                descriptionLayout.setVisibility(View.VISIBLE);
                            }
                            if(consumeText.getVisibility()==View.GONE)
                            {
                                consumeText.setVisibility(View.VISIBLE);
                            }
                            descriptionText.setText(propsInfo.getDescription());
                            // An attr of 2 shows the extra line naming the prop. Any other value
                            // hides that line, so text left from a previous selection does not
                            // stay on screen.
                            if(propsInfo.getAttr()==2)
                            {
                                if(specialDescText.getVisibility()==View.GONE)
                                {
                                    specialDescText.setVisibility(View.VISIBLE);
                                }
                                specialDescText.setText("使用【"+propsInfo.getGoods_name()+"】可以获取粉丝称号哦");
                            }else if(specialDescText.getVisibility()==View.VISIBLE)
                            {
                                specialDescText.setVisibility(View.GONE);
                            }
                            // Html.fromHtml colours only the count in the cost line; for example,
                            // num 3 is rendered highlighted before the prop name.
                            consumeText.setText(Html.fromHtml("此次打赏消耗 <font color='#FFC107'>"+propsInfo.getNum()+"</font> 个"+propsInfo.getGoods_name()));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Declares the three calls made on pageIndicator: InitIndicatorItems with the dot count, and
     * then selected and unselected with page indices.
     */
    public interface IndicatorListener{
        public void InitIndicatorItems(int pageSize);
        public void onPageSelected(int position);
        public void onPageUnSelected(int position);
    }
}
