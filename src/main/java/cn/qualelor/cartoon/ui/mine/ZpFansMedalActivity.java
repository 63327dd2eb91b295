/*
 * Shows the user's fan medals in a list, with a tip when there are none. onCreate builds the list
 * and its adapter over the shared medals list. It then asks FansMedalRepository for the user's
 * medals, which answers through DataCallback. Both callbacks end in updateEmptyState, which
 * switches between the list and the tip.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.FansMedalAdapter;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZpFansMedalActivity extends CollapsingToolbarActivity implements DataCallback {
    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private TextView emptyText;


    private List<ZpFansMedalBead> medals = null;
    private FansMedalAdapter adapter;
    private FansMedalRepository presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_fans_medal);
        setTitle("粉丝勋章");
        AppContext appContext = AppUtils.getAppContext(this);
        // The list and adapter must exist before the request, because onSuccess adds to
        // medals.
        initViews();
        presenter = new FansMedalRepository((DataCallback) this);
        presenter.requestMedalList(appContext.getUserId());
    }

    private void initViews() {
        emptyLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        emptyText = (TextView) findViewById(R.id.no_downloadbook_txt);
        emptyText.setText("使用“角虫卡”打赏可以获得粉丝勋章哦");
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The same list object goes to the adapter, so additions made in onSuccess show up after
        // notifyDataSetChanged without handing over a new list.
        if(medals == null){
            medals  = new ArrayList<ZpFansMedalBead>();
        }
        adapter = new FansMedalAdapter(this,medals);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSuccess(List<?> datas) {
        if(datas!=null){
            // Rows are appended, not replaced. The unchecked cast assumes the repository delivers
            // ZpFansMedalBead items.
            medals.addAll((Collection<? extends ZpFansMedalBead>) datas);
            // The adapter receives the repository's server time before the rows are redrawn.
            adapter.setCurrentTime(presenter.getServerTime());
            adapter.notifyDataSetChanged();
        }
        // Runs even when datas is null, so a null result with no earlier rows still shows the tip.
        updateEmptyState();
    }

    @Override
    public void onFailure(String message) {
        updateEmptyState();
    }

    /**
     * Shows the list when at least one medal is held and the tip otherwise. Because failures leave
     * medals untouched, a failure after a successful load keeps the list visible.
     */
    private void updateEmptyState(){
        if(medals!=null&&medals.size()>0){
            if(recyclerView.getVisibility()!= View.VISIBLE){
                recyclerView.setVisibility(View.VISIBLE);
            }
            emptyLayout.setVisibility(View.GONE);
        }else{
            if(emptyLayout.getVisibility()!=View.VISIBLE){
                emptyLayout.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        }

    }
}
