/*
 * Files a content report for the signed-in user, or sends the user to the login screen.
 * disRecordCallBack copies its arguments into a Complaint and posts it through MRManager. It maps
 * the reply to its error code, so subscribers get 0 on success and the server's code otherwise.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Complaint;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class InformTools {


    public Observable<Integer> disRecordCallBack(Context mContext, String content,
                                                 String limit, String bookId, String disId, String replyId,
                                                 int type, int informTypeId) {
        UserInfo userInfo = AccountData.getInstance().getmUserInfo();
        // Needs both a loaded UserInfo and no pending sign-in; if either check fails, the login
        // branch runs.
        if (userInfo!=null&&!userInfo.isNeedSignin()){

            Complaint complaint = new Complaint();
            complaint.setContent(content);
            complaint.setDataId(bookId);
            complaint.setLimitCode(limit);
            complaint.setDataType(type);
            complaint.setParentId(disId);
            complaint.setType(informTypeId);
            complaint.setReplyId(replyId);
            return MRManager.getInstance(mContext)
                    .complaintData(complaint)
                    .map(new Function<BaseRequest, Integer>() {
                        @Override
                        public Integer apply(BaseRequest baseRequest) throws Exception {
                            // Both branches return getErrorCode, so the map passes the code
                            // through unchanged.
                            if (baseRequest.getErrorCode()==0)
                                return 0;
                            else return baseRequest.getErrorCode();
                        }
                    });
        }else {
            ARouter.getInstance().build("/base/LoginActivity").navigation();
            // Emits 3 at once, after opening the login screen, and makes no network call.
            return Observable.just(3);
        }
    }
}
