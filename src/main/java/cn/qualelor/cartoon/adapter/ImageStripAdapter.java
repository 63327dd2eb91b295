/*
 * Builds a strip of icons, one per Bubble, each an ImageView created in code rather than inflated.
 * onCreateViewHolder makes every view 60dp wide and the parent's full height, with 10dp side
 * padding. onBindViewHolder sets the Bubble's icon resource and a click that reports the bound
 * position. The Bubble list is kept by reference, and the listener may be set at any time because
 * it is checked on each click.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.editor.canvas.Bubble;

import java.util.List;

public class ImageStripAdapter extends RecyclerView.Adapter<ImageStripAdapter.ImageViewHolder> {

    private List<Bubble> items;
    private OnItemClickListener clickListener;

    // 定义点击事件接口
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public ImageStripAdapter(List<Bubble> items) {
        this.items = items;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建 ImageView 并设置 LayoutParams
        ImageView imageView = new ImageView(parent.getContext());
        // LinearLayout.LayoutParams lets the view carry a gravity. At density 2.0, the 60dp width
        // becomes 120 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(parent.getContext(), 60), ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;  // 垂直居中
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  // 保持图像的长宽比并居中
        imageView.setPadding(dpToPx(parent.getContext(), 10), 0, dpToPx(parent.getContext(), 10), 0); // 设置左右10dp的间距
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        holder.imageView.setImageResource(items.get(position).getIconRes());

        // 设置点击事件
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // position is the value captured at bind time, not re-read when the view is
                    // tapped.
                    clickListener.onItemClick(v, position);  // 触发点击事件
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // ViewHolder 类
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }

    // 设置点击事件监听器
    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    // 将 dp 转换为 px 的辅助方法
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 60dp at density 2.625 is
        // 157.5, and adding 0.5 gives 158.
        return (int) (dp * density + 0.5f);
    }
}
