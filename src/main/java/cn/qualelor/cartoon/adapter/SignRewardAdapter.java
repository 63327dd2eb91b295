/*
 * Shows one cell per daily sign-in reward config, labelled with its day, position plus one, and
 * its "+number" reward. The first selectedCount cells are drawn in the checked style with a check
 * icon, rect_gray_12 backgrounds and the second image URL. The others use rect_gray_21 and the
 * first image URL. The config list is fixed at construction, and setSelectedCount only stores the
 * count, so cells reflect it on their next bind.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpDialogSignBead;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SignRewardAdapter extends RecyclerView.Adapter{
    private List<ZpDialogSignBead.Get_config> signConfigs ;
    /**
     * Number of leading cells drawn as checked. The default of 0 draws every cell unchecked.
     */
    private int selectedCount = 0 ;
    private Context context ;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((SignViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public SignRewardAdapter(List<ZpDialogSignBead.Get_config> signConfigs,Context context) {
        this.signConfigs = signConfigs ;
        this.context = context ;
    }

    public void setSelectedCount(int count){
        selectedCount = count ;
    }

    public void bindItemView(SignViewHolder holder, int position) {
        holder.numberText.setText("+"+signConfigs.get(position).getNumber());
        // Position 0 is labelled 1天, so day numbers run from 1.
        holder.dayText.setText((position+1)+"天");

        // For example, with selectedCount 3, positions 0 to 2 (days 1 to 3) are checked and
        // position 3 onward is not. Both branches set every styled view, so recycled cells never
        // keep the other style.
        if (position < selectedCount) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.backLayout.setBackgroundResource(R.drawable.rect_gray_12);
            holder.numberText.setBackgroundResource(R.drawable.rect_gray_12);
            holder.iconImage.setImageURI(Uri.parse(signConfigs.get(position).getImg_url2()));
        }else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.iconImage.setImageURI(Uri.parse(signConfigs.get(position).getImg_url()));
            holder.backLayout.setBackgroundResource(R.drawable.rect_gray_21);
            holder.numberText.setBackgroundResource(R.drawable.rect_gray_21);
        }
    }

    @Override
    public int getItemCount() {
        // A null config list yields no cells.
        return signConfigs ==null ? 0 : signConfigs.size() ;
    }

    public SignViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the parent's context rather than the stored field, and not attached, so
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_diao_signadapte, parent,false);
        return new SignViewHolder(view);
    }

    /**
     * Caches the cell's image, check icon, reward text, day text and background layout by id.
     */
    class SignViewHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView iconImage ;
        private ImageView checkIcon ;
        private TextView numberText ;
        private TextView dayText ;
        private RelativeLayout backLayout ;
        public SignViewHolder(View itemView) {
            super(itemView);
            iconImage = (SimpleDraweeView)itemView.findViewById(R.id.mine_img);
            checkIcon = (ImageView) itemView.findViewById(R.id.imageview);
            numberText = (TextView)itemView.findViewById(R.id.t_numbers);
            dayText = (TextView)itemView.findViewById(R.id.t_numbertian);
            backLayout = (RelativeLayout)itemView.findViewById(R.id.r_back);
        }
        
    }
}
