/*
 * Shows a push-permission dialog that an outside tap cannot close, with close, cancel and "set
 * now" controls. Close and cancel only dismiss it. Set now opens the system app-details settings
 * screen for this package and logs the acceptance to two analytics trackers; the settings helper
 * dismisses the dialog.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.util2.EventTracker;

import com.umeng.analytics.MobclickAgent;

public class PushPermissionDialog extends BaseDialog {

    public PushPermissionDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_push);
        setCanceledOnTouchOutside(false);
        initViews();
        // The click handlers read this field when tapped, not when they are registered, so
        // assigning it after initViews still gives them the context.
        this.context = context;
    }

    ImageButton closeButton;
    Button cancelButton;
    Button setNowButton;
    private Context context;

    private void initViews() {
        closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushPermissionDialog.this.dismiss();
            }
        });
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PushPermissionDialog.this.dismiss();
            }
        });
        setNowButton = (Button) findViewById(R.id.btn_set_now);
        setNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openAppSettings dismisses the dialog itself, and the two analytics calls after
                // it still run with the stored context.
                openAppSettings(context);
                MobclickAgent.onEvent(context, "event_accept_push_button");
                EventTracker.logEvent(context, "event_accept_push_button", 0, null);
            }
        });
    }

    private void openAppSettings(Context context) {

        Intent appIntent = new Intent();
        // Starting an activity from a context that is not an Activity requires a new task, so the
        // flag lets any context open the screen.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

        // Builds a "package:<name>" URI so the details screen opens for this app's own package.
        Uri packageURI = Uri.fromParts("package", context.getPackageName(), null);
        appIntent.setData(packageURI);

        context.startActivity(appIntent);
        PushPermissionDialog.this.dismiss();
    }

}
