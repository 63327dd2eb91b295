/*
 * Shows an action sheet for a posted work whose one action button depends on ownership. The owner
 * gets a red delete entry that leads through a confirmation dialog to a signed delete request.
 * Anyone else gets a report entry that opens a reason list and posts the chosen index. The sheet
 * dismisses itself on every click, so the follow-up dialogs and network callbacks outlive it and
 * work through the stored context. A successful delete is passed to the registered
 * CardActionListener, while report outcomes are only shown as toasts.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class CardCustomDialog extends BaseDialog implements View.OnClickListener {
    private Button deleteButton, cancelButton;
    private final Context context;
    private PromptSelectTextDialog selectDialog;
    /**
     * Loaded only for non-owners, from the report_comment_2 array; stays null when isOwner is
     * true.
     */
    private String[] reasons;
    private final boolean isOwner;
    private final CardInfo card;
    /**
     * Optional; it must be set before a delete response arrives to be notified.
     */
    private CardActionListener listener;
    /**
     * Read once in the constructor from the app context and sent with both the delete and the
     * report requests.
     */
    private final int userId;

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    public CardCustomDialog(CardInfo card, Context context, boolean isOwner) {
        super(context, R.style.Dialog_props_new);
        userId = AppUtils.getAppContext(context).getUserId();
        this.isOwner = isOwner;
        this.context = context;
        this.card = card;
        // The layout is inflated here, so the views exist as soon as the constructor returns,
        // before show().
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_card_custom);
        deleteButton = (Button) findViewById(R.id.item_delete);
        cancelButton = (Button) findViewById(R.id.item_popupwindows_cancel);
        // Clicks on the root container around the buttons also close the sheet, as handled in
        // onClick.
        findViewById(R.id.parent).setOnClickListener(this);
        if (isOwner) {
            deleteButton.setText("删除");
            // If the colour lookup throws, the stack trace is printed and the button keeps its
            // layout colour; the text is already set at that point.
            try {
                deleteButton.setTextColor(context.getResources().getColor(R.color.red));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            deleteButton.setText("举报");
            reasons = context.getResources().getStringArray(R.array.report_comment_2);
        }
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // For the owner, the confirmation dialog takes over from this sheet; for others, the sheet
        // closes first and the reason list opens.
        if (v.getId() == R.id.item_delete) {
            if (isOwner) {
                // The confirmation is a separate dialog, so dismissing this sheet right after does
                // not close it.
                showDeleteConfirm(0, "删除帖子", "确定要删除该帖子吗？");
                dismiss();
            } else {
                dismiss();
                // Created on the first report click and reused afterwards, with the card and
                // reason array captured at creation.
                if (selectDialog == null) {
                    selectDialog = new PromptSelectTextDialog(context, -1, reasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                        @Override
                        public void back() {

                        }

                        @Override
                        public void autoChangeSelected(int position) {
                            // The picked list position is sent as the report cause, with target
                            // type 0 and this card's id as the target.
                            reportWork(0, 0, card.getId(), position);
                        }
                    });
                }
                selectDialog.setTitleTxt(R.string.report_title);
                selectDialog.show();
                selectDialog.setSelectDefault();
            }

        } else if (v.getId() == R.id.item_popupwindows_cancel) {
            dismiss();
        } else if (v.getId() == R.id.parent) {
            dismiss();
        }
    }

    private void showDeleteConfirm(final int type, String title, String content) {
        new ConfirmDialog(context, title, content, new ConfirmDialog.Callback() {
            @Override
            public void onPositive() {
                // 删除帖子
                deleteWork();
            }

            @Override
            public void onNegative() {

            }
        }).show();
    }

    /**
     * 删除帖子
     */
    private void deleteWork() {
        // Current time in milliseconds, sent alongside the user and work ids in the signed
        // request.
        long time = System.currentTimeMillis();
        HttpClient.post().url(ApiUrls.DELETE_WORKS)
                .addParam("userid", String.valueOf(userId))
                .addParam("works_id", String.valueOf(card.getId()))
                .addParam("time", String.valueOf(time))
                .sign(true, "delete_works_status").tag(this)
                .build().execute(new JsonResponseCallback(context) {
            @Override
            public void onError(Call request, Exception e, int id) {
                super.onError(request, e, id);

            }

            // The listener hears about the deletion only after the base handler has processed a
            // response with code 0. Errors never reach it.
            @Override
            public void onResponse(Object response, int id) {
                super.onResponse(response, id);
                int code = JsonUtils.getJsonInt(response.toString(), "code");
                if (code == 0 && listener != null) {
                    listener.onDeleted();
                }
            }
        });
    }

    /**
     * 举报
     */
    private void reportWork( int circlId, int type, int targetId, int pos) {
        // Unlike deleteWork, this request is not signed and carries no time parameter.
        HttpClient.post().url(ApiUrls.REPORT_TARGET)
                .addParam("target_type", String.valueOf(type))
                .addParam("target_id", String.valueOf(targetId))
                .addParam("userid", String.valueOf(userId))
                .addParam("cause_type", String.valueOf(pos))
                .tag(this).build().execute(new JsonResponseCallback(context) {
            @Override
            public void onError(Call request, Exception e, int id) {
                super.onError(request, e, id);
            }

            @Override
            public void onResponse(Object response, int id) {
                super.onResponse(response, id);
                // The code field alone picks the toast: 0 shows report_success, 50 shows
                // report_successful_verification, and any other value shows operation_failure.
                int code = JsonUtils.getJsonInt(response.toString(), "code");
                if (code == 0) {
                    AppUtils.showToastRes(context, R.string.report_success);

                } else if (code == 50) {
                    AppUtils.showToastRes(context, R.string.report_successful_verification);

                } else {
                    AppUtils.showToastRes(context, R.string.operation_failure);
                }
            }
        });
    }

    /**
     * The one callback a host registers through setListener to learn that the card was deleted on
     * the server.
     */
    public interface CardActionListener {
        void onDeleted();
    }

}
