/*
 * Holds the signed-in user and the user's collect, follow and like lists in memory, and wraps the
 * requests that change them so their results are mirrored locally. init must supply the Context
 * first; getUserInfo, reached through initUserInfo or checkLoginStateInBackground, fills the
 * static user and clears needSignin, and clearUserInfo resets both. The lists are comma-separated
 * id strings on the singleton, searched by wrapping ids in commas. finishTask reports reward
 * tasks, updates points and the task list, writes dated preference keys that hasFinishTask reads,
 * and posts JiFenEvent.
 */
package com.dalvorio.baseapplication.login;

import android.content.Context;
import android.os.Handler;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.Like;
import com.dalvorio.baseapplication.been.account.AttenKeepLikes;
import com.dalvorio.baseapplication.been.account.Movement;
import com.dalvorio.baseapplication.been.account.PayConfig;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.account.WXLandingConfig;
import com.dalvorio.baseapplication.been.seekbook.UserTask;
import com.dalvorio.baseapplication.event.JiFenEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.tools.DateTools;
import com.dalvorio.wwtools.tools.LogTools;
import com.dalvorio.baseapplication.tools.SPTools;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.baseapplication.tools.TaskUtil;
import com.dalvorio.baseapplication.tools.ToastTools;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class AccountData  {
    /**
     * Set only by init. Every preference read, MRManager lookup and toast here goes through it, so
     * init must run before any other call.
     */
    private static Context context;
    /**
     * Starts as an empty UserInfo. getUserInfo and updateNoAdTime replace it whole, while the edit
     * and task methods patch single fields; being static, it is shared by every caller.
     */
    private static UserInfo mUserInfo = new UserInfo();
    /**
     * True until getUserInfo gets user data back, and true again after clearUserInfo. isLoaded
     * returns its negation, and the blacklist, collect, like and follow methods open the login
     * screen while it is true.
     */
    private static boolean needSignin = true;
    /**
     * Gets message 4 after a successful non-main-check load, skipped when null, and message 41
     * when a main check gets error 1000; both are delayed 100 ms.
     */
    public static Handler resultHandler;
    /**
     * Created lazily by getInstance.
     */
    private static volatile AccountData accountData = null;
    private WXLandingConfig wXLandingConfig;
    private PayConfig wxPayConfig;

    //收藏、关注记录
    private String keepIdStr = ""; private String attNameStr = ""; private String attIdStr = ""; private String likeIdStr = ""; //点赞记录
    private boolean isLoading = false;

    private AccountData() {}

    /**
     * Call this before any other method; most of them hand the context to MRManager, SPTools or
     * ToastTools.
     */
    public static void init(Context c) {
        context = c;
    }

    /**
     * A load starts only when a previous login time is saved, no user is loaded yet and the
     * network is up, and the return value says whether one started. The completion callback is
     * empty, so callers learn the outcome from the UserInfo posted on EventBus or the
     * resultHandler messages.
     */
    public static boolean checkLoginStateInBackground(boolean isMainCheck) {
        //保存过登录信息、尚未加载用户数据且网络可用时，后台加载用户数据
        if (hasAccountConfig() && !AccountData.isLoaded() && DensityUtil.isNetworkConnecting()) {
            DensityUtil.log("*checkLoginStateInBackground");
            AccountData.getInstance().initUserInfo(new AfterInit() {
                @Override
                public void done(boolean isInit) {

                }
            }, isMainCheck);
            return true;
        }
        return false;
    }

    //是否保存过上次登录的时间
    public static boolean hasAccountConfig() {
        // getUserInfo writes lastLoginTime on every successful load, and clearUserInfo does not
        // remove it, so this stays true after signing out once any load has succeeded.
        return SPTools.getLongInformain("lastLoginTime", 0L, context) > 0L;
    }

    /**
     * initUserInfo calls done(true) after the user is emitted and done(false) on error. It is not
     * called when the load completes without emitting.
     */
    public interface AfterInit{
        void done(boolean isInit);
    }

    /**
     * 更新个人信息，成功后同步到本地用户数据
     */
    public static Observable<BaseRequest<UserInfo>> editUserInfo(int runType, final String name) {
        // An empty name returns at once without a request: the caller gets a single BaseRequest
        // with error code -1.
        if (StringTools.isEmpty(name)) {
            BaseRequest<UserInfo> request = new BaseRequest<>();
            request.setErrorCode(-1);
            return Observable.just(request);
        }
        // observeOn comes before flatMap, so the copy runs on the main thread. On error code 0
        // with data, eight profile fields are copied onto the existing mUserInfo instead of
        // replacing it, so fields the response leaves out keep their loaded values. Both branches
        // pass the response through unchanged.
        return MRManager.getInstance(context).editUserInfo(runType, name).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
            @Override
            public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                if (userInfoBaseRequest.getErrorCode() == 0) {
                    if (userInfoBaseRequest.getData() != null) {
                        mUserInfo.setTelNo(userInfoBaseRequest.getData().getTelNo());
                        mUserInfo.setGender(userInfoBaseRequest.getData().getGender());
                        mUserInfo.setBirthday(userInfoBaseRequest.getData().getBirthday());
                        mUserInfo.setPetName(userInfoBaseRequest.getData().getPetName());
                        mUserInfo.setMotto(userInfoBaseRequest.getData().getMotto());
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setAllReaderTime(userInfoBaseRequest.getData().getAllReaderTime());
                        mUserInfo.setAllReaderWords(userInfoBaseRequest.getData().getAllReaderWords());
                    }
                } else {
                    return Observable.just(userInfoBaseRequest);
                }
                return Observable.just(userInfoBaseRequest);
            }
        });
    }

    public static void showLoginDialog() {
        // greenChannel makes ARouter skip its interceptors for this navigation.
        ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
    }

    /**
     * Toggles blackId in the user's blacklist. It returns -1 for an empty id, 3 after opening the
     * login screen when no user is loaded, and 0 otherwise.
     */
    public int black(final String blackId) {
        if (StringTools.isEmpty(blackId)) {
            return -1;
        }

        int status = 0; //0成功，3未登录
        if (!AccountData.isLoaded()) {
            showLoginDialog();
            return 3;
        }
        int tag = 1;
        // The local list is changed before the request is sent, and the server's reply is not
        // observed, so the returned 0 reflects only the local change. Tag 1 asks the server to add
        // the id, tag 2 to remove it.
        if (hasBlack(blackId)) {
            tag = 2;
            // Example: blacklist "7,9" with blackId "7" becomes "9" through removeListId.
            AccountData.getInstance().getmUserInfo().setUserBlackList(removeListId(AccountData.getInstance().getmUserInfo().getUserBlackList(), blackId));
        } else {
            // The blacklist has no trailing comma. Appending to an empty list gives ",5", which
            // hasBlack still finds because it wraps the list in commas.
            AccountData.getInstance().getmUserInfo().setUserBlackList(AccountData.getInstance().getmUserInfo().getUserBlackList() + "," + blackId);
        }

        MRManager.getInstance(context).editUserBlackList(tag, blackId).subscribe(new Observer<BaseRequest>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull BaseRequest baseRequest) {

            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        return status;
    }

    /**
     * 收藏操作
     * @param dataType 内容类型
     * @param dataId 收藏内容ID
     * @return 0 成功， 1， 失败，3：未登录， -1：无查询字符
     */
    public Observable<Integer> coll(final String dataId, final String bookName, final String picUrl, int dataType){
        // Returns -1 for an empty id and 3 after opening the login screen when no user is loaded;
        // otherwise the request's error code decides between 0 and 1.
        if (StringTools.isEmpty(dataId)) {
            return Observable.just(-1);
        }
        if (!AccountData.isLoaded()) {
            showLoginDialog();
            return Observable.just(3);
        }

        final int type;
        // Movement type 4 removes an existing collection and type 2 adds one. The choice follows
        // the local keepIdStr, not the server.
        if (hasColl(dataId)) {
            type = 4;
        } else {
            type = 2;
        }

        Movement movement = new Movement();
        movement.setType(type);
        movement.setContId(dataId);
        movement.setCont(bookName);
        movement.setUserName(mUserInfo.getPetName());
        movement.setUserIcn(picUrl==null?"":picUrl);
        movement.setContType(dataType);
        return MRManager.getInstance(context).movementAdd(movement)
                .map(new Function<BaseRequest, Integer>() {
                    @Override
                    public Integer apply(BaseRequest baseRequest) throws Exception {
                        if (baseRequest.getErrorCode() == 0) {
                            if (type == 2) {
                                // Every id in keepIdStr is followed by a comma, e.g. "12,34,";
                                // hasColl relies on that.
                                keepIdStr += dataId + ",";
                                // split drops the trailing empty string, so "a,b,c,d,e," gives 5.
                                // The collect task (type 6) is reported only when an add brings
                                // the count to exactly five, not at six or more.
                                if (keepIdStr.split(",").length == 5) {
                                        AccountData.finishTask(6, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                                    }
                            } else {
                                // The leading comma lets the first id match too: "12,34," becomes
                                // ",12,34,", removing 12 leaves ",34,", and substring(1) gives
                                // "34,".
                                keepIdStr = ("," + keepIdStr).replace("," + dataId + ",", ",").substring(1);
                            }
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
    }

    /**
     * 点赞/点踩讨论
     * @param dataType 内容类型
     * @param dataId 内容ID
     * @param replyId 回复的ID
     * @return 0 点赞  1 去点赞 3：未登录， -1：失败
     */
    public Observable<Integer> dis(final int type, final String dataId, int dataType, String parentId, final String replyId) {
        // Unlike coll there is no empty-id check; only the login state returns early, with 3.
        if (!AccountData.isLoaded()) {
            showLoginDialog();
            return Observable.just(3);
        }

        final int workType;
        // A reply is keyed by replyId and a top-level item by dataId, so a reply and its parent
        // are tracked separately. workType 2 undoes an existing like and 1 adds one.
        if (hasDis(StringTools.isEmpty(replyId)?dataId:replyId)) {
            workType = 2;
        } else {
            workType = 1;
        }
        Like like = new Like();
        like.setDataId(dataId);
        like.setDataType(dataType);
        like.setWorkType(workType);
        like.setType(type);
        like.setParentId(parentId);
        like.setReplyId(replyId);

        return MRManager.getInstance(context).likeData(like).map(new Function<BaseRequest, Integer>() {
            @Override
            public Integer apply(BaseRequest baseRequest) throws Exception {
                if (baseRequest.getErrorCode() == 0) {
                    if (workType == 1) {
                        // Returns 0 after a like is added and 1 after one is removed. A non-zero
                        // error code gives -1 and leaves likeIdStr unchanged.
                        likeIdStr += (StringTools.isEmpty(replyId)?dataId:replyId) + ",";
                        return 0;
                    } else {
                        likeIdStr = ("," + likeIdStr).replace("," + (StringTools.isEmpty(replyId)?dataId:replyId) + ",", ",").substring(1);
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Sends the new pet name on an io thread and reports to callBack on the main thread. On
     * success only the pet name is copied into mUserInfo, and the whole user is passed on.
     */
    public void editPetName(String petName, final RequestCallBack<UserInfo> callBack) {
        MRManager.getInstance(context).editPetName(petName).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                if (userInfoBaseRequest.getErrorCode() == 0) {
                    mUserInfo.setPetName(userInfoBaseRequest.getData().getPetName());
                    callBack.onSuccess(mUserInfo);
                } else {
                    callBack.onFailure(userInfoBaseRequest.getErrorMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                callBack.onFailure(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 关注作者
     * @return 0 关注  1 未关注 ，3 未登录，其他失败
     */
    public Observable<Integer> focused(final String authorId, final String authorName, final String authorPic, int cachePI) {
        // Returns -1 for an empty name, a blocked name or the user's own id or pet name, and 3
        // after opening the login screen. These checks run before the login check.
        if (StringTools.isEmpty(authorName)) {
            return Observable.just(-1);
        }
        // The first test is true when authorName is a substring of "网友&", e.g. "网友" or "&". The id
        // and pet-name comparisons block following oneself.
        if ("网友&".indexOf(authorName) > -1 || authorId.equals(mUserInfo.getId()) || authorName.equals(mUserInfo.getPetName())) { //禁止关注网友和自己
            return Observable.just(-1);
        }

        if (!AccountData.isLoaded()) {
            showLoginDialog();
            return Observable.just(3);
        }

        final int type;
        // Type 3 unfollows and type 1 follows. The movement is sent with content type 7.
        if (hasFocused(authorId, authorName)) {
            type = 3;
        } else {
            type = 1;
        }

        final Movement movement = new Movement();
        movement.setType(type);
        movement.setContId(authorId);
        movement.setCont(authorName);
        movement.setUserIcn(authorPic==null?"":authorPic);
        movement.setUserName(mUserInfo.getPetName());
        movement.setContType(7);

        return MRManager.getInstance(context).movementAdd(movement)
                .map(new Function<BaseRequest, Integer>() {
                    @Override
                    public Integer apply(BaseRequest baseRequest) throws Exception {
                        if (baseRequest.getErrorCode() == 0) {
                            if (type == 1) {
                                // Names are always recorded but ids only when present, so
                                // attNameStr and attIdStr can hold different counts. The follow
                                // task (type 5) is reported when either list reaches exactly five
                                // entries.
                                attNameStr += authorName + ",";
                                if (StringTools.isNotEmpty(authorId))
                                    attIdStr += authorId + ",";
                                if (attNameStr.split(",").length == 5 || attIdStr.split(",").length == 5) {
                                        AccountData.finishTask(5, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                                }
                                return 0;
                            } else {
                                // Returns 1 after an unfollow. Ids are removed with the same
                                // wrap-and-strip step used for keepIdStr.
                                attNameStr = attNameStr.replace(authorName + ",", "");
                                if (StringTools.isNotEmpty(authorId))
                                    attIdStr = ("," + attIdStr).replace("," + authorId + ",", ",").substring(1);
                                return 1;
                            }
                        } else {
                            return -1;
                        }
                    }
                });
    }

    /**
     * Loads the user, then the collect, follow and like lists, as one chain. The lists are fetched
     * only when the user comes back not flagged as needing sign-in. The final user is emitted on
     * an io thread and also posted on EventBus.
     */
    public Observable<UserInfo> getUserInfo(final boolean isMainCheck) {
        return MRManager.getInstance(context).getUserInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .map(new Function<BaseRequest<UserInfo>, UserInfo>() {
                    @Override
                    public UserInfo apply(BaseRequest<UserInfo> userInfoBaseRequest) {
                        String logS = "*getUserInfo: " + userInfoBaseRequest.getData();
                        // A response without data leaves the previous mUserInfo and needSignin as
                        // they were; after sign-out that is still the empty user.
                        if (userInfoBaseRequest.getData() != null) {
                            mUserInfo = userInfoBaseRequest.getData();
                            mUserInfo.setNeedSignin(false);
                            needSignin = false;
                            // The cuid comes from preferences, not from the response.
                            mUserInfo.setCuid(SPTools.getInformain("cuid", "", context));
                            // hasAccountConfig checks this timestamp on later launches.
                            SPTools.setInformain("lastLoginTime", System.currentTimeMillis(), context);
                            if (!isMainCheck&&resultHandler!=null) resultHandler.sendEmptyMessageDelayed(4, 100);
                        }
                        int errorCode = userInfoBaseRequest.getErrorCode();
                        // 104 shows a toast and 1000 signals a main check through resultHandler.
                        // Either can arrive with or without data.
                        if (errorCode == 104) { //账户被锁定
                            ToastTools.showToastCenter(context, "该账户被锁定，请联系管理员！");
                        } else if (errorCode == 1000 && isMainCheck) {
                            resultHandler.sendEmptyMessageDelayed(41, 100);
                        }
                        return mUserInfo;
                    }
                })
                .flatMap(new Function<UserInfo, ObservableSource<BaseRequest<AttenKeepLikes>>>() {
                    @Override
                    public Observable<BaseRequest<AttenKeepLikes>> apply(UserInfo userInfo) {
                        // An empty result completes the chain with no item, so initUserInfo's
                        // onNext and its done callback do not run in this case.
                        if (userInfo.isNeedSignin()) {
                            return Observable.empty();
                        }
                        // The list request is subscribed on an io thread of its own.
                        return MRManager.getInstance(context).keepAndAttenStr().subscribeOn(Schedulers.io());
                    }
                }).onErrorReturn(new Function<Throwable, BaseRequest<AttenKeepLikes>>() {
                    @Override
                    public BaseRequest<AttenKeepLikes> apply(Throwable throwable) throws Exception {
                        if (needSignin) throw new Exception(throwable); // no user loaded: onError reports it; failed lists keep the loaded user
                        BaseRequest<AttenKeepLikes> request = new BaseRequest<>();
                        return request;
                    }
                })
                .map(new Function<BaseRequest<AttenKeepLikes>, UserInfo>() {
                    @Override
                    public UserInfo apply(BaseRequest<AttenKeepLikes> collectionBaseRequest) throws Exception {
                        // The lists are replaced only when the response has data. Otherwise the
                        // previous strings stay, which are empty after clearUserInfo.
                        if (collectionBaseRequest.getData() != null) {
                            attIdStr = collectionBaseRequest.getData().getAttIdStr();
                            attNameStr = collectionBaseRequest.getData().getAttNameStr();
                            keepIdStr = collectionBaseRequest.getData().getKeepIdStr();
                            likeIdStr = collectionBaseRequest.getData().getLikeIdStr();
                        }
                        // Every EventBus subscriber for UserInfo gets the user after each load
                        // that reaches this step.
                        EventBus.getDefault().post(mUserInfo);
                        return mUserInfo;
                    }
                }).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * 退出登录：回到未登录的空用户，清空收藏、关注、点赞记录
     */
    public void clearUserInfo() {
        // Only memory is reset. lastLoginTime, the dated task keys and the search-task flag stay
        // in preferences.
        mUserInfo = new UserInfo();
        needSignin = true;
        keepIdStr = attNameStr = attIdStr = likeIdStr = "";
    }

    public PayConfig getWxPayConfig() {
        return wxPayConfig;
    }

    public UserInfo getmUserInfo() {
        return mUserInfo;
    }

    public WXLandingConfig getwXLandingConfig() {
        return wXLandingConfig;
    }

    private static String removeListId(String list, String id) {
        // Example: list "3,7,9" with id "7" becomes ",3,7,9," and then ",3,9,", and trimming the
        // outer commas gives "3,9". Removing the only id leaves ",", which is shorter than 2 and
        // returns "".
        String result = ("," + list + ",").replace("," + id + ",", ",");
        return result.length() < 2 ? "" : result.substring(1, result.length() - 1);
    }

    public boolean hasBlack(String blackId) {
        // Wrapping both the list and the id in commas makes "5" match only a whole entry, not "15"
        // or "51".
        return StringTools.isNotEmpty(blackId) && ("," + mUserInfo.getUserBlackList() + ",").indexOf("," + blackId + ",")>-1;
    }

    public boolean hasColl(String dataId) {
        // Only a leading comma is added, because each id in keepIdStr already ends with one.
        // hasDis searches likeIdStr the same way.
        return StringTools.isNotEmpty(dataId) && ("," + keepIdStr).indexOf("," + dataId + ",")>-1;
    }

    public boolean hasDis(String dataId) {
        return StringTools.isNotEmpty(dataId) && ("," + likeIdStr).indexOf("," + dataId + ",")>-1;
    }

    /**
     * Holds the points total captured at the start of each finishTask call. The task branches
     * subtract it from the new total to show how many points were gained.
     */
    static int oldJF = 0;
    /**
     * 判断任务是否完成
     *
     * @param taskType 任务类型
     * @param taskNum  子任务编号
     * @return true：完成，反之则没有
     */
    public static boolean hasFinishTask(int taskType, int taskNum) {
        // The local record is keyed "<userId>-<taskType>-<taskNum>" and counts only when its value
        // equals today's date string, so it lapses the next day. A matching entry in the server
        // task list counts whatever the date. Example: after finishTask(8) on the same day,
        // hasFinishTask(1, 1) is true.
        if (mUserInfo == null) {
            return true; //没有用户时视为已完成
        } else {
            boolean result = SPTools.getInformain(mUserInfo.getId() + "-" + taskType + "-" + taskNum, "", context).equals(DateTools.getTimeYYMMDD());
            for (UserTask task : mUserInfo.getTaskList()) {
                if (taskType == task.getTaskType() && taskNum == task.getTaskNum()) result = true;
            }
            return result;
        }
    }

    public static Boolean isLoaded() {
        // Turns true only after getUserInfo gets data, and false again after clearUserInfo.
        return !needSignin;
    }

    public static boolean isMe(String userId) {
        // An empty id is never the current user, even while only the empty user is loaded.
        if (StringTools.isEmpty(userId)) return false;
        return userId.equals(mUserInfo.getId());
    }

    public boolean hasFocused(String authorId, String authorName) {
        // With an id, only a whole comma-wrapped entry matches. Without one, a plain substring
        // search of attNameStr is used, so "Li" matches a followed "Lily".
        if (StringTools.isNotEmpty(authorId))
            return ("," + attIdStr).indexOf("," + authorId + ",") > -1;
        return attNameStr.indexOf(authorName) > -1;
    }

    public void initUserInfo(final AfterInit onDone, boolean isMainCheck) {
        // Subscribes to getUserInfo and reports to onDone on the main thread. On error it also
        // shows a toast and logs the message.
        AccountData.getInstance().getUserInfo(isMainCheck).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(UserInfo userInfo) {
                if (onDone != null) onDone.done(true);
            }

            @Override
            public void onError(Throwable e) {
                ToastTools.showToast(context, "无法获取用户数据");
                e.printStackTrace();
                LogTools.H(e.getMessage());
                if (onDone != null) onDone.done(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Locks on every call, not only the first. The instance holds the four list strings and the
     * two config objects, while the user itself is static.
     */
    public static AccountData getInstance() {
        synchronized (AccountData.class) {
            if (accountData == null) {
                accountData = new AccountData();
            }
            return accountData;
        }
    }

    public static boolean isMe(String userId, String userName) {
        // The id takes precedence: when it is non-empty the name is never checked, and the name is
        // compared with the pet name only when the id is empty.
        if (StringTools.isEmpty(userId) && StringTools.isEmpty(userName)) return false;
        if (StringTools.isNotEmpty(userId)) return userId.equals(mUserInfo.getId());
        if (StringTools.isNotEmpty(userName)) return mUserInfo.getPetName().equals(userName);
        return false;
    }

    /*******************任务*********************/

    public static Observable<BaseRequest<UserInfo>> finishTask(final int taskType, final String taskCon) {
        // Read before the request so each branch can compute the gain. For example, 120 before and
        // 150 after shows "获得：30 积分"; no toast appears when the difference is zero or negative.
        oldJF = mUserInfo.getUserAchie().getIntegral();
        // Type 8 is the daily sign-in. Its completion is stored under task type 1, number 1, which
        // is what hasFinishTask(1, 1) reads.
        if (taskType == 8)
            return MRManager.getInstance(context).userSignIn().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0) {
                        if (userInfoBaseRequest.getData() != null) {
                            mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                            SPTools.setInformain(mUserInfo.getId() + "-1" + "-1", DateTools.getTimeYYMMDD(), context); //每日签到后本地也记录一次
                        }
                    } else if (userInfoBaseRequest.getErrorCode() == 120) { //已经领取
                        SPTools.setInformain(mUserInfo.getId() + "-1" + "-1", DateTools.getTimeYYMMDD(), context); //每日签到后本地也记录一次
                    }
                    EventBus.getDefault().post(new JiFenEvent());
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 1) //绑定手机号
            return TaskUtil.finishTaskPhone(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0) { //获得积分才弹框
                            ToastTools.showToastCenter(context, "绑定手机任务达成\n获得：" + jf + " 积分");
                        }
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 2) //分享成功一次
            return TaskUtil.finishShare(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0)
                            ToastTools.showToastCenter(context, "完成分享任务\n获得：" + jf + " 积分");
                        // A successful share is stored as task 1, number 2.
                        SPTools.setInformain(mUserInfo.getId() + "-1" + "-2", DateTools.getTimeYYMMDD(), context); //本地记录已完成
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 3) //阅读任务 参数为具体任务分钟数
            return TaskUtil.finishRead(context, taskCon).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0) {
                            // The toast appears only when readTaskShowToast is set. The local
                            // record is written only when points were gained.
                            if (readTaskShowToast)
                                ToastTools.showToastCenter(context, "完成阅读" + taskCon + "分钟任务\n获得：" + jf + " 积分");
                            int currType = 4;
                            if (taskCon.equals("40")) currType = 5;
                            else if (taskCon.equals("60")) currType = 6;
                            SPTools.setInformain(mUserInfo.getId() + "-1" + "-" + currType, DateTools.getTimeYYMMDD(), context); //本地记录已完成
                        }
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 4) //完善资料
            return TaskUtil.finishMessage(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0)
                            ToastTools.showToastCenter(context, "完善资料任务达成\n获得：" + jf + " 积分");
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 5) //关注任务 达成5位作者
            return TaskUtil.finishAttention(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0)
                            ToastTools.showToastCenter(context, "关注任务达成\n获得：" + jf + " 积分");
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 6) //收藏任务 达成5位
            return TaskUtil.finishKeep(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        if (jf > 0)
                            ToastTools.showToastCenter(context, "收藏任务达成\n获得：" + jf + " 积分");
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        else if (taskType == 7) { //搜索
            // After one successful search task, a per-user flag stops further requests, and the
            // caller gets a new BaseRequest instead.
            if (SPTools.getBooleanInformain(mUserInfo.getId() + "search_task", false, context)) //已完成过则不再提交
                return Observable.just(new BaseRequest<UserInfo>());
            else
                return TaskUtil.finishSearch(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                    @Override
                    public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                        if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                            mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                            mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                            int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                            if (jf > 0)
                                ToastTools.showToastCenter(context, "搜索任务达成\n获得：" + jf + " 积分");
                            SPTools.setBooleaninformain(mUserInfo.getId() + "search_task", true, context);
                            EventBus.getDefault().post(new JiFenEvent());
                        }
                        return Observable.just(userInfoBaseRequest);
                    }
                });
        } else if (taskType == 9) { //广告
            return TaskUtil.finishAdClick(context).flatMap(new Function<BaseRequest<UserInfo>, ObservableSource<BaseRequest<UserInfo>>>() {
                @Override
                public ObservableSource<BaseRequest<UserInfo>> apply(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
                    // The ad task shows no toast; it only updates the user data and posts
                    // JiFenEvent.
                    if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                        mUserInfo.setUserAchie(userInfoBaseRequest.getData().getUserAchie());
                        mUserInfo.setTaskList(userInfoBaseRequest.getData().getTaskList());
                        int jf = userInfoBaseRequest.getData().getUserAchie().getIntegral() - oldJF;
                        EventBus.getDefault().post(new JiFenEvent());
                    }
                    return Observable.just(userInfoBaseRequest);
                }
            });
        }
        else
            return Observable.just(new BaseRequest<UserInfo>());
    }
    /**
     * False by default; only the reading task (type 3) checks it.
     */
    public static boolean readTaskShowToast = false;

    public void setWxPayConfig(PayConfig wxPayConfig) {
        // The two config objects are only stored here and returned by their getters; nothing else
        // in this class reads them.
        this.wxPayConfig = wxPayConfig;
    }

    public void setwXLandingConfig(WXLandingConfig wXLandingConfig) {
        this.wXLandingConfig = wXLandingConfig;
    }

    public void updateNoAdTime(long updateTime, final RequestCallBack<UserInfo> callBack) {
        // On success the whole user is replaced by the response, not patched, and needSignin is
        // left as it was. A non-zero error code or missing data reports the error message instead.
        MRManager.getInstance(context).updateNoAdTime(updateTime).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                if (userInfoBaseRequest.getErrorCode() != 0 || userInfoBaseRequest.getData() == null) {
                    callBack.onFailure(userInfoBaseRequest.getErrorMsg());
                    return;
                }
                mUserInfo = userInfoBaseRequest.getData();
                callBack.onSuccess(mUserInfo);
            }

            @Override
            public void onError(Throwable e) {
                callBack.onFailure(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
