/*
 * Holds the navigation path strings that pages are looked up by. Each public path is a private
 * group prefix joined to a page name, so the group segment is set in one place. Since every field
 * is a static final String built only from constants, each value is fixed at compile time.
 */
package com.dalvorio.baseapplication.config;

public class ARouterPath {


    /**
     * The four prefixes are private, so callers see only the composed paths. Each prefix starts
     * and ends with a slash, so adding a page name gives a two-segment path such as
     * "/base/LoginActivity".
     */
    private static final String BASE_URL = "/base/";

    private static final String DISCUSS_URL = "/discuss/";

    private static final String SOURCE_URL = "/source/";

    private static final String APP_URL = "/app/";

    /**
     * Constant strings joined with + are folded by the compiler and copied into every class that
     * reads them, so a changed value takes effect there only after those classes are recompiled
     * too.
     */
    public static final String SOURCE_DETAIL_ACTIVITY = SOURCE_URL + "ActivityDetail";

    /**
     * The page name "TestActivity" is used under two prefixes, giving two separate paths:
     * "/source/TestActivity" here and "/discuss/TestActivity" further down.
     */
    public static final String SOURCE_TEST_ACTIVITY = SOURCE_URL + "TestActivity";

    public static final String SOURCE_READER_ACTIVITY = SOURCE_URL + "ACTIVITY_READER";

    public static final String LOGIN_ACTIVITY = BASE_URL + "LoginActivity";
    public static final String SMS_LOGIN_ACTIVITY = BASE_URL + "SmsLoginActivity";

    public static final String TEST_ACTIVITY = DISCUSS_URL + "TestActivity";
    public static final String TEST_SHOW_ACTIVITY = DISCUSS_URL + "TestShowActivity";
    public static final String PAIHANG_ACTIVITY = DISCUSS_URL + "PaiHangActivity";
    public static final String BOOK_ACTIVITY = DISCUSS_URL + "BookMainActivity";
    public static final String USER_INFO_MAIN = DISCUSS_URL + "UserInfoMainActivity";
    public static final String USER_MESSAGE_MAIN = DISCUSS_URL + "UserMessageMainActivity";
    public static final String USER_TASK_MAIN = DISCUSS_URL + "UserTaskMainActivity";
    public static final String USER_MESSAGE_LIST = DISCUSS_URL + "UserMessagesActivity";
    public static final String BOOK_SHUDAN_LIST = DISCUSS_URL + "BookShuDanListMainActivity";
    public static final String BOOKLIST_EDIT_DIALOG_ACTIVITY = DISCUSS_URL + "BookListEditDialogActivityDiscuss";
    public static final String BOOKLIST_CREAT_ACTIVITY = DISCUSS_URL + "LoginActivity";
    public static final String BOOKLIST_EDIT_INTRO_DIALOG_ACTIVITY = DISCUSS_URL + "BookListIntroEditDialogActivity";
    public static final String COMMENT_ACTIVITY = DISCUSS_URL + "CommentActivity";
    public static final String DISCUSS_DETAIL = DISCUSS_URL + "DiscussionDetailActivity";
    public static final String SHUPIN_CREAT_ACTIVITY = DISCUSS_URL + "ShuPinCreatActivity";
    public static final String ZONGHE_CREAT_ACTIVITY = DISCUSS_URL + "ZongHeCreatActivity";
    /**
     * This is the only path built on APP_URL, so it resolves to "/app/search_activity", while the
     * paths around it use the discuss prefix.
     */
    public static final String SEARCH_ACTIVITY = APP_URL + "search_activity";
    public static final String SHUPIN_DETAIL_ACTIVITY = DISCUSS_URL + "ShuPingDetailActivity";
    public static final String IMAGE_SHOW_ACTIVITY = DISCUSS_URL + "ImageShowActivity";
    public static final String USER_DISCUSS_LIST = DISCUSS_URL + "UserDiscussListMainActivityDiscuss";
    public static final String USER_COMMENT_LIST= DISCUSS_URL + "UserCommentsListMainActivityDiscuss";
    public static final String USER_COLLECTION_LIST = DISCUSS_URL + "UserCollectionListMainActivityDiscuss";
    public static final String USER_ATTENTION_LIST = DISCUSS_URL + "UserAttentionListMainActivityDiscuss";
    public static final String BOOKLIST_DETAIL_ACTIVITY = DISCUSS_URL + "BookListDetailActivity";
    public static final String BOOKLIST_CHOOSE_BOOK_ACTIVITY = DISCUSS_URL + "BookListChooseBookActivity";
    public static final String BOOKLIST_COMMENT_ACTIVITY = DISCUSS_URL + "BookListCommentActivity";
    public static final String BOOKLIST_UPDATE_ACTIVITY = DISCUSS_URL + "BookListUpdateActivity";
    public static final String USER_CHANGE_PHONE_MAIN = DISCUSS_URL + "UserChangePhoneNumMainActivity";
    public static final String USER_SHUDAN_LIST = DISCUSS_URL + "UserShuDanListMainActivity";
    public static final String USER_MESSAGE_DETAIL = DISCUSS_URL + "MessageDetailActivity";

}
