/*
 * init asks the server for storage configuration set 3 and, once it arrives, builds the storage
 * client that the singleton keeps for all callers. upload signs a put request locally with that
 * config and runs it on a new thread, reporting through UploadListener. Until a config has
 * arrived, upload reports failure and calls init again, so a later attempt can go through. A
 * failed config request is only logged, and nothing else happens until the next upload calls init.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;

import com.dalvorio.baseapplication.been.account.TencentYunConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.tencent.cos.COSClient;
import com.tencent.cos.COSConfig;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;
import com.tencent.cos.utils.FileUtils;

import io.reactivex.functions.Consumer;

/**
 * 上传用户的文件（如云备份）到对象存储：与头像、图片上传相同的流程，用第 3 套存储配置，存到 file/用户id/文件名
 */
public class TencentUploadTools {
    private static TencentUploadTools tencentUploadTools;
    private TencentYunConfig tencentYunConfig;
    private COSClient cos;

    /**
     * Synchronized, so callers on different threads get the same instance.
     */
    public static synchronized TencentUploadTools getInstance(Context context) {
        if (tencentUploadTools == null) tencentUploadTools = new TencentUploadTools();
        return tencentUploadTools;
    }

    public void init(final Context context) {
        // Only a stored config stops a new request; calls made while a request is still pending
        // each send their own.
        if (tencentYunConfig != null) return;
        MRManager.getInstance(context).getTencentYunConfig(3).subscribe(new Consumer<BaseRequest<TencentYunConfig>>() {
            @Override
            public void accept(BaseRequest<TencentYunConfig> request) {
                // A non-zero error code is dropped, so the config stays null and the next upload
                // tries again.
                if (request.getErrorCode() == 0) {
                    COSConfig config = new COSConfig();
                    config.setEndPoint("gz");
                    tencentYunConfig = request.getData();
                    cos = new COSClient(context, tencentYunConfig.getAppId(), config, "xxxx");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LogTools.H("存储配置获取失败：" + throwable);
            }
        });
    }

    public void upload(Context context, String srcPath, final UploadListener uploadListener) {
        // A config without an appId also counts as missing. The user sees a toast and the listener
        // gets onFailed at once, before the new init can finish.
        if (tencentYunConfig == null || tencentYunConfig.getAppId() == null) {
            ToastTools.showToast(context, "上传异常，稍后重试！");
            init(context);
            if (uploadListener != null) uploadListener.onFailed();
            return;
        }
        final String filename = FileUtils.getFileName(srcPath);
        final PutObjectRequest request = new PutObjectRequest();
        request.setBucket(tencentYunConfig.getBucketName());
        // Objects go under the logged-in user's id, so a user must be loaded. The file keeps its
        // source name, so uploading the same name again targets the same path.
        request.setCosPath("file/" + AccountData.getInstance().getmUserInfo().getId() + "/" + filename);
        request.setSrcPath(srcPath);
        // A null fileId makes a multi-use signature that is valid for 3600 seconds from now.
        request.setSign(new LocalCredentialProvider(tencentYunConfig.getSecretKey()).getSign(tencentYunConfig.getAppId(),
                tencentYunConfig.getBucketName(), tencentYunConfig.getSecretId(), null, 3600));
        request.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult result) {
                // The result is cast to PutObjectResult; its access_url and the local file name go
                // to the listener.
                if (uploadListener != null) uploadListener.onSuccess(((PutObjectResult) result).access_url, filename);
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult result) {
                LogTools.H("上传出错： ret =" + result.code + "; msg =" + result.msg);
                if (uploadListener != null) uploadListener.onFailed();
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult result) {
                if (uploadListener != null) uploadListener.onFailed();
            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
                // Computed in long before narrowing, so 512 of 2048 bytes gives 25. Math.max keeps
                // a zero total from dividing by zero.
                if (uploadListener != null) uploadListener.onProgress((int) (currentSize * 100 / Math.max(totalSize, 1)));
            }
        });
        // putObject runs on a new plain thread, so upload returns at once without waiting for the
        // transfer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cos.putObject(request);
            }
        }).start();
    }
}
