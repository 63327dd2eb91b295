// Stand-in for RongCloud IM's TextMessage (io.rong.message): a text message body ("RC:TxtMsg").
package io.rong.message;

import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {

	private final String content;
	private MentionedInfo mentionedInfo;

	private TextMessage(String content) {
		this.content = content;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	/**
	 * The mention stored here is never read back in this stub, unlike RongCloud, whose
	 * MessageContent returns it from getMentionedInfo.
	 */
	public void setMentionedInfo(MentionedInfo info) {
		this.mentionedInfo = info;
	}
}
