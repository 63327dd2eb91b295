/*
 * Reward entry for one book; every field is read-only except lefttime, the only one with a setter.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 夺宝奖励：一本书（漫画 book_type 0，小说 1）上可领的奖励，lefttime 秒后可领
 */
public class PresentBean implements Serializable {

	private int id;
	private int book_type;
	private int book_id;
	/**
	 * Seconds left before the reward can be claimed; callers overwrite it in place through
	 * setLefttime.
	 */
	private int lefttime;
	private int remain;
	private String description;
	private String head;
	/**
	 * Kept as a String, unlike the numeric ids above.
	 */
	private String title_id;

	public int getId() {
		return id;
	}

	public int getBook_type() {
		return book_type;
	}

	public int getBook_id() {
		return book_id;
	}

	public int getLefttime() {
		return lefttime;
	}

	public void setLefttime(int lefttime) {
		this.lefttime = lefttime;
	}

	public int getRemain() {
		return remain;
	}

	public String getDescription() {
		return description;
	}

	public String getHead() {
		return head;
	}

	public String getTitle_id() {
		return title_id;
	}
}
