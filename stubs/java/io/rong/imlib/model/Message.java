// Stand-in for RongCloud IMLib's Message (io.rong.imlib.model): one IM message. targetId is the
// conversation's id seen from this user (the peer in a private chat), as in the IM service.
package io.rong.imlib.model;

public class Message {

	private String targetId;
	private Conversation.ConversationType conversationType;
	private MessageContent content;
	private int messageId;
	private String senderUserId;
	private long sentTime;
	private long receivedTime;

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message m = new Message();
		m.targetId = targetId;
		m.conversationType = type;
		m.content = content;
		return m;
	}

	/** A message as the server keeps it (used by RongIMClient). */
	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content,
			int messageId, String senderUserId, long sentTime, long receivedTime) {
		Message m = obtain(targetId, type, content);
		m.setSent(messageId, senderUserId, sentTime);
		m.receivedTime = receivedTime;
		return m;
	}

	/** Fills what the server gives a message once it is sent (used by RongIMClient). */
	public void setSent(int messageId, String senderUserId, long sentTime) {
		this.messageId = messageId;
		this.senderUserId = senderUserId;
		this.sentTime = sentTime;
	}

	public String getTargetId() {
		return targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public MessageContent getContent() {
		return content;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public long getSentTime() {
		return sentTime;
	}

	public long getReceivedTime() {
		return receivedTime;
	}
}
