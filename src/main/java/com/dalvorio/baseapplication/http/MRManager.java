/*
 * Builds one Retrofit client for the app's own server and exposes each server call as a method
 * that returns an RxJava Observable. getInstance reads the configured host and rebuilds the shared
 * MRManager whenever that host differs from the current instance's. The constructor installs
 * keepSession as an OkHttp interceptor, which exchanges the session cookie with SPTools storage on
 * every request. Public methods forward to the matching Api method, pass form maps through fields
 * to drop nulls, and wrap the result in on. Subscription happens on the io scheduler set in the
 * call adapter, and on moves delivery of results and errors.
 */
package com.dalvorio.baseapplication.http;

import android.content.Context;

import com.dalvorio.baseapplication.been.BoardBean;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.Complaint;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.DiscussAndBookList;
import com.dalvorio.baseapplication.been.DiscussContent;
import com.dalvorio.baseapplication.been.Like;
import com.dalvorio.baseapplication.been.VerifCode;
import com.dalvorio.baseapplication.been.account.AmountInfo;
import com.dalvorio.baseapplication.been.account.AttenKeepLikes;
import com.dalvorio.baseapplication.been.account.Movement;
import com.dalvorio.baseapplication.been.account.PayConfig;
import com.dalvorio.baseapplication.been.account.TencentYunConfig;
import com.dalvorio.baseapplication.been.account.UploadUserDateResult;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.account.UserMessage;
import com.dalvorio.baseapplication.been.account.WXLandingConfig;
import com.dalvorio.baseapplication.been.account.WXPayConfig;
import com.dalvorio.baseapplication.been.account.ZFBLandingConfig;
import com.dalvorio.baseapplication.been.discuss.DiscussConfig;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.BookListInfo;
import com.dalvorio.baseapplication.been.seekbook.BookThirdShuPing;
import com.dalvorio.baseapplication.been.seekbook.CommentReply;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.been.seekbook.Replys;
import com.dalvorio.baseapplication.config.HttpBaseConfig;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.body.LandingCodeBody;
import com.dalvorio.baseapplication.tools.SPTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 访问应用自己的服务器。服务器地址为 HttpBaseConfig.HOST，系统属性 shuban.api.host 可以改为其他地址（如本机）。
 * 登录后服务器下发的 nxck（会话）和 cuid（书城令牌）保存在本地配置里，退出登录时清除（DiscussHelper.exitLogin）。
 * 每个请求在 io 线程执行，结果在主线程返回。
 */
public class MRManager {
    /**
     * This property is read on every getInstance call, so setting it at run time switches later
     * callers to a new instance aimed at that host.
     */
    public static final String HOST_PROPERTY = "shuban.api.host";
    /**
     * These are the cookie names keepSession looks for in Set-Cookie headers, and they are also
     * the SPTools keys the values are saved under. Only SESSION is ever sent back to the server.
     */
    private static final String SESSION = "nxck", STORE_TOKEN = "cuid";
    /**
     * This is the content type for the raw JSON strings posted by postEvent and uploadBookData.
     * The charset makes RequestBody.create encode the string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The instance is replaced, not updated, when the host changes. A caller still holding an
     * older instance keeps using the old host and its own client.
     */
    private static volatile MRManager instance;

    /**
     * This is the application context when one is available, so the long-lived singleton does not
     * keep an Activity alive. It is used only for SPTools reads and writes.
     */
    private final Context context;
    /**
     * This is the host as configured, possibly without a trailing slash. getInstance compares it
     * as a whole string, and keepSession compares only its host part.
     */
    private final String host;
    private final Api api;

    private MRManager(Context context, String host) {
        this.context = context;
        this.host = host;
        // OkHttp's default cookie jar stores nothing, so keepSession is the only place cookies are
        // sent or saved. The 15 s connect and 30 s read timeouts apply to every call, including
        // text-to-speech.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return keepSession(chain);
                    }
                }).build();
        // Retrofit rejects a base URL without a trailing slash, so one is appended. For example, a
        // host ending in .../v1 becomes .../v1/, and the relative path api/getBalance then
        // resolves to .../v1/api/getBalance. A host that is not a valid HTTP URL makes this throw
        // IllegalArgumentException. createWithScheduler makes every call subscribe on the io
        // scheduler, so callers need no subscribeOn.
        api = new Retrofit.Builder()
                .baseUrl(host.endsWith("/") ? host : host + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build().create(Api.class);
    }

    /**
     * Returns the shared instance. The host is looked up outside the lock, then checked and
     * replaced inside it, so concurrent callers with the same host end up sharing one instance.
     */
    public static MRManager getInstance(Context context) {
        String host = System.getProperty(HOST_PROPERTY, HttpBaseConfig.HOST);
        synchronized (MRManager.class) {
            if (instance == null || !instance.host.equals(host)) {
                // When getApplicationContext returns null, the passed context itself is kept.
                instance = new MRManager(context.getApplicationContext() != null ? context.getApplicationContext() : context, host);
            }
            return instance;
        }
    }

    /**
     * 带上保存的会话 cookie；服务器下发新的 nxck / cuid 时保存（值为空表示已退出）
     */
    private Response keepSession(Interceptor.Chain chain) throws IOException {
        // Building from the outgoing request keeps its method, URL and body intact; only the
        // Cookie header is touched.
        Request.Builder builder = chain.request().newBuilder();
        // The stored session is read on each request, so a value saved by an earlier response, or
        // one cleared elsewhere, applies to the very next call.
        String session = SPTools.getInformain(SESSION, "", context);
        // The cookie goes only to the configured server. getTTS uses an absolute @Url on another
        // host, so it is sent without the cookie. header() replaces any Cookie header already on
        // the request rather than adding a second one.
        if (!session.isEmpty() && chain.request().url().host().equals(HttpUrl.get(host).host()))
            builder.header("Cookie", SESSION + "=" + session);
        // Cookies are captured for every response that arrives, including error statuses, because
        // the loop below runs before the response is returned.
        Response response = chain.proceed(builder.build());
        for (String cookie : response.headers("Set-Cookie")) {
            // Only the name=value part before the first semicolon is kept. For example, "nxck=abc;
            // Path=/; HttpOnly" gives the pair "nxck=abc", the name "nxck" and the saved value
            // "abc".
            String pair = cookie.split(";", 2)[0];
            int eq = pair.indexOf('=');
            // A cookie with no '=' is skipped rather than saved with an empty value.
            if (eq < 0) continue;
            String name = pair.substring(0, eq).trim();
            // Other cookie names are ignored. An empty value such as "nxck=; Max-Age=0" is saved
            // as an empty string, which the isEmpty check above then treats as having no session.
            if (name.equals(SESSION) || name.equals(STORE_TOKEN))
                SPTools.setInformain(name, pair.substring(eq + 1).trim(), context);
        }
        return response;
    }

    /**
     * This moves delivery of items, completion and errors to the Android main thread. Work
     * upstream of this call, such as the map in getTTS, still runs on the io scheduler.
     */
    private static <T> Observable<T> on(Observable<T> observable) {
        return observable.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 表单不能带空值：值为 null 的字段不发送
     */
    private static Map<String, String> fields(Map<String, String> map) {
        // Returns a new map and leaves the caller's map unchanged. Retrofit throws when a
        // @FieldMap contains a null value, so this filter is what lets toMap results with unset
        // fields be posted. For example, {a=1, b=null} is sent as a=1 only.
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet())
            if (e.getValue() != null) fields.put(e.getKey(), e.getValue());
        return fields;
    }

    private static RequestBody json(String json) {
        return RequestBody.create(JSON, json);
    }

    /*******************登录、用户*********************/

    public Observable<BaseRequest<VerifCode>> verifCode() {
        return on(api.verifCode());
    }

    public Observable<BaseRequest<Boolean>> sendMobile(String mobile, String imgCode, String cpid) {
        return on(api.sendMobile(mobile, imgCode, cpid));
    }

    public Observable<BaseRequest<Boolean>> checkSmsCode(String code, String mobile) {
        return on(api.checkSmsCode(code, mobile));
    }

    public Observable<BaseRequest<WXLandingConfig>> getWXLandingConfig(String code) {
        return on(api.getWXLandingConfig(code));
    }

    public Observable<ZFBLandingConfig> getZFBLandingConfig() {
        return on(api.getZFBLandingConfig());
    }

    public Observable<BaseRequest<UserInfo>> uploadCode(LandingCodeBody body) {
        // Null entries of the login body are removed before the form is posted. Any nxck or cuid
        // cookie in the response is saved by keepSession, so later calls carry that session.
        return on(api.uploadCode(fields(body.toMap())));
    }

    public Observable<BaseRequest<UserInfo>> getUserInfo() {
        return on(api.getUserInfo());
    }

    public Observable<BaseRequest<UserInfo>> userSignIn() {
        return on(api.userSignIn());
    }

    public Observable<BaseRequest> userOut() {
        // Posts with no form fields. The stored session cookie is attached like on any other call
        // to this host.
        return on(api.userOut());
    }

    public Observable<BaseRequest<AttenKeepLikes>> keepAndAttenStr() {
        return on(api.keepAndAttenStr());
    }

    public Observable<BaseRequest<UserInfo>> editUserInfo(int runType, String value) {
        return on(api.editUserInfo(runType, value));
    }

    public Observable<BaseRequest<UserInfo>> editPetName(String petName) {
        return on(api.editPetName(petName));
    }

    public Observable<BaseRequest> editUserBlackList(int type, String blackId) {
        return on(api.editUserBlackList(type, blackId));
    }

    public Observable<BaseRequest> movementAdd(Movement movement) {
        // Unset Movement fields are dropped by fields rather than sent as empty values.
        return on(api.movementAdd(fields(movement.toMap())));
    }

    public Observable<BaseRequest> likeData(Like like) {
        return on(api.likeData(fields(like.toMap())));
    }

    public Observable<BaseRequest<UserInfo>> updateNoAdTime(long noAdTime) {
        return on(api.updateNoAdTime(noAdTime));
    }

    /*******************任务：taskType 1 每日任务，2 新手任务，3 广告任务；taskNum 为子任务编号*********************/

    public Observable<BaseRequest<UserInfo>> saveReaderTask(int taskNum, int taskType) {
        // All eight save...Task wrappers post the same saveTask form with the same two arguments.
        // The wrapper's name never reaches the server; only taskNum and taskType select the task.
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveSearchBookTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveShareTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveAdClickTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveKeepDisTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveAttenUserTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveTelNumTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    public Observable<BaseRequest<UserInfo>> saveUserInfoTask(int taskNum, int taskType) {
        return on(api.saveTask(taskNum, taskType));
    }

    /*******************支付*********************/

    public Observable<BaseRequest<Object>> rechargePay(int amount, String outThreeNo) {
        // Because data is typed Object, Gson builds it from generic maps, lists, strings, numbers
        // or booleans rather than a model class.
        return on(api.rechargePay(amount, outThreeNo));
    }

    public Observable<BaseRequest<Boolean>> rechargePayNotify(String outTradeNo, String operationId) {
        return on(api.rechargePayNotify(outTradeNo, operationId));
    }

    /**
     * 账户余额（分）与免广告到期时间
     */
    public Observable<BaseRequest<AmountInfo>> getBalance() {
        return on(api.getBalance());
    }

    /**
     * 从余额扣款（会员费），返回扣款后的余额
     */
    public Observable<BaseRequest<AmountInfo>> consumeAmount(int amount, String reason) {
        return on(api.consumeAmount(amount, reason));
    }

    /**
     * 支付宝下单：data.orderInfo 交给支付宝 SDK；outThreeNo 为书城订单号，为空时给自己的账户充值
     */
    public Observable<BaseRequest<PayConfig>> getZFBPayConfig(int amount, String outThreeNo) {
        // When outThreeNo is null, Retrofit leaves that form field out entirely instead of sending
        // an empty one.
        return on(api.payOrder(amount, outThreeNo, "alipay"));
    }

    /**
     * 微信下单：返回微信 SDK 支付请求的参数
     */
    public Observable<BaseRequest<WXPayConfig>> getWXPayConfig(int amount, String outThreeNo) {
        // This posts to the same api/payOrder endpoint as getZFBPayConfig, with only the payType
        // field changed. It has its own Api method so that Gson parses data as WXPayConfig instead
        // of PayConfig.
        return on(api.wxPayOrder(amount, outThreeNo, "weixin"));
    }

    /*******************云存储、图片、语音*********************/

    /**
     * 用户上传过的数据文件（云端备份）
     */
    public Observable<BaseRequest<List<UploadUserDateResult>>> getUserFiles() {
        return on(api.getUserFiles());
    }

    public Observable<BaseRequest<TencentYunConfig>> getTencentYunConfig(int type) {
        return on(api.getTencentYunConfig(type));
    }

    public Observable<BaseRequest> identify(String imgUrl) {
        return on(api.identify(imgUrl));
    }

    public Observable<BaseRequest> editIcnAdnDataFile(String path, String name, int type) {
        return on(api.editIcnAdnDataFile(path, name, type));
    }

    /**
     * 百度语音合成，返回 mp3 数据
     */
    public Observable<byte[]> getTTS(String text, int speed) {
        // The absolute @Url bypasses the base URL, so this request goes to
        // HttpBaseConfig.TTS_BAIDU with the query lan=zh, ie=UTF-8, spd=speed and text. Retrofit
        // URL-encodes text, and no session cookie is added.
        return on(api.getTTS(HttpBaseConfig.TTS_BAIDU + "/text2audio", "zh", "UTF-8", speed, text)
                .map(new Function<ResponseBody, byte[]>() {
                    @Override
                    public byte[] apply(ResponseBody body) throws Exception {
                        // bytes() reads the whole body into memory and closes it. Because this map
                        // sits upstream of on, the read happens on the io scheduler, not the main
                        // thread.
                        return body.bytes();
                    }
                }));
    }

    public Observable<BaseRequest> postEvent(String json) {
        // The string is sent exactly as given; nothing checks that it is valid JSON.
        return on(api.postEvent(json(json)));
    }

    public Observable<BaseRequest<BookAndDiscuss>> uploadBookData(String json) {
        return on(api.uploadBookData(json(json)));
    }

    /*******************社区*********************/

    public Observable<BaseRequest<DiscussConfig>> discontrol() {
        return on(api.discontrol());
    }

    public Observable<BaseRequest<List<BoardBean>>> getBoards() {
        return on(api.getBoards());
    }

    public Observable<BaseRequest> addDiscuss(DiscussUpload discuss) {
        // @Body objects such as DiscussUpload are serialized to a JSON request body by the Gson
        // converter, unlike the form-encoded calls.
        return on(api.addDiscuss(discuss));
    }

    public Observable<BaseRequest> editDisCont(Discuss discuss) {
        return on(api.editDisCont(discuss));
    }

    public Observable<BaseRequest<DiscussContent>> findDisCont(String discussId, String userId) {
        return on(api.findDisCont(discussId, userId));
    }

    public Observable<BaseRequest<List<Discuss>>> getDiscuss(int type, int skip, int limit, String userName, int sort) {
        // Results are paged by skip and limit. A null userName is left out of the query string,
        // because Retrofit skips null @Query values.
        return on(api.getDiscuss(type, skip, limit, userName, sort));
    }

    public Observable<BaseRequest<DiscussAndBookList>> queryDisInfo(String dataId, String userId, int dataType, int dataCate) {
        return on(api.queryDisInfo(dataId, userId, dataType, dataCate));
    }

    public Observable<BaseRequest<List<Discuss>>> queryDisListByUser(String userId, int skip, int limit) {
        return on(api.queryDisListByUser(userId, skip, limit));
    }

    public Observable<BaseRequest<List<Comments>>> queryCommListByUser(String userId, int skip, int limit) {
        return on(api.queryCommListByUser(userId, skip, limit));
    }

    public Observable<BaseRequest<List<Replys>>> queryReplyListByUser(String userId, int skip, int limit) {
        return on(api.queryReplyListByUser(userId, skip, limit));
    }

    public Observable<BaseRequest<List<Movement>>> queryKeepByUser(int skip, int limit) {
        return on(api.queryKeepByUser(skip, limit));
    }

    public Observable<BaseRequest<List<UserInfo>>> queryAttenByUser() {
        return on(api.queryAttenByUser());
    }

    public Observable<BaseRequest<List<BookListInfo>>> queryBookList(String listId, String userId, int skip, int limit) {
        return on(api.queryBookList(listId, userId, skip, limit));
    }

    public Observable<BaseRequest<List<BookList>>> queryBookLists(int skip, int limit, int sort) {
        return on(api.queryBookLists(skip, limit, sort));
    }

    public Observable<BaseRequest<List<BookList>>> queryBookListsOfUser(String userId, int skip, int limit) {
        return on(api.queryBookListsOfUser(userId, skip, limit));
    }

    public Observable<BaseRequest<List<BookAndDiscuss>>> queryBooksByTags(String tags, int skip, int limit) {
        return on(api.queryBooksByTags(tags, skip, limit));
    }

    public Observable<BaseRequest<List<BookAndDiscuss>>> querySBook(String bookId, String bookName, String bookAuthor, String exact) {
        // exact travels as a string query parameter, and it is omitted when null like the three
        // book fields.
        return on(api.querySBook(bookId, bookName, bookAuthor, exact));
    }

    public Observable<BaseRequest<List<Comments>>> queryCommsByBook(String bookName, String bookAuthor, int skip, int limit) {
        return on(api.queryCommsByBook(bookName, bookAuthor, skip, limit));
    }

    public Observable<BaseRequest<Integer>> queryCommCountByBook(String bookName, String bookAuthor) {
        return on(api.queryCommCountByBook(bookName, bookAuthor));
    }

    public Observable<BaseRequest<List<Discuss>>> queryShortComms(int skip, int limit, String userName, int sort) {
        return on(api.queryShortComms(skip, limit, userName, sort));
    }

    public Observable<BaseRequest<List<Replys>>> queryReplyComms(String commId, String discussId, String userId, int action, int skip, int limit) {
        return on(api.queryReplyComms(commId, discussId, userId, action, skip, limit));
    }

    public Observable<BaseRequest<Integer>> queryMsgCount() {
        return on(api.queryMsgCount());
    }

    public Observable<BaseRequest<List<UserMessage>>> queryMsgs(int skip, int limit) {
        return on(api.queryMsgs(skip, limit));
    }

    public Observable<BaseRequest<List<BookThirdShuPing>>> queryPostUrls(String bookId, String bookName, String bookAuthor) {
        return on(api.queryPostUrls(bookId, bookName, bookAuthor));
    }

    public Observable<BaseRequest<List<Comments>>> getComments(String discussId, String userId, int skip, int limit, String source) {
        return on(api.getComments(discussId, userId, skip, limit, source));
    }

    public Observable<BaseRequest> submitComment(CommentSubmiter submiter) {
        return on(api.submitComment(submiter));
    }

    public Observable<BaseRequest> replyAdd(CommentReply reply) {
        // Unset CommentReply fields are removed before posting, so the form only carries fields
        // that have values.
        return on(api.replyAdd(fields(reply.toMap())));
    }

    public Observable<BaseRequest> delCommByDisUser(Comments comments) {
        return on(api.delCommByDisUser(comments));
    }

    public Observable<BaseRequest> delBookListInfo(String listId, String infoId) {
        return on(api.delBookListInfo(listId, infoId));
    }

    public Observable<BaseRequest> editBookListIntro(String listId, String intro) {
        return on(api.editBookListIntro(listId, intro));
    }

    @SuppressWarnings("unchecked")
    public Observable<BaseRequest<BookList>> addBookList(BookList bookList) {
        // The raw Map cast, with its unchecked warning suppressed, lets the result of
        // bookList.toMap() go through the same null filter as the other form posts. If the server
        // answers with data, it is the BookList it parsed from the form.
        return on(api.addBookList(fields((Map) bookList.toMap())));
    }

    /** Adds the book to its list when it has no infoId yet, else saves its appraisal. */
    public Observable<BaseRequest> editBookListInfo(BookListInfo info) {
        return on(api.editBookListInfo(info));
    }

    public Observable<BaseRequest> complaintData(Complaint complaint) {
        // Complaint fields that are null are dropped rather than posted as empty values.
        return on(api.complaintData(fields(complaint.toMap())));
    }

    public Observable<BaseRequest> addHeatDegreeByBookId(String bookId) {
        // The two null fields are omitted from the form, so only bookId is posted.
        return on(api.addHeatDegree(bookId, null, null));
    }

    public Observable<BaseRequest> addHeatDegreeByBook(String bookName, String bookAuthor) {
        // The null bookId is omitted, so the form carries only bookName and bookAuthor.
        return on(api.addHeatDegree(null, bookName, bookAuthor));
    }

    /**
     * 服务器接口：路径为 api/ 加方法名，查询用 GET，修改用 POST（表单或 JSON）
     */
    interface Api {
        @GET("api/verifCode")
        Observable<BaseRequest<VerifCode>> verifCode();

        @FormUrlEncoded
        @POST("api/sendMobile")
        Observable<BaseRequest<Boolean>> sendMobile(@Field("mobile") String mobile, @Field("imgCode") String imgCode, @Field("cpid") String cpid);

        @FormUrlEncoded
        @POST("api/checkSmsCode")
        Observable<BaseRequest<Boolean>> checkSmsCode(@Field("code") String code, @Field("mobile") String mobile);

        @GET("api/getWXLandingConfig")
        Observable<BaseRequest<WXLandingConfig>> getWXLandingConfig(@Query("code") String code);

        /**
         * Unlike the other endpoints, this response is not wrapped in BaseRequest; Gson parses the
         * whole body straight into ZFBLandingConfig.
         */
        @GET("api/getZFBLandingConfig")
        Observable<ZFBLandingConfig> getZFBLandingConfig();

        @FormUrlEncoded
        @POST("api/uploadCode")
        Observable<BaseRequest<UserInfo>> uploadCode(@FieldMap Map<String, String> body);

        @GET("api/getUserInfo")
        Observable<BaseRequest<UserInfo>> getUserInfo();

        @POST("api/userSignIn")
        Observable<BaseRequest<UserInfo>> userSignIn();

        @POST("api/userOut")
        Observable<BaseRequest> userOut();

        @GET("api/keepAndAttenStr")
        Observable<BaseRequest<AttenKeepLikes>> keepAndAttenStr();

        @FormUrlEncoded
        @POST("api/editUserInfo")
        Observable<BaseRequest<UserInfo>> editUserInfo(@Field("runType") int runType, @Field("value") String value);

        @FormUrlEncoded
        @POST("api/editPetName")
        Observable<BaseRequest<UserInfo>> editPetName(@Field("petName") String petName);

        @FormUrlEncoded
        @POST("api/editUserBlackList")
        Observable<BaseRequest> editUserBlackList(@Field("type") int type, @Field("blackId") String blackId);

        @FormUrlEncoded
        @POST("api/movementAdd")
        Observable<BaseRequest> movementAdd(@FieldMap Map<String, String> movement);

        @FormUrlEncoded
        @POST("api/likeData")
        Observable<BaseRequest> likeData(@FieldMap Map<String, String> like);

        @FormUrlEncoded
        @POST("api/updateNoAdTime")
        Observable<BaseRequest<UserInfo>> updateNoAdTime(@Field("noAdTime") long noAdTime);

        /**
         * This is the single endpoint behind every save...Task wrapper in MRManager.
         */
        @FormUrlEncoded
        @POST("api/saveTask")
        Observable<BaseRequest<UserInfo>> saveTask(@Field("taskNum") int taskNum, @Field("taskType") int taskType);

        @FormUrlEncoded
        @POST("api/rechargePay")
        Observable<BaseRequest<Object>> rechargePay(@Field("amount") int amount, @Field("outThreeNo") String outThreeNo);

        @FormUrlEncoded
        @POST("api/rechargePayNotify")
        Observable<BaseRequest<Boolean>> rechargePayNotify(@Field("outTradeNo") String outTradeNo, @Field("operationId") String operationId);

        @GET("api/getBalance")
        Observable<BaseRequest<AmountInfo>> getBalance();

        @FormUrlEncoded
        @POST("api/consumeAmount")
        Observable<BaseRequest<AmountInfo>> consumeAmount(@Field("amount") int amount, @Field("reason") String reason);

        /**
         * Both payOrder and wxPayOrder share this path. payType is the only field that tells the
         * server which kind of order to build.
         */
        @FormUrlEncoded
        @POST("api/payOrder")
        Observable<BaseRequest<PayConfig>> payOrder(@Field("amount") int amount, @Field("outThreeNo") String outThreeNo, @Field("payType") String payType);

        /**
         * The form is the same as in payOrder; only the declared response type differs, so Gson
         * parses data as WXPayConfig.
         */
        @FormUrlEncoded
        @POST("api/payOrder")
        Observable<BaseRequest<WXPayConfig>> wxPayOrder(@Field("amount") int amount, @Field("outThreeNo") String outThreeNo, @Field("payType") String payType);

        @GET("api/getUserFiles")
        Observable<BaseRequest<List<UploadUserDateResult>>> getUserFiles();

        @GET("api/getTencentYunConfig")
        Observable<BaseRequest<TencentYunConfig>> getTencentYunConfig(@Query("type") int type);

        @FormUrlEncoded
        @POST("api/identify")
        Observable<BaseRequest> identify(@Field("imgUrl") String imgUrl);

        @FormUrlEncoded
        @POST("api/editIcnAdnDataFile")
        Observable<BaseRequest> editIcnAdnDataFile(@Field("path") String path, @Field("name") String name, @Field("type") int type);

        /**
         * There is no relative path here; the caller passes the full URL, and the raw ResponseBody
         * is returned without Gson conversion so the caller gets the audio bytes.
         */
        @GET
        Observable<ResponseBody> getTTS(@Url String url, @Query("lan") String lan, @Query("ie") String ie, @Query("spd") int speed, @Query("text") String text);

        /**
         * A RequestBody parameter skips the Gson converter, so the prebuilt JSON string goes out
         * exactly as MRManager.json made it.
         */
        @POST("api/postEvent")
        Observable<BaseRequest> postEvent(@Body RequestBody json);

        @POST("api/uploadBookData")
        Observable<BaseRequest<BookAndDiscuss>> uploadBookData(@Body RequestBody json);

        @GET("api/discontrol")
        Observable<BaseRequest<DiscussConfig>> discontrol();

        @GET("api/getBoards")
        Observable<BaseRequest<List<BoardBean>>> getBoards();

        /**
         * Gson serializes DiscussUpload into the JSON body, so the field names of that class
         * become the keys the server receives.
         */
        @POST("api/addDiscuss")
        Observable<BaseRequest> addDiscuss(@Body DiscussUpload discuss);

        @POST("api/editDisCont")
        Observable<BaseRequest> editDisCont(@Body Discuss discuss);

        @GET("api/findDisCont")
        Observable<BaseRequest<DiscussContent>> findDisCont(@Query("discussId") String discussId, @Query("userId") String userId);

        @GET("api/getDiscuss")
        Observable<BaseRequest<List<Discuss>>> getDiscuss(@Query("type") int type, @Query("skip") int skip, @Query("limit") int limit, @Query("userName") String userName, @Query("sort") int sort);

        @GET("api/queryDisInfo")
        Observable<BaseRequest<DiscussAndBookList>> queryDisInfo(@Query("dataId") String dataId, @Query("userId") String userId, @Query("dataType") int dataType, @Query("dataCate") int dataCate);

        @GET("api/queryDisListByUser")
        Observable<BaseRequest<List<Discuss>>> queryDisListByUser(@Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryCommListByUser")
        Observable<BaseRequest<List<Comments>>> queryCommListByUser(@Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryReplyListByUser")
        Observable<BaseRequest<List<Replys>>> queryReplyListByUser(@Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryKeepByUser")
        Observable<BaseRequest<List<Movement>>> queryKeepByUser(@Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryAttenByUser")
        Observable<BaseRequest<List<UserInfo>>> queryAttenByUser();

        @GET("api/queryBookList")
        Observable<BaseRequest<List<BookListInfo>>> queryBookList(@Query("listId") String listId, @Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryBookLists")
        Observable<BaseRequest<List<BookList>>> queryBookLists(@Query("skip") int skip, @Query("limit") int limit, @Query("sort") int sort);

        @GET("api/queryBookListsOfUser")
        Observable<BaseRequest<List<BookList>>> queryBookListsOfUser(@Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryBooksByTags")
        Observable<BaseRequest<List<BookAndDiscuss>>> queryBooksByTags(@Query("tags") String tags, @Query("skip") int skip, @Query("limit") int limit);

        /**
         * Any of the four query values may be null; each null one is simply left out of the URL.
         */
        @GET("api/querySBook")
        Observable<BaseRequest<List<BookAndDiscuss>>> querySBook(@Query("bookId") String bookId, @Query("bookName") String bookName, @Query("bookAuthor") String bookAuthor, @Query("exact") String exact);

        @GET("api/queryCommsByBook")
        Observable<BaseRequest<List<Comments>>> queryCommsByBook(@Query("bookName") String bookName, @Query("bookAuthor") String bookAuthor, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryCommCountByBook")
        Observable<BaseRequest<Integer>> queryCommCountByBook(@Query("bookName") String bookName, @Query("bookAuthor") String bookAuthor);

        @GET("api/queryShortComms")
        Observable<BaseRequest<List<Discuss>>> queryShortComms(@Query("skip") int skip, @Query("limit") int limit, @Query("userName") String userName, @Query("sort") int sort);

        @GET("api/queryReplyComms")
        Observable<BaseRequest<List<Replys>>> queryReplyComms(@Query("commId") String commId, @Query("discussId") String discussId, @Query("userId") String userId, @Query("action") int action, @Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryMsgCount")
        Observable<BaseRequest<Integer>> queryMsgCount();

        @GET("api/queryMsgs")
        Observable<BaseRequest<List<UserMessage>>> queryMsgs(@Query("skip") int skip, @Query("limit") int limit);

        @GET("api/queryPostUrls")
        Observable<BaseRequest<List<BookThirdShuPing>>> queryPostUrls(@Query("bookId") String bookId, @Query("bookName") String bookName, @Query("bookAuthor") String bookAuthor);

        @GET("api/getComments")
        Observable<BaseRequest<List<Comments>>> getComments(@Query("discussId") String discussId, @Query("userId") String userId, @Query("skip") int skip, @Query("limit") int limit, @Query("source") String source);

        @POST("api/submitComment")
        Observable<BaseRequest> submitComment(@Body CommentSubmiter submiter);

        @FormUrlEncoded
        @POST("api/replyAdd")
        Observable<BaseRequest> replyAdd(@FieldMap Map<String, String> reply);

        @POST("api/delCommByDisUser")
        Observable<BaseRequest> delCommByDisUser(@Body Comments comments);

        @FormUrlEncoded
        @POST("api/delBookListInfo")
        Observable<BaseRequest> delBookListInfo(@Field("listId") String listId, @Field("infoId") String infoId);

        @FormUrlEncoded
        @POST("api/editBookListIntro")
        Observable<BaseRequest> editBookListIntro(@Field("listId") String listId, @Field("intro") String intro);

        @FormUrlEncoded
        @POST("api/addBookList")
        Observable<BaseRequest<BookList>> addBookList(@FieldMap Map<String, String> bookList);

        @POST("api/editBookListInfo")
        Observable<BaseRequest> editBookListInfo(@Body BookListInfo info);

        @FormUrlEncoded
        @POST("api/complaintData")
        Observable<BaseRequest> complaintData(@FieldMap Map<String, String> complaint);

        @FormUrlEncoded
        @POST("api/addHeatDegree")
        Observable<BaseRequest> addHeatDegree(@Field("bookId") String bookId, @Field("bookName") String bookName, @Field("bookAuthor") String bookAuthor);
    }
}
