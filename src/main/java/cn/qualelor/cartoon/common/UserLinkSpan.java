/*
 * A clickable text span that starts the given intent from the given context and draws its text in
 * a fixed colour.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 文字里可点的用户名: 点击打开给定的页面(用户主页)。
 */
public class UserLinkSpan extends ClickableSpan {

	private final Context context;
	private final Intent intent;

	public UserLinkSpan(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void onClick(View widget) {
		context.startActivity(intent);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(0xFF5B8BD9);
		// Turns off the underline that ClickableSpan draws by default for links.
		ds.setUnderlineText(false);
	}
}
