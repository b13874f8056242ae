/*
 * Builds a fixed list of task rows and headings, fills in each row's points from the signed-in
 * user's completed tasks, and shows it in a RecyclerView. initView must run first, because it
 * creates the list and adapter that getData fills; getData can then run again at any time, since
 * it clears the list before rebuilding it. autoSign runs only for the "autoSign" action and calls
 * getData again after the sign-in is reported, so the new points show. Theme changes reapply the
 * colours and refresh every row.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.UserTask;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tasks: the daily, once-only and ad tasks that AccountData.finishTask reports, each
 * marked when done. Opened with action "autoSign" it also does today's sign-in.
 */
@Route(path = "/discuss/UserTaskMainActivity")
public class UserTaskMainActivity extends SwipeBaseHeaderActivity {

    /**
     * mRecyclerView shows mAdapter, which reads data, the list that getData clears and refills.
     */
    private RecyclerView mRecyclerView;
    private UserTasksAdapter mAdapter;
    private List<UserTask> data;
    /**
     * The header view is stored under this name and its theme is reapplied on day/night changes.
     */
    private HeaderModeStyleThree headerModeStyleTwo;
    private View rootLayout;

    /** A heading row when name is null, else a task row of taskType and taskNum (MRManager's numbering). */
    private void add(String tag, int taskType, int taskNum, String name, String intro) {
        UserTask task = new UserTask();
        task.setTag(tag);
        task.setTaskType(taskType);
        task.setTaskNum(taskNum);
        task.setTaskName(name);
        task.setTaskIntro(intro);
        // the points are those the server gave for the task, once it is done
        UserInfo userInfo = AccountData.getInstance().getmUserInfo();
        // With no signed-in user info, rows keep whatever points a new UserTask has.
        if (userInfo != null) {
            // Every completed entry is checked; if two match the same type and number, the later
            // one's points win.
            for (UserTask done : userInfo.getTaskList()) {
                if (done.getTaskType() == taskType && done.getTaskNum() == taskNum) task.setTaskIntegral(done.getTaskIntegral());
            }
        }
        data.add(task);
    }

    private void getData() {
        // Clearing first lets getData run again after a sign-in without repeating rows.
        data.clear();
        // Heading rows use type 0 and number 0 and no name; add therefore checks them against
        // completed tasks with those values.
        add("每日任务", 0, 0, null, null);
        add(null, 1, 1, "每日签到", "");
        add(null, 1, 2, "分享成功一次", "");
        add(null, 1, 4, "阅读任务", "");
        add(null, 1, 5, "阅读40分钟", "");
        add(null, 1, 6, "阅读60分钟", "");
        add("新手任务", 0, 0, null, null);
        add(null, 2, 1, "完善资料", "");
        add(null, 2, 2, "绑定手机号", "");
        add(null, 2, 3, "关注作者", "达成5位作者");
        add(null, 2, 4, "搜索", "");
        add(null, 2, 5, "收藏任务", "达成5位");
        add("广告任务", 0, 0, null, null);
        add(null, 3, 1, "点击一个广告", "");
        // A single full refresh after all rows are added, because the row set is rebuilt from
        // scratch.
        mAdapter.notifyDataSetChanged();
    }

    /** The daily sign-in (AccountData's task 8); done or already done today, the list is shown again. */
    private void autoSign() {
        // If the task with type 1 and number 1, the daily sign-in row, is already recorded,
        // nothing is sent and the list built in onCreate stays.
        if (AccountData.hasFinishTask(1, 1)) return;
        AccountData.finishTask(8, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                // Rebuilding reads AccountData's user info again, so the rows show whatever points
                // it holds after the sign-in.
                getData();
            }

            @Override
            public void onError(Throwable e) {
                // A failed sign-in is only logged; the list stays as it was built.
                LogTools.H("每日签到执行错误" + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void dayNightChange(NightBlackModeEvent event) {
        super.dayNightChange(event);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        headerModeStyleTwo.initTheme();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the list and adapter before anything can add rows, hooks up the header, and applies
     * the root background.
     */
    protected void initView() {
        data = new ArrayList<>();
        mAdapter = new UserTasksAdapter(data);

        headerModeStyleTwo = (HeaderModeStyleThree) findViewById(R.id.header1);
        headerModeStyleTwo.init("我的任务", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                // Option -1 from the header closes the screen; other options are ignored.
                if(option == -1){
                    finish();
                }
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: the layout must be set before initView looks up views, initView before
        // getData fills the list, and autoSign last so its rebuild replaces a finished list.
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        setContentView(R.layout.attention_list_main);
        initView();
        getData();
        if ("autoSign".equals(getIntent().getStringExtra("action"))) autoSign();
    }
}
