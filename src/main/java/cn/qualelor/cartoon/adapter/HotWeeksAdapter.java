/*
 * Shows a weekly popularity ranking as a horizontal list where each item is a column group of up
 * to three books taken from one inner list. Binding fills each column's cover, title, author, rank
 * number and background. A click on a column opens the book, sends two page-view reports, a stats
 * record and a gender-specific analytics event. The stats record carries the bracketed,
 * comma-separated text of all book ids that buildBookIds keeps in bookIds and that setRows
 * refreshes, while the rows shown stay the list given to the constructor.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpHotWeeksBead;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class HotWeeksAdapter extends RecyclerView.Adapter {

    /**
     * One adapter item per outer entry; each inner list holds the books for that item's three
     * columns, and a null inner list binds nothing.
     */
    private List<List<ZpHotWeeksBead>> rows = null;
    /**
     * Bracketed id text such as [a,b,c], sent with every click report; it starts empty and is
     * replaced by buildBookIds.
     */
    private StringBuffer bookIds = new StringBuffer("");
    private Context context;
    private StatsReporter statsHelper;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HotWeeksViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    public HotWeeksAdapter(Context context, List<List<ZpHotWeeksBead>> rows) {
        this.rows = rows;
        this.context = context;
        statsHelper = new StatsReporter(context);
    }
    
    /**
     * Only rebuilds bookIds from the given list; the rows field is not changed here, so the
     * displayed items stay as they were.
     */
    public void setRows(List<List<ZpHotWeeksBead>> rows) {
        buildBookIds(rows);
    }
    
    public HotWeeksViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout attributes are dropped; the holder
        // constructor sets the width and height itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_zprisingadapter, null);
        return new HotWeeksViewHolder(view);
    }

    public void bindHolder(HotWeeksViewHolder holder, final int position) {
        final List<ZpHotWeeksBead> row = rows.get(position);
        // A null inner list returns before any view is filled or any click listener is set.
        if (row == null) {
            return;
        }
        
        // Each column is filled only when the row has that many books, and an empty thumb, title
        // or author leaves that view's current content untouched.
        if (row.size() > 0) {
            if (!TextUtils.isEmpty(row.get(0).getThumb_3())) {
                holder.cover1.setImageURI(Uri.parse(row.get(0).getThumb_3()));
            }
            if(!TextUtils.isEmpty(row.get(0).getTitle())){
                holder.title1.setText(row.get(0).getTitle());
            }
            if(!TextUtils.isEmpty(row.get(0).getAuthor())){
                holder.author1.setText(row.get(0).getAuthor());
            }
            // Ranks run on across items: item 2 shows ranks 7, 8 and 9 in its three columns. Odd
            // ranks get the clip_line1 background and even ranks white, so 7 and 9 are clip_line1
            // and 8 is white.
            holder.rank1.setText(position * 3 + 1 + "");
            if ((position * 3 + 1) % 2 == 0) {
                holder.column1Layout.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.column1Layout.setBackgroundColor(context.getResources().getColor(R.color.clip_line1));
            }
            // The book id is stored in the column's tag; the click handlers below read the book
            // from the captured row instead.
            holder.column1Layout.setTag(row.get(0).getBookid());
        }

        if (row.size() > 1) {
            if (!TextUtils.isEmpty(row.get(1).getThumb_3())) {
                holder.cover2.setImageURI(Uri.parse(row.get(1).getThumb_3()));
            }
            if(!TextUtils.isEmpty(row.get(1).getTitle())){
                holder.title2.setText(row.get(1).getTitle());
            }
            if(!TextUtils.isEmpty(row.get(1).getAuthor())){
                holder.author2.setText(row.get(1).getAuthor());
            }
            holder.rank2.setText(position * 3 + 2 + "");
            if ((position * 3 + 2) % 2 == 0) {
                holder.column2Layout.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.column2Layout.setBackgroundColor(context.getResources().getColor(R.color.clip_line1));
            }
            holder.column2Layout.setTag(row.get(1).getBookid());
        }

        if (row.size() > 2) {
            if (!TextUtils.isEmpty(row.get(2).getThumb_3())) {
                holder.cover3.setImageURI(Uri.parse(row.get(2).getThumb_3()));
            }
            if(!TextUtils.isEmpty(row.get(2).getTitle())){
                holder.title3.setText(row.get(2).getTitle());
            }
            if(!TextUtils.isEmpty(row.get(2).getAuthor())){
                holder.author3.setText(row.get(2).getAuthor());
            }
            holder.rank3.setText(position * 3 + 3 + "");
            if ((position * 3 + 3) % 2 == 0) {
                holder.column3Layout.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.column3Layout.setBackgroundColor(context.getResources().getColor(R.color.clip_line1));
            }
            holder.column3Layout.setTag(row.get(2).getBookid());
        }
        
        // Listeners go on all three columns even when the row is shorter; each handler rechecks
        // the row size, so a column without a book does nothing.
        holder.column1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(row.size() > 0){
                    // The label is position*3 followed by the column digit, not the rank: item 2
                    // gives the suffix 61 while its rank is 7. Each click sends one report with
                    // code 508 for this slot and one with code 510 under the total label.
                    reportPageView("首页一周人气_"+position*3+"1", 508);
                    reportPageView("首页一周人气_总量", 510);
                    // A view_type of 0 goes to openBookDetail; any other value goes to
                    // openBookPage.
                    if(row.get(0).getView_type() == 0){
                        BookNavigator.openBookDetail(context, row.get(0).getBookid());
                    }else{
                        BookNavigator.openBookPage(context, row.get(0).getBookid());
                    }
                    if(statsHelper != null){
                        // Sends the clicked id together with the whole bookIds text, which stays
                        // empty until buildBookIds has run on a non-empty list.
                        statsHelper.report(row.get(0).getBookid(), getBookIds().toString(), "yzrq", "shouye");
                    }
                    reportGenderEvent();
                }
            }
        });
        
        holder.column2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(row.size() > 1){
                    reportPageView("首页一周人气_"+position*3+"2", 508);
                    reportPageView("首页一周人气_总量", 510);
                    if(row.get(1).getView_type() == 0){
                        BookNavigator.openBookDetail(context, row.get(1).getBookid());
                    }else{
                        BookNavigator.openBookPage(context, row.get(1).getBookid());                        
                    }
                    if(statsHelper != null){
                        statsHelper.report(row.get(1).getBookid(), getBookIds().toString(), "yzrq", "shouye");
                    }
                    reportGenderEvent();
                }
            }
        });
        
        holder.column3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(row.size() > 2){
                    reportPageView("首页一周人气_"+position*3+"3", 508);
                    reportPageView("首页一周人气_总量", 510);
                    if(row.get(2).getView_type() == 0){
                        BookNavigator.openBookDetail(context, row.get(2).getBookid());
                    }else{
                        BookNavigator.openBookPage(context, row.get(2).getBookid());
                    }
                    if(statsHelper != null){
                        statsHelper.report(row.get(2).getBookid(), getBookIds().toString(), "yzrq", "shouye");
                    }
                    reportGenderEvent();
                }                
            }
        });
    }

    private void reportGenderEvent() {
        // Gender code 1 fires the _boy event; every other value fires the _girl event.
        if (AppContext.getInstance().getApiClient().getGender() == 1) {
            MobclickAgent.onEvent(context, "event_tuijian_yzrq_boy");
        } else {
            MobclickAgent.onEvent(context, "event_tuijian_yzrq_girl");
        }
    }
    
    @Override
    public int getItemCount() {
        // A null row list counts as no items.
        return rows == null ? 0 : rows.size();
    }

    class HotWeeksViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout column1Layout;
        private SimpleDraweeView cover1;
        private TextView rank1, title1, author1;
        private LinearLayout column2Layout;
        private SimpleDraweeView cover2;
        private TextView rank2, title2, author2;
        private LinearLayout column3Layout;
        private SimpleDraweeView cover3;      
        private TextView rank3, title3, author3;
        public HotWeeksViewHolder(View itemView) {
            super(itemView);
            // The context must be an Activity for this cast. Integer division makes the item width
            // three fifths of the screen: a 1080-pixel screen gives 1080/5*3 = 648.
            int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            itemView.setLayoutParams(new LinearLayout.LayoutParams(width/5*3, LinearLayout.LayoutParams.WRAP_CONTENT));
            column1Layout = (LinearLayout)itemView.findViewById(R.id.item_home_shangshen_1);
            column2Layout = (LinearLayout)itemView.findViewById(R.id.item_home_shangshen_2);
            column3Layout = (LinearLayout)itemView.findViewById(R.id.item_home_shangshen_3);
            
            cover1 = (SimpleDraweeView)itemView.findViewById(R.id.simpledraweeview1);
            rank1 = (TextView)itemView.findViewById(R.id.t_ranking_1);
            title1 = (TextView)itemView.findViewById(R.id.t_name_1);
            author1 = (TextView)itemView.findViewById(R.id.t_author_1);
            
            cover2 = (SimpleDraweeView)itemView.findViewById(R.id.simpledraweeview2);
            rank2 = (TextView)itemView.findViewById(R.id.t_ranking_2);
            title2 = (TextView)itemView.findViewById(R.id.t_name_2);
            author2 = (TextView)itemView.findViewById(R.id.t_author_2);
            
            cover3 = (SimpleDraweeView)itemView.findViewById(R.id.simpledraweeview3);
            rank3 = (TextView)itemView.findViewById(R.id.t_ranking_3);
            title3 = (TextView)itemView.findViewById(R.id.t_name_3);
            author3 = (TextView)itemView.findViewById(R.id.t_author_3);
        }
    }
    
    /**
     * Puts the label under a single key and passes it to EventTracker with the pv and uv event
     * names and the given type code.
     */
    public void reportPageView(String what, int type){
        HashMap<String,String> maps = new HashMap<String, String>();
        maps.put("首页一周人气", what);
        EventTracker.reportEvent(context, maps, "event_tuijian_yzrq_pv",
                "event_tuijian_yzrq_uv", type);
    }
    
    /**
     * Joins every book id of every non-null inner list into one bracketed text: rows [[a,b],[c]]
     * give [a,b,c]. An empty outer list stores an empty buffer.
     */
    public void buildBookIds(List<List<ZpHotWeeksBead>> list){
        StringBuffer buffer = new StringBuffer("");
        try {
            if(list.size() > 0){
                buffer.append("[");
                for(List<ZpHotWeeksBead> items : list){
                    if(items == null){
                        continue;
                    }
                    for(ZpHotWeeksBead zpHWBean : items){
                        buffer.append(zpHWBean.getBookid());
                        buffer.append(",");
                    }
                }
                int strLength = buffer.length();
                // When all inner lists are null or empty only the opening bracket was appended;
                // returning here keeps the previous bookIds rather than storing a lone [.
                if(strLength <= 1){
                    return;
                }
//                去掉最后一个逗号
                buffer.deleteCharAt(buffer.length()-1);
                buffer.append("]");
            }
        } catch (Exception ex) {
            //do nothing
        }
        // Also reached after the catch, so a null list, whose size() call throws, stores an empty
        // buffer, and an exception mid-loop stores the text built so far.
        bookIds = buffer;
    }
    
    public StringBuffer getBookIds(){
        return bookIds;
    }
}
