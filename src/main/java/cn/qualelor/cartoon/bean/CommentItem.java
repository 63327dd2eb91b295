/*
 * Holds one comment or reply on a work, built either from a comment-list JSON object by fromJson
 * or field by field through the setters. fromJson copies each server key into its field in one
 * pass and returns a new instance. The getters read back the id, work, author name and avatar,
 * text, time, praise state and reply count.
 */
package cn.qualelor.cartoon.bean;

import org.json.JSONObject;

/**
 * A comment on a weiman work (or a reply to one): who wrote what when, its praises and replies.
 */
public class CommentItem {

	private long id;
	/** The work commented on. */
	private long sourceId;
	private int uid;
	private String userName;
	private String face;
	private String content;
	/** Seconds. */
	private long time;
	private int praiseCount;
	private boolean praised;
	private int commentCount;
	private int floor;
	/** The user answered, 0 for a comment on the work itself. */
	private long replyUserId;

	/** A comment as the works square's comment lists send it. */
	public static CommentItem fromJson(JSONObject json) {
		CommentItem item = new CommentItem();
		// org.json's opt getters return 0 or an empty string for a missing key, so an absent field
		// gives a zero id or blank text instead of an exception.
		item.id = json.optLong("id");
		item.sourceId = json.optLong("work_id");
		item.uid = json.optInt("userid");
		item.userName = json.optString("username");
		item.face = json.optString("head");
		item.content = json.optString("content");
		// The server key is spelled creat_at, and the value is stored unchanged in seconds, so
		// multiply by 1000 before using it with millisecond time APIs; for example 1000 becomes
		// 1000000 ms.
		item.time = json.optLong("creat_at");
		item.praiseCount = json.optInt("support");
		// Only the exact value 1 counts as praised; 0, a missing key or any other number gives
		// false.
		item.praised = json.optInt("is_praise") == 1;
		item.commentCount = json.optInt("reply_count");
		item.floor = json.optInt("floor_id");
		// A missing target_userid parses to 0, the same value the field uses for a top-level
		// comment, so an absent key reads as a comment on the work.
		item.replyUserId = json.optLong("target_userid");
		return item;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public boolean isPraised() {
		return praised;
	}

	public void setPraised(boolean praised) {
		this.praised = praised;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public void setReplyUserId(long replyUserId) {
		this.replyUserId = replyUserId;
	}
}
