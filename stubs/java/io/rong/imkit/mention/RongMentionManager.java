// Stand-in for RongCloud IMKit's RongMentionManager (io.rong.imkit.mention): the @-mentions typed
// in the input bar. Mentions exist only in group chats, so a private chat's send has none.
package io.rong.imkit.mention;

import io.rong.imlib.model.MentionedInfo;

public class RongMentionManager {

	private static final RongMentionManager INSTANCE = new RongMentionManager();

	public static RongMentionManager getInstance() {
		return INSTANCE;
	}

	/** The mentions of the text being sent: none. */
	public MentionedInfo onSendButtonClick() {
		return null;
	}
}
