/*
 * Receives ScoreApi results on the score page: the work's score, one score's detail, a slice of
 * score items with its start and end, and the result of praising a score.
 */
package cn.qualelor.cartoon.view;

import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.ScoreDetailBean;
import cn.qualelor.cartoon.bean.ScoreListBean;
import cn.qualelor.cartoon.bean.ScorePraiseBean;

import java.util.ArrayList;

/**
 * 评分页面的回调（ScoreApi 的结果）
 */
public interface ScoreView {

    void onCartoonScore(CartoonScoreBean bean);

    void onScoreDetail(ScoreDetailBean bean);

    void onScoreList(ArrayList<ScoreListBean.ScoreItemDetailBean> items, int start, int end);

    void onScorePraised(ScorePraiseBean bean);
}
