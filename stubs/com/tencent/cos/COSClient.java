// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): stores the file with the
// stand-in API server (PUT <host>/cos/<bucket>/<cosPath>, the host as MRManager reaches it) and answers as COS does.
package com.tencent.cos;

import android.content.Context;

import com.dalvorio.baseapplication.config.HttpBaseConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class COSClient {
    private final String appId;

    /**
     * Keeps only appId, and ignores context, config and persistenceId, so an endpoint set in
     * COSConfig has no effect here.
     */
    public COSClient(Context context, String appId, COSConfig config, String persistenceId) {
        this.appId = appId;
    }

    /** Uploads in the calling thread; the request's listener hears progress, then success or failure. */
    public PutObjectResult putObject(PutObjectRequest request) {
        PutObjectResult result = new PutObjectResult();
        // The upload goes to the host MRManager uses, not to a COS endpoint.
        String host = System.getProperty(MRManager.HOST_PROPERTY, HttpBaseConfig.HOST);
        String path = "/cos/" + request.getBucket() + "/" + request.getCosPath();
        try {
            byte[] bytes = Files.readAllBytes(new File(request.getSrcPath()).toPath());
            HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", request.getSign());
            if (request.getInsertOnly() != null) conn.setRequestProperty("x-cos-insert-only", request.getInsertOnly());
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            result.code = conn.getResponseCode() == 200 ? 0 : -conn.getResponseCode();
            conn.disconnect();
            // Progress is reported once, after the upload, as all bytes of all.
            if (request.getListener() != null) request.getListener().onProgress(request, bytes.length, bytes.length);
        } catch (Exception e) {
            result.code = -1;
            result.msg = String.valueOf(e);
        }
        if (result.code == 0) {
            result.msg = "SUCCESS";
            result.url = host + path;
            result.access_url = host + path;
            result.resource_path = "/" + appId + path.substring(4);
            if (request.getListener() != null) request.getListener().onSuccess(request, result);
        } else if (request.getListener() != null) {
            request.getListener().onFailed(request, result);
        }
        return result;
    }
}
