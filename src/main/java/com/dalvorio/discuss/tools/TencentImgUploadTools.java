/*
 * Uploads images to cloud object storage through a COS client whose settings come from a server
 * request. The singleton from getInstance keeps the fetched config and client, so initImg must
 * succeed before uploadImg can send anything. uploadImg checks the file type, shrinks large
 * images, builds a per-user object path and a signature from getLocalSign, then runs the put on a
 * new thread. Upload callbacks pass the result on to the caller's UploadListener and delete the
 * local file.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;

import com.dalvorio.baseapplication.been.account.TencentYunConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.FileTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.tencent.cos.COSClient;
import com.tencent.cos.COSConfig;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TencentImgUploadTools {
    /**
     * Single shared instance: both the server config and the client live in it.
     */
    private static TencentImgUploadTools tencentUploadTools;

    private static String imageIdentinfySignature = "YOUR_IMAGE_IDENTIFY_SIGNATURE";

    /**
     * The context is only used when the first call creates the instance, and the constructor
     * ignores it.
     */
    public static synchronized TencentImgUploadTools getInstance(Context context) {
        if (tencentUploadTools == null) {
            tencentUploadTools = new TencentImgUploadTools(context);
        }
        return tencentUploadTools;
    }

    /**
     * Builds a signature for one object id from the stored config, with the value 3600 passed as
     * the last argument; it throws if initImg has not yet stored a config.
     */
    public String getLocalOnceSign(String fileId) {
        String secretKey = tencentYunConfigImg.getSecretKey();
        String appId = tencentYunConfigImg.getAppId();
        String bucketName = tencentYunConfigImg.getBucketName();
        String secretID = tencentYunConfigImg.getSecretId();
        LocalCredentialProvider localCredentialProvider = new LocalCredentialProvider(secretKey);
        String requestSign = localCredentialProvider.getSign(appId, bucketName, secretID, fileId, 3600);
        return requestSign;
    }

    /**
     * Same as getLocalOnceSign but passes null as the object id, so one signature serves any
     * upload path; uploadImg uses this one.
     */
    public String getLocalSign() {
        String secretKey = tencentYunConfigImg.getSecretKey();
        String appId = tencentYunConfigImg.getAppId();
        String bucketName = tencentYunConfigImg.getBucketName();
        String secretID = tencentYunConfigImg.getSecretId();
        LocalCredentialProvider localCredentialProvider = new LocalCredentialProvider(secretKey);
        String requestSign = localCredentialProvider.getSign(tencentYunConfigImg.getAppId(),
                tencentYunConfigImg.getBucketName(), tencentYunConfigImg.getSecretId(), null, 3600);
        return requestSign;
    }

    /**
     * configImg, cosImg and tencentYunConfigImg are all set together in initImg's onNext and stay
     * null until that succeeds.
     */
    private COSConfig configImg;
    COSClient cosImg;
    private TencentYunConfig tencentYunConfigImg;

    private TencentImgUploadTools(Context context) {
    }

    public void initImg(final Context context) {
        // Only requests config when none is stored. A failed or non-zero reply leaves it null, so
        // the next uploadImg call asks again.
        if (tencentYunConfigImg == null)
            MRManager.getInstance(context).getTencentYunConfig(1)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseRequest<TencentYunConfig>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseRequest<TencentYunConfig> listBaseRequest) {
                            // A non-zero error code is dropped silently, which keeps the object in
                            // the "not ready" state.
                            if (listBaseRequest.getErrorCode() == 0) {
                                configImg = new COSConfig();
                                configImg.setEndPoint("gz");
                                tencentYunConfigImg = listBaseRequest.getData();
                                cosImg = new COSClient(context, tencentYunConfigImg.getAppId(), configImg, "xxxx");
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

    public void uploadImg(final Context context, String path, final UploadListener uploadListener) {
        // A missing config rejects this upload right away and starts a fetch in the background;
        // the caller must retry after the fetch completes.
        if (tencentYunConfigImg == null || tencentYunConfigImg.getAppId() == null) {
            ToastTools.showToast(context, "上传异常，稍后重试！");
            initImg(context);
            uploadListener.onFailed();
            return;
        }

        if (!MediaFileUtil.isImageFileType(path)) {
            ToastTools.showToast(context, "文件类型错误！");
            uploadListener.onFailed();
            return;
        }

        File file = new File(path);
        // Integer division rounds down, so a 3.9 MiB file gives 3 and is sent as is, while
        // 4,194,304 bytes gives 4 and is compressed first.
        if (file.length() / 1024 / 1024 > 3) {
            String compress = BitmapTools.compress(path);
            if (StringTools.isEmpty(compress)) {
                ToastTools.showToast(context, "文件错误！");
                uploadListener.onFailed();
                return;
            }
            path = compress;
        }

        // p is the path actually uploaded, which is the compressed copy when compression ran; the
        // callbacks capture it.
        String p = path;
        String name = com.tencent.cos.utils.FileUtils.getFileName(p);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);

        // The stored name is a generated string from the file name plus the user's pet name, with
        // the original extension kept: "a.jpg" keeps "jpg". A name with no dot gives lastIndexOf
        // -1, so the whole name becomes the extension.
        String cosName = StringTools.generator(name + AccountData.getInstance().getmUserInfo().getPetName()) +
                "." + name.substring(name.lastIndexOf(".") + 1);

        String bucketName = tencentYunConfigImg.getBucketName();
        // Objects are grouped as month-stamp/userId/cosName, and the month stamp uses the "yyyyMM"
        // format.
        String cosPath =
                str + "/"
                        + AccountData.getInstance().getmUserInfo().getId() + "/"
                        + cosName;


        PutObjectRequest putObjectRequest = new PutObjectRequest();
        putObjectRequest.setBucket(bucketName);
        putObjectRequest.setCosPath(cosPath);
        putObjectRequest.setSrcPath(p);
        putObjectRequest.setSign(getLocalSign());
        // Sets insert-only to "1" on the request.
        putObjectRequest.setInsertOnly("1");

        putObjectRequest.setListener(new IUploadTaskListener() {

            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                PutObjectResult putObjectResult = (PutObjectResult) cosResult;
                if (putObjectResult != null && uploadListener != null)
                    uploadListener.onSuccess(putObjectResult.access_url, cosName);
                // The local file at p is removed after every finished outcome: success, failure
                // and cancel.
                FileTools.delete(p);
                return;
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                // task失败回调
                LogTools.H("上传出错： ret =" + cosResult.code + "; msg =" + cosResult.msg);
                if (uploadListener != null)
                    uploadListener.onFailed();
                FileTools.delete(p);
                return;
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {
                if (uploadListener != null)
                    uploadListener.onFailed();
                FileTools.delete(p);
            }

            @Override
            public void onProgress(COSRequest request, final long currentSize, final long totalSize) {
                // The percentage is computed in float and then truncated: 512 of 2048 bytes gives
                // 25.
                float progress = ((float) currentSize) / totalSize * 100.0f;
                if (uploadListener != null)
                    uploadListener.onProgress((int) progress);
            }
        });


        // putObject is started off the calling thread. Listener callbacks may therefore arrive on
        // another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cosImg.putObject(putObjectRequest);
            }
        }).start();
    }
}
