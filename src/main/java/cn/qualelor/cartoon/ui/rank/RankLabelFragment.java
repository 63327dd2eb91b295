/*
 * Shows the rank labels in a vertical RecyclerView and opens a rank screen when one is tapped.
 * onAttach keeps the Activity that initRecyclerView later uses for the layout manager and the
 * adapter, and onCreateView inflates the layout and builds both. loadData and onNetworkChanged
 * each call loadRankLabels, which runs a RankLabelLoader for the current user and hands the labels
 * and picture URL to the adapter. Because loadRankLabels writes into labelAdapter, it relies on
 * onCreateView having run first. createContentView returns null; the view comes from the
 * onCreateView override.
 */
package cn.qualelor.cartoon.ui.rank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankLabelAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.bean.NewRankable;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.RankLabelLoader;
import cn.qualelor.cartoon.ui.base.LazyFragment;

import java.util.List;

public class RankLabelFragment extends LazyFragment implements NetBroadcastReceiver.NetworkListener{
    
 private Activity activity;
  private RecyclerView recyclerView;
  private RankLabelAdapter labelAdapter;

  @Override
  public void onNetworkChanged() {
    loadRankLabels();
  }
  
  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      this.activity = activity;
  }
  @Override
  public View createContentView() {
    return null;
  }
  
  @Override
  public void loadData() {
    loadRankLabels();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      setPageName("FragementRankLabel");
      View v  = inflater.inflate(R.layout.fragment_ranklable,container, false);
      initRecyclerView(v);
      return v;
  }
  private void initRecyclerView(View v){
    recyclerView = (RecyclerView) v.findViewById(R.id.rv_rank_pic);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(linearLayoutManager);
    // The click listener maps label ids: 33, 32, 31, 0 and 6 open PopularRankActivity with the id
    // as rank_label; 1 opens RankListActivity with label 0 and type 5; 4 opens FightRankActivity;
    // 5 opens RednecksRankActivity; any other id does nothing.
    labelAdapter = new RankLabelAdapter(activity,new RankLabelAdapter.OnRankClickListener() {
      @Override
      public void onRankClick(int position, int id) {
        // 根据榜单id打开对应的排行页面
        if(id==33){
          openPopularRank(id);
        }else if(id==32){
          openPopularRank(id);
        }else if(id==31){
          openPopularRank(id);
        }else if(id==1){
          openRankList(0,5);
        }else if(id == 0){
          openPopularRank(id);    
        }else if(id==4){
          openFightRank(id);
        }else if(id == 5){
          openRednecksRank(id);
        }else if(id==6){
          openPopularRank(id);
        }
      }
    });
    recyclerView.setAdapter(labelAdapter);
  }
  
  /**
   * rankTag is stored under rank_label and rankType under rank_type, and the intent is passed with
   * the target class to AppUtils.startActivity.
   */
  protected void openRankList(int rankTag, int rankType)
  {
      Intent intent = new Intent(getActivity(), RankListActivity.class);
      intent.putExtra("rank_type", rankType);
      intent.putExtra("rank_label", rankTag);
      AppUtils.startActivity(getActivity(), RankListActivity.class, intent);
  }
  
  protected void openPopularRank(int rankLabel){
      Intent intent = new Intent(getActivity(), PopularRankActivity.class);
      intent.putExtra("rank_label", rankLabel);
      AppUtils.startActivity(getActivity(), PopularRankActivity.class, intent);  
  }
  
  private void openFightRank(int rankId){
    Intent intent = new Intent(getActivity(),FightRankActivity.class);
    intent.putExtra("rank_label", rankId);
    AppUtils.startActivity(getActivity(),FightRankActivity.class,intent);
  }
  
  private void openRednecksRank(int rankId){
    Intent intent = new Intent(getActivity(),RednecksRankActivity.class);
    intent.putExtra(RednecksRankActivity.RANK_LABEL_KEY, rankId);
    AppUtils.startActivity(getActivity(), RednecksRankActivity.class,intent);
  }
  
  protected void loadRankLabels(){
    //获取用户id
    AppContext app = AppUtils.getAppContext(getActivity());
    // The loader is given action 0 and the user id. Its callback ignores the action, replaces the
    // adapter data with the labels and picture URL, and redraws the whole list.
    RankLabelLoader loader = new RankLabelLoader(getActivity(),0,
        app.getUserId(), new RankLabelLoader.RankLabelCallback() {
      @Override
      public void onLoaded(int action, List<NewRankable> rankLabels,String picUrl) {
          labelAdapter.setData(rankLabels,picUrl);
          labelAdapter.notifyDataSetChanged();
      }
    });
    loader.execute();
  }

}
