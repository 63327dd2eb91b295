/*
 * Shows the logged-in user's nickname, login account, bound mobile, sex, avatar and id, and
 * attaches a click listener to each settings row. onCreate finds the views, then calls
 * setupListeners, which also creates the AvatarPicker that onActivityResult passes results to.
 * onResume reloads the shown values from the app context each time the page returns to the front.
 * It also sets flags recording whether a login account or a phone number is still unset. The start
 * methods open the phone or regular registration screen with a regist_from extra.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.login.RegistUI;
import cn.qualelor.cartoon.util.AvatarPicker;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.facebook.drawee.view.SimpleDraweeView;

public class AccountSettingsActivity extends BaseActivity {
    private View backLayout;
    private TextView titleText;

    private View headerSettingsRow;
    private SimpleDraweeView headerImage;
    private View nicknameRow;
    private TextView nicknameText;

    private View userSexRow;
    TextView userSexText;
    private View passwordRow;
    private TextView loginAccountText;
    private View inviteRow;
    private TextView inviteText;

    AvatarPicker headerImageManager;
    private View accountSettingsRow;
    private View bindPhoneRow;
    private TextView phoneLoginAccountText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AccountSettingsActivity");
        setContentView(R.layout.accountsettings);

        backLayout = findViewById(R.id.back_layout);
        titleText = (TextView) findViewById(R.id.title_txt);

        headerSettingsRow = findViewById(R.id.header_settings);
        headerImage = (SimpleDraweeView) findViewById(R.id.header_img);
        nicknameRow = findViewById(R.id.nickname_settings);
        nicknameText = (TextView) findViewById(R.id.nickname_txt);

        userSexRow = findViewById(R.id.user_sex_settings);
        userSexText = (TextView) findViewById(R.id.user_sex_txt);

        loginAccountText = (TextView) findViewById(R.id.ac_login_account);
        passwordRow = findViewById(R.id.password_settings);

        inviteText = (TextView) findViewById(R.id.invite_txt);

        inviteRow = findViewById(R.id.invite_layout);

        accountSettingsRow = findViewById(R.id.account_settings);

        bindPhoneRow = findViewById(R.id.bindphone_settings);
        phoneLoginAccountText = (TextView) findViewById(R.id.phone_login_account);

        // This call must come after the lookups above, because it uses these views and builds the
        // AvatarPicker around headerImage.
        setupListeners();
    }

    /**
     * Not used: the header image is shown by Fresco.
     */
    protected net.tsz.afinal.FinalBitmap imageLoader;
    /**
     * Set in onResume. It is true when the account text shows the unset label, and it decides
     * whether the account row is enabled.
     */
    boolean accountEnabled = false;
    boolean phoneLoginFlag ;
    /**
     * True when the context has no mobile number. It is assigned only while a user is logged in.
     */
    boolean phoneUnbound;
  LoadingDialog loadingDialog;

  @Override
  protected void onResume() {

      super.onResume();

      AppContext context = AppUtils.getAppContext(this);
      if (context.isUserLogged()) {
          nicknameText.setText(context.getUserName());

          // The account name is shown only when the network is up and an account exists. Otherwise
          // the unset label appears and the account row becomes enabled.
          if (NetworkUtils.isNetworkConnected(this) && context.hasUserAccount()) {
              loginAccountText.setText(context.getUserAccount());
              accountEnabled = false;
          } else {
              loginAccountText.setText(R.string.login_platform_set);
              accountEnabled = true;
          }

          // With no mobile bound, the phone row shows the same unset label used for the account.
          if (!context.hasMobile()){
              phoneLoginAccountText.setText(R.string.login_platform_set);
              phoneUnbound=true;
          }else {
              phoneLoginAccountText.setText(context.getMobile());
              phoneUnbound=false;
          }

          // Sex code 1 shows 男, 2 shows 女, and any other value shows an empty string.
          userSexText.setText(context.getSex() == 1 ? "男" : context.getSex() == 2 ? "女" : "");

          // Only a non-empty URL is shown.
          String headerurl = context.getUserFace();
          // With a null or empty URL the image is left as it was.
          if (headerurl != null && !headerurl.isEmpty()) {
              Uri uri = Uri.parse(headerurl);
              headerImage.setImageURI(uri);
          }
          // The invite row shows the numeric user id.
          inviteText.setText(String.valueOf(context.getUserId()));
      }

      // This runs even when no user is logged in, and then the row keeps the last value
      // accountEnabled had.
      accountSettingsRow.setEnabled(accountEnabled);

  }

    /**
     * Every activity result goes to the AvatarPicker that setupListeners created during onCreate.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        headerImageManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Besides attaching a listener to each row, sets the page title and creates the AvatarPicker.
     * Each listener is given this activity.
     */
    public void setupListeners() {
        headerImageManager = new AvatarPicker(this, headerImage);
        backLayout.setOnClickListener(AppUtils.getBackClickListener(this));
        titleText.setText(R.string.account_settings_title);
        headerSettingsRow.setOnClickListener(new HeaderSettingsClickListener(this));
        nicknameRow.setOnClickListener(new NicknameClickListener(this));
        userSexRow.setOnClickListener(new SexClickListener(this));
        passwordRow.setOnClickListener(new PasswordClickListener(this));
        inviteRow.setOnClickListener(new InviteClickListener(this));
        accountSettingsRow.setOnClickListener(new AccountClickListener(this));
        bindPhoneRow.setOnClickListener(new BindPhoneClickListener(this));
    }
    /**
     * Opens the phone registration screen with regist_from set to 1.
     */
    protected void startPhoneRegist(){
        Intent registIntent = new Intent(mThis, RegistPhoneUI.class);
        registIntent.putExtra("regist_from", 1);
        AppUtils.startActivity(mThis,RegistPhoneUI.class, registIntent);

    }
    /**
     * Opens the same screen as startPhoneRegist, differing only in that regist_from is set to 2.
     */
    protected void startPhoneBind(){
        Intent registIntent = new Intent(mThis, RegistPhoneUI.class);
        registIntent.putExtra("regist_from", 2);
        AppUtils.startActivity(mThis,RegistPhoneUI.class, registIntent);

    }
  /**
   * Opens the regular registration screen with regist_from set to 1.
   */
  protected void startRegist() {
        Intent registIntent = new Intent(mThis, RegistUI.class);
        registIntent.putExtra("regist_from", 1);
        AppUtils.startActivity(mThis, RegistUI.class, registIntent);
    }

}
