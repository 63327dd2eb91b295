/*
 * Builds the about screen: onCreate inflates the layout and looks up the back area and three text
 * views, then setupViews wires back navigation, shows the version from the app context, sets the
 * title and turns the link view into a colored, clickable link.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.text.LinkTextBuilder;
import cn.qualelor.cartoon.common.AppUtils;

public class AboutActivity extends BaseActivity {

	private View backLayout;
	private TextView titleText;
	private TextView versionText;
	private TextView webLinkText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("AboutActivity");
		setContentView(R.layout.about_ui);
		backLayout = findViewById(R.id.back_layout);
		titleText = (TextView) findViewById(R.id.title_txt);
		versionText = (TextView) findViewById(R.id.version_txt);
		webLinkText = (TextView) findViewById(R.id.webo_link_txt);
		// Must stay after the findViewById calls, since setupViews dereferences all four fields.
		setupViews();
	}

	public void setupViews() {
		backLayout.setOnClickListener(AppUtils.createBackClickListener(this));
		AppContext appContext = AppUtils.getAppContext((Context) this);

		versionText.setText(appContext.getVersionName());

		titleText.setText(R.string.about);

		// The link view displays the app name rather than the address itself, tinted with the
		// aboutus color.
		String textString = getResources().getString(R.string.app_name);
		int linkColor = this.getResources().getColor(R.color.aboutus);
		final String link = "http://social.example/u/1000000000?topnav=1&wvr=6&topsug=1";
		new LinkTextBuilder(webLinkText).setText(textString)
				.setUrl(link).setColor(linkColor).markClickable()
				.apply();

	}

}
