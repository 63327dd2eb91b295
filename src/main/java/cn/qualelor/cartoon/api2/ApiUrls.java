/*
 * Builds every server address the app calls, as static strings derived from three hosts: HOST for
 * most controllers, payHost for the Pay controller and uploadHost for the Upload controller. The
 * field initializers read the host setting, and the static block fills all strings once. setHost,
 * setUploadHost and init change a host and rebuild everything. Callers read the public fields
 * directly, so a string copied before a host change keeps the old host. The class also holds the
 * image-server table used by getServerUrl and getImageServer.
 */
package cn.qualelor.cartoon.api2;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口地址
 *
 * 所有主机都来自一个设置：系统属性 cartoon.api.host（主机:端口），未设置时为本机 127.0.0.1:8443。
 * 接口地址形如 https://主机/app/?c=控制器&a=方法；后面接 "?参数" 的地址为 https://主机/app/控制器/方法。
 * setHost、setUploadHost 换主机后重建全部地址。
 */
public class ApiUrls {

	public static final String HOST_PROPERTY = "cartoon.api.host";
	private static final String LOOPBACK_HOST = "127.0.0.1:8443";

	/**
	 * Read once when the class initializes and again by init(). A value set later with
	 * System.setProperty has no effect until init() runs.
	 */
	public static String defaultHost = System.getProperty(HOST_PROPERTY, LOOPBACK_HOST);
	/**
	 * These four start equal, and setHost moves them together. Assigning one of them directly
	 * rebuilds nothing: only setHost, setUploadHost and init call build, and build reads HOST and
	 * payHost from this group.
	 */
	public static String mainHost = defaultHost;
	public static String payHost = defaultHost;
	public static String HOST = defaultHost;
	public static String CALLBACK_HOST = defaultHost;
	/**
	 * Private, so only setUploadHost and init change it. setHost leaves it alone, so an upload
	 * host set earlier survives a later setHost but not a call to init.
	 */
	private static String uploadHost = defaultHost;

	/**
	 * 图片服务器表：src_server_id -> 服务器，由 ServerListRequest 填写
	 */
	public static final Map<String, ServerItem> SERVER_MAP = new HashMap<String, ServerItem>();
	public static boolean serverListLoaded;

	public static final String LOCAL_FILE_PREFIX = "file://";
	public static final String ERROR_MESSAGE = "获取地址失败";
	public static final String DEFAULT_TITLE = "";
	public static final String DEFAULT_URL = "";

	// 图片地址前缀（服务器返回前的默认值）
	public static String cdnUrl, DEFAULT_BASE_URL, DEFAULT_HEAD, DEFAULT_IMAGE_URL, DEFAULT_IMAGES, DEFAULT_SHARE_URL,
			DEFAULT_SRC_URL, IMAGE_BASE_URL, IMAGE_HOST, IMAGE_URL_PREFIX, imagesUrl, KEYWORD_LIST_TYPE,
			MATERIAL_SRC_URL, WORK_LIST_TYPE, WORKS_CATEGORY, WORKS_PATH;
	// api.php 统计接口
	public static String collectCountUrl;
	// 网页
	public static String AGREEMENT_URL, agreementUrl, disclaimerUrl, INVITE_URL, PRIVACY_URL, INVITE_CODE_URL;
	// 上传
	public static String CALLBACK_URL, COMMENT_CALLBACK_URL, OSS_CALLBACK_URL, OSS_VOUCHER,
			OSS_VOUCHER_URL, PREPARE_UPLOAD, REPORT_IMAGE_CALLBACK_URL, SUBMIT_WORK_URL, UPLOAD_HEAD_URL,
			WORKS_CALLBACK_URL;
	// 启动、配置、升级、广告
	public static String AD_INFO, adExposureTimesUrl, appUpdateUrl, BANNER_LIST_URL, batchStatusUrl,
			BOOK_IDS, gdtActivateUrl, GUIDE_IMAGE, hostConfigUrl, ID_LIST, itemStatusUrl, PLAZA_ADS,
			PRIMARY_AD_UPLOAD, SECONDARY_AD_UPLOAD, SERVER_LIST_URL, SHARE_URL, squareAdvertiseUrl,
			transmitUrl, UPDATE_CHECK_URL, URL_AD;
	// 首页、列表、排行、分类
	public static String AREA_BOOK_LIST, BOOK_LIST_BY_LABEL, BOOK_LIST_BY_TYPE, BOOK_LIST_URL,
			CARTOON_LIST, CATEGORY_INFO_URL, HIGH_SCORE_BOOKS, HOME_LABELS_URL, HOT_COMIC_LIST, HOT_UP_LIST,
			HOT_WEEKS_LIST, HOT_WORKS_LIST, LABEL_BOOK_LIST, LABEL_LIST_URL, MAIN_ADVERTISE,
			MAIN_RECOMMEND_WORKS, NOVEL_AREA_RECOMMEND, POPULARITY_RANKING, RANK_LABELS,
			RANKING_RECOMMEND_URL, RANKING_URL, RANKING_URL_LABEL_4, SIGN_RECOMMEND, STRIP_LIST,
			TYPE_BOOK_LIST;
	// 作品详情、章节、阅读
	public static String AUTHOR_INFO_URL, AUTHOR_LIST_URL, BOOK_ANNOUNCEMENTS, BOOK_AUTHORS,
			BOOK_DETAIL, BOOK_DETAIL_LIST_URL, BOOK_DETAIL_URL, BOOK_RECOMMEND_URL, BOOK_SCORE_INFO,
			BOOK_USER_SCORE, bookDetailListUrl, bookDetailUrl, bookSignUrl, bookStateUrl, CARTOON_DETAIL,
			CARTOON_DETAIL_URL, CARTOON_SCORE, CHAPTER_CONTENT, CHAPTER_LIST, CHAPTER_LIST_URL, chapterList,
			DANMA_COUNT, DANMA_COUNT_URL, DANMU_LIST_URL, DANMU_SEND_URL, FOLLOW_AUTHOR, GET_CHAPTER, GET_CHAPTER_URL,
			HIT_TIME, pageListUrl, READ_HISTORY, READ_HISTORY_URL, READ_SCORE, READ_STATES_URL,
			readChapterUrl, RECOMMEND, savePositionUrl, SCORE_DETAIL, SCORE_LIST, SCORE_PRAISE,
			SCORE_REPORT, SCORE_SUBMIT, SCORE_UPDATE, SCORE_URL, SHARE_RECORD, SHARE_REWARD_URL, SHARE_RULE,
			SHARE_RULE_URL, SHARE_SCORE, signUrl, UNFOLLOW_AUTHOR, UNLOCK_CHAPTER, URL_BOOK_DETAIL,
			URL_SHARE_RULE, URL_SHARE_SUCCESS;
	// 评论
	public static String AUTHOR_COMMENT_LIST_URL, AUTHOR_COMMENTS, BOOK_COMMENTS, bookCommentUrl,
			CHAPTER_COMMENT_COUNT, CHAPTER_COMMENT_LIST_URL, CHAPTER_COMMENT_NUM, CHAPTER_COMMENT_NUM_URL,
			CHAPTER_HOT_COMMENTS, chapterCommentUrl, chapterReplyUrl, comicHotCommentNumUrl, COMMENT_ACTION,
			COMMENT_COUNT, COMMENT_COUNT_URL, COMMENT_DELETE, COMMENT_DETAIL, COMMENT_HOT_NUM, COMMENT_LIST,
			COMMENT_LIST_URL, COMMENT_NUM_URL, COMMENT_PRAISE, COMMENT_PRAISE_URL, COMMENT_REPLIES,
			COMMENT_REPLY_LIST, COMMENT_SUPPORT, commentList, commentListUrl, commentPraiseUrl,
			DELETE_COMMENT, DELETE_COMMENT_URL, DELETE_OTHER_COMMENT, HOT_COMMENT_NUM, HOT_NUM_URL,
			NOVEL_AUTHOR_COMMENT, NOVEL_COMMENT, NOVEL_COMMENT_COUNT_URL, postUrl, PRAISE_COMMENT,
			PRAISE_LIST, PRAISE_REPLY, PRAISE_URL, REPLY_COMMENT, REPLY_LIST, replyMessageUrl,
			REPORT_COMMENT, SET_COMMENT_TOP, TOP_COMMENTS, unsignedReplyUrl;
	// 书架、历史
	public static String COLLECT_ADD, COLLECT_DELETE, COLLECT_INFO, COLLECT_LIST, COLLECT_RECOMMEND,
			COLLECT_UPDATES, collectAddUrl, collectBookUrl, HISTORY_DELETE, HISTORY_LIST, HISTORY_MERGE,
			NOVEL_ADD_COLLECT, NOVEL_DELETE_COLLECT, SET_BOOK_NOTICE, TA_CARTOON_COLLECT, USER_NOVEL_COLLECT;
	// 搜索
	public static String NOVEL_HOT_SEARCH, NOVEL_SEARCH, SEARCH_CIRCLE, SEARCH_LABELS_URL,
			SEARCH_SUGGEST_NAME, SEARCH_SUGGEST_TITLE, SEARCH_SUGGEST_URL, SEARCH_URL, SEARCH_VIEW_TOTAL,
			SEARCH_WORKS_URL, SQUARE_SEARCH;
	// 小说
	public static String NOVEL_CATEGORY, NOVEL_CATEGORY_LIST, NOVEL_CHAPTER_LIST, NOVEL_DETAIL,
			NOVEL_DETAIL_PIC, NOVEL_OTHER, NOVEL_OTHER_URL, NOVEL_RECOMMEND, NOVEL_RECOMMEND_ALT_URL,
			NOVEL_RECOMMEND_URL, NOVEL_REWARD_STATUS, NOVEL_SAME_AUTHOR, TOPIC_INFO;
	// 账号、登录注册、个人资料
	public static String ACCOUNT_LOGIN, BIND_PHONE_URL, BIND_SCORE, CHANGE_NICK_TIME_URL,
			CHANGE_NICK_URL, CHANGE_PWD, CHANGE_SEX, changePasswordUrl, CHECK_CHAT_USER, CHECK_PASSWORD_URL,
			CHECK_PHONE_KEY_URL, CHECK_USERNAME, FANS_LIST, FANS_MEDAL_INFO, FANS_MEDAL_LIST,
			feedbackStatusUrl, GET_BIRTHDAY, GET_SEX, GET_SIGNATURE, GET_USER_LABEL, GET_WELCOME_SPEECH,
			LEVEL_URL, LOGIN_URL, loginUrl, MAIN_STATUS_URL, passwordUrl, PERSONAL_HOME_DATA,
			PHONE_CODE_URL, PHONE_REGISTER_URL, PLATFORM_LOGIN, PLATFORM_LOGIN_URL, PLATFORM_USER_INFO,
			PUSH_SETTING_URL, pushSettingUrl, REGIST_URL, registerUrl, registUrl, RESET_PWD_BY_EMAIL,
			RESET_PWD_BY_PHONE, SEND_CODE_URL, SEND_SMS_CODE, SET_BIRTHDAY, SET_SIGNATURE,
			SET_WELCOME_SPEECH, setAccountUrl, setSexUrl, SEX_LABEL_LIST, SEX_LIST, SIGNATURE_URL,
			SMS_REGISTER, TA_CARTOON_WORKS, TA_USER_INFO, thirdLoginUrl, USER_ACCOUNT, USER_FANS_COUNT,
			USER_HOME, USER_INFO, USER_INFO_URL, USER_LABEL, USER_LABEL_URL, USER_LEVEL, USER_LEVEL_INFO,
			USER_RECALL_REWARD, USER_SIGNATURE, userSettingUrl, VERIFY_CODE, WATER_MARK_SETTING,
			WATER_MARK_URL, WEAR_FANS_MEDAL, AREA_LIST_URL, SAVE_AREA_URL, SAVE_ATTRIBUTES_URL,
			USER_ATTR_LIST_URL;
	// 消息
	public static String COMMENT_MESSAGE_URL, COUNT_URL, MESSAGE_OPTION, MESSAGE_STATES_URL,
			messageListUrl, NEW_MSG_NUM, NEW_NUM_URL_1, NEW_NUM_URL_2, NEW_NUM_URL_3, NEW_NUM_URL_4,
			NEW_NUM_URL_5, newNumType2Url, newNumType3Url, newNumUrl, SQUARE_MSG_COUNT_FIRST,
			SQUARE_MSG_COUNT_SECOND, THUMB_UP_URL, unreadNumUrl, UPDATE_MESSAGE_OPTION;
	// 任务
	public static String CLAIM_AWARD, DAILY_TASKS, postFollowUrl, PRESENT_URL, READ_FINISH_REWARD, SCORE_BILL_URL,
			SIGN_IN_URL, SIGN_STATUS_URL, SUPPLEMENT_SIGN_URL, TASK_LIST, TASK_STATUS_URL;
	// 支付、金币
	public static String AUTO_BUY_URL, AUTO_LOCK_LIST, AUTOLOCK_LIST_URL, BILL_URL, BOOK_COIN_RANK,
			BOOK_COIN_STATUS, buyChapterUrl, CHANGE_GOODS, CHANGE_GOODS_LIST, CHANGE_GOODS_URL,
			COIN_GIVE_INFO, COIN_GIVE_LIST, COIN_GIVE_URL, COIN_INFO_URL, COIN_RANK, COIN_RANK_URL,
			coinGiveInfoUrl, coinGiveListUrl, CONFIRM_BUY_CHAPTER, CONFIRM_BUY_CHAPTER_URL, CONFIRM_BUY_URL,
			CONTRIBUTE_RANK, CONTRIBUTION_RANK, CONTRIBUTION_RANK_URL, CREATE_PAY_ORDER, GET_COIN,
			GET_PAY_IDENT, GOODS_CHANGE_URL, GOODS_LIST_URL, PAY_COMPLETE, PAY_CONNECT_STRING,
			PAY_DIALOG_INFO, PAY_DIALOG_INFO_URL, PAY_GOODS, PAY_IDENT, PAY_IDENT_URL, PAY_INFO,
			PAY_INFO_URL, payOrderUrl, PROPS_LIST, PROPS_LIST_URL, RECHARGE_URL, REPORT_PAY_ORDER,
			REWARD_STATE_URL, URL_CONNECT_STRING, URL_GOODS, URL_REWARD_STATE, USER_ASSETS_URL,
			USER_BALANCE_URL, USER_CARTOON_PAY_SETTING_URL, USER_COIN_LIMIT_LOG, USER_COIN_LOG_DETAIL,
			USER_COIN_LOG_DETAIL_URL, USER_GIVE_ITEMS_LIST, USER_GIVE_LIST;
	// 社区、圈子、帖子
	public static String ACTIVE_CIRCLE_URL, ADD_COMMENT_REPLY, addReactionUrl, BOOK_CIRCLE_POSTS,
			CANCEL_COLLECT_URL, CANCEL_NOTICE_URL, cancelReactionUrl, CARD_COMMENT, CARD_DETAIL,
			CARD_HISTORY_DELETE, CARD_HISTORY_LIST, CARD_TOPIC, CIRCLE_DETAIL, CIRCLE_INFO, CIRCLE_JOIN,
			CIRCLE_RANK_DETAIL, CIRCLE_SIGN, CIRCLE_TAG_POSTS, CIRCLE_TICKET_RANK, CIRCLE_USE_TICKET,
			CIRCLE_WORK_LIST, CIRCLE_WORKS_LIST, COLLECT_URL, COMMENT_COMIC_URL, COMMENT_WORK_URL,
			CONCERN_POSTS, CONCERN_STATE, DELETE_POST_URL, DELETE_WORKS, HOT_POSTS, ISSUE_TYPE_LIST_URL,
			JOIN_CIRCLE, JOINED_CIRCLES, MY_CIRCLE_URL, MY_CIRCLES, MY_FOCUS_URL, MY_WORK_COMMENT_LIST,
			MY_WORKS_TYPE, NEW_WORK_COUNT, POST_PRAISE, PRAISE_POST_URL, PRAISE_WORK, PUBLISH_TASK,
			RECOMMEND_GOD_URL, RECOMMEND_THEME_URL, RECORD_SHARE, REMOVE_CIRCLE_USER, REPORT,
			REPORT_CONTENT, REPORT_DELETE, REPORT_DELETED_LIST, REPORT_DETAIL_LIST, REPORT_HANDLE,
			REPORT_LIST, REPORT_POST_URL, REPORT_PUBLISH_URL, REPORT_RESTORE, REPORT_SUBMIT, REPORT_TARGET,
			REPORT_URL, SEND_CARD_COMMENT, SET_CIRCLE_HOT_URL, SET_NOTICE_URL, SHARE_RECORD_URL,
			SHARE_WORK_URL, SHARE_WORKS_URL, SQUARE_APPLY_LIST, SQUARE_APPLY_OPERATE, SQUARE_APPLY_SUBMIT,
			SQUARE_BANNED_LIST, SQUARE_CIRCLE_RANK, SQUARE_GOD_LIST, SQUARE_GOD_THEMES, SQUARE_GOD_URL,
			SQUARE_HOT_THEMES, SQUARE_MY_COMMENT, SQUARE_POSTS, SQUARE_REMOVE_BANNED, SQUARE_SOURCE,
			SQUARE_THEME_LIST, SQUARE_THEME_URL, TAG_POST_LIST, THEME_FOLLOW_URL, THEME_WORKS_URL,
			THREAD_ACTION, UPLOAD_SHARE, USE_TICKET, USEFUL_ISSUE_LIST, USER_WORKS_LIST_URL, userWorksUrl,
			VIEW_COMMENT_URL, WORK_COMMENT, WORKS_FAVOR, WORKS_PRAISE_LIST, WORKS_PRAISE_URL;
	// 广场作品(主题、大神、标签、素材)
	public static String GOD_WORKS_URL, MATERIAL_HINT_URL, MATERIAL_LIST_URL, MATERIAL_SEARCH_URL,
			SQUARE_HOT_WORKS, SQUARE_NEWEST_WORKS, THEME_SEARCH_URL, WORK_DELETE_URL, WORK_DETAIL_URL,
			WORK_REPORT_URL, WORK_TAG_ADD, WORK_TAG_CREATE, WORK_TAG_DELETE;

	static {
		build();
	}

	/**
	 * 重新读取主机设置，恢复默认主机
	 */
	public static void init() {
		// Reading the property again lets a value set with System.setProperty after class loading
		// take effect here.
		defaultHost = System.getProperty(HOST_PROPERTY, LOOPBACK_HOST);
		// Reset before setHost, so that the single build call inside setHost already uses the
		// default upload host.
		uploadHost = defaultHost;
		setHost(defaultHost);
	}

	public static void setHost(String host) {
		mainHost = host;
		payHost = host;
		HOST = host;
		CALLBACK_HOST = host;
		// Recomputes every string, including the image prefixes, so a host change also moves the
		// fallback image root returned by getServerUrl and getImageServer.
		build();
	}

	public static void setUploadHost(String host) {
		uploadHost = host;
		// Only the ten Upload strings take a new value, but build still reassigns every field from
		// the current hosts.
		build();
	}

	/**
	 * 作品图片所在服务器的地址；服务器表中没有时用默认图片地址
	 */
	public static String getServerUrl(int srcServerId) {
		// Keys are the decimal form of the id: 7 looks up "7", so whatever fills the table must
		// use that same form.
		ServerItem item = SERVER_MAP.get(String.valueOf(srcServerId));
		// Falls back to IMAGE_HOST, the image root on HOST, both when the id is unknown and when
		// the entry's out value is null.
		return item != null && item.getOut() != null ? item.getOut() : IMAGE_HOST;
	}

	/**
	 * 作品图片所在服务器的CDN地址；服务器表中没有时用默认图片地址
	 */
	public static String getImageServer(int srcServerId) {
		ServerItem item = SERVER_MAP.get(String.valueOf(srcServerId));
		// Same lookup as getServerUrl, but it returns the cdn value. Each value is null-checked on
		// its own, so for one id the two methods can return a server address and the fallback root
		// respectively.
		return item != null && item.getCdn() != null ? item.getCdn() : IMAGE_HOST;
	}

	private static String api(String host, String controller, String action) {
		return "https://" + host + "/app/?c=" + controller + "&a=" + action;
	}

	private static String path(String host, String controller, String action) {
		return "https://" + host + "/app/" + controller + "/" + action;
	}

	private static String web(String page) {
		// Always uses HOST, never the upload or pay host. For example, web("privacy") gives the
		// index.php page on HOST with m=web_app, c=index and a=privacy.
		return "https://" + HOST + "/index.php?m=web_app&c=index&a=" + page;
	}

	private static void build() {
		String imageRoot = "https://" + HOST + "/img/";
		cdnUrl = imageRoot;
		DEFAULT_BASE_URL = imageRoot;
		DEFAULT_HEAD = imageRoot;
		DEFAULT_IMAGE_URL = imageRoot;
		DEFAULT_IMAGES = imageRoot;
		DEFAULT_SHARE_URL = imageRoot;
		DEFAULT_SRC_URL = imageRoot;
		IMAGE_BASE_URL = imageRoot;
		IMAGE_HOST = imageRoot;
		IMAGE_URL_PREFIX = imageRoot;
		imagesUrl = imageRoot;
		KEYWORD_LIST_TYPE = imageRoot;
		MATERIAL_SRC_URL = imageRoot;
		WORK_LIST_TYPE = imageRoot;
		WORKS_CATEGORY = imageRoot;
		WORKS_PATH = imageRoot;
		// Plain api.php on HOST, with neither the /app/ path nor a controller or action.
		collectCountUrl = "https://" + HOST + "/api.php";
		// 网页
		AGREEMENT_URL = web("agreement");
		// AGREEMENT_URL and agreementUrl hold equal strings. INVITE_CODE_URL, though declared with
		// these web pages, is built further down with api() on the User controller, so it is a
		// query-form address, unlike INVITE_URL.
		agreementUrl = web("agreement");
		disclaimerUrl = web("disclaimer");
		INVITE_URL = web("invite");
		PRIVACY_URL = web("privacy");
		// 上传
		CALLBACK_URL = api(uploadHost, "Upload", "callback");
		// The Upload strings are the only ones built on uploadHost. setUploadHost therefore moves
		// just these ten, HOST moves everything except these and the Pay strings, and payHost
		// moves the Pay strings.
		COMMENT_CALLBACK_URL = api(uploadHost, "Upload", "comment_callback");
		OSS_CALLBACK_URL = api(uploadHost, "Upload", "oss_callback");
		// Similar names, different actions: OSS_VOUCHER calls prepare_plaza_works, while
		// OSS_VOUCHER_URL calls oss_voucher.
		OSS_VOUCHER = api(uploadHost, "Upload", "prepare_plaza_works");
		OSS_VOUCHER_URL = api(uploadHost, "Upload", "oss_voucher");
		PREPARE_UPLOAD = api(uploadHost, "Upload", "prepare_upload");
		REPORT_IMAGE_CALLBACK_URL = api(uploadHost, "Upload", "report_image_callback");
		SUBMIT_WORK_URL = api(uploadHost, "Upload", "submit_work");
		UPLOAD_HEAD_URL = api(uploadHost, "Upload", "upload_head");
		WORKS_CALLBACK_URL = api(uploadHost, "Upload", "works_callback");
		// 启动、配置、升级、广告
		AD_INFO = api(HOST, "LogicCommon", "ad_info");
		// Most startup strings use the query form; appUpdateUrl and SHARE_URL use the path form.
		// Parameters therefore start with ? on those two and with & on the rest.
		adExposureTimesUrl = api(HOST, "LogicCommon", "get_ad_exposure_times");
		appUpdateUrl = path(HOST, "LogicCommon", "app_update");
		BANNER_LIST_URL = api(HOST, "LogicCommon", "banner_list");
		batchStatusUrl = api(HOST, "LogicCommon", "batch_status");
		BOOK_IDS = api(HOST, "LogicCommon", "book_ids");
		gdtActivateUrl = api(HOST, "LogicCommon", "gdt_activate");
		GUIDE_IMAGE = api(HOST, "LogicCommon", "get_guide_image");
		hostConfigUrl = api(HOST, "LogicCommon", "get_host_config");
		ID_LIST = api(HOST, "LogicCommon", "id_list");
		itemStatusUrl = api(HOST, "LogicCommon", "item_status");
		PLAZA_ADS = api(HOST, "LogicCommon", "plaza_ads");
		PRIMARY_AD_UPLOAD = api(HOST, "LogicCommon", "upload_advertise_data");
		// PRIMARY_AD_UPLOAD and SECONDARY_AD_UPLOAD are identical strings, both
		// upload_advertise_data on HOST.
		SECONDARY_AD_UPLOAD = api(HOST, "LogicCommon", "upload_advertise_data");
		SERVER_LIST_URL = api(HOST, "LogicCommon", "get_server_list");
		SHARE_URL = path(HOST, "LogicCommon", "get_share_url");
		squareAdvertiseUrl = api(HOST, "LogicCommon", "square_advertise");
		transmitUrl = api(HOST, "LogicCommon", "transmit");
		UPDATE_CHECK_URL = api(HOST, "LogicCommon", "get_version_user_app");
		URL_AD = api(HOST, "LogicCommon", "url_ad");
		// 首页、列表、排行、分类
		AREA_BOOK_LIST = api(HOST, "MainRecommend", "area_book_list");
		BOOK_LIST_BY_LABEL = api(HOST, "MainRecommend", "book_list_by_label");
		BOOK_LIST_BY_TYPE = api(HOST, "MainRecommend", "book_list_by_type");
		BOOK_LIST_URL = api(HOST, "MainRecommend", "book_list");
		CARTOON_LIST = api(HOST, "MainRecommend", "cartoon_list");
		// CATEGORY_INFO_URL is the only path-form string in this group.
		CATEGORY_INFO_URL = path(HOST, "MainRecommend", "category_info");
		HIGH_SCORE_BOOKS = api(HOST, "MainRecommend", "high_score_books");
		HOME_LABELS_URL = api(HOST, "MainRecommend", "home_labels");
		HOT_COMIC_LIST = api(HOST, "MainRecommend", "hot_comic_list");
		HOT_UP_LIST = api(HOST, "MainRecommend", "hot_up_list");
		HOT_WEEKS_LIST = api(HOST, "MainRecommend", "hot_weeks_list");
		HOT_WORKS_LIST = api(HOST, "MainRecommend", "hot_works_list");
		LABEL_BOOK_LIST = api(HOST, "MainRecommend", "label_book_list");
		LABEL_LIST_URL = api(HOST, "MainRecommend", "label_list");
		MAIN_ADVERTISE = api(HOST, "MainRecommend", "main_advertise");
		MAIN_RECOMMEND_WORKS = api(HOST, "MainRecommend", "main_recommend_works");
		NOVEL_AREA_RECOMMEND = api(HOST, "MainRecommend", "novel_area_recommend");
		POPULARITY_RANKING = api(HOST, "MainRecommend", "popularity_ranking");
		RANK_LABELS = api(HOST, "MainRecommend", "rank_labels");
		// Although listed with the ranking strings, this one is built on the BookDetail controller
		// and equals RECOMMEND further down, not a MainRecommend action.
		RANKING_RECOMMEND_URL = api(HOST, "BookDetail", "recommend");
		RANKING_URL = api(HOST, "MainRecommend", "ranking");
		RANKING_URL_LABEL_4 = api(HOST, "MainRecommend", "ranking_url_label_4");
		// SIGN_RECOMMEND, BOOK_RECOMMEND_URL and COLLECT_RECOMMEND all use the sm_rec_sign action,
		// but on MainRecommend, BookDetail and BookShelf respectively, so they are three different
		// strings.
		SIGN_RECOMMEND = api(HOST, "MainRecommend", "sm_rec_sign");
		STRIP_LIST = api(HOST, "MainRecommend", "strip_list");
		TYPE_BOOK_LIST = api(HOST, "MainRecommend", "type_book_list");
		// 作品详情、章节、阅读
		AUTHOR_INFO_URL = api(HOST, "BookDetail", "author_info");
		AUTHOR_LIST_URL = api(HOST, "BookDetail", "author_list");
		BOOK_ANNOUNCEMENTS = api(HOST, "BookDetail", "book_announcements");
		BOOK_AUTHORS = api(HOST, "BookDetail", "book_authors");
		// BOOK_DETAIL, BOOK_DETAIL_URL and bookDetailUrl are one string, and BOOK_DETAIL_LIST_URL
		// and bookDetailListUrl another. Renaming an action here changes only the field whose line
		// is edited, not its twins.
		BOOK_DETAIL = api(HOST, "BookDetail", "book_detail");
		BOOK_DETAIL_LIST_URL = api(HOST, "BookDetail", "book_detail_list");
		BOOK_DETAIL_URL = api(HOST, "BookDetail", "book_detail");
		BOOK_RECOMMEND_URL = api(HOST, "BookDetail", "sm_rec_sign");
		BOOK_SCORE_INFO = api(HOST, "BookDetail", "book_score_info");
		BOOK_USER_SCORE = api(HOST, "BookDetail", "book_user_score");
		bookDetailListUrl = api(HOST, "BookDetail", "book_detail_list");
		bookDetailUrl = api(HOST, "BookDetail", "book_detail");
		bookSignUrl = api(HOST, "BookDetail", "book_sign");
		bookStateUrl = api(HOST, "BookDetail", "book_state");
		CARTOON_DETAIL = api(HOST, "BookDetail", "cartoon_detail");
		CARTOON_DETAIL_URL = api(HOST, "BookDetail", "cartoon_detail");
		CARTOON_SCORE = api(HOST, "BookDetail", "cartoon_score");
		// CHAPTER_CONTENT, GET_CHAPTER, GET_CHAPTER_URL and UNLOCK_CHAPTER are the same string;
		// CHAPTER_LIST, CHAPTER_LIST_URL and chapterList are another. Each line is built on its
		// own, so changing one action name leaves its twins unchanged.
		CHAPTER_CONTENT = api(HOST, "BookDetail", "get_chapter_240");
		CHAPTER_LIST = api(HOST, "BookDetail", "get_chapter_list240");
		CHAPTER_LIST_URL = api(HOST, "BookDetail", "get_chapter_list240");
		chapterList = api(HOST, "BookDetail", "get_chapter_list240");
		// DANMA_COUNT (path form) and DANMA_COUNT_URL (query form) reach the same action through
		// differently shaped addresses. DANMU_LIST_URL and READ_STATES_URL are also path form,
		// while DANMU_SEND_URL is query form.
		DANMA_COUNT = path(HOST, "BookDetail", "danma_count");
		DANMA_COUNT_URL = api(HOST, "BookDetail", "danma_count");
		DANMU_LIST_URL = path(HOST, "BookDetail", "danmu_list");
		DANMU_SEND_URL = api(HOST, "BookDetail", "send_danmu");
		FOLLOW_AUTHOR = api(HOST, "BookDetail", "follow_author");
		GET_CHAPTER = api(HOST, "BookDetail", "get_chapter_240");
		GET_CHAPTER_URL = api(HOST, "BookDetail", "get_chapter_240");
		HIT_TIME = api(HOST, "BookDetail", "hit_time");
		pageListUrl = api(HOST, "BookDetail", "page_list");
		// READ_HISTORY and READ_HISTORY_URL call the history action on BookDetail. HISTORY_LIST,
		// HISTORY_DELETE and HISTORY_MERGE below all call the history action on BookShelf, so
		// those three are one identical string.
		READ_HISTORY = api(HOST, "BookDetail", "history");
		READ_HISTORY_URL = api(HOST, "BookDetail", "history");
		READ_SCORE = api(HOST, "BookDetail", "read_score");
		READ_STATES_URL = path(HOST, "BookDetail", "read_states");
		readChapterUrl = api(HOST, "BookDetail", "read_chapter");
		RECOMMEND = api(HOST, "BookDetail", "recommend");
		savePositionUrl = api(HOST, "BookDetail", "save_position");
		SCORE_DETAIL = api(HOST, "BookDetail", "score_detail");
		SCORE_LIST = api(HOST, "BookDetail", "score_list");
		SCORE_PRAISE = api(HOST, "BookDetail", "score_praise");
		SCORE_REPORT = api(HOST, "BookDetail", "score_report");
		SCORE_SUBMIT = api(HOST, "BookDetail", "score_submit");
		SCORE_UPDATE = api(HOST, "BookDetail", "score_update");
		SCORE_URL = api(HOST, "BookDetail", "score");
		SHARE_RECORD = api(HOST, "BookDetail", "share_record");
		SHARE_REWARD_URL = api(HOST, "BookDetail", "share_reward");
		SHARE_RULE = api(HOST, "BookDetail", "share_rule");
		SHARE_RULE_URL = api(HOST, "BookDetail", "share_rule");
		SHARE_SCORE = api(HOST, "BookDetail", "share_score");
		signUrl = api(HOST, "BookDetail", "sign");
		UNFOLLOW_AUTHOR = api(HOST, "BookDetail", "unfollow_author");
		UNLOCK_CHAPTER = api(HOST, "BookDetail", "get_chapter_240");
		URL_BOOK_DETAIL = api(HOST, "BookDetail", "url_book_detail");
		URL_SHARE_RULE = api(HOST, "BookDetail", "url_share_rule");
		URL_SHARE_SUCCESS = api(HOST, "BookDetail", "url_share_success");
		// 评论
		AUTHOR_COMMENT_LIST_URL = api(HOST, "BookComment", "author_comment_list");
		AUTHOR_COMMENTS = api(HOST, "BookComment", "author_comments");
		BOOK_COMMENTS = api(HOST, "BookComment", "book_comments");
		bookCommentUrl = api(HOST, "BookComment", "book_comment");
		CHAPTER_COMMENT_COUNT = api(HOST, "BookComment", "chapter_comment_count");
		CHAPTER_COMMENT_LIST_URL = api(HOST, "BookComment", "chapter_comment_list");
		CHAPTER_COMMENT_NUM = api(HOST, "BookComment", "chapter_comment_num");
		CHAPTER_COMMENT_NUM_URL = api(HOST, "BookComment", "chapter_comment_num");
		CHAPTER_HOT_COMMENTS = api(HOST, "BookComment", "chapter_hot_comments");
		chapterCommentUrl = api(HOST, "BookComment", "chapter_comment");
		// chapterReplyUrl and unsignedReplyUrl are the same write_reply string.
		chapterReplyUrl = api(HOST, "BookComment", "write_reply");
		comicHotCommentNumUrl = api(HOST, "BookComment", "comic_hot_comment_num");
		COMMENT_ACTION = api(HOST, "BookComment", "comment_action");
		COMMENT_COUNT = api(HOST, "BookComment", "comment_count");
		COMMENT_COUNT_URL = api(HOST, "BookComment", "comment_count");
		// COMMENT_DELETE, DELETE_COMMENT and DELETE_OTHER_COMMENT share del_comment, while
		// DELETE_COMMENT_URL calls a separate delete_comment action.
		COMMENT_DELETE = api(HOST, "BookComment", "del_comment");
		COMMENT_DETAIL = api(HOST, "BookComment", "comment_detail");
		COMMENT_HOT_NUM = api(HOST, "BookComment", "comment_hot_num");
		COMMENT_LIST = api(HOST, "BookComment", "comment_list");
		COMMENT_LIST_URL = api(HOST, "BookComment", "comment_list");
		COMMENT_NUM_URL = api(HOST, "BookComment", "comment_num");
		COMMENT_PRAISE = api(HOST, "BookComment", "comment_praise");
		COMMENT_PRAISE_URL = api(HOST, "BookComment", "comment_praise");
		COMMENT_REPLIES = api(HOST, "BookComment", "comment_replies");
		COMMENT_REPLY_LIST = api(HOST, "BookComment", "comment_reply_list");
		COMMENT_SUPPORT = api(HOST, "BookComment", "comment_support");
		commentList = api(HOST, "BookComment", "comment_list");
		// commentListUrl is the path-form counterpart of COMMENT_LIST, COMMENT_LIST_URL and
		// commentList, which are identical query-form strings.
		commentListUrl = path(HOST, "BookComment", "comment_list");
		commentPraiseUrl = api(HOST, "BookComment", "comment_praise");
		DELETE_COMMENT = api(HOST, "BookComment", "del_comment");
		DELETE_COMMENT_URL = api(HOST, "BookComment", "delete_comment");
		DELETE_OTHER_COMMENT = api(HOST, "BookComment", "del_comment");
		HOT_COMMENT_NUM = api(HOST, "BookComment", "hot_comment_num");
		HOT_NUM_URL = api(HOST, "BookComment", "hot_num");
		NOVEL_AUTHOR_COMMENT = api(HOST, "BookComment", "novel_author_comment");
		NOVEL_COMMENT = api(HOST, "BookComment", "novel_comment");
		NOVEL_COMMENT_COUNT_URL = api(HOST, "BookComment", "novel_comment_count");
		postUrl = api(HOST, "BookComment", "post");
		PRAISE_COMMENT = api(HOST, "BookComment", "praise_comment");
		PRAISE_LIST = api(HOST, "BookComment", "praise_list");
		PRAISE_REPLY = api(HOST, "BookComment", "praise_reply");
		PRAISE_URL = api(HOST, "BookComment", "praise");
		REPLY_COMMENT = api(HOST, "BookComment", "reply_comment");
		REPLY_LIST = api(HOST, "BookComment", "reply_list");
		replyMessageUrl = api(HOST, "BookComment", "reply_message");
		REPORT_COMMENT = api(HOST, "BookComment", "report_comment");
		SET_COMMENT_TOP = api(HOST, "BookComment", "set_comment_top");
		TOP_COMMENTS = api(HOST, "BookComment", "top_comments");
		unsignedReplyUrl = api(HOST, "BookComment", "write_reply");
		// 书架、历史
		COLLECT_ADD = api(HOST, "BookShelf", "collect_add");
		COLLECT_DELETE = api(HOST, "BookShelf", "collect_delete");
		COLLECT_INFO = api(HOST, "BookShelf", "collect_info");
		COLLECT_LIST = api(HOST, "BookShelf", "collect_list");
		COLLECT_RECOMMEND = api(HOST, "BookShelf", "sm_rec_sign");
		// COLLECT_UPDATES and collectBookUrl are the path-form strings of the BookShelf group.
		// COLLECT_ADD and collectAddUrl are one query string.
		COLLECT_UPDATES = path(HOST, "BookShelf", "collect_updates");
		collectAddUrl = api(HOST, "BookShelf", "collect_add");
		collectBookUrl = path(HOST, "BookShelf", "collect_book");
		HISTORY_DELETE = api(HOST, "BookShelf", "history");
		HISTORY_LIST = api(HOST, "BookShelf", "history");
		HISTORY_MERGE = api(HOST, "BookShelf", "history");
		NOVEL_ADD_COLLECT = api(HOST, "BookShelf", "novel_add_collect");
		NOVEL_DELETE_COLLECT = api(HOST, "BookShelf", "novel_delete_collect");
		SET_BOOK_NOTICE = api(HOST, "BookShelf", "set_book_notice");
		TA_CARTOON_COLLECT = api(HOST, "BookShelf", "ta_cartoon_collect");
		USER_NOVEL_COLLECT = api(HOST, "BookShelf", "user_novel_collect");
		// 搜索
		NOVEL_HOT_SEARCH = api(HOST, "Search", "novel_hot_search");
		NOVEL_SEARCH = api(HOST, "Search", "novel_search");
		// SEARCH_URL, SEARCH_VIEW_TOTAL and SQUARE_SEARCH are one identical string. SEARCH_CIRCLE
		// differs from them only in its action.
		SEARCH_CIRCLE = api(HOST, "Search", "sct");
		SEARCH_LABELS_URL = api(HOST, "Search", "search_labels");
		SEARCH_SUGGEST_NAME = api(HOST, "Search", "search_suggest_name");
		SEARCH_SUGGEST_TITLE = api(HOST, "Search", "search_suggest_title");
		SEARCH_SUGGEST_URL = api(HOST, "Search", "search_suggest");
		SEARCH_URL = api(HOST, "Search", "sc");
		SEARCH_VIEW_TOTAL = api(HOST, "Search", "sc");
		SEARCH_WORKS_URL = api(HOST, "Search", "search_works");
		SQUARE_SEARCH = api(HOST, "Search", "sc");
		// 小说
		NOVEL_CATEGORY = api(HOST, "Fiction", "novel_category");
		NOVEL_CATEGORY_LIST = api(HOST, "Fiction", "novel_category_list");
		NOVEL_CHAPTER_LIST = api(HOST, "Fiction", "novel_chapter_list");
		NOVEL_DETAIL = api(HOST, "Fiction", "novel_detail");
		NOVEL_DETAIL_PIC = api(HOST, "Fiction", "novel_detail_pic");
		// NOVEL_OTHER and NOVEL_OTHER_URL are an equal pair, as are NOVEL_RECOMMEND and
		// NOVEL_RECOMMEND_URL. NOVEL_RECOMMEND_ALT_URL calls a separate action.
		NOVEL_OTHER = api(HOST, "Fiction", "novel_other");
		NOVEL_OTHER_URL = api(HOST, "Fiction", "novel_other");
		NOVEL_RECOMMEND = api(HOST, "Fiction", "novel_recommend");
		NOVEL_RECOMMEND_ALT_URL = api(HOST, "Fiction", "novel_recommend_alt");
		NOVEL_RECOMMEND_URL = api(HOST, "Fiction", "novel_recommend");
		NOVEL_REWARD_STATUS = api(HOST, "Fiction", "novel_reward_status");
		NOVEL_SAME_AUTHOR = api(HOST, "Fiction", "novel_same_author");
		TOPIC_INFO = api(HOST, "Fiction", "topic_info");
		// 账号、登录注册、个人资料
		ACCOUNT_LOGIN = api(HOST, "User", "login");
		// Many User names share an action. login backs ACCOUNT_LOGIN, LOGIN_URL and loginUrl, and
		// platform_login backs PLATFORM_LOGIN, PLATFORM_LOGIN_URL and thirdLoginUrl. send_code
		// backs PHONE_CODE_URL, SEND_CODE_URL and SEND_SMS_CODE.
		BIND_PHONE_URL = api(HOST, "User", "bind_phone");
		BIND_SCORE = api(HOST, "User", "bind_score");
		CHANGE_NICK_TIME_URL = api(HOST, "User", "get_change_nick_time");
		CHANGE_NICK_URL = api(HOST, "User", "change_nick");
		// CHANGE_PWD and changePasswordUrl share change_pwd; passwordUrl calls the separate
		// password action. CHANGE_SEX and setSexUrl share set_sex.
		CHANGE_PWD = api(HOST, "User", "change_pwd");
		CHANGE_SEX = api(HOST, "User", "set_sex");
		changePasswordUrl = api(HOST, "User", "change_pwd");
		CHECK_CHAT_USER = api(HOST, "User", "check_chat_user");
		CHECK_PASSWORD_URL = api(HOST, "User", "check_password");
		CHECK_PHONE_KEY_URL = api(HOST, "User", "check_phone_key");
		CHECK_USERNAME = api(HOST, "User", "check_username");
		FANS_LIST = api(HOST, "User", "fans_list");
		FANS_MEDAL_INFO = api(HOST, "User", "fans_medal_info");
		FANS_MEDAL_LIST = api(HOST, "User", "fans_medal_list");
		feedbackStatusUrl = api(HOST, "User", "feedback_status");
		GET_BIRTHDAY = api(HOST, "User", "get_birthday");
		GET_SEX = api(HOST, "User", "get_sex");
		GET_SIGNATURE = api(HOST, "User", "get_signature");
		GET_USER_LABEL = api(HOST, "User", "get_user_label");
		GET_WELCOME_SPEECH = api(HOST, "User", "get_welcome_speech");
		LEVEL_URL = api(HOST, "User", "get_user_level");
		LOGIN_URL = api(HOST, "User", "login");
		loginUrl = api(HOST, "User", "login");
		MAIN_STATUS_URL = api(HOST, "User", "main_status");
		passwordUrl = api(HOST, "User", "password");
		PERSONAL_HOME_DATA = api(HOST, "User", "get_user_home");
		PHONE_CODE_URL = api(HOST, "User", "send_code");
		PHONE_REGISTER_URL = api(HOST, "User", "phone_register");
		PLATFORM_LOGIN = api(HOST, "User", "platform_login");
		PLATFORM_LOGIN_URL = api(HOST, "User", "platform_login");
		PLATFORM_USER_INFO = api(HOST, "User", "get_platform_user_info");
		PUSH_SETTING_URL = api(HOST, "User", "push_setting");
		pushSettingUrl = api(HOST, "User", "push_setting");
		REGIST_URL = api(HOST, "User", "regist");
		// registerUrl calls register, while REGIST_URL and registUrl call regist, so the three
		// names yield two distinct strings.
		registerUrl = api(HOST, "User", "register");
		registUrl = api(HOST, "User", "regist");
		RESET_PWD_BY_EMAIL = api(HOST, "User", "reset_pwd_by_email");
		RESET_PWD_BY_PHONE = api(HOST, "User", "reset_pwd_by_phone");
		SEND_CODE_URL = api(HOST, "User", "send_code");
		SEND_SMS_CODE = api(HOST, "User", "send_code");
		SET_BIRTHDAY = api(HOST, "User", "set_birthday");
		SET_SIGNATURE = api(HOST, "User", "set_signature");
		SET_WELCOME_SPEECH = api(HOST, "User", "set_welcome_speech");
		setAccountUrl = api(HOST, "User", "set_account");
		setSexUrl = api(HOST, "User", "set_sex");
		SEX_LABEL_LIST = api(HOST, "User", "sex_label_list");
		SEX_LIST = api(HOST, "User", "sex_list");
		SIGNATURE_URL = api(HOST, "User", "get_signature");
		SMS_REGISTER = api(HOST, "User", "sms_register");
		TA_CARTOON_WORKS = api(HOST, "User", "ta_cartoon_works");
		TA_USER_INFO = api(HOST, "User", "get_user_home");
		thirdLoginUrl = api(HOST, "User", "platform_login");
		USER_ACCOUNT = api(HOST, "User", "user_account");
		USER_FANS_COUNT = api(HOST, "User", "user_fans_count");
		USER_HOME = api(HOST, "User", "get_user_home");
		// USER_INFO calls get_user_home, like PERSONAL_HOME_DATA, TA_USER_INFO and USER_HOME,
		// while USER_INFO_URL calls get_user_info. LEVEL_URL, USER_LEVEL and USER_LEVEL_INFO all
		// equal get_user_level.
		USER_INFO = api(HOST, "User", "get_user_home");
		USER_INFO_URL = api(HOST, "User", "get_user_info");
		USER_LABEL = api(HOST, "User", "get_user_label");
		// GET_USER_LABEL, USER_LABEL and USER_LABEL_URL are one string; GET_SIGNATURE,
		// SIGNATURE_URL and USER_SIGNATURE are another.
		USER_LABEL_URL = api(HOST, "User", "get_user_label");
		USER_LEVEL = api(HOST, "User", "get_user_level");
		USER_LEVEL_INFO = api(HOST, "User", "get_user_level");
		USER_RECALL_REWARD = api(HOST, "User", "user_recall_reward");
		USER_SIGNATURE = api(HOST, "User", "get_signature");
		userSettingUrl = api(HOST, "User", "user_setting");
		VERIFY_CODE = api(HOST, "User", "verify_code");
		WATER_MARK_SETTING = api(HOST, "User", "water_mark_setting");
		WATER_MARK_URL = api(HOST, "User", "water_mark");
		WEAR_FANS_MEDAL = api(HOST, "User", "wear_fans_medal");
		AREA_LIST_URL = api(HOST, "User", "area_list");
		SAVE_AREA_URL = api(HOST, "User", "save_area");
		INVITE_CODE_URL = api(HOST, "User", "invite_code");
		SAVE_ATTRIBUTES_URL = api(HOST, "User", "save_attributes");
		USER_ATTR_LIST_URL = api(HOST, "User", "user_attr_list");
		// 消息
		COMMENT_MESSAGE_URL = api(HOST, "Message", "comment_message");
		COUNT_URL = api(HOST, "Message", "count");
		MESSAGE_OPTION = api(HOST, "Message", "message_option");
		MESSAGE_STATES_URL = api(HOST, "Message", "message_states");
		messageListUrl = api(HOST, "Message", "message_list");
		NEW_MSG_NUM = api(HOST, "Message", "new_msg_num");
		// NEW_NUM_URL_1 to NEW_NUM_URL_5, newNumType2Url, newNumType3Url and newNumUrl are eight
		// distinct actions. The numbers are part of each action name, not parameters added to it.
		NEW_NUM_URL_1 = api(HOST, "Message", "new_num_url_1");
		NEW_NUM_URL_2 = api(HOST, "Message", "new_num_url_2");
		NEW_NUM_URL_3 = api(HOST, "Message", "new_num_url_3");
		NEW_NUM_URL_4 = api(HOST, "Message", "new_num_url_4");
		NEW_NUM_URL_5 = api(HOST, "Message", "new_num_url_5");
		newNumType2Url = api(HOST, "Message", "new_num_type2");
		newNumType3Url = api(HOST, "Message", "new_num_type3");
		newNumUrl = api(HOST, "Message", "new_num");
		SQUARE_MSG_COUNT_FIRST = api(HOST, "Message", "square_msg_count_first");
		SQUARE_MSG_COUNT_SECOND = api(HOST, "Message", "square_msg_count_second");
		THUMB_UP_URL = api(HOST, "Message", "thumb_up");
		unreadNumUrl = api(HOST, "Message", "unread_num");
		UPDATE_MESSAGE_OPTION = api(HOST, "Message", "update_message_option");
		// 任务
		CLAIM_AWARD = api(HOST, "Task", "claim_award");
		// All eleven Task strings use HOST, not payHost.
		DAILY_TASKS = api(HOST, "Task", "daily_tasks");
		postFollowUrl = api(HOST, "Task", "post_follow");
		PRESENT_URL = api(HOST, "Task", "present");
		READ_FINISH_REWARD = api(HOST, "Task", "read_finish_reward");
		SCORE_BILL_URL = api(HOST, "Task", "score_bill");
		SIGN_IN_URL = api(HOST, "Task", "sign_in");
		SIGN_STATUS_URL = api(HOST, "Task", "sign_status");
		SUPPLEMENT_SIGN_URL = api(HOST, "Task", "supplement_sign");
		TASK_LIST = api(HOST, "Task", "task_list");
		TASK_STATUS_URL = api(HOST, "Task", "task_status");
		// 支付、金币
		AUTO_BUY_URL = api(payHost, "Pay", "auto_buy");
		// Every Pay string uses payHost. Since setHost gives payHost and HOST one value, pay
		// addresses follow HOST. A payHost assigned directly takes effect only at the next build,
		// which setUploadHost runs but setHost and init overwrite first.
		AUTO_LOCK_LIST = api(payHost, "Pay", "auto_lock_list");
		// AUTO_LOCK_LIST and AUTOLOCK_LIST_URL differ by one underscore in the action, so they are
		// two distinct strings.
		AUTOLOCK_LIST_URL = api(payHost, "Pay", "autolock_list");
		BILL_URL = api(payHost, "Pay", "bill");
		BOOK_COIN_RANK = api(payHost, "Pay", "book_coin_rank");
		BOOK_COIN_STATUS = api(payHost, "Pay", "book_coin_status");
		buyChapterUrl = api(payHost, "Pay", "buy_chapter");
		CHANGE_GOODS = api(payHost, "Pay", "change_goods");
		CHANGE_GOODS_LIST = api(payHost, "Pay", "change_goods_list");
		CHANGE_GOODS_URL = api(payHost, "Pay", "change_goods");
		COIN_GIVE_INFO = api(payHost, "Pay", "coin_give_info");
		COIN_GIVE_LIST = api(payHost, "Pay", "coin_give_list");
		COIN_GIVE_URL = api(payHost, "Pay", "coin_give");
		COIN_INFO_URL = api(payHost, "Pay", "coin_info");
		COIN_RANK = api(payHost, "Pay", "coin_rank");
		COIN_RANK_URL = api(payHost, "Pay", "coin_rank");
		coinGiveInfoUrl = api(payHost, "Pay", "coin_give_info");
		coinGiveListUrl = api(payHost, "Pay", "coin_give_list");
		// CONFIRM_BUY_CHAPTER, CONFIRM_BUY_CHAPTER_URL and CONFIRM_BUY_URL are one string;
		// buyChapterUrl calls the separate buy_chapter action.
		CONFIRM_BUY_CHAPTER = api(payHost, "Pay", "confirm_buy_chapter");
		CONFIRM_BUY_CHAPTER_URL = api(payHost, "Pay", "confirm_buy_chapter");
		CONFIRM_BUY_URL = api(payHost, "Pay", "confirm_buy_chapter");
		// CONTRIBUTE_RANK calls contribute_rank, while CONTRIBUTION_RANK and CONTRIBUTION_RANK_URL
		// share contribution_rank.
		CONTRIBUTE_RANK = api(payHost, "Pay", "contribute_rank");
		CONTRIBUTION_RANK = api(payHost, "Pay", "contribution_rank");
		CONTRIBUTION_RANK_URL = api(payHost, "Pay", "contribution_rank");
		CREATE_PAY_ORDER = api(payHost, "Pay", "create_pay_order");
		GET_COIN = api(payHost, "Pay", "get_coin");
		GET_PAY_IDENT = api(payHost, "Pay", "get_pay_ident");
		GOODS_CHANGE_URL = api(payHost, "Pay", "goods_change");
		GOODS_LIST_URL = api(payHost, "Pay", "goods_list");
		PAY_COMPLETE = api(payHost, "Pay", "pay_complete");
		PAY_CONNECT_STRING = api(payHost, "Pay", "pay_connect_string");
		PAY_DIALOG_INFO = api(payHost, "Pay", "pay_dialog_info");
		PAY_DIALOG_INFO_URL = api(payHost, "Pay", "pay_dialog_info");
		PAY_GOODS = api(payHost, "Pay", "pay_goods");
		// GET_PAY_IDENT, PAY_IDENT, PAY_IDENT_URL and PAY_INFO_URL are one get_pay_ident string,
		// while PAY_INFO calls pay_info. PAY_INFO and PAY_INFO_URL therefore differ.
		PAY_IDENT = api(payHost, "Pay", "get_pay_ident");
		PAY_IDENT_URL = api(payHost, "Pay", "get_pay_ident");
		PAY_INFO = api(payHost, "Pay", "pay_info");
		PAY_INFO_URL = api(payHost, "Pay", "get_pay_ident");
		payOrderUrl = api(payHost, "Pay", "create_pay_order");
		PROPS_LIST = api(payHost, "Pay", "props_list");
		PROPS_LIST_URL = api(payHost, "Pay", "props_list");
		RECHARGE_URL = api(payHost, "Pay", "recharge");
		REPORT_PAY_ORDER = api(payHost, "Pay", "report_pay_order");
		REWARD_STATE_URL = api(payHost, "Pay", "reward_state");
		URL_CONNECT_STRING = api(payHost, "Pay", "url_connect_string");
		URL_GOODS = api(payHost, "Pay", "url_goods");
		URL_REWARD_STATE = api(payHost, "Pay", "url_reward_state");
		USER_ASSETS_URL = api(payHost, "Pay", "user_assets");
		USER_BALANCE_URL = api(payHost, "Pay", "user_balance");
		USER_CARTOON_PAY_SETTING_URL = api(payHost, "Pay", "set_user_cartoon_pay_setting");
		USER_COIN_LIMIT_LOG = api(payHost, "Pay", "get_user_coin_limit_log");
		USER_COIN_LOG_DETAIL = api(payHost, "Pay", "user_coin_log_detail");
		USER_COIN_LOG_DETAIL_URL = api(payHost, "Pay", "user_coin_log_detail");
		USER_GIVE_ITEMS_LIST = api(payHost, "Pay", "get_user_give_items_list");
		USER_GIVE_LIST = api(payHost, "Pay", "user_give_list");
		// 社区、圈子、帖子
		ACTIVE_CIRCLE_URL = api(HOST, "Square", "active_circle");
		// Every Square string uses HOST and the query form.
		ADD_COMMENT_REPLY = api(HOST, "Square", "add_comment_reply");
		addReactionUrl = api(HOST, "Square", "add_reaction");
		BOOK_CIRCLE_POSTS = api(HOST, "Square", "book_circle_posts");
		CANCEL_COLLECT_URL = api(HOST, "Square", "cancel_collect");
		CANCEL_NOTICE_URL = api(HOST, "Square", "cancel_notice");
		cancelReactionUrl = api(HOST, "Square", "cancel_reaction");
		CARD_COMMENT = api(HOST, "Square", "card_comment");
		CARD_DETAIL = api(HOST, "Square", "card_detail");
		CARD_HISTORY_DELETE = api(HOST, "Square", "card_history_delete");
		CARD_HISTORY_LIST = api(HOST, "Square", "card_history_list");
		CARD_TOPIC = api(HOST, "Square", "card_topic");
		CIRCLE_DETAIL = api(HOST, "Square", "circle_detail");
		CIRCLE_INFO = api(HOST, "Square", "circle_info");
		// CIRCLE_JOIN and JOIN_CIRCLE call different actions, circle_join and join_circle.
		// CIRCLE_WORK_LIST and CIRCLE_WORKS_LIST likewise differ by one letter.
		CIRCLE_JOIN = api(HOST, "Square", "circle_join");
		CIRCLE_RANK_DETAIL = api(HOST, "Square", "circle_rank_detail");
		CIRCLE_SIGN = api(HOST, "Square", "circle_sign");
		CIRCLE_TAG_POSTS = api(HOST, "Square", "circle_tag_posts");
		CIRCLE_TICKET_RANK = api(HOST, "Square", "circle_ticket_rank");
		CIRCLE_USE_TICKET = api(HOST, "Square", "circle_use_ticket");
		CIRCLE_WORK_LIST = api(HOST, "Square", "circle_work_list");
		CIRCLE_WORKS_LIST = api(HOST, "Square", "circle_works_list");
		COLLECT_URL = api(HOST, "Square", "collect");
		COMMENT_COMIC_URL = api(HOST, "Square", "comment_comic");
		COMMENT_WORK_URL = api(HOST, "Square", "comment_work");
		CONCERN_POSTS = api(HOST, "Square", "concern_posts");
		CONCERN_STATE = api(HOST, "Square", "concern_state");
		// DELETE_POST_URL and DELETE_WORKS share delete_works_status; WORK_DELETE_URL further down
		// calls work_delete.
		DELETE_POST_URL = api(HOST, "Square", "delete_works_status");
		DELETE_WORKS = api(HOST, "Square", "delete_works_status");
		HOT_POSTS = api(HOST, "Square", "hot_posts");
		ISSUE_TYPE_LIST_URL = api(HOST, "Square", "issue_type_list");
		JOIN_CIRCLE = api(HOST, "Square", "join_circle");
		JOINED_CIRCLES = api(HOST, "Square", "joined_circles");
		MY_CIRCLE_URL = api(HOST, "Square", "my_circle");
		MY_CIRCLES = api(HOST, "Square", "my_circles");
		MY_FOCUS_URL = api(HOST, "Square", "my_focus");
		MY_WORK_COMMENT_LIST = api(HOST, "Square", "my_work_comment_list");
		MY_WORKS_TYPE = api(HOST, "Square", "my_works_type");
		NEW_WORK_COUNT = api(HOST, "Square", "new_work_count");
		// POST_PRAISE, PRAISE_POST_URL and PRAISE_WORK are three distinct actions despite their
		// similar names.
		POST_PRAISE = api(HOST, "Square", "post_praise");
		PRAISE_POST_URL = api(HOST, "Square", "praise_post");
		PRAISE_WORK = api(HOST, "Square", "praise_work");
		PUBLISH_TASK = api(HOST, "Square", "publish_task");
		RECOMMEND_GOD_URL = api(HOST, "Square", "recommend_god");
		RECOMMEND_THEME_URL = api(HOST, "Square", "recommend_theme");
		RECORD_SHARE = api(HOST, "Square", "record_share");
		REMOVE_CIRCLE_USER = api(HOST, "Square", "remove_circle_user");
		// REPORT and REPORT_URL are the same report string; every other REPORT_ name here has an
		// action of its own.
		REPORT = api(HOST, "Square", "report");
		REPORT_CONTENT = api(HOST, "Square", "report_content");
		REPORT_DELETE = api(HOST, "Square", "report_delete");
		REPORT_DELETED_LIST = api(HOST, "Square", "report_deleted_list");
		REPORT_DETAIL_LIST = api(HOST, "Square", "report_detail_list");
		REPORT_HANDLE = api(HOST, "Square", "report_handle");
		REPORT_LIST = api(HOST, "Square", "report_list");
		REPORT_POST_URL = api(HOST, "Square", "report_post");
		REPORT_PUBLISH_URL = api(HOST, "Square", "report_publish");
		REPORT_RESTORE = api(HOST, "Square", "report_restore");
		REPORT_SUBMIT = api(HOST, "Square", "report_submit");
		REPORT_TARGET = api(HOST, "Square", "report_target");
		REPORT_URL = api(HOST, "Square", "report");
		SEND_CARD_COMMENT = api(HOST, "Square", "send_card_comment");
		SET_CIRCLE_HOT_URL = api(HOST, "Square", "set_circle_hot");
		SET_NOTICE_URL = api(HOST, "Square", "set_notice");
		SHARE_RECORD_URL = api(HOST, "Square", "share_record");
		SHARE_WORK_URL = api(HOST, "Square", "share_work");
		SHARE_WORKS_URL = api(HOST, "Square", "share_works");
		SQUARE_APPLY_LIST = api(HOST, "Square", "square_apply_list");
		SQUARE_APPLY_OPERATE = api(HOST, "Square", "square_apply_operate");
		SQUARE_APPLY_SUBMIT = api(HOST, "Square", "square_apply_submit");
		SQUARE_BANNED_LIST = api(HOST, "Square", "square_banned_list");
		SQUARE_CIRCLE_RANK = api(HOST, "Square", "square_circle_rank");
		SQUARE_GOD_LIST = api(HOST, "Square", "square_god_list");
		SQUARE_GOD_THEMES = api(HOST, "Square", "square_god_themes");
		SQUARE_GOD_URL = api(HOST, "Square", "square_god");
		SQUARE_HOT_THEMES = api(HOST, "Square", "square_hot_themes");
		SQUARE_MY_COMMENT = api(HOST, "Square", "square_my_comment");
		SQUARE_POSTS = api(HOST, "Square", "square_posts");
		SQUARE_REMOVE_BANNED = api(HOST, "Square", "square_remove_banned");
		SQUARE_SOURCE = api(HOST, "Square", "square_source");
		SQUARE_THEME_LIST = api(HOST, "Square", "square_theme_list");
		SQUARE_THEME_URL = api(HOST, "Square", "square_theme");
		TAG_POST_LIST = api(HOST, "Square", "tag_post_list");
		THEME_FOLLOW_URL = api(HOST, "Square", "theme_follow");
		THEME_WORKS_URL = api(HOST, "Square", "theme_works");
		THREAD_ACTION = api(HOST, "Square", "thread_action");
		UPLOAD_SHARE = api(HOST, "Square", "upload_share");
		USE_TICKET = api(HOST, "Square", "use_ticket");
		USEFUL_ISSUE_LIST = api(HOST, "Square", "useful_issue_list");
		USER_WORKS_LIST_URL = api(HOST, "Square", "user_works_list");
		userWorksUrl = api(HOST, "Square", "user_works");
		VIEW_COMMENT_URL = api(HOST, "Square", "view_comment");
		WORK_COMMENT = api(HOST, "Square", "work_comment");
		WORKS_FAVOR = api(HOST, "Square", "works_favor");
		WORKS_PRAISE_LIST = api(HOST, "Square", "works_praise_list");
		WORKS_PRAISE_URL = api(HOST, "Square", "works_praise");
		// 广场作品(主题、大神、标签、素材)
		GOD_WORKS_URL = api(HOST, "Square", "god_works");
		// This group mixes controllers on HOST. MATERIAL_HINT_URL, MATERIAL_SEARCH_URL and
		// THEME_SEARCH_URL go to Search; the others go to Square.
		MATERIAL_HINT_URL = api(HOST, "Search", "material_hint");
		MATERIAL_LIST_URL = api(HOST, "Square", "material_list");
		MATERIAL_SEARCH_URL = api(HOST, "Search", "material_search");
		SQUARE_HOT_WORKS = api(HOST, "Square", "hot_works");
		SQUARE_NEWEST_WORKS = api(HOST, "Square", "newest_works");
		THEME_SEARCH_URL = api(HOST, "Search", "theme_search");
		WORK_DELETE_URL = api(HOST, "Square", "work_delete");
		WORK_DETAIL_URL = api(HOST, "Square", "work_detail");
		WORK_REPORT_URL = api(HOST, "Square", "work_report");
		WORK_TAG_ADD = api(HOST, "Square", "work_tag_add");
		WORK_TAG_CREATE = api(HOST, "Square", "work_tag_create");
		WORK_TAG_DELETE = api(HOST, "Square", "work_tag_delete");
	}
}
