package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppContextUtil;
import cn.qualelor.cartoon.api.AvatarApi;
import cn.qualelor.cartoon.helper.HeaderImageManager;
import cn.qualelor.cartoon.tools.NetworkUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows the signed-in user's profile rows and routes each row's click to its own listener.
 */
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

    HeaderImageManager headerImageManager;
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

        // Runs after every findViewById above, because the listeners and the header manager use
        // those views.
        setupListeners();
    }

    /**
     * Stays null until onResume finds a non-empty header URL.
     */
    protected net.tsz.afinal.FinalBitmap imageLoader;
    boolean accountEnabled = false;
    boolean phoneLoginFlag ;
    boolean phoneUnbound;
  LoadingDialog loadingDialog;

  /**
   * Runs on every return to this screen, so edits made on other screens show up here. When logged
   * out, the rows and flags keep their previous values.
   */
  @Override
  protected void onResume() {

      super.onResume();

      AppContext context = AppContextUtil.getAppContext((Context) this);
      if (context.isLogin()) {
          nicknameText.setText(context.getNickname());

          // The account row is enabled only when the platform-set text is shown, that is, when the
          // network is restricted or there is no account.
          if (!NetworkUtils.isRestricted(this) && context.hasAccount()) {
              loginAccountText.setText(context.getAccount());
              accountEnabled = false;
          } else {
              loginAccountText.setText(R.string.login_platform_set);
              accountEnabled = true;
          }

          if (!context.isPhoneBound()){
              phoneLoginAccountText.setText(R.string.login_platform_set);
              phoneUnbound=true;
          }else {
              phoneLoginAccountText.setText(context.getPhone());
              phoneUnbound=false;
          }

          userSexText.setText(context.getSex());

          // Only a non-empty URL creates the loader and hands it to the manager, which was given
          // null in setupListeners.
          String headerurl = context.getHeaderUrl();
          if (headerurl != null && !headerurl.isEmpty()) {
              imageLoader = AvatarApi.getImageLoader((Context)AccountSettingsActivity.this);
              headerImageManager.setImageLoader(imageLoader);
              Uri uri = Uri.parse(headerurl);
              headerImage.setImageURI(uri);
          }
          inviteText.setText(context.getInviteCode());
      }

      accountSettingsRow.setEnabled(accountEnabled);

  }

    /**
     * Every result is passed to the header manager without filtering.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        headerImageManager.onActivityResult(requestCode, resultCode, data);
    }


    public void setupListeners() {
        // imageLoader is still null here, since onResume has not run yet.
        headerImageManager = new HeaderImageManager(this, headerImage, imageLoader);
        backLayout.setOnClickListener(AppContextUtil.getBackClickListener(this));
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
     * regist_from is 1 here and 2 in startPhoneBind. That value is the only difference between the
     * two intents.
     */
    protected void startPhoneRegist(){
        Intent registIntent = new Intent(activity, RegistPhoneUI.class);
        registIntent.putExtra("regist_from", 1);
        AppContextUtil.startActivity(activity,RegistPhoneUI.class, registIntent);

    }
    protected void startPhoneBind(){
        Intent registIntent = new Intent(activity, RegistPhoneUI.class);
        registIntent.putExtra("regist_from", 2);
        AppContextUtil.startActivity(activity,RegistPhoneUI.class, registIntent);

    }
  protected void startRegist() {
        Intent registIntent = new Intent(activity, RegistUI.class);
        registIntent.putExtra("regist_from", 1);
        AppContextUtil.startActivity(activity, RegistUI.class, registIntent);
    }

}
