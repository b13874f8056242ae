/*
 * Shared constants: display strings, preference keys and integer codes, grouped by the comments
 * above each block. The numeric groups reuse the same small numbers. For example, 1 is
 * ACTION_FALSE, ACTION_ZONGHETAOLUN, TASK_EDITE_PHONE and DIS_DISSCUSS at once, so a code means
 * something only together with the group it is checked against.
 */
package com.dalvorio.baseapplication.config;

public class Const {

    /**
     * This field is not final, unlike the other constants. It can be reassigned at runtime, and
     * reads of it are not inlined at compile time.
     */
    public static String CONTEXT_PK_NAME = "com.xueyue.shuban";
    public static final String LOADING = "加载中...";
    public static final String LOADING_END = "";

    /**
     * The two leading newlines make the appended text show as its own paragraph after a blank
     * line.
     */
    public static final String SHARE_BOTTOM = "\n\n(分享自书伴APP社区)";
    public static final String SHARE_LINK = "书伴";

    //当前用户账号的钱转移方式
    public static final String ACCOUNTTYPE_WEIXIN = "weixin";
    public static final String ACCOUNTTYPE_ALIPAY = "alipay";

    //用户账号（使用微信生成的标识，判断当前用户有没有绑定过微信）
    public static final String ACCOUNT_WX = "nocode";

    //获取用户的性别
    public static final String GENTER_MALE = "男";
    public static final String GENTER_WOMAN = "女";

    public static final String SETTINGS = "settings";
    public static final String WORLD_SETTINGS = "worldsettings";
    public static final String SETTINGS_TASK_SIGN = "sign_time";

    /**
     * The default list is stored as one string in which '&' ends each entry.
     */
    public static final String ATTENTION_LESS_LIST = "网友&";     //默认关注的人名数组
    /**
     * The separator is several characters long and has no regex metacharacters, so String.split
     * treats it literally.
     */
    public static final String SPLIT_TAG = "#@1#";

    //设置页面
    public static final String SETTINGS_SHUHUAN_HISTORY = "shuhan_history";
    public static final String SETTINGS_ZONGHE_HISTORY = "zonghe_history";
    public static final String SETTINGS_BOOK_LIST_HISTORY = "book_list_history";

    // code
    public static final int ACTION_SUCCESS = 0;
    public static final int ACTION_FALSE = 1;
    public static final int ACTION_NEED_LOGIN = 3;
    public static final int ACTION_ERROR = -1;
    //创建
    public static final int ACTION_SHUDANG = 3;
    public static final int ACTION_CHANGPING = 4;
    public static final int ACTION_SHUDANG_DETAIL = 5;
    public static final int ACTION_SHUHUAN = 2;
    public static final int ACTION_BOOK = 6;
    public static final int ACTION_USER = 7;

    public static final int ACTION_ZONGHETAOLUN = 1;
    /**
     * At 300, the update code sits outside the 1 to 7 range of the other creation codes above, so
     * it cannot match any of them.
     */
    public static final int ACTION_SHUDANG_UPDATE = 300;
    //phone
    public static final int TASK_EDITE_PHONE = 1;
    public static final int TASK_EDITE_ID = 2;
    public static final int TASK_EDITE_GENDER = 3;
    public static final int TASK_EDITE_BIRTHDAY = 4;
    public static final int TASK_EDITE_WX = 5;
    public static final int TASK_EDITE_QQ = 6;
    public static final int TASK_EDITE_WB = 7;
    public static final int TASK_EDITE_MAIL = 8;
    public static final int TASK_EDITE_READER_TIME = 9;
    public static final int TASK_EDITE_READER_WORDS = 10;
    public static final int TASK_EDITE_INTRO = 11;
    public static final int TASK_AD_CLICK = 9;

    public static final int COMMENT_ADD_BOOK = 8;

    //完成任务
    public static final int TASK_FINISH_PHONE = 1;
    public static final int TASK_FINISH_SHARE = 2;
    public static final int TASK_FINISH_READE = 3;
    public static final int TASK_FINISH_MESSAGE = 4;
    public static final int TASK_FINISH_ATTENTION = 5;
    public static final int TASK_FINISH_COLL = 6;
    public static final int TASK_FINISH_SEARCH = 7;
    public static final int TASK_FINISH_SIGN = 8;


    //搜索类型
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_TASK = "search_task";
    public static final String SEARCH_DAY = "search_day";
    public static final int SEARCH_RESULT_HOT = 0;
    public static final int SEARCH_RESULT_SHUDAN = 1;
    public static final int SEARCH_RESULT_SHEQU = 2;
    public static final int SEARCH_RESULT_SHUJIA = 3;

    //列表
    public static final int DIS_DISSCUSS = 1;
    public static final int DIS_COMMENT = 2;
    public static final int DIS_REPLY = 3;
    public static final int DIS_BOOK = 4;
    public static final int DIS_BOOKLIST_DETAIL = 5;
    //举报
    public static final int COMPLAINT_DISCUSS = 1;
    public static final int COMPLAINT_COMMENT = 2;
    public static final int COMPLAINT_REPLY = 3;
    public static final int COMPLAINT_BOOKLIST_DETAIL = 4;
    public static final int COMPLAINT_BOOK = 5;
    public static final int COMPLAINT_USER = 6;
}
