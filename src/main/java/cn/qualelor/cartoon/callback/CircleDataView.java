/*
 * Receives circle details piece by piece through setters for the name, introduction, owner, member
 * list and count badges. It also has methods for a default-owner state, a join hint and an error
 * message.
 */
package cn.qualelor.cartoon.callback;

import java.util.List;

/**
 * 圈子资料界面: CircleDetailLoader 把圈子、圈主、成员和管理数据交给它。
 */
public interface CircleDataView {
	void setCircleName(String name);

	void setIntroduction(String introduction);

	void setMasterName(String name);

	void setMasterAvatar(String avatarUrl, String authUrl);

	void setMasterId(int userId);

	void showDefaultMaster();

	void setCircleUsers(List<?> users);

	void setEmptyState(boolean empty);

	void setApplyNum(int count);

	void setReportNum(int count);

	void setOwnerStats(int reportCount, int bannedCount, int applyCount);

	void showJoinHint(String hint);

	void hideJoinHint();

	void showError(String message);
}
