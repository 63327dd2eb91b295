/*
 * Lists related comics in a RecyclerView, one ltgridviewitem row per CartoonBookDetailInfo with
 * cover, title, update badge and space-joined labels. setBooks replaces the list and rebuilds
 * bookIds, the bracketed id string sent with every click report, while addBook and appendBooks
 * grow the list without touching it. A row click logs analytics events, fires the interest uv
 * events only when shouldReport finds no stored time from the same day, reports the click with
 * source tags chosen by sourceType, and opens the book through BookNavigator.openBook or
 * CartoonHelper.startTiaomanDetail depending on its view type.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimilarCartoonAdapter extends RecyclerView.Adapter<SimilarCartoonAdapter.CartoonViewHolder> {


    /**
     * Any value other than 1 sends the tlzp and xiangqing tags instead of gxqmh and yuedu.
     */
    private int sourceType;//来源，1：阅读页
    /**
     * Never null: the constructor starts with an empty list and every setter assigns only a
     * non-null list.
     */
    private List<CartoonBookDetailInfo> books;
    private Context context;
    private AppContext appContext;
    /**
     * Rebuilt only by buildBookIds, which only setBooks calls here.
     */
    private StringBuffer bookIds = new StringBuffer("");
    private final StatsReporter statsRecorder;


    public SimilarCartoonAdapter(Context context) {
        this.context=context;
        this.books=new ArrayList<>();
        appContext= AppContext.getInstance();
        statsRecorder=new StatsReporter(context);
    }
    /**
     * A null list keeps the current books, yet buildBookIds(null) still runs, hits its caught
     * exception and leaves bookIds empty.
     */
    public void setBooks(List<CartoonBookDetailInfo> booklist){
        if(booklist!=null){
           this.books=booklist;
        }
        //把所有的bookid组成订制的字符串
        buildBookIds(booklist);
        notifyDataSetChanged();
    }

    public void addBook(CartoonBookDetailInfo book){
        if (book!=null) {
            if (this.books==null)
                this.books=new ArrayList<>();
            this.books.add(book);
        }
        notifyDataSetChanged();
    }

    /**
     * Elements are added into the current list, which may be the very list a caller passed to
     * setBooks.
     */
    public void appendBooks(List<CartoonBookDetailInfo> books){

        if(books!=null){
            if(this.books==null)
                this.books=books;
            else
                this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    /**
     * The row is inflated against the parent for its layout params but not attached, since
     * RecyclerView attaches it itself.
     */
    public CartoonViewHolder createItemHolder(ViewGroup viewGroup, int type){
        View view= LayoutInflater.from(context).
                inflate(R.layout.ltgridviewitem, viewGroup, false);
        return new CartoonViewHolder(view);
    }


    public void setSourceType(int sourceType){

        this.sourceType=sourceType;
    }


    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(CartoonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public CartoonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    public void bindItem(CartoonViewHolder holder, final int position){
        final CartoonBookDetailInfo book=books.get(position);
        // The divider is hidden for the first row only and restored on recycled rows bound at
        // other positions.
        if(position==0){
            if(holder.divider.getVisibility()==View.VISIBLE)
                holder.divider.setVisibility(View.GONE);
        }
        else{
            if(holder.divider.getVisibility()==View.GONE)
                holder.divider.setVisibility(View.VISIBLE);
        }
        if(book.getThumb()!=null){
            Uri uri=Uri.parse(book.getThumb());
            holder.coverImage.setImageURI(uri);
        }
        if(book.getTitle()!=null){
            holder.titleText.setText(book.getTitle());
        }else {
            holder.titleText.setText("");
        }

        // updateFlag is null when the row layout has no update_flag view; a resource id of 0 means
        // no badge and clears the image.
        if (holder.updateFlag!=null){
            if(book.getGxTypeResId2()!=0){
                holder.updateFlag.setImageResource(book.getGxTypeResId2());
            }else {
                holder.updateFlag.setImageDrawable(null);
            }
        }

        List<BookLabel> bookLabels=book.getLabel();
        // Each label name gets a trailing space and the last one is then dropped, so labels A and
        // B show as A B; nothing is set when every name is blank.
        if(bookLabels !=null && bookLabels.size()>0){
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<bookLabels.size();i++){
                sb.append(bookLabels.get(i).getLabelname()+" ");
            }
            if(!TextUtils.isEmpty(sb.toString().trim())){
                sb.delete(sb.length()-1,sb.length());
                holder.latestText.setText(sb.toString().trim());
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(appContext,"event_cartoon_similar");
                HashMap<String, String> map= new HashMap<String, String>();
                map.put("点击普通漫画详情页兴趣点","普通漫画详情页兴趣点"+(position+1));
                MobclickAgent.onEvent(appContext,"event_ordinarycartoon_detailsview_interest_pv",map);
                EventTracker.onEvent(appContext, "event_ordinarycartoon_detailsview_interest_pv", 0, map);

                // The record key is the 1-based row position, not the book id: tapping row 0
                // checks and stores key 1.
                Long nowTime=System.currentTimeMillis();
                int bookID=position+1;
                // The click time is saved before the uv events fire, so a later tap on the same
                // row key that day makes shouldReport return false.
                if (shouldReport(bookID, nowTime, 0)){
                    appContext.getApiClient().saveRecordTime(bookID, nowTime, 0, 0,0);
                    MobclickAgent.onEvent(appContext,"event_ordinarycartoon_detailsview_interest_uv",map);
                    EventTracker.onEvent(appContext, "event_ordinarycartoon_detailsview_interest_uv", 0, map);
                }
                if (statsRecorder != null && book != null) {
                    if (sourceType == 1) {
                        statsRecorder.report(book.getBookid(), getBookIds().toString(), "gxqmh", "yuedu");
                        MobclickAgent.onEvent(context, "event_cartoon_lnterest");
                    } else {
                        statsRecorder.report(book.getBookid(), getBookIds().toString(), "tlzp", "xiangqing");
                    }
                }

                // View type 0 passes the whole book to BookNavigator; any other type passes only
                // the book's id to startTiaomanDetail.
                if (book.getView_type() == 0)
                    BookNavigator.openBook(context, book);
                else
                    CartoonHelper.startTiaomanDetail(context,book.getId(),true,null);
            }
        });

    }

    /**
     * True when no time was stored (0) or the stored time falls on a different day from seq as
     * judged by StringUtils.isSameDay.
     */
    private boolean shouldReport(int ID, Long seq, int type){
        Long lastTime= appContext.getApiClient().getRecordTime(ID, type, 0, 0);
        return lastTime==0 || !StringUtils.isSameDay(lastTime, seq);
    }

    /**
     * Child views are looked up once in bindViews when the holder is built.
     */
    class CartoonViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView coverImage;
        public TextView titleText;
        public TextView latestText;
        public View divider;
        private ImageView updateFlag;

        public CartoonViewHolder(View view) {
            super(view);
            bindViews();
        }

        private void bindViews(){
            coverImage=(SimpleDraweeView)itemView.findViewById(R.id.item_image);
            updateFlag=(ImageView) itemView.findViewById(R.id.update_flag);
            titleText=(TextView)itemView.findViewById(R.id.item_name);
            latestText=(TextView)itemView.findViewById(R.id.item_latest);
            divider=itemView.findViewById(R.id.item_line_horizontal);
        }
    }

    /**
     * Produces [id1,id2,...] from each book's getBookid, e.g. ids 12 and 34 give [12,34]; an empty
     * list gives an empty buffer, and a null list throws before anything is appended, so the empty
     * buffer still replaces bookIds.
     */
    public void buildBookIds(List<CartoonBookDetailInfo> books){
        StringBuffer buffer=new StringBuffer("");
        try {
            if (books.size() > 0) {
                buffer.append("[");
                for (CartoonBookDetailInfo book : books) {
                    buffer.append(book.getBookid());
                    buffer.append(",");
                }
                //delete the last ","
                int len=buffer.length();
                if (len<=1)
                    return;
                else
                    buffer.deleteCharAt(len - 1);
                buffer.append("]");
            }
        }
        catch (Exception e){}
        bookIds=buffer;
    }

    /**
     * Returns the live buffer; buildBookIds swaps in a new buffer rather than editing this one.
     */
    public StringBuffer getBookIds(){
        return this.bookIds;
    }


}
