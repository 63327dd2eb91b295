// Stand-in for RongCloud IMLib's Conversation (io.rong.imlib.model): one row of the conversation
// list (the peer, the latest message, its times and the unread count), as the local stand-in's
// server reports it (see RongIMClient).
package io.rong.imlib.model;

public class Conversation {

	/** The kind of a conversation; the value is the one the IM service uses. */
	public enum ConversationType {
		PRIVATE(1), SYSTEM(6);

		private final int value;

		ConversationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The type with this value (PRIVATE for an unknown one). */
		public static ConversationType of(int value) {
			for (ConversationType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return PRIVATE;
		}
	}

	private final ConversationType conversationType;
	private final String targetId;
	private final MessageContent latestMessage;
	private final long sentTime;
	private final long receivedTime;
	private final int unreadMessageCount;

	public Conversation(ConversationType type, String targetId, MessageContent latestMessage, long sentTime,
			long receivedTime, int unreadMessageCount) {
		this.conversationType = type;
		this.targetId = targetId;
		this.latestMessage = latestMessage;
		this.sentTime = sentTime;
		this.receivedTime = receivedTime;
		this.unreadMessageCount = unreadMessageCount;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public MessageContent getLatestMessage() {
		return latestMessage;
	}

	public long getSentTime() {
		return sentTime;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
}
