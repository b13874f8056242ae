/*
 * Fetches announcement boards from the server and merges them into a shared static list with no
 * duplicate ids. It then decides which boards to present as a notification, an activity or a
 * browser link. init reloads the ids already acted on from stored preferences, requests the boards
 * after a four-second delay and then calls executeBoards. executeBoards can be called again later:
 * the executed flag and the count of stored ids stop a board from being scheduled twice in one
 * process or shown more often than allowed. Each notification or link that is shown appends the
 * board id through saveId, which rewrites the stored list.
 */
package com.dalvorio.discuss.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.BoardBean;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.applocation.CommunityApplication;
import com.dalvorio.discuss.board.BoardActivity;
import com.dalvorio.discuss.tools.Tools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BoardControler {
    /**
     * Preference key under which the ids of shown boards are kept as one comma-separated string,
     * for example "7,7,12,".
     */
    public static final String BOARD_READ_IDS="RoardReads";
    /**
     * Shared across calls and never cleared here, so boards from earlier fetches stay in the list
     * along with their executed flags.
     */
    public static List<BoardBean> boardBeans=new ArrayList<>();
    /**
     * In-memory copy of the stored ids; an id can appear several times, once per showing.
     */
    private static List<String>BoardIDs = new ArrayList<>();

    public static void init(final Context context){
        // A fresh list, so repeated init calls don't stack ids. An empty stored value splits into
        // one empty string, which matches no board id, and the trailing comma written by saveId
        // adds no entry because split drops trailing empty strings.
        BoardIDs=new ArrayList<>();
        BoardIDs.addAll(Arrays.asList(Tools.getInformain(BOARD_READ_IDS,"",context).split(",")));
        // The delay operator moves the emission onto RxJava's computation scheduler, so onNext and
        // executeBoards run off the main thread; executeBoards later switches UI work back with
        // observeOn.
        MRManager.getInstance(context).getBoards().delay(4,TimeUnit.SECONDS).subscribe(new Observer<BaseRequest<List<BoardBean>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(BaseRequest<List<BoardBean>> listBaseRequest) {
                LogTools.H("");
                // A null response or null data skips the merge but still runs executeBoards on the
                // boards already held.
                if (listBaseRequest!=null&&listBaseRequest.getData()!=null){
                    for (BoardBean boardBean:listBaseRequest.getData()){
                        boolean has=false;
                        //过滤已存在的
                        for (BoardBean item:boardBeans){
                            // Boards are matched by id only, so a refetched board with a known id
                            // keeps the old object, including its executed flag and its old
                            // content.
                            if (item.getId()==boardBean.getId()){
                                has=true;
                                break;
                            }
                        }
                        if (!has)boardBeans.add(boardBean);
                    }
                }
                executeBoards(context);
            }

            @Override
            public void onError(Throwable e) {
                // On failure nothing is merged and executeBoards is not called.
                LogTools.H("");
            }

            @Override
            public void onComplete() {

            }
        });


    }

    /**
     * Walks every held board and schedules at most one presentation per board per process. Boards
     * skipped by a condition are not marked executed, so a later call can still show them once the
     * condition holds.
     */
    public static void executeBoards(final Context context){
        if (boardBeans.size()>0){
            for (final BoardBean boardBean:boardBeans){
                if (boardBean.executed)continue;
                //是否首次开始展示
                int firstStart=boardBean.getFirstShow();
                // On a first-install run, a board with firstShow 0 is held back entirely.
                if (DensityUtil.firstTimeInstall&&firstStart==0)continue;

                int showTimes=boardBean.getShowTimes();
                // Remaining showings are showTimes minus the number of times the id is stored.
                // With showTimes 3 and stored "7,7,", board 7 has 1 left and is shown; with
                // showTimes 2 it has 0 left and is skipped.
                for (String id:BoardIDs){
                   if (id.equals(""+boardBean.getId()))showTimes--;
                }
                if (showTimes<=0)continue;
                //判断用户类型
                int userControl=boardBean.getUserType();
                // userType 1 needs account data loaded, and userType 2 needs the forum main
                // fragment visible at the moment of this call; other values add no condition.
                if (userControl==1&& !AccountData.isLoaded())continue;
                if (userControl==2&& !ForumMainFragment.visable)continue;
                // The board is marked before the delayed emission, so a second call during the
                // delay cannot schedule it again.
                boardBean.executed=true;
                //默认延迟1秒，首次安装延迟60秒
                int delay=1;
                // Only firstShow 1 on a first-install run waits 60 seconds; every other case waits
                // 1 second.
                if (DensityUtil.firstTimeInstall&&firstStart==1)delay=60;
                // The emitted string is ignored. The observable only runs the dispatch after the
                // delay and on the main thread, which is where activities are started and
                // notifications posted.
                Observable.just("Robin").delay(delay, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // boardType 0, 1 and 2 each pick one action. Any other value does nothing,
                        // but the board stays marked executed.
                        int boardType=boardBean.getBoardType();
                        if (boardType==0){//通知
                           nofify(context,boardBean);
                        }
                        if (boardType==1){//弹窗
                            DensityUtil.log("弹窗通知##");
                            showBoardDialog(context,boardBean);
                        }
                        if (boardType==2){//跳转网页
                           openUrl(context,boardBean);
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
    }

    /**
     * Starts BoardActivity with the board id as its only extra. This method does not call saveId,
     * unlike the notification and link paths.
     */
    private static void showBoardDialog(Context context, BoardBean boardBean) {
        LogTools.H("showBoardDialog: "+boardBean.getBoardContent());
        Intent intent=new Intent(context, BoardActivity.class);
        intent.putExtra("id",boardBean.getId());
        context.startActivity(intent);
    }

    private static void openUrl(Context context, BoardBean boardBean) {
        LogTools.H("openUrl: "+boardBean.getBoardContent());
        // The board content itself is used as the URL and handed to whatever app handles
        // ACTION_VIEW for it.
        Uri uri=Uri.parse(boardBean.getBoardContent());
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        saveId(boardBean.getId());
    }

    /**
     * Appends the id, then rewrites the whole preference from the list and drops blank entries
     * such as the one left by an empty stored value. For example, the list ["", "7"] plus 12 is
     * written as "7,12,". It uses the application context, so callers need no Context of their
     * own.
     */
    public static void saveId(int id){
        BoardIDs.add(""+id);
        StringBuilder sb = new StringBuilder();
        for(String item:BoardIDs){
            if (StringTools.isNotEmpty(item.trim())) {
                sb.append(item);
                sb.append(",");
            }
        }
        Tools.setInformain(BOARD_READ_IDS,sb.toString(), CommunityApplication.application);
    }



    /**
     * Channel id shared by the channel created below and by every board notification.
     */
    public static final String CHANNEL_ID = "critical";
    private static void createNotificationChannel(Context context) {
        // Notification channels exist only from Android O; older versions rely on the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a duplicate, so calling this
            // once per notification leaves a single channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void nofify(Context context, BoardBean boardBean) {
        LogTools.H("nofify: "+boardBean.getBoardContent());
        // The board content is rendered as HTML into the expanded text, under a fixed title.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("重要通知")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(boardBean.getBoardContent())))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // On Android O and later the channel has to exist before notify, or the notification is
        // not shown.
        createNotificationChannel(context);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The notification id is the current time truncated to int, so each board notification
        // normally gets its own id instead of replacing the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
        saveId(boardBean.getId());
    }
}
