/*
 * Shows the users who praised one work in a pull-to-refresh list that pages through the server by
 * a cursor. onCreate places the list inside place_layout, and its refresh listener calls
 * loadPraises, which sends works_id, the user id and the current start to the praise-list
 * endpoint. The success callback appends the page to praises, redraws through PraiseAdapter and
 * stores the returned end as the next start. A pull down resets start to 0 so the next page
 * replaces the list, while a pull up continues from the stored start; tapping a row or its avatar
 * opens that user's personal home page.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.JsonBaseBean;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class AllPraiseActivity extends BaseActivity {

  /**
   * Read from the "works_id" intent extra; 0 when the extra is missing.
   */
  private int worksId;
  /**
   * Paging cursor sent as "start": 0 asks for the first page, and after each non-empty page it
   * holds the end value the server returned.
   */
  protected int start;
  protected View placeLayout;

  protected PullToRefreshListView refreshList;
  private ListView listView;
  private PraiseAdapter adapter;
  private List<WorkPraise> praises;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setPageName("AllPraiseActivity");
    setContentView(R.layout.activity_praise_all);

    worksId = getIntent().getIntExtra("works_id", 0);

    findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
    ((TextView) findViewById(R.id.title_txt)).setText(getResources().getString(R.string.square_praised_title));

    placeLayout = findViewById(R.id.place_layout_id);
    refreshList = new PullToRefreshListView(this);
    refreshList.setLastUpdateTime();

    ((LinearLayout) placeLayout).addView(refreshList);

    // Set a listener to be invoked when the list should be refreshed.
    refreshList.setScrollLoadEnabled(true); // 设置是否允许滚动到底自动加载分页
    refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting the cursor makes the success callback clear praises before adding, so the list
        // is replaced rather than appended to.
        start = 0;
        loadPraises();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Keeps the current start, so the request asks for the page after the last end received.
        loadPraises();
      }
    });

    listView = refreshList.getRefreshableView();
    Drawable vDivider = getResources().getDrawable(R.drawable.under_line);
    listView.setDivider(vDivider);

    adapter = new PraiseAdapter();
    // Must exist before setAdapter on the next line, because ListView queries getCount, which
    // reads praises.size().
    praises = new ArrayList<>();
    listView.setAdapter(adapter);

    // Starts a pull-down refresh right away so the first page loads without user action.
    refreshList.doPullRefreshing(true, 0L);
  }



  protected void loadPraises() {
    int userId = AppUtils.getAppContext(mThis).getUserId();
    HttpRequest2 request = new HttpRequest2(mThis, new TypeToken<JsonBaseBean<List<WorkPraise>>>() {}.getType(), new HttpRequest2.SuccessCallback() {
      @Override
      public void onSuccess(Object object) {
        boolean hasMoreData = false;
        if(null != object) {
          JsonBaseBean<List<WorkPraise>> jsonBean = (JsonBaseBean<List<WorkPraise>>) object;
          // A null or empty page leaves praises and start untouched, so another pull up resends
          // the same start.
          if (null != jsonBean.getData() && jsonBean.getData().size() > 0) {
            // Example: the first load returns end 20, so start becomes 20; a pull up then sends 20
            // and appends, while a pull down sets start back to 0 and this branch clears the list.
            if (start == 0) {
              praises.clear();
            }
            praises.addAll(jsonBean.getData());
            adapter.notifyDataSetChanged();
            start = jsonBean.getEnd();

            hasMoreData = true;
          }
        }

        // Both completion calls run whichever gesture started the load, and they also run on empty
        // or null results, so neither indicator stays spinning.
        if (null != refreshList) {
          refreshList.onPullDownRefreshComplete();
          refreshList.onPullUpRefreshComplete();
        }
      }
    });
    request.setUrl(ApiUrls.WORKS_PRAISE_LIST);
    request.addParam("works_id", worksId);
    request.addParam("userid", userId);
    request.addParam("start", start);
    request.execute();
  }

  /**
   * Reads praises directly by position, and the position doubles as the item id.
   */
  class PraiseAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return praises.size();
    }

    @Override
    public Object getItem(int position) {
      return praises.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }


    public class PraiseViewHolder {
      public SimpleDraweeView avatar;
      public TextView nameText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PraiseViewHolder holder = null;
      // Inflates and caches the avatar and name views only for a new row; recycled rows reuse the
      // holder stored in the tag.
      if (null == convertView) {
        convertView = LayoutInflater.from(mThis).inflate(R.layout.item_praise_person, null);
        holder = new PraiseViewHolder();
        holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_praise_header);
        holder.nameText = (TextView) convertView.findViewById(R.id.tv_praise_name);
        convertView.setTag(holder);
      } else {
        holder = (PraiseViewHolder) convertView.getTag();
      }

      final WorkPraise praise = praises.get(position);
      holder.avatar.setImageURI(Uri.parse(praise.getHead()));
      holder.nameText.setText(praise.getNickname());
      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

      // Opens PersonalNewHomeActivity with the praising user's id as "targetid".
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 进入个人主页
          Intent intent = new Intent(mThis, PersonalNewHomeActivity.class);
          intent.putExtra("targetid", praise.getUserid());
          AppUtils.startActivity(mThis, PersonalNewHomeActivity.class, intent);

        }
      });

      // The avatar gets its own copy of the row action because a clickable child takes the tap
      // itself instead of passing it to the row.
      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 进入个人主页
          Intent intent = new Intent(mThis, PersonalNewHomeActivity.class);
          intent.putExtra("targetid", praise.getUserid());
          AppUtils.startActivity(mThis, PersonalNewHomeActivity.class, intent);
        }
      });
      return convertView;
    }

  }
}
