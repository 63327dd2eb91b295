/*
 * Holds the app's API endpoint URLs as public static strings. Each URL joins apiRoot with a path
 * and query that name a controller (c) and an action (a). The roots chain from cdnHost, a copy of
 * ApiUrls.mainHost, through httpsRoot to apiRoot. Java runs these static initializers once, top to
 * bottom, when the class loads. Callers read the fields directly, and each field is a String built
 * at that moment. Several upper-case fields are aliases that hold the same string as a camel-case
 * field declared just above them.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 生成接口Url
 */
public class ApiEndpoints implements Serializable {

    /**
     * These prefixes and separators are final, so unlike the roots further down they cannot be
     * reassigned at run time.
     */
    public static final String httpsPrefix = "https://";
    public static final String slash = "/";
    /**
     * The underscore is a plain separator constant; nothing in this class concatenates it.
     */
    public static final String underscore = "_";
    /**
     * This directory name carries its own trailing slash, so it can be joined to a following name
     * without adding another separator.
     */
    public static final String dacuAppDir = "dacu_app/";

    /**
     * This is a non-final copy of ApiUrls.mainHost taken at class load. Assigning a new host here
     * later changes neither cdnRootUrl, httpsRoot, apiRoot nor any endpoint, because each was
     * already concatenated from the value it saw at that moment.
     */
    public static String cdnHost = ApiUrls.mainHost;
    /**
     * The CDN root until a server answer sets one: the host of the one host setting (cdnHost).
     */
    public static String cdnRootUrl = httpsPrefix + cdnHost + slash;
    public static String httpsRoot = httpsPrefix + cdnHost + slash;
    public static String apiRoot = httpsRoot;

    // ---------------------------------- 主页接口 ----------------------------------
    public static String recommendCountUrl = apiRoot + "api.php?op=rgcount&modelid=12";
    /**
     * recommendCountUrl, just above, uses the api.php path with op and modelid parameters. From
     * here on every endpoint follows the app/?c=Controller&a=action pattern.
     */
    public static String mainAdvertiseUrl = apiRoot + "app/?c=MainRecommend&a=get_main_advertise";
    // 推荐分类标题接口
    public static String mainRecommendTitleUrl = apiRoot + "app/?c=LogicCommon&a=get_main_recommend_title";
    // 推荐位分类推荐接口
    public static String mainRecommendUrl = apiRoot + "app/?c=MainRecommend&a=get_main_recommend";
    // 标签排行
    public static String labelRankUrl = apiRoot + "app/?c=MainRank&a=get_label_rank";
    // 专题信息接口
    public static String topicInfoUrl = apiRoot + "app/?c=MainRecommend&a=get_topic_info";

    // 最近更新接口
    public static String mainUpdateUrl = apiRoot + "app/?c=MainRecommend&a=get_main_update";

    // 标签
    public static String tagListUrl = apiRoot + "app/?c=MainCategory&a=get_tag_list";

    // --------------------------------- 资料接口 ---------------------------------
    // 作品资料
    public static String bookInfoUrl = apiRoot + "app/?c=BookDetail&a=get_book_info";
    // 作品封面
    public static String bookPicUrl = apiRoot + "app/?c=BookDetail&a=get_book_pic";
    // 相同作者的作品
    public static String authorBooksUrl = apiRoot + "app/?c=BookDetail&a=get_author_books";
    // 相似作品
    public static String sameBooksUrl = apiRoot + "app/?c=BookDetail&a=get_same_books";
    // 加入书架
    public static String addCollectUrl = apiRoot + "app/?c=BookShelf&a=add_collect";

    // -------------------------------- 书架接口 ---------------------------------
    // 删除书架
    public static String delCollectUrl = apiRoot + "app/?c=BookShelf&a=del_collect";
    // 按更新时间
    public static String collectUpdateUrl = apiRoot + "app/?c=BookShelf&a=get_collect_update";
    // 推送
    public static String changeBookPushUrl = apiRoot + "app/?c=BookShelf&a=change_book_push";

    // 标签排行
    public static String labelRankAltUrl = apiRoot + "app/?c=MainRank&a=get_label_rank";
    // 作品贡献榜
    public static String bookContributeRankUrl = apiRoot + "app/?c=PayRank&a=get_book_contribute_rank";
    // 用户金币排行
    public static String userCoinRankUrl = apiRoot + "app/?c=PayRank&a=get_user_coin_rank";
    // 标签排行图片
    public static String labelRankPicUrl = apiRoot + "app/?c=MainRank&a=get_label_rank_pic";

    // --------------------------------- 目录接口 --------------------------------
    // 目录接口
    public static String chapterListUrl = apiRoot + "app/?c=BookDetail&a=get_chapter_list";
    /**
     * This alias is assigned from chapterListUrl at load, so both name the same URL. Reassigning
     * either field later does not update the other.
     */
    public static String CHAPTER_LIST = chapterListUrl;

    // --------------------------------- 评论接口 --------------------------------
    //作者的话
    public static String authorCommentUrl = apiRoot + "app/?c=BookComment&a=get_author_comment";

    // 热点评论
    public static String hotCommentUrl = apiRoot + "app/?c=BookComment&a=get_hot_comment";
    // 评论接口
    public static String commentUrl = apiRoot + "app/?c=BookComment&a=get_comment";
    // 评论列表
    public static String commentList300Url = apiRoot + "app/?c=BookComment&a=get_comment_list_300";

    /**
     * This hot-comment-count action shares the BookComment controller with the comment entries
     * around it, so only the a parameter differs.
     */
    public static String hotCommentNumUrl = apiRoot + "app/?c=BookComment&a=get_hot_comment_num";

    // 获取评论回复列表
    public static String commentReplyUrl = apiRoot + "app/?c=BookComment&a=get_comment_reply";
    // 发表评论
    public static String writeCommentUrl = apiRoot + "app/?c=BookComment&a=write_comment";
    // 回复评论
    public static String writeReplyUrl = apiRoot + "app/?c=BookComment&a=write_reply";
    // 删除评论
    public static String delCommentUrl = apiRoot + "app/?c=BookComment&a=del_comment";
    /**
     * This alias holds the same string as delCommentUrl from class load onward.
     */
    public static String DELETE_COMMENT = delCommentUrl;
    // 举报评论
    public static String reportCommentUrl = apiRoot + "app/?c=BookComment&a=report_comment";
    // 点赞
    public static String givePraiseUrl = apiRoot + "app/?c=BookComment&a=give_comment_praise";
    // 收藏列表
    public static String collectListUrl = apiRoot + "app/?c=BookShelf&a=get_collect";
    // 浏览记录列表
    public static String viewHistoryUrl = apiRoot + "app/?c=BookShelf&a=get_view_history";

    // ----------------------------- 搜索界面 ---------------------------------
    // 搜索界面推荐
    public static String fictionSearchRecommendUrl = apiRoot + "app/?c=MainRecommend&a=get_fiction_search_recommend";
    // 搜索界面提示
    public static String searchTipsUrl = apiRoot + "app/?c=MainRecommend&a=search_fiction_tips";
    /**
     * This alias holds the same string as searchTipsUrl, so the suggest call and the tips call hit
     * one URL.
     */
    public static String SEARCH_SUGGEST_DEFAULT = searchTipsUrl;
    // 搜索列表
    public static String searchListUrl = apiRoot + "app/?c=MainRecommend&a=search_fiction_list";

    // ------------------------------- 分类接口 ----------------------------------
    public static String hotTagUrl = apiRoot + "app/?c=MainRecommend&a=get_hot_tag";
    // 标签列表
    public static String tagListAltUrl = apiRoot + "app/?c=MainCategory&a=get_tag_list";
    // 标签作品列表
    public static String tagBookUrl = apiRoot + "app/?c=MainCategory&a=get_tag_book";

    // 书架推荐列表
    public static String collectRecommendUrl = apiRoot + "app/?c=BookShelf&a=get_collect_recommend_list";

    // 评论用户信息
    public static String commentUserUrl = apiRoot + "app/?c=BookComment&a=get_comment_user";
    // 评论回复用户信息
    public static String commentReplyUserUrl = apiRoot + "app/?c=BookComment&a=get_comment_reply_user";

    // 获取评论最新状态
    public static String commentNewStateUrl = apiRoot + "app/?c=BookComment&a=get_comment_new_state";
    // 获取评论点赞最新状态
    public static String commentPraiseNewStateUrl = apiRoot + "app/?c=BookComment&a=get_comment_prais_new_state";
    // 获取评论点赞列表
    public static String commentPraiseListUrl = apiRoot + "app/?c=BookComment&a=get_comment_praise_list";
    // 作品分享成功
    public static String bookShareSuccessUrl = apiRoot + "app/?c=BookShelf&a=book_share_success";

    // 分享成功
    public static String shareSuccessUrl = apiRoot + "app/?c=BookDetail&a=share_success";

    // 点击收藏
    public static String hitCollectUrl = apiRoot + "app/?c=BookShelf&a=hit_collect";
    // 作品浏览时间
    public static String HIT_TIME = apiRoot + "app/?c=BookShelf&a=get_hit_time";

    // 浏览作品
    public static String viewBookUrl = apiRoot + "app/?c=BookDetail&a=view_book";

    // 作品礼物
    public static String bookGiveUrl = apiRoot + "app/?c=BookDetail&a=get_book_give";
    // 作品金币排行
    public static String bookCoinRankUrl = apiRoot + "app/?c=BookDetail&a=get_book_coin_rank";
    /**
     * This alias holds the same string as bookCoinRankUrl from class load onward.
     */
    public static String COIN_RANK = bookCoinRankUrl;
    // 用户打赏
    public static String cartoonGiveUrl = apiRoot + "app/?c=Pay&a=get_pay_user_cartoon_give";


}
