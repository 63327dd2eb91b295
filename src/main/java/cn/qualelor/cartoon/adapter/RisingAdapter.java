/*
 * Lays out a horizontal "rising fastest" list in which each adapter item is one column of up to
 * three book cards, taken from a list of rows. Binding numbers the cards 3*position+1 to
 * 3*position+3, alternates their background by rank parity, and hides the card slots a short row
 * lacks. A card tap opens the book through BookNavigator by its view type, and when listType is 1
 * it also reports analytics through EventTracker and MobclickAgent. Every tap passes the tapped
 * book id, together with the id string that buildBookIds assembled from all rows, to
 * StatsReporter. setRows must therefore be called for that string to be filled; until then it
 * stays "".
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpRisingBean;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 上升最快的adapter
 */
public class RisingAdapter extends RecyclerView.Adapter<RisingAdapter.RisingViewHolder> {
    private Context context;
    /**
     * Each inner list fills one column; only its first three entries are shown.
     */
    private List<List<ZpRisingBean>> rows = null;
    /**
     * A bracketed, comma-separated list of every book id, rebuilt by buildBookIds and sent with
     * each click report.
     */
    private StringBuffer bookIds = new StringBuffer("");
    private StatsReporter tracker;
    /**
     * Only the value 1 turns on the analytics reports in the card click handlers; it defaults to
     * 0.
     */
    private int listType;

    public RisingAdapter(Context context, List<List<ZpRisingBean>> rows) {
        this.rows = rows;
        this.context = context;
        this.tracker = new StatsReporter(context);
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setRows(List<List<ZpRisingBean>> rows) {
        // Only the click-report id string is rebuilt from the given rows.
        buildBookIds(rows);
    }

    @Override
    public RisingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RisingViewHolder holder, final int position) {

        bindRowHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();

    }

    public RisingViewHolder createRowHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root gets no layout params from the XML; the holder
        // constructor sets them explicitly.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zprisingadapter, null);
        return new RisingViewHolder(v);
    }

    public void bindRowHolder(RisingViewHolder holder, final int position) {
        // Captured as final so the click handlers below read the same row that was bound at this
        // position.
        final List<ZpRisingBean> row = rows.get(position);

        if (row != null) {
            if (row.size() > 0) {
                if (!TextUtils.isEmpty(row.get(0).getThumb())) {
                    holder.cover1.setImageURI(Uri.parse(row.get(0).getThumb()));
                }
                if (!TextUtils.isEmpty(row.get(0).getTitle())) {
                    holder.title1.setText(row.get(0).getTitle());
                }
                if (!TextUtils.isEmpty(row.get(0).getAuthor())) {
                    holder.author1.setText(row.get(0).getAuthor());
                }
                // Ranks run three per column: position 0 shows 1, 2, 3 and position 2 shows 7, 8,
                // 9.
                holder.rank1.setText(3 * position + 1 + "");

                // Even ranks get white and odd ranks get the other color, so at position 0 rank 1
                // is colored and rank 2 is white.
                if ((3 * position + 1) % 2 == 0) {
                    holder.cardLeft.setBackgroundColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.cardLeft.setBackgroundColor(context.getResources().getColor(R.color.clip_line1));
                }

                // The book id is stored as the card's tag, next to the click handlers that read it
                // from the row.
                holder.cardLeft.setTag(row.get(0).getBookid());
            }

            if (row.size() > 1) {
                if (!TextUtils.isEmpty(row.get(1).getThumb())) {
                    holder.cover2.setImageURI(Uri.parse(row.get(1).getThumb()));
                }
                if (!TextUtils.isEmpty(row.get(1).getTitle())) {
                    holder.title2.setText(row.get(1).getTitle());
                }
                if (!TextUtils.isEmpty(row.get(1).getAuthor())) {
                    holder.author2.setText(row.get(1).getAuthor());
                }
                holder.rank2.setText(3 * position + 2 + "");
                if ((3 * position + 2) % 2 == 0) {
                    holder.cardMiddle.setBackgroundColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.cardMiddle.setBackgroundColor(context.getResources().getColor(R.color.clip_line1));
                }
                holder.cardMiddle.setTag(row.get(1).getBookid());
            }
            if (row.size() > 2) {
                if (!TextUtils.isEmpty(row.get(2).getThumb())) {
                    holder.cover3.setImageURI(Uri.parse(row.get(2).getThumb()));
                }
                if (!TextUtils.isEmpty(row.get(2).getTitle())) {
                    holder.title3.setText(row.get(2).getTitle());
                }
                if (!TextUtils.isEmpty(row.get(2).getAuthor())) {
                    holder.author3.setText(row.get(2).getAuthor());
                }
                holder.rank3.setText(3 * position + 3 + "");

                // For the right card the odd-rank color is face_edit rather than clip_line1, so at
                // position 0 rank 3 uses face_edit.
                if ((3 * position + 3) % 2 == 0) {
                    holder.cardRight.setBackgroundColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.cardRight.setBackgroundColor(context.getResources().getColor(R.color.face_edit));
                }
                holder.cardRight.setTag(row.get(2).getBookid());
            }

            // INVISIBLE keeps empty slots' space, so a short final column keeps the same width and
            // card alignment.
            holder.cardLeft.setVisibility(row.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.cardMiddle.setVisibility(row.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            holder.cardRight.setVisibility(row.size() > 2 ? View.VISIBLE : View.INVISIBLE);

            //左点击事件
            holder.cardLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler repeats the size check because it is attached even when this
                    // slot is hidden.
                    if (row.size() > 0) {
                        if (listType == 1) {
                            // The per-rank tag and the total tag are sent as two separate reports
                            // with different behavior codes.
                            reportEvent("首页上升最快_" + (3 * position + 1), 504);
                            reportEvent("首页上升最快_总量", 506);
                            // A gender of 1 logs the boy event; every other value, including 0,
                            // logs the girl event.
                            if (AppContext.getInstance().getApiClient().getGender() == 1) {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_boy");
                            }
                            else {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_girl");
                            }
                        }
                        // A view type of 0 opens the book with openBook; any other value uses
                        // openOtherBook.
                        if (row.get(0).getView_type() == 0) {
                            BookNavigator.openBook(context, row.get(0).getBookid());
                        } else {
                            BookNavigator.openOtherBook(context, row.get(0).getBookid());
                        }

                        if (tracker != null) {
                            // Sends the tapped id with the id string of all rows; before setRows
                            // runs that string is "".
                            tracker.reportClick(row.get(0).getBookid(), getBookIds().toString(),
                                    "sszk", "shouye");
                        }

                    }
                }
            });
            //中点击事件
            holder.cardMiddle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.size() > 1) {
                        if (listType == 1) {
                            reportEvent("首页上升最快_" + (3 * position + 2), 504);
                            reportEvent("首页上升最快_总量", 506);
                            if (AppContext.getInstance().getApiClient().getGender() == 1) {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_boy");
                            }
                            else {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_girl");
                            }
                        }
                        if (row.get(1).getView_type() == 0) {
                            BookNavigator.openBook(context, row.get(1).getBookid());
                        } else {
                            BookNavigator.openOtherBook(context, row.get(1).getBookid());
                        }

                        if (tracker != null) {
                            tracker.reportClick(row.get(1).getBookid(), getBookIds().toString(),
                                    "sszk", "shouye");
                        }
                    }
                }
            });
            //右点击事件
            holder.cardRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.size() > 2) {
                        if (listType == 1) {
                            reportEvent("首页上升最快_" + (3 * position + 3), 504);
                            reportEvent("首页上升最快_总量", 506);

                            if (AppContext.getInstance().getApiClient().getGender() == 1) {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_boy");
                            }
                            else {
                                MobclickAgent.onEvent(context, "event_tuijian_sszk_girl");
                            }
                        }
                        if (row.get(2).getView_type() == 0) {
                            BookNavigator.openBook(context, row.get(2).getBookid());
                        } else {
                            BookNavigator.openOtherBook(context, row.get(2).getBookid());
                        }

                        if (tracker != null) {
                            tracker.reportClick(row.get(2).getBookid(), getBookIds().toString(),
                                    "sszk", "shouye");
                        }
                    }
                }
            });


        }
    }

    class RisingViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView cover1;
        private TextView title1;
        private TextView author1;
        private TextView rank1;
        private SimpleDraweeView cover2;
        private TextView title2;
        private TextView author2;
        private TextView rank2;
        private SimpleDraweeView cover3;
        private TextView title3;
        private TextView author3;
        private TextView rank3;
        private LinearLayout cardLeft;
        private LinearLayout cardMiddle;
        private LinearLayout cardRight;
        private LinearLayout container;

        public RisingViewHolder(View itemView) {
            super(itemView);
            // The adapter's context is cast to Activity, so the adapter needs an Activity context
            // or this throws ClassCastException.
            WindowManager wm = ((Activity) context).getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            // The width is divided before multiplying: on a 1080-pixel display it is 3 * 216 = 648
            // pixels, so about one and two thirds columns fit on screen.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(3 * (width / 5), LinearLayout.LayoutParams.WRAP_CONTENT));
            cardLeft = (LinearLayout) itemView.findViewById(R.id.item_home_shangshen_1);
            cardMiddle = (LinearLayout) itemView.findViewById(R.id.item_home_shangshen_2);
            cardRight = (LinearLayout) itemView.findViewById(R.id.item_home_shangshen_3);
            cover1 = (SimpleDraweeView) itemView.findViewById(R.id.simpledraweeview1);
            rank1 = (TextView) itemView.findViewById(R.id.t_ranking_1);
            title1 = (TextView) itemView.findViewById(R.id.t_name_1);
            author1 = (TextView) itemView.findViewById(R.id.t_author_1);

            cover2 = (SimpleDraweeView) itemView.findViewById(R.id.simpledraweeview2);
            rank2 = (TextView) itemView.findViewById(R.id.t_ranking_2);
            title2 = (TextView) itemView.findViewById(R.id.t_name_2);
            author2 = (TextView) itemView.findViewById(R.id.t_author_2);

            cover3 = (SimpleDraweeView) itemView.findViewById(R.id.simpledraweeview3);
            rank3 = (TextView) itemView.findViewById(R.id.t_ranking_3);
            title3 = (TextView) itemView.findViewById(R.id.t_name_3);
            author3 = (TextView) itemView.findViewById(R.id.t_author_3);

        }
    }



    /**
     * 拼装上升最快的书ID
     */
    public void buildBookIds(List<List<ZpRisingBean>> data){
        // A fresh buffer is filled and swapped in at the end, so the click handlers never read a
        // half-built string.
        StringBuffer sb = new StringBuffer("");

        try{
            // An empty list skips the bracket, so bookIds becomes "".
            if(data.size()>0){
                sb.append("[");
                Iterator<List<ZpRisingBean>> iterator = data.iterator();
                while(iterator.hasNext()){
                    // All entries of each row are included, even beyond the three shown; rows
                    // [[7,8,9],[10]] give "[7,8,9,10]".
                    for(ZpRisingBean bean:iterator.next()){
                        sb.append(bean.getBookid()).append(",");
                    }
                }
                int len = sb.length();
                // no ids collected: keep the previous value
                if(len<=1)
                    return;
                // Drops the trailing comma before closing the bracket.
                sb.deleteCharAt(len-1);
                sb.append("]");
            }
        }
        catch (Exception e){

        }
        bookIds = sb;
    }

    public StringBuffer getBookIds() {
        return bookIds;
    }

    /**
     * Each report carries one map entry under the key "首页上升最快" with the given tag, plus fixed pv
     * and uv event names and the caller's behavior code.
     */
    public void reportEvent(String tag, int behavior) {
        HashMap<String, String> mp = new HashMap<String, String>();
        mp.put("首页上升最快", tag);
        EventTracker.trackEvent(context, mp, "event_tuijian_sszk_pv",
                "event_tuijian_sszk_uv", behavior);
    }
}
