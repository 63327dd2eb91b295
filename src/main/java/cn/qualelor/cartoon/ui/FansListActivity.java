/*
 * Shows the current user's fans in a pull-to-refresh list. loadFans sends a FansRequest for a
 * start offset, and its success callback merges the returned page into the fans list that
 * FansAdapter displays. The list is replaced when the page starts at 0 and appended to otherwise.
 * nextStart keeps the end offset of the last page.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.FansAdapter;
import cn.qualelor.cartoon.bean.SquareGod;
import cn.qualelor.cartoon.loader.FansRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 粉丝列表页面
 * 
 */
public class FansListActivity extends BaseActivity
{

  @Bind(R.id.fans_listview)
  RefreshListView fans_listview;

  @Bind(R.id.title_txt)
  TextView title_txt;

  /**
   * End offset of the last loaded page; it stays 0 until a page reports a non-zero end.
   */
  private int nextStart = 0;

  private ArrayList<SquareGod> fans = new ArrayList<SquareGod>();

  private FansAdapter fansAdapter;
  private LoadingDialog2 loadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fans_list);
    // Binding must follow setContentView so the annotated views exist before initView uses them.
    ButterKnife.bind(this);
    loadingDialog = new LoadingDialog2(this);
    initView();
  }

  private void initView()
  {
    title_txt.setText("粉丝");
    fansAdapter = new FansAdapter(this, fans, 0);
    fans_listview.setAdapter(fansAdapter);
    fans_listview.setOnRefreshListener(new RefreshListView.RefreshListListener()
    {
      
      @Override
      public void onRefresh()
      {
        // Refresh reloads from 0, so the list is replaced from the first page.
        loadFans(0);
        
      }
    });
    // The first load uses nextStart, still 0 here, so it fetches the first page.
    loadFans(nextStart);
  }

  public void onClick(View v)
  {
    finish();
  }

  private void loadFans(int start)
  {

    AppContext ctx = AppUtils.getAppContext(this);
    // No request is sent without an app context or a user id, where 0 means none, and the loading
    // dialog is not shown either.
    if (ctx == null || ctx.getUserId() == 0)
    {
      return;
    }
    if (loadingDialog != null)
      loadingDialog.show();
    FansRequest request = new FansRequest(FansListActivity.this, ctx.getUserId(), start);
    request.setCallback(new ApiRequest.ApiCallback()
    {

      @Override
      public void onSuccess(Object obj, Map<String, Object> data, Map<String, File> attachs)
      {
        // The result map holds "start", "end" and "list". A page with start 0, end 20 and 20
        // entries replaces the list and sets nextStart to 20; a page starting at 20 is appended.
        Map<String, Object> filter = (Map<String, Object>) obj;
        int startIndex = (Integer) filter.get("start");
        int endIndex = (Integer) filter.get("end");

        ArrayList<SquareGod> gods = (ArrayList<SquareGod>) filter.get("list");
        // An empty page changes nothing, and the no-more-data toast shows only when the list
        // already has items.
        if (gods == null || gods.size() == 0)
        {
          if (fans != null && fans.size() != 0)
          {
            AppUtils.showToast(FansListActivity.this, R.string.no_more_data);
          }
        }
        else
        {
          if (startIndex == 0)
          {
            fans.clear();
          }
          fans.addAll(gods);
        }
        fansAdapter.notifyDataSetChanged();
        // An end of 0 counts as no more data: a toast is shown and nextStart keeps its value.
        if (endIndex == 0)
        {
          AppUtils.showToast(FansListActivity.this, R.string.msg_nomore_fail);
        }
        else
        {
          nextStart = endIndex;
        }
      }

      @Override
      public void onApiError(ApiError error, Map<String, Object> data, Map<String, File> attachs)
      {

      }

      @Override
      public void onRequestError(RequestError error, Map<String, Object> data, Map<String, File> attachs)
      {

      }

      @Override
      public void onFinish()
      {
        if (loadingDialog != null)
          loadingDialog.dismiss();
      }
    });
    request.execute();

  }
}
