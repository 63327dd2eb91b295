/*
 * Renders one page of up to six props in a three-column grid and reports the chosen prop to
 * BackPackFragment over EventBus. The list, page index and server time arrive through the
 * arguments Bundle and are read in onCreate. onCreateView then binds the views, builds
 * PropsAdapter2 and wires the listeners. A tap, the automatic selection on page 0 and becoming
 * visible each post code 11 with the selected prop, while an empty page or a missing selection
 * posts code 12, and selectedProps is the state these paths share.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PropsAdapter2;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.widget.RecyleViewIetmSpace;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PropsPageFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PROPS = "param1";
    private static final String ARG_PAGE = "param2";
    private static final String ARG_TIME = "time";
    private RecyclerView recyclerView;

    private PropsAdapter2 adapter;
    /**
     * Starts empty so the adapter has a list even when no arguments were set; onCreate replaces it
     * with the list from the Bundle.
     */
    private ArrayList<PropsInfo> propsList = new ArrayList<>();
    private PropsInfo selectedProps;
    private int pageIndex;
    private FragmentInteractionListener listener;
    private View noNetLayout = null;
    private View noDataLayout = null;
    int itemWidth;
    int screenWidth;
    private long time;

    public PropsPageFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the values as arguments rather than fields, so onCreate reads them the same way on
     * every creation.
     */
    public PropsPageFragment(ArrayList<PropsInfo> propsList,int pageIdx,long time) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PROPS,propsList);
        args.putInt(ARG_PAGE,pageIdx);
        args.putLong(ARG_TIME,time);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            propsList = getArguments().getParcelableArrayList(ARG_PROPS);
            pageIndex = getArguments().getInt(ARG_PAGE);
            time = getArguments().getLong(ARG_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_back_pack_adapter, container, false);
        bindViews(view);
        setupRecyclerView();
        setupListeners();
        return view;
    }

    private void bindViews(View v){
        recyclerView = (RecyclerView)v.findViewById(R.id.back_pack_adapter_rv);
        noNetLayout = v.findViewById(R.id.no_net_layout);
        noDataLayout = v.findViewById(R.id.no_data_layout);
    }

    private void setupRecyclerView() {
        // Derived from the display width, using integer division: on a 1080-pixel screen, 1080/3 -
        // 32 = 328 pixels.
        itemWidth = (int) (getResources().getDisplayMetrics().widthPixels / 3 - 32);
        screenWidth = (int) getResources().getDisplayMetrics().widthPixels;
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The spacing decoration gets 0 and 8dp, converted to pixels for the screen density.
        RecyleViewIetmSpace space = new RecyleViewIetmSpace(0,(int)DensityUtils.dpToPx(getContext(),8));
        recyclerView.addItemDecoration(space);
        // The server time from the reply is handed to the adapter together with this page's list.
        adapter = new PropsAdapter2(propsList,getContext(),time);
        recyclerView.setAdapter(adapter);
    }
    private void setupListeners()
    {
        // A tap stores the prop and posts code 11 with type_pay 1, the only combination that
        // changeBtnText in BackPackFragment acts on.
        adapter.setListener(new PropsAdapter2.PropSelectListener() {
            @Override
            public void onPropSelected(int position) {
                selectedProps = adapter.getProp(position);
                EventBusMessage<PropsInfo> event = new EventBusMessage<>();
                event.setCode(11);
                event.setType_pay(1);
                event.setData(selectedProps);
                EventBus.getDefault().post(event);
            }
        });
        noDataLayout.setOnClickListener(this);
        // Only page 0 selects its first prop right away, so the panel shows a description before
        // any tap; other pages wait for a tap or for visibility.
        if(pageIndex==0)
        {
            if(propsList.size()>0)
            {
                adapter.selectItem(0);
                selectedProps = adapter.getProp(0);
                EventBusMessage<PropsInfo> event = new EventBusMessage<>();
                event.setCode(11);
                event.setData(selectedProps);
                event.setType_pay(1);
                EventBus.getDefault().post(event);
            }else{
                // An empty page 0 is the single page BackPackFragment creates for an empty list.
                updateEmptyState();
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.no_data_layout:
                break;
        }
    }

    private void updateEmptyState()
    {
        // With no items, the no-data layout is shown, the selection is cleared and code 12 is
        // posted without data; otherwise that layout is hidden.
        if(adapter.getItemCount()<=0)
        {
            if(noDataLayout.getVisibility()==View.GONE)
            {
                noDataLayout.setVisibility(View.VISIBLE);
            }
            selectedProps=null;
            EventBusMessage<PropsInfo> event = new EventBusMessage<>();
            event.setCode(12);
            event.setType_pay(1);
            EventBus.getDefault().post(event);
        }else{
            if(noDataLayout.getVisibility()==View.VISIBLE)
            {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible re-posts this page's selection so the shared panel follows the page on
        // screen, and posts code 12 when nothing is selected. Becoming hidden posts nothing.
        if(isVisibleToUser)
        {
            if(selectedProps != null){
                EventBusMessage<PropsInfo> event = new EventBusMessage<>();
                event.setCode(11);
                event.setType_pay(1);
                event.setData(selectedProps);
                EventBus.getDefault().post(event);
            }else{
                EventBusMessage<PropsInfo> event = new EventBusMessage<>();
                event.setCode(12);
                event.setType_pay(1);
                EventBus.getDefault().post(event);
            }
        }
    }

}
