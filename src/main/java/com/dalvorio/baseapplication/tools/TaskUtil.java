/*
 * Static helpers report a finished user task to the server and return the result stream. Each
 * method gets the MRManager singleton for the given context, calls one task-saving method with a
 * fixed pair of integer arguments, and returns the resulting Observable. The request work runs on
 * the RxJava io scheduler and results are delivered on the Android main thread, so callers can
 * update views directly in their subscriber. Only finishRead chooses its first argument at run
 * time.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;

import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class TaskUtil {

    //完成看一段小说
    public static Observable<BaseRequest<UserInfo>> finishRead(Context context, String mt) {
        // The task id defaults to 4: an mt of "40" gives 5, "60" gives 6, and any other string
        // (for example "20") stays at 4; a null mt throws NullPointerException at the equals call.
        int taskid=4;
        if (mt.equals("40")){
            taskid=5;
        } else if (mt.equals("60")){
            taskid=6;
        }
        // In RxJava the position of subscribeOn in the chain does not matter, so upstream work
        // still runs on io even though it comes after observeOn.
        return MRManager.getInstance(context).saveReaderTask(taskid, 1) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public static Observable<BaseRequest<UserInfo>> finishSearch(Context context) {
        // The other methods follow the same pattern, each passing its own fixed pair of arguments.
        return MRManager.getInstance(context).saveSearchBookTask(4, 2) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public static Observable<BaseRequest<UserInfo>> finishShare(Context context) {
        return MRManager.getInstance(context).saveShareTask(2, 1) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    //完成点击一个广告
    public static Observable<BaseRequest<UserInfo>> finishAdClick(Context context) {
        return MRManager.getInstance(context).saveAdClickTask(1, 3) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    //加书到书架
    public static Observable<BaseRequest<UserInfo>> finishKeep(Context context) {
        return MRManager.getInstance(context).saveKeepDisTask(5, 2) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    //关注作者
    public static Observable<BaseRequest<UserInfo>> finishAttention(Context context) {
        return MRManager.getInstance(context).saveAttenUserTask(3, 2) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    //完成绑定手机
    public static Observable<BaseRequest<UserInfo>> finishTaskPhone(Context context) {
        return MRManager.getInstance(context).saveTelNumTask(2, 2) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    //完善资料
    public static Observable<BaseRequest<UserInfo>> finishMessage(Context context) {
        return MRManager.getInstance(context).saveUserInfoTask(1, 2) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }


}
