/*
 * Uploads a user's header image to Tencent COS through one shared instance for the whole process.
 * init must finish first. It fetches the COS configuration from the app server and, on success,
 * creates the COSConfig and COSClient that upload, getLocalSign and getLocalOnceSign read. upload
 * builds a PutObjectRequest under the user's folder and signs it locally with the stored secret
 * key. It runs the request on a new thread and passes success, failure, cancellation and progress
 * to an UploadListener.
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

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TencentHeaderImgUploadTools {
    private TencentYunConfig tencentYunConfig ;

    private static TencentHeaderImgUploadTools tencentUploadTools;

    private COSConfig config;
    COSClient cos;

    /**
     * The context argument is unused; init fills in the state later.
     */
    private TencentHeaderImgUploadTools(Context context) {

    }


    /**
     * Synchronized so that concurrent first calls still create only one instance; later calls
     * return it whatever context they pass.
     */
    public synchronized static TencentHeaderImgUploadTools getInstance(Context context) {
        if (tencentUploadTools == null) {
            tencentUploadTools = new TencentHeaderImgUploadTools(context);
        }
        return tencentUploadTools;
    }

    /**
     * Signs for one fileId with the fetched secret key, appId, bucket and secretId, and passes 60
     * * 60 = 3600 as the last argument. It throws NullPointerException if init has not stored a
     * config yet.
     */
    public String getLocalOnceSign(String fileId){

        // 初始化secretId，secretKey，appid，以及bucket
        String secretKey = tencentYunConfig.getSecretKey();// 设置 secretKey
        String appId = tencentYunConfig.getAppId(); // 设置 appId
        String bucketName = tencentYunConfig.getBucketName(); // 设置 bucketName
        String secretId = tencentYunConfig.getSecretId(); // 设置 secretId
        // 初始化sign过程 , 此过程可以放置在业务服务器上 ；
        String endCodeStr;
        LocalCredentialProvider localCredentialProvider = new LocalCredentialProvider(secretKey);

        endCodeStr = localCredentialProvider.getSign(appId, bucketName, secretId,
                fileId, 60 * 60);
        return endCodeStr;
    }

    /**
     * Takes the same inputs as getLocalOnceSign except that fileId is null; upload uses this one.
     */
    public String getLocalSign(){

        String secretKey = tencentYunConfig.getSecretKey();// 设置 secretKey
        String appId = tencentYunConfig.getAppId(); // 设置 appId
        String bucketName = tencentYunConfig.getBucketName(); // 设置 bucketName
        String secretId = tencentYunConfig.getSecretId(); // 设置 secretId
        String endCodeStr;
        LocalCredentialProvider localCredentialProvider = new LocalCredentialProvider(tencentYunConfig.getSecretKey());

        endCodeStr = localCredentialProvider.getSign(tencentYunConfig.getAppId(),
                tencentYunConfig.getBucketName(), tencentYunConfig.getSecretId(),
                null, 60 * 60);
        return endCodeStr;
    }


    /**
     * Does nothing once a config is stored. Before that, each call starts a new request. A failed
     * reply, or one with a non-zero code, leaves everything null, so upload keeps refusing.
     */
    public void init(final Context context) {
        if (tencentYunConfig==null) {
            // Fetches on an io thread and delivers on the main thread, so config, tencentYunConfig
            // and cos are assigned on the main thread.
            MRManager.getInstance(context).getTencentYunConfig(2)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseRequest<TencentYunConfig>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest<TencentYunConfig> listBaseRequest) {
                            if (listBaseRequest.getErrorCode() == 0) {
                                config = new COSConfig();
                                config.setEndPoint("gz");
                                // The config is stored only when the error code is 0; onError
                                // drops errors without any report.
                                tencentYunConfig = listBaseRequest.getData();
                                cos = new COSClient(context, tencentYunConfig.getAppId(), config, "xxxx");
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



    public void upload(Context context, String srcPath, final UploadListener uploadListener) {

        if (tencentYunConfig==null||tencentYunConfig.getAppId()==null){
            ToastTools.showToast(context,"上传异常，稍后重试！");
            return;

        }
        String filename = FileUtils.getFileName(srcPath); // srcPath是本地文件绝对路劲，从文件路劲中获取文件名
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String date = simpleDateFormat.format(new Date());
        final String bucketName = tencentYunConfig.getBucketName();
        String cosPath = "headimg/" +AccountData.getInstance().getmUserInfo().getId()+ "/" + filename;

        final PutObjectRequest putObjectRequest = new PutObjectRequest();
        putObjectRequest.setBucket(bucketName);
        putObjectRequest.setCosPath(cosPath); // 对象在bucket中的绝对路径， 例如folder/objectname
        putObjectRequest.setSrcPath(srcPath); // 本地文件的绝对路径
        // A new signature is made for every upload from the stored config.
        String localSign = getLocalSign();
        putObjectRequest.setSign(localSign);
        putObjectRequest.setInsertOnly("1");// 同名是否覆盖
        putObjectRequest.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest request, COSResult result) {
                PutObjectResult putObjectResult = (PutObjectResult) result;
                if (putObjectResult != null) {
                    String msg = " 上传结果： ret=" + putObjectResult.code + "; msg =" + putObjectResult.msg + "\n";
                    String accessUrl = " access_url= " + (putObjectResult.access_url == null ? "null" : putObjectResult.access_url + "\n");
                    String resUrl = " resource_path= " + (putObjectResult.resource_path == null ? "null" : putObjectResult.resource_path + "\n");
                    String sourceUrl = " url= " + (putObjectResult.url != null ? putObjectResult.url : "null");
                    msg += accessUrl + resUrl + sourceUrl;
                    LogTools.H(msg);
                }
                // Passes the access URL and the local file name to the listener.
                if (uploadListener!=null)
                    uploadListener.onSuccess(putObjectResult.access_url,filename);
            }

            @Override
            public void onFailed(COSRequest request, final COSResult result) {
                LogTools.H("上传出错： ret =" + result.code + "; msg =" + result.msg);
                if (uploadListener!=null)
                    uploadListener.onFailed();
            }

            // The listener gets a cancelled upload as a failure.
            @Override
            public void onCancel(COSRequest request, COSResult result) {
                if (uploadListener!=null)
                    uploadListener.onFailed();
            }

            @Override
            public void onProgress(COSRequest request, final long currentSize, final long totalSize) {
                // Float division gives the percentage; e.g. 512 of 2048 bytes is 0.25 * 100 = 25.
                // With totalSize 0 the result is Infinity or NaN, which the int cast turns into
                // Integer.MAX_VALUE or 0.
                int v= (int) ((currentSize/((float)totalSize))*100);
                String msg = "进度：  "+v+"%";
                LogTools.H(msg);
                if (uploadListener!=null)
                    uploadListener.onProgress(v);
            }

        });

        // putObject runs on a new plain thread, so upload returns without waiting for it; the
        // listener callbacks report the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cos.putObject(putObjectRequest);
            }
        }).start();
    }

}
