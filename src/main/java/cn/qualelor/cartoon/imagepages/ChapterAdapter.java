/*
 * Binds a list of chapter records to the rows of a chapter menu. Each row shows the chapter name,
 * shortened if long, and gets a highlighted background when its cid equals currentCid. A state
 * icon comes from the download queue entry for bookId first, and from the chapter's lock type only
 * when the chapter is not in that queue. Rows are recycled through a ViewHolder kept in each
 * view's tag, and setCurrentCid redraws the list so the highlight moves.
 */
package cn.qualelor.cartoon.imagepages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.util2.LockType;

import java.util.List;

public class ChapterAdapter extends BaseAdapter {


    private Context context;
    private List<CartoonBookChapterInfo> chapters;
    private int currentCid;
    private int bookId;
    /**
     * Only the stored cid changes here. notifyDataSetChanged makes the list rebind its visible
     * rows, so the old row loses its highlight and the new row gains it in the same pass.
     */
    public void setCurrentCid(int currentCid){
        this.currentCid = currentCid;
        this.notifyDataSetChanged();

    }

    public ChapterAdapter(Context context,
                          List<CartoonBookChapterInfo> chapters, int bookId, int currentCid) {
        this.context = context;
        this.chapters = chapters;
        this.bookId = bookId ;
        this.currentCid = currentCid;
    }

    /**
     * Only the reference is swapped; the rows show the new list the next time they are bound, for
     * example after a notifyDataSetChanged.
     */
    public void setChapters(List<CartoonBookChapterInfo> chapterList) {
        chapters = chapterList;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it is stable only while the list order stays the same.
        return position;
    }

    /**
     * Holds the three child views found once at inflation and stored as the row's tag, so recycled
     * rows skip findViewById.
     */
    public class ViewHolder {

        public LinearLayout layout;
        public TextView nameText;
        ImageView stateIcon;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, so the list supplies its layout params later;
            // the SuppressLint above silences the lint warning about this.
            convertView = inflater.inflate(R.layout.text, null);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.chapterTxtRoot);
            holder.nameText = (TextView) convertView.findViewById(R.id.chapterName_text);
            holder.stateIcon = (ImageView)convertView.findViewById(R.id.iv_state);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CartoonBookChapterInfo info = chapters.get(position);
        if (info.getName() != null) {
            // Names over six characters are cut and marked, for example "Chapter 12" (10 chars)
            // shows as "Chapte...", while "Intro" is shown as is.
            if (info.getName().length() > 6) {
                String newConent = info.getName().substring(0, 6);
                holder.nameText.setText(newConent + "...");
            } else {
                holder.nameText.setText(info.getName());
            }
        }

        // Both branches set a background so a recycled row never keeps an old highlight. 216 of
        // 255 leaves the highlight slightly see-through.
        if(info.getCid() == currentCid) {
            holder.layout.setBackgroundResource(R.drawable.read_slidemenu_item_bg);
            holder.layout.getBackground().setAlpha(216);
        }
        else {
            holder.layout.setBackgroundResource(R.drawable.read_slidemenu_bg);
        }

        // A downloaded chapter shows the downloaded icon whatever its lock type; the lock checks
        // below run only for chapters missing from this book's download data.
        if(DownCartoonWaitQueue.getInstance().getOrCreateDownData(bookId, context).containsDownloadItem(info.getCid())){
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.iv_white_downloaded);
        }else {
            if(chapters.get(position).getLock_type() == LockType.UNLOCKED){
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.iv_strip_unlock_white);
            }else if(chapters.get(position).getLock_type() == LockType.LOCKED){
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.iv_strip_lock_white);
            }else {
                holder.stateIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }




}
