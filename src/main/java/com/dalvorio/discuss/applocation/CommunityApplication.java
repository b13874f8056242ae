package com.dalvorio.discuss.applocation;

import android.content.Context;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.tools.TencentImgUploadTools;

import java.lang.reflect.Method;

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
        DiscussHelper.cache_folder = application.getCacheDir().getPath(); // where the editors keep a picked picture before its upload
        ARouter.openLog();
        ARouter.openDebug();
        registerRoutes();
        ARouter.init(application);
        DiscussConfigData.init(application);
        TencentImgUploadTools.getInstance(application).initImg(application);
    }

    /**
     * ARouter finds the route tables by scanning the APK's dex files, which a run outside an APK (the tests) has not.
     * The tables that the annotation processor wrote (module shuban) and arouter-api's own (its autowired and
     * interceptor services) are registered before init, through the call the arouter-register plugin puts into
     * LogisticsCenter; init then adds what its scan finds.
     */
    private static void registerRoutes() {
        try {
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String table : new String[]{"Root$$shuban", "Providers$$shuban", "Root$$arouterapi", "Providers$$arouterapi"})
                register.invoke(null, "com.alibaba.android.arouter.routes.ARouter$$" + table);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getInstance(){
        return context;
    }
}
