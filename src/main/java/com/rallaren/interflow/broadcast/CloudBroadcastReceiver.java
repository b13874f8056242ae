/*
 * Receives JSON messages in the "message_body" extra and dispatches them by messageType to the
 * static messageListener. For account messages it first stores device and user identifiers in
 * AppConfig2 and clears the pending flag. Every delivery ends with one "receive_message" event
 * report, carrying either the raw body or an exception summary.
 */
package com.rallaren.interflow.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brirator.aaa.UserInfo2;
import com.brirator.core.LogUtil;
import com.brirator.aaa.AppConfig2;
import com.brirator.aaa.ServiceCallback;
import com.brirator.aaa.DeviceInfo;
import com.brirator.aaa.AdEventLogger;

import java.util.UUID;

import org.json.JSONObject;

/**
 * messageListener is one shared static slot, and each callback is skipped when it is null, so
 * messages that arrive before it is set are reported but not delivered.
 */
public class CloudBroadcastReceiver extends BroadcastReceiver
{
    /**
     * 推送消息监听
     */
    public static ServiceCallback messageListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String data = null;
        // This stays true unless an exception is thrown, including when messageType is empty and
        // nothing is dispatched.
        boolean isSuccess = true;
        try
        {
            data = intent.getStringExtra("message_body");
            LogUtil.log("云端包接收到的数据: " + data);

            // A missing or non-JSON body throws here and is handled by the catch below as a failed
            // receive.
            JSONObject json = new JSONObject(data);
            // 获取消息类型
            String messageType = json.optString("messageType");
            if(!TextUtils.isEmpty(messageType))
            {
                switch(messageType)
                {
                    case "Downloaded":
                        // 回调下载完成
                        if(messageListener != null)
                        {
                            messageListener.onDownloadCompleted();
                        }
                        break;
                    case "Installed":
                        // 回调安装完成
                        if(messageListener != null)
                        {
                            messageListener.onInstalledCompleted();
                        }
                        break;
                    case "AccountInfo":
                        // 回调账号信息
                        String dataString = json.optString("data");
                        // The account payload is a JSON string nested inside "data" and is parsed
                        // a second time. A missing device or user object leaves deviceJson or
                        // userJson null.
                        JSONObject data2 = new JSONObject(dataString);
                        JSONObject deviceJson = data2.optJSONObject("device");
                        JSONObject userJson = data2.optJSONObject("user");

                        String deviceId = null;
                        String userId = null;
                        DeviceInfo deviceInfo = DeviceInfo.fromJson(deviceJson);
                        UserInfo2 userInfo = UserInfo2.fromJson(userJson);
                        if(deviceInfo != null)
                        {
                            AppConfig2.getInstance().setDeviceInfo(deviceInfo);
                            deviceId = deviceInfo.getDeviceId();
                        }
                        if(userInfo != null)
                        {
                            userId = userInfo.getUserId();
                        }

                        // This runs even when no device info arrived, so deviceId may be set to
                        // null here.
                        AppConfig2.getInstance().getDeviceConfig().setDeviceId(deviceId);
                        // A random UUID is stored only when neither a user id nor a device id is
                        // present. A device id on its own leaves the stored user id unchanged.
                        if(TextUtils.isEmpty(userId))
                        {
                            if(TextUtils.isEmpty(deviceId))
                            {
                                // 如果不存在，则生成一个UUID
                                String uuid = java.util.UUID.randomUUID().toString();
                                AppConfig2.getInstance().getDeviceConfig().setUuid(uuid);
                            }
                        }
                        else
                        {
                            // 如果存在，则将userId保存起来
                            AppConfig2.getInstance().getUserConfig().setUserId(userId);
                        }
                        // The flag is cleared before the callback, so the listener already sees
                        // the account info as no longer pending.
                        AppConfig2.setAccountInfoPending(false);

                        // 回调
                        if(messageListener != null)
                        {
                            messageListener.onReceiveDeviceInfo(data2.toString());
                        }
                        break;
                    default:
                        if(messageListener != null)
                        {
                            // Other message types pass on only the "data" field as text, which is
                            // empty when the field is absent.
                            String resultData = json.optString("data");
                            messageListener.onReceiveMessage(resultData);
                        }
                        break;
                }
            }
        }
        catch(Exception e)
        {
            isSuccess = false;
            // The body is replaced so that the report in finally describes the failure instead.
            data = "exception:" + e.getMessage() + " ; cause:" + e.getCause();
            e.printStackTrace();
        }
        finally
        {
            // This runs on every path, so each broadcast produces exactly one report.
            AdEventLogger.reportEvent("receive_message", null, data, isSuccess);
        }
    }
}
