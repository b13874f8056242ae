package com.dalvorio.discuss.applocation;

import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.tools.TencentImgUploadTools;

public class CommunityApplication {
    private static Context context;
    public static  BaseApplication application;

    /**
     * Must run before getInstance() is used, since the context stays null until then. ARouter
     * logging and debug mode are switched on before ARouter.init.
     */
    public static void init(BaseApplication app) {
        application=app;
        context=application.getBaseContext();
        ARouter.openLog();
        ARouter.openDebug();
        ARouter.init(application);
        DiscussConfigData.init(application);
        TencentImgUploadTools.getInstance(application).initImg(application);
    }

    public static Context getInstance(){
        return context;
    }
}
