/*
 * Shows a book's details in an activity styled as a dialog. onCreate reads a serialized
 * CartoonBookDetailInfo and an int "fromtype" from the launching intent. initData then fills the
 * title, author and description views and adds one tappable label view per BookLabel. initView
 * must run first, because initData and initListener both use the views it looks up. A label tap
 * records an analytics event; if the PublishCooldown gate then lets it through, it starts
 * CategorySearchActivity for result with request code 201, passing the label's name and id and the
 * book id.
 */
package cn.qualelor.cartoon.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;

import java.util.HashMap;

public class CartoonDetailsDialog extends BaseActivity implements
        View.OnClickListener {
    private LinearLayout dialog_cartoon_details_rl;
    private LinearLayout dialog_cartoon_details_label_ll;
    private ImageView dialog_close_iv;
    private TextView dialog_cartoon_details_content_tv,dialog_cartoon_details_title_tv, dialog_cartoon_details_author_tv;
    /**
     * Created in initData and shared by every label listener, so taps on different labels all pass
     * through the same tryProceed gate.
     */
    private PublishCooldown mGetLoadLimit;
    private CartoonBookDetailInfo cartoonBookRankInfo;
    /**
     * Chooses which BookLabel getters supply the label text and id: 0 uses getLabelname and
     * getLabel_id, and any other value uses the m-prefixed getters. It stays 0 when the extra is
     * absent or when no book info arrived.
     */
    private int mFromType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cartoon_details);
        // Both fields are set only when the serializable extra is present; otherwise
        // cartoonBookRankInfo stays null and initData leaves every view as the layout inflated it.
        if(getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getSerializable("CartoonBookDetailInfo")!=null){
            cartoonBookRankInfo = (CartoonBookDetailInfo) getIntent().getExtras().getSerializable("CartoonBookDetailInfo");
            mFromType = getIntent().getIntExtra("fromtype",0);
        }
        initView();
        initData();
        initListener();
    }

    private void initView() {
       dialog_cartoon_details_rl = (LinearLayout) findViewById(R.id.dialog_cartoon_details_rl);
       dialog_cartoon_details_label_ll = (LinearLayout) findViewById(R.id.dialog_cartoon_details_label_ll);
       dialog_close_iv= (ImageView) findViewById(R.id.dialog_close_iv);
       dialog_cartoon_details_content_tv = (TextView) findViewById(R.id.dialog_cartoon_details_content_tv);
       dialog_cartoon_details_title_tv = (TextView) findViewById(R.id.dialog_cartoon_details_title_tv);
       dialog_cartoon_details_author_tv= (TextView) findViewById(R.id.dialog_cartoon_details_author_tv);
    }

    private void initListener() {
        // The root container and the description text also get this listener, but onClick acts
        // only on dialog_close_iv, so tapping them does nothing.
        dialog_cartoon_details_rl.setOnClickListener(this);
        dialog_close_iv.setOnClickListener(this);
        dialog_cartoon_details_content_tv.setOnClickListener(this);
    }


    private void initData() {
        mGetLoadLimit = new PublishCooldown();
        if(cartoonBookRankInfo!=null){
            // getDescription wins; getDecription is read only when the first is null, and with
            // both null the text view keeps its layout text.
            if (cartoonBookRankInfo.getDescription()!=null) {
                dialog_cartoon_details_content_tv.setText(cartoonBookRankInfo.getDescription());
            }else if(cartoonBookRankInfo.getDecription()!=null){
                dialog_cartoon_details_content_tv.setText(cartoonBookRankInfo.getDecription());
            }
            if (cartoonBookRankInfo.getTitle()!=null) {
                dialog_cartoon_details_title_tv.setText(cartoonBookRankInfo.getTitle());
            }
            if (cartoonBookRankInfo.getAuthor()!=null) {
                dialog_cartoon_details_author_tv.setText(cartoonBookRankInfo.getAuthor());
            }
            //标签
            if(mFromType==0){
                // A null or empty list hides the label row; otherwise one view per label is
                // appended in list order.
                if(cartoonBookRankInfo.getLabel()!=null&&cartoonBookRankInfo.getLabel().size()>0){
                    // bookLabel is final so each anonymous listener captures its own label.
                    for(final BookLabel bookLabel:cartoonBookRankInfo.getLabel()){
                        // With a null parent the item's root layout_ attributes are ignored, so
                        // addView below gives it the container's default layout params.
                        TextView labelView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_cartoon_details_label_tv, null);
                        labelView.setText(bookLabel.getLabelname());
                        labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap<String, String> umengLabel = new HashMap<String, String>();
                                umengLabel.put("漫画主页_作品标签按钮","漫画主页_作品标签按钮");
                                // The event is recorded before the gate, so it also counts taps
                                // that tryProceed then rejects.
                                EventTracker.trackEvent(CartoonDetailsDialog.this,umengLabel,"event_cartoon_home_label_pv","event_cartoon_home_label_uv",211);
                                if (mGetLoadLimit.tryProceed(mThis)) {
                                    // The intent carries keyword as "text", plus clicked, label
                                    // and category from param, and the book id read from
                                    // cartoonBookRankInfo at the moment of the tap.
                                    SearchResult.SearchParams param = new SearchResult.SearchParams();
                                    param.category = bookLabel.getLabel_id();
                                    param.keyword = bookLabel.getLabelname();
                                    param.type = SearchBar.MODE_TAG;
                                    param.from = 1;
                                    param.label = 1;
                                    Intent intent = new Intent(CartoonDetailsDialog.this, CategorySearchActivity.class);
                                    intent.putExtra("text", param.keyword);
                                    intent.putExtra("click", param.clicked);
                                    intent.putExtra("label", param.label);
                                    intent.putExtra("category", param.category);
                                    intent.putExtra("bookId",cartoonBookRankInfo.getBookid());
                                    // Request code 201 tags this launch in the result callback.
                                    startActivityForResult(intent, 201);
                                }
                            }
                        });
                        dialog_cartoon_details_label_ll.addView(labelView);
                    }
                }else{
                    // Only a visible row is switched to GONE; a row that is already GONE or
                    // INVISIBLE is left unchanged.
                    if(dialog_cartoon_details_label_ll.getVisibility()==View.VISIBLE){
                        dialog_cartoon_details_label_ll.setVisibility(View.GONE);
                    }
                }
            }else{
                // Same as the branch above, except that the label text and id come from
                // getmLabelName and getmLabelId.
                if(cartoonBookRankInfo.getLabel()!=null&&cartoonBookRankInfo.getLabel().size()>0){
                    for(final BookLabel bookLabel:cartoonBookRankInfo.getLabel()){
                        TextView labelView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_cartoon_details_label_tv, null);
                        labelView.setText(bookLabel.getmLabelName());
                        labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap<String, String> umengLabel = new HashMap<String, String>();
                                umengLabel.put("漫画主页_作品标签按钮","漫画主页_作品标签按钮");
                                EventTracker.trackEvent(CartoonDetailsDialog.this,umengLabel,"event_cartoon_home_label_pv","event_cartoon_home_label_uv",211);
                                if (mGetLoadLimit.tryProceed(mThis)) {
                                    SearchResult.SearchParams param = new SearchResult.SearchParams();
                                    param.category = bookLabel.getmLabelId();
                                    param.keyword = bookLabel.getmLabelName();
                                    param.type = SearchBar.MODE_TAG;
                                    param.from = 1;
                                    param.label = 1;
                                    Intent intent = new Intent(CartoonDetailsDialog.this, CategorySearchActivity.class);
                                    intent.putExtra("text", param.keyword);
                                    intent.putExtra("click", param.clicked);
                                    intent.putExtra("label", param.label);
                                    intent.putExtra("category", param.category);
                                    intent.putExtra("bookId",cartoonBookRankInfo.getBookid());
                                    startActivityForResult(intent, 201);
                                }
                            }
                        });
                        dialog_cartoon_details_label_ll.addView(labelView);
                    }
                }else{
                    if(dialog_cartoon_details_label_ll.getVisibility()==View.VISIBLE){
                        dialog_cartoon_details_label_ll.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close icon has an action; every other view registered in initListener falls to
        // the default case.
        switch (v.getId()) {
            case R.id.dialog_close_iv:
                finish();
                break;
            default:
                break;
        }
    }
}
