/*
 * Keeps the Application in a static field and runs one-time start-up: it reads screen and device
 * data, creates the MRManager instance, turns on ARouter logging and debug mode, sets up account
 * data and sets the LySdk strategy. It then reports a cold-boot event through ZKAD. A static flag
 * guards that report, so repeated calls send it at most once per process.
 */
package com.dalvorio.baseapplication.applocation;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.ad.ZKAD;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.DeviceConfig;
import com.dalvorio.wwtools.tools.LogTools;
import com.brirator.wrapper.sdk.LySdk;
import com.brirator.wrapper.strategy.DefaultStrategy;

public class BaseMainApplication {
    public static Application application;
    /**
     * Becomes true after the first report, because ZKAD.post always returns true; every later call
     * to zkColdBootRecord returns early.
     */
    static boolean zkBookRecorted;

    /**
     * 初始化
     */
    public static void init(Application application) {
        BaseMainApplication.application = application;
        DeviceConfig.initScreenSize(application);
        DeviceConfig.initDeviceData(application);

        MRManager.getInstance(application);

        //初始化路由
        ARouter.openLog();     // 打印日志
        ARouter.openDebug();   // 开启调试模式

        AccountData.init(application);


        LySdk.setSdkStrategy(new DefaultStrategy(application));
        zkColdBootRecord();
    }

    public static void zkColdBootRecord() {
        if (zkBookRecorted) {
            return;
        }
        String zkname = "kp_coldboot_into";
        LogTools.H("掌酷上报：冷启动");
        // Sent with an empty second argument and the current epoch time in milliseconds, the same
        // format as ZKAD.post(String).
        zkBookRecorted = ZKAD.post(zkname,"",System.currentTimeMillis() + "");
    }

}
