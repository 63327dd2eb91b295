/*
 * Inflates a comment-area footer into the given container and keeps two toggles, sort order and
 * "only host posts", plus a "look all comments" row, reporting each change through FooterListener.
 * The constructor inflates and attaches the views at once, but the click handlers are wired only
 * when bindCardInfo receives a card with a non-null works tag; until then the controls ignore
 * taps. Both flags live only in this object. Each toggle flips its flag, refreshes its view, logs
 * an analytics event and calls the listener if one is set.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.util2.EventTracker;

import java.util.HashMap;

/**
 * 帖子图片底部栏管理类
 */
public class CardImageFooter implements View.OnClickListener {
    private final Context context;
    private final FrameLayout container;

    // 底部栏视图
    private TextView floorCountView;
    private FrameLayout lookAllContainer;
    private TextView lookAllView;
    private TextView hostFloorView;
    private TextView sortTextView;
    private ImageView sortIconView;

    /**
     * Starts true, and initView copies it onto the sort icon, so a selected icon means ascending.
     */
    private boolean isAscending = true;  // 排序方式：true-正序，false-倒序
    private boolean showOnlyHost = false;  // 是否只看楼主
    /**
     * Null until setListener. Every callback checks for null, so toggles made before that still
     * change state but are not reported.
     */
    private FooterListener listener;

    // 回调接口
    public interface FooterListener {
        void onSortChanged(boolean ascending);
        void onShowHostChanged(boolean showOnlyHost);
        void onLookAllClick();
    }

    /**
     * initView runs here, so the container must already exist. Clicks stay inert until
     * bindCardInfo is called.
     */
    public CardImageFooter(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
        initView();
    }

    /**
     * 设置查看全部评论是否可见
     */
    public void setLookAllVisible(boolean visible) {
        if (visible) {
            lookAllContainer.setVisibility(View.VISIBLE);
        } else {
            lookAllContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化底部栏视图
     */
    private void initView() {
        // Inflated with a null root, so the container's default layout params are used when
        // addView attaches it.
        View footerView = LayoutInflater.from(context).inflate(R.layout.holder_card_img_footer, null);

        floorCountView = (TextView) footerView.findViewById(R.id.tv_floor);
        lookAllContainer = (FrameLayout) footerView.findViewById(R.id.item_look_all_comment);
        lookAllView = (TextView) footerView.findViewById(R.id.tv_lookAll_comment);
        hostFloorView = (TextView) footerView.findViewById(R.id.tv_floor_host);
        sortTextView = (TextView) footerView.findViewById(R.id.tv_sort);
        sortIconView = (ImageView) footerView.findViewById(R.id.iv_sort);

        // Only the icon is synced here. The sort text keeps the layout's own text until the first
        // toggle.
        sortIconView.setSelected(isAscending);

        container.addView(footerView);
    }

    @Override
    public void onClick(View v) {
        // The text and the icon both route to toggleSort, so either one flips the order once per
        // tap. The look-all row has its own listener, and any other id is ignored.
        final int id = v.getId();

        if (id == R.id.tv_floor_host) {
            // 切换只看楼主
            showOnlyHost = !showOnlyHost;

            if (showOnlyHost) {
                // The first colour marks host-only as on; the second restores the normal comment
                // text colour.
                hostFloorView.setTextColor(context.getResources()
                        .getColor(R.color.square_detail_bottom_text));
            } else {
                hostFloorView.setTextColor(context.getResources()
                        .getColor(R.color.comment_txt_color));
            }

            if (listener != null) {
                listener.onShowHostChanged(showOnlyHost);
            }

            HashMap<String, String> event = new HashMap<>();
            event.put("帖子_只看楼主按钮", "帖子_只看楼主按钮");
            EventTracker.trackEvent(context, event,
                    "event_works_only_master_but_pv",
                    "event_works_only_master_but_uv", 336);

        } else if (id == R.id.tv_sort) {
            // 点击文字切换排序
            toggleSort();

        } else if (id == R.id.iv_sort) {
            // 点击图标切换排序
            toggleSort();
        }
    }

    /**
     * 切换排序方式
     */
    private void toggleSort() {
        // The flag is flipped before the views are updated, so they show the new state. Starting
        // from true, one tap gives false, deselects the icon, shows 倒序 and passes false to
        // onSortChanged.
        isAscending = !isAscending;

        if (!isAscending) {
            sortIconView.setSelected(isAscending);
            sortTextView.setText("倒序");  // 切换后显示当前状态
        } else {
            sortIconView.setSelected(isAscending);
            sortTextView.setText("正序");  // 切换后显示当前状态
        }

        HashMap<String, String> event = new HashMap<>();
        event.put("帖子_排序按钮", "帖子_排序按钮");
        EventTracker.trackEvent(context, event,
                "event_works_sort_but_pv",
                "event_works_sort_but_uv", 337);

        if (listener != null) {
            listener.onSortChanged(isAscending);
        }
    }

    /**
     * 根据卡片信息更新底部栏UI
     */
    public void bindCardInfo(CardInfo cardInfo) {
        // 卡片信息或标签为空时不绑定点击事件
        if (cardInfo == null || cardInfo.getWorks_tag() == null) {
            // Nothing is wired in this case. Calling again later with a valid card installs the
            // handlers, and repeat calls just replace the same listeners.
            return;
        }

        hostFloorView.setOnClickListener(this);
        sortTextView.setOnClickListener(this);
        sortIconView.setOnClickListener(this);

        // 查看全部评论点击事件
        lookAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so setListener may be called before or after
                // bindCardInfo.
                if (listener != null) {
                    listener.onLookAllClick();
                }
            }
        });
    }

    /**
     * 设置底部栏监听器
     */
    public void setListener(FooterListener listener) {
        this.listener = listener;
    }

}
