/*
 * Shows the user's joined circles as a single-choice list and hands the chosen item back through
 * EventBus. createView inflates and wires the views, then loadData creates the presenter and
 * requests the first page. The presenter answers through showCircles and onLoadComplete. The
 * square id delivered in showCircles is stored and reused for every load-more request. A
 * preselected index from setPendingSelection is applied only when a full list replaces the adapter
 * data.
 */
package cn.qualelor.cartoon.ui.circledetail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.MyJoinCircleAdapter;
import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.view.BaseView;
import cn.qualelor.cartoon.views.CircleListView;
import cn.qualelor.cartoon.presenter.MyCirclePresenter;

import com.arecyclerview.ARecyclerView;

import java.util.List;

public class ChooseSquareView implements BaseView,CircleListView {
    private RelativeLayout tipLayout;
    private Button sendButton;
    private View rootView;
    private ImageView backImg;
    private TextView titleText;
    private MyCirclePresenter presenter;
    private int squareId;
    private AppContext appContext;
    private MyJoinCircleAdapter adapter;
    private ARecyclerView recyclerView;
    private FinishListener finishListener;
    /**
     * Index into the next replacing list to mark as selected; -1 means no preselection.
     */
    private int pendingSelection = -1;
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container,final Context context) {
        rootView = inflater.inflate(R.layout.activity_choose_square, container);
        appContext = AppUtils.getAppContext(context);
        // initViews must run before bindListeners, because the adapter that bindListeners attaches
        // its select listener to is created inside initViews.
        initViews(context);
        bindListeners();
    }

    private void initViews(final Context context) {
        backImg = (ImageView) rootView.findViewById(R.id.back_img);
        titleText = (TextView) rootView.findViewById(R.id.title_txt);
        sendButton = (Button) rootView.findViewById(R.id.btn_send);
        sendButton.setText(context.getResources().getString(R.string.finish));
        sendButton.setTextColor(context.getResources().getColor(R.color.square_detail_bottom_text));
        titleText.setText(context.getResources().getString(R.string.select_square));
        titleText.getPaint().setFakeBoldText(true);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected bean, if any, is posted before the activity finishes; with nothing
                // chosen the screen just closes.
                if(adapter!=null){
                    if(adapter.getSelectedBean()!=null) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(adapter.getSelectedBean());
                    }
                }
                ((Activity)context).finish();
            }
        });
        recyclerView = (ARecyclerView) rootView.findViewById(R.id.rv_choose);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Zero means showCircles has not yet delivered a square id, so reaching the list
                // end before the first page arrives requests nothing.
                if(squareId!=0) {
                    presenter.loadMyCircles(context, squareId, appContext.getUserId());
                }
            }
        });
        initAdapter(context);
        recyclerView.enableLoadMore();
    }

    private void bindListeners() {
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finishListener!=null){
                    finishListener.finish();
                }
            }
        });
        adapter.setOnSelectListener(new MyJoinCircleAdapter.OnSelectListener() {
            @Override
            public void onSelect(int position, int pos, List<MyJoinCircleBean> myJoinCircleBeanList) {
                // position is the tapped row and pos the row being updated: the same row flips its
                // selection, and any other row is cleared.
                MyJoinCircleAdapter.MyJoinCircleViewHolder holder = (MyJoinCircleAdapter.MyJoinCircleViewHolder)recyclerView.findViewHolderForLayoutPosition(pos);
                if(holder!=null) {
                    if(position==pos) {
                        // The checkbox is set from the model value before that value is flipped
                        // below, so it shows the new state; swapping the two steps would show the
                        // old one.
                        holder.selectCheckBox.setChecked(!myJoinCircleBeanList.get(pos).isSelect());
                    }else{
                        holder.selectCheckBox.setChecked(false);
                    }
                }else{
                    // Rows without an attached holder are rebound through the adapter, which reads
                    // the model after it is updated below.
                    if(pos>= 0 ){
                        adapter.notifyItemChanged(pos);
                    }
                }
                if(pos>= 0 ){
                    if(position==pos) {
                        myJoinCircleBeanList.get(pos).setIs_select(!myJoinCircleBeanList.get(pos).isSelect());
                    }else{
                        myJoinCircleBeanList.get(pos).setIs_select(false);
                    }
                }
            }});
    }

    /**
     * Must follow createView, since it needs appContext; it creates the presenter that load-more
     * reuses.
     */
    public void loadData(Context context) {
        presenter = new MyCirclePresenter(this);
        presenter.loadMyCircles(context, squareId, appContext.getUserId());
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void showCircles(String imageBaseUrl, List<MyJoinCircleBean> mDatas, boolean isFresh, int squareId) {
        this.squareId = squareId;
        adapter.setImageBaseUrl(imageBaseUrl);
        // A true isFresh appends a further page. False replaces the whole list and is the only
        // path that applies pendingSelection, which must be a valid index in mDatas; for example,
        // 2 needs at least three items.
        if(isFresh){
            adapter.appendData(mDatas);
        }else{
            if(pendingSelection!= -1){
                mDatas.get(pendingSelection).setIs_select(true);
                adapter.setSelectedPosition(pendingSelection);
            }
            adapter.setData(mDatas);
        }
    }

    @Override
    public void onLoadComplete(boolean hasMore) {
        // When more pages remain, loading stays enabled and only the spinner stops; otherwise the
        // list is marked as fully loaded.
        if(hasMore){
            recyclerView.setLoadMoreFreshing(false);
        }else{
            recyclerView.setOnLoadFinish(true);
        }
    }

    @Override
    public void showTipLayout() {
        tipLayout.setVisibility(View.VISIBLE);
    }

    public void initAdapter(Context context) {
        adapter = new MyJoinCircleAdapter(context,true);
        recyclerView.init(context).setAdapter(adapter);
    }

    public void setFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }
    public interface FinishListener{
        void finish();
    }

    public void setPendingSelection(MyJoinCircleBean bean) {
        pendingSelection = bean.getPos();
    }
}
