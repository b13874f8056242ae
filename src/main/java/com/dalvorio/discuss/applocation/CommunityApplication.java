package com.dalvorio.discuss.applocation;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.tools.TencentImgUploadTools;

import java.util.HashMap;
import java.util.Map;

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
        registerRoutes();
        DiscussConfigData.init(application);
        TencentImgUploadTools.getInstance(application).initImg(application);
    }

    /**
     * ARouter finds the route tables by scanning the APK's dex files, which a run outside an APK (the tests) has not:
     * the groups of the tables that the annotation processor wrote (module shuban) and that arouter-api brings (its
     * autowired service) are then added here, as the arouter-register plugin would. Groups already found are left as they are.
     */
    private static void registerRoutes() {
        try {
            Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
            for (String module : new String[]{"shuban", "arouterapi"})
                ((IRouteRoot) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Root$$" + module).newInstance()).loadInto(groups);
            for (Class<? extends IRouteGroup> group : groups.values())
                ARouter.getInstance().addRouteGroup(group.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getInstance(){
        return context;
    }
}
