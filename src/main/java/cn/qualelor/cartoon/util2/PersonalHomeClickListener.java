/*
 * Opens PersonalNewHomeActivity for a user id given as a string. The id and Context come either
 * from the constructor, when a view is clicked, or from direct calls, which may also pass the chat
 * session type.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;

import io.rong.imlib.model.Conversation;

/**
 * 聊天界面点击头像
 *
 *
 */
public class PersonalHomeClickListener implements View.OnClickListener {
	private String targetUserId;
	private Context context;
	public PersonalHomeClickListener(Context context, String targetUserId){
		this.context = context;
		this.targetUserId = targetUserId;
	}
	public PersonalHomeClickListener(){
	}

	@Override
	public void onClick(View v) {
		openPersonalHome(context,targetUserId);
	}

	/**
	 * parseInt throws for a null or non-numeric id, and the catch logs it, so no screen opens. The
	 * no-argument constructor leaves both fields null for onClick.
	 */
	public void openPersonalHome(Context context,String targetUserId){
		try {
			Intent intent = new Intent();
			intent.setClass(context, PersonalNewHomeActivity.class);
			intent.putExtra("targetid",Integer.parseInt(targetUserId));
			context.startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	public void openPersonalHomeWithSession(Context context,String targetUserId,
											Conversation.ConversationType conversationType){
		try {
			Intent intent = new Intent();
			intent.setClass(context, PersonalNewHomeActivity.class);
			intent.putExtra("targetid",Integer.parseInt(targetUserId));
			// sessionType is 0 for a private chat and 1 for any other type; it is left out when
			// the type is null.
			if(conversationType !=null){
				if(conversationType == Conversation.ConversationType.PRIVATE)
					intent.putExtra("sessionType",0);
				else{
					intent.putExtra("sessionType",1);
				}
			}
			context.startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
