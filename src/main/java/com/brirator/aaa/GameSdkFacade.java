/*
 * Static entry point of the game SDK. init must run first: it sets up preferences and
 * ServiceController, creates the gameListener and gameRecorder shared by the other methods, and
 * reports an "init" event. Until then, the record and game-event calls return without doing
 * anything and getUserId returns null. Comment and cloud-mission calls go straight to
 * implementations created when the class loads, so they work without init. Each request is a
 * Message with a Handler for the asynchronous result. registerGameListener maps four
 * ServiceController callbacks onto Message.what codes chosen by the caller.
 */
package com.brirator.aaa;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkFacade {

    /**
     * Stays null until init, which makes the three game-record methods no-ops.
     */
    public static GameRecordApi gameRecorder;
    public static CommentApi commentApi = new CommentApiImpl();
    public static CloudMissionApi cloudMissionApi = new CloudMissionApiImpl();
    /**
     * Also serves as the "initialized" check in getUserId.
     */
    public static AbstractRequest gameListener;

    /**
     * Returns null before init or when AppConfig2 holds no user.
     */
    public static String getUserId() {
        if (gameListener == null) {
            return null;
        }
        UserInfo2 user = AppConfig2.getInstance().getUserInfo();
        return user == null ? null : user.getUid();
    }

    //----- sdk init

    /**
     * 初始化入口
     *
     * @param createActivity 游戏入口activity
     * @param appChannel     渠道
     * @param thirdChannel   三方渠道
     * @param h              sdk回调结果
     */
    public static void init(Context createActivity, String appChannel, String thirdChannel
            , Handler h) {
        // createActivity must really be an Activity: the cast at ActivityHelper.init throws
        // ClassCastException for any other Context. The "init" report runs last, after every
        // collaborator has been set up.
        SdkBootstrap.init();
        PreferenceHelper.save(createActivity, appChannel, thirdChannel);
        ServiceController.init(createActivity);
        gameListener = new SearchSyncHelper(createActivity, appChannel, h);
        gameRecorder = new GameRecordApiImpl(createActivity, appChannel);
        ActivityHelper.init((Activity) createActivity);
        reportInit(appChannel, thirdChannel);
    }

    /**
     * 内部上报数据
     */
    public static void reportInit(String appChannel, String thirdChannel) {
        // Logs a successful "init" event whose extra is the JSON text {appChannel, thirdChannel,
        // deviceInfo}.
        DeviceInfo deviceInfo = AppConfig2.getInstance().getDeviceInfo();
        JSONObject extObj = new JSONObject();
        try {
            extObj.put("appChannel", appChannel);
            extObj.put("thirdChannel", thirdChannel);
            extObj.put("deviceInfo", deviceInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdEventLogger.log("init", null, extObj.toString(), true);
    }

    //------ game recorder

    /**
     * 保存游戏记录
     */
    public static void saveGameRecord(Handler h, Message msg) {
        // Without init the request is dropped silently, and no reply is posted to h.
        if (gameRecorder == null) {
            return;
        }
        gameRecorder.saveGameRecord(msg);
    }

    public static void saveGameRecords(Handler h, Message msg) {
        if (gameRecorder == null) {
            return;
        }
        gameRecorder.saveGameRecords(msg);
    }

    /**
     * 获取游戏记录
     *
     * @param h 异步回调函数
     */
    public static void fetchGameRecorder(Handler h, Message msg) {
        // Unlike the save calls, the fetch passes the Handler on to the recorder, which uses it
        // for the asynchronous result.
        if (gameRecorder == null) {
            return;
        }
        gameRecorder.getGameRecorder(h, msg);
    }

    //----- comment

    /**
     * 发表评论
     */
    public static void comment(Message msg, Handler h) {
        // There is no null check here: commentApi is created when the class loads, so it can be
        // called before init.
        commentApi.comment(msg, h);
    }

    /**
     * 对评论点赞
     */
    public static void like(Message msg, Handler h) {
        commentApi.like(msg, h);
    }

    /**
     * 获取评论
     */
    public static void getComment(Message msg, Handler h) {
        commentApi.getComment(msg, h);
    }

    /**
     * 发送弹幕
     */
    public static void sendDanmaku(Message msg, Handler h) {
        commentApi.sendDanmaku(msg, h);
    }

    /**
     * 获取弹幕
     */
    public static void getDanmaku(Message msg, Handler h) {
        commentApi.getDanmaku(msg, h);
    }

    /**
     * 获取点赞数
     */
    public static void getLike(Message msg, Handler h) {
        commentApi.getLike(msg, h);
    }

    //------- cloud mission

    /**
     * 设置云任务
     */
    public static void setCloudMission(Message msg, Handler h) {
        // cloudMissionApi is also created when the class loads, so these calls do not depend on
        // init.
        cloudMissionApi.setCloudMission(msg, h);
    }

    /**
     * 获取云任务
     */
    public static void getCloudMission(Message msg, Handler h) {
        cloudMissionApi.getCloudMission(msg, h);
    }

    /**
     * 完成云任务接口
     */
    public static void finishCloudMission(Message msg, Handler h) {
        cloudMissionApi.finishCloudMission(msg, h);
    }

    /**
     * 完成并获取云任务接口
     */
    public static void getAndFinishCloudMission(Message msg, Handler h) {
        cloudMissionApi.getAndFinishCloudMission(msg, h);
    }

    /**
     * 获取云任务列表接口
     */
    public static void getCloudMissions(Message msg, Handler h) {
        cloudMissionApi.getCloudMissions(msg, h);
    }

    /**
     * 获取云任务列表接口
     */
    public static void getAllCloudMissions(Message msg, Handler h) {
        cloudMissionApi.getAllCloudMissions(msg, h);
    }

    /**
     * 获取云任务列表接口
     */
    public static void getCloudMissionList(Message msg, Handler h) {
        // This makes the same getCloudMissions call as getCloudMissions above.
        cloudMissionApi.getCloudMissions(msg, h);
    }


    /**
     * Thin lifecycle wrappers around ServiceController, which init prepares with the Context.
     */
    public static void startServices() {
        ServiceController.start();
    }

    public static void pauseServices() {
        ServiceController.pause();
    }

    public static void resumeServices() {
        ServiceController.resume();
    }

    public static void releaseServices() {
        ServiceController.release();
    }


    /**
     * 传达游戏事件
     */
    public static void forwardGameEvent(Handler h, Message msg) {
        // Dropped silently before init, like bindGameEvents below.
        if (gameListener == null) {
            return;
        }
        gameListener.forward(h, msg);
    }

    /**
     * 注册游戏事件
     */
    public static void bindGameEvents(Handler h, Message msg) {
        if (gameListener == null) {
            return;
        }
        gameListener.bind(h, msg);
    }

    /**
     * msg.obj must be an int[] with at least four entries: [0] download completed, [1] install
     * completed, [2] device info, [3] message. For example, with obj {10,11,12,13},
     * onReceiveDeviceInfo("x") posts what=12 and obj="x". Any other obj type fails at the cast,
     * and a shorter array fails when the callback fires.
     */
    public static void registerGameListener(Message msg, final Handler handler) {
        int[] codes = (int[]) msg.obj;
        ServiceCallback callback = new ServiceCallback() {

            @Override
            public void onReceiveMessage(String aMsg) {
                sendResult(codes[3], aMsg);
            }

            /**
             * 下发的设备信息
             */
            @Override
            public void onReceiveDeviceInfo(String deviceInfo) {
                sendResult(codes[2], deviceInfo);
            }

            /**
             * 安装完成
             */
            @Override
            public void onInstalledCompleted() {
                sendResult(codes[1], null);
            }

            /**
             * 下载完成
             */
            @Override
            public void onDownloadCompleted() {
                sendResult(codes[0], null);
            }


            private void sendResult(int code, String msgContent) {
                // Each result uses a fresh pooled Message, separate from the registration msg it
                // shadows. Its obj is the payload string, or null for the two completion events.
                android.os.Message msg = android.os.Message.obtain();
                msg.obj = msgContent;
                msg.what = code;
                handler.sendMessage(msg);
            }
        };
        ServiceController.registerCallback(callback);
    }


}
