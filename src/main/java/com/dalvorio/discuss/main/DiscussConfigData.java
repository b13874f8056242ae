/*
 * Holds the forum configuration in a static field. The field starts as a default DiscussConfig and
 * is replaced once the server request answers with error code 0 and non-null data.
 */
package com.dalvorio.discuss.main;

import android.content.Context;

import com.dalvorio.baseapplication.been.discuss.DiscussConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DiscussConfigData {
    /**
     * Readers see the default until the response arrives. If the request fails or reports an
     * error, they keep the last good value.
     */
    public static DiscussConfig discussConfig=new DiscussConfig();
    public static void init(Context context){
        MRManager.getInstance(context).discontrol().subscribe(new Observer<BaseRequest<DiscussConfig>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<DiscussConfig> discussConfigBaseRequest) {
                if ((discussConfigBaseRequest.getErrorCode()==0)&&discussConfigBaseRequest.getData()!=null){
                    discussConfig=discussConfigBaseRequest.getData();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
