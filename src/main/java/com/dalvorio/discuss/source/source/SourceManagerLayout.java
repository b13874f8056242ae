/*
 * Hosts the manager for stored book sources: it loads them into a list, imports new ones from a
 * URL or a local file, changes their group, order and selection, checks them against a book name
 * and exports them as JSON. The field data is the in-memory copy behind the adapter, and each
 * source's enable flag marks it as selected. Most actions change flags, group or weight on data,
 * write them through SourceController and then reload with initSource. Check runs report through
 * TestEngine callbacks, which post messages to handler so the list refreshes on the main thread.
 * The fields onTesting and onSingleTesting block menus while a check is running.
 */
package com.dalvorio.discuss.source.source;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.source.activity.ActivityDiscovery;
import com.dalvorio.discuss.source.event.MessageEvent;
import com.dalvorio.discuss.source.help.DocumentHelper;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.Tools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.manager.engine.TestEngine;
import com.dalvorio.source.utils.FileUtils;
import com.dalvorio.source.utils.JsonUtils;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.tools.ToastTools;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Expects to be inflated from XML, since every child lookup and listener setup happens in
 * onFinishInflate and not in the constructors.
 */
public class SourceManagerLayout extends LinearLayout {

    public SourceManagerLayout(Context context) {
        super(context);
    }

    public SourceManagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SourceManagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SourceManagerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The three popup menus are rebuilt each time they open; the fields keep only the most
     * recently shown one.
     */
    PopupMenu popWindow, groupMenu, mainPopWindow;
    /**
     * Shared by showSourceGroup and showGroupSelect; each clears and refills it before building
     * its menu, so a menu's click handler reads whatever was filled in last.
     */
    List<String> groupMenuList = new ArrayList<>();

    private ProgressDialog progressDialog;
    private TextView addSource, addSource2, about, about2, stop, test, groupName;
    private View more;

    /**
     * The adapter gets this same list instance, so the code clears and refills it in place and
     * never replaces it with a new one.
     */
    private List<BookSource> data = new ArrayList<>();
    SourceAdapter sourceAdapter;
    RecyclerView recyclerView;
    /**
     * Set in the adapter's onPop before showItemPop opens; the item menu handlers and the delete
     * confirmation read it when they run, not when the menu was built.
     */
    private int currentPosition;
    /**
     * Holds the engine from the latest onStart callback, so the stop button can only end the run
     * that started last.
     */
    TestEngine testEngine;

    private static final String[] mainMenus = new String[]{"全部选择", "全部取消", "反向选择", "校验已选书源",
            "选择校验成功项", "选择校验失败项", "选择未校验项",
            "选择无法连接项", "选择搜索失败项", "选择详情失败项",
            "选择章节失败项", "选择内容失败项", "选择已经校验项",
            "选择有(发现)项",
            "批处理选中项"};
    private static final String[] mainSubMenus = new String[]{"重新分组", "排最前面", "删除", "导出"};
    private static final int[] mainMenuGroup = new int[]{2, 1, 2, 2};

    private static final String[] itemMenus = new String[]{"置顶", "校验", "编辑", "登录", "导出", "删除",};

    /**
     * Message 1 is a throttled refresh and message 2 is a forced one. Example: with onRefresh at
     * T, a message 1 at T+500 ms is dropped and one at T+1200 ms refreshes and moves onRefresh to
     * T+1200.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The first message 1 always refreshes, because onRefresh starts at 0 and the current
            // time is far above 1000.
            if (msg.what == 1) {
                long t = System.currentTimeMillis();
                if (t - onRefresh > 1000) {
                    onRefresh = System.currentTimeMillis();
                    sourceAdapter.notifyDataSetChanged();
                }
            }
            // Sent when a run finishes, so the final state is drawn even if the last throttled
            // message was dropped.
            if (msg.what == 2) {
                onRefresh = System.currentTimeMillis();
                sourceAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Time in milliseconds of the last list refresh done by handler.
     */
    long onRefresh = 0;
    /**
     * True during a run over the selected sources; set in testSelectSource2 and cleared by its
     * onError or onFinish callback or by the stop button.
     */
    boolean onTesting = false;
    /**
     * Counts running single-source checks: each onStart adds one, and each onError or onFinish
     * takes one away.
     */
    int onSingleTesting = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Registered here and also in onAttachedToWindow behind an isRegistered check, because
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);

        addSource = findViewById(R.id.net);
        addSource2 = findViewById(R.id.local);
        about = findViewById(R.id.about);
        about2 = findViewById(R.id.about2);
        stop = findViewById(R.id.stop);
        // The dark dialog style is chosen once here, so a night-mode switch later does not restyle
        // the dialog.
        if (DensityUtil.night)
            progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialogDark);
        else
            progressDialog = new ProgressDialog(getContext());
        // Not cancelable, so the user cannot dismiss it; the import callbacks close it on
        // completion or in showImportError.
        progressDialog.setCancelable(false);
        setStopInvisible();
        stop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the engine of the latest run and clears onTesting; onSingleTesting is left
                // unchanged.
                if (testEngine != null) testEngine.onDestory();
                onTesting = false;
                sourceAdapter.notifyDataSetChanged();
                setStopInvisible();
                DensityUtil.showToastText(getContext(), "已停止！");
            }
        });
        test = findViewById(R.id.test);
        test.setVisibility(GONE);
        test.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doTest();
            }
        });
        more = findViewById(R.id.more);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bulk menu is blocked while any check is running, bulk or single, because its
                // actions rewrite flags on the same list the engine is updating.
                if (onTesting || onSingleTesting != 0) {
                    DensityUtil.showToastText(getContext(), "正在校验，请稍后再操作...");
                    return;
                }
                showMainPop(v);
            }
        });


        groupName = findViewById(R.id.groupName);
        findViewById(R.id.group).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceGroup(v);
            }
        });

        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reports a position in data; both callbacks index data with it directly.
        sourceAdapter = new SourceAdapter(getContext(), data, new SourceAdapter.OnClickListener() {
            @Override
            public void onOpenDiscovery(int position) {
                // Passes the source URL rather than the object; the discovery activity gets only
                // this key.
                Intent i = new Intent(getContext(), ActivityDiscovery.class);
                i.putExtra("bookSource", data.get(position).getBookSourceUrl());
                getContext().startActivity(i);
            }

            @Override
            public void onPop(int position, View v) {
                // Only the bulk run blocks here; whether a single source is busy is checked per
                // item once a menu entry is chosen.
                if (onTesting) {
                    DensityUtil.showToastText(getContext(), "正在校验，请稍后再操作...");
                    return;
                }
                currentPosition = position;
                showItemPop(position, v);
            }
        });
        recyclerView.setAdapter(sourceAdapter);

        // Must come after the adapter is created, because initSource calls notifyDataSetChanged on
        // it.
        initSource();

        addSource.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addNetSource();
            }
        });

        addSource2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBookSourceFile();
            }
        });

        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout();
            }
        });
        about2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout();
            }
        });

        // The background color is read once, when the view is inflated.
        setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    private void doTest() {
    }

    /**
     * Reads the whole file as text and hands it to importBookSource, the same entry that
     * importUrl's engine call uses for addresses.
     */
    public void importBookSourceLocal(String url) {
        if (TextUtils.isEmpty(url)) {
            DensityUtil.showToastText(getContext(), "文件错误");
            return;
        }
        DocumentFile docFile = null;
        try {
            // If the File cannot be wrapped, the method shows an error toast and stops before
            // reading anything.
            docFile = DocumentFile.fromFile(new File(url));
        } catch (Exception e) {
            DensityUtil.showToastText(getContext(), "文件无法打开");
            return;
        }
        // An empty or unreadable file gives empty text, which takes the failure branch and never
        // shows the progress dialog.
        String text = DocumentHelper.readString(docFile);
        if (!TextUtils.isEmpty(text)) {
            progressDialog.setMessage("正在导入本地源...");
            progressDialog.show();
            importBookSource(text);
        } else {
            DensityUtil.showToastText(getContext(), "导入失败!");
        }

    }

    /**
     * Unlike importUrl, this sets no schedulers, so the callbacks run on whatever thread the
     * engine's Observable uses.
     */
    public void importBookSource(String url) {
        MoonEngine.getInstance().addSource(url).subscribe(new Observer<List<BookSource>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<BookSource> bookSources) {
                addSourcesToDatabase(bookSources);
            }

            @Override
            public void onError(Throwable e) {
                showImportError(e.getMessage());
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Changes the given object in place and returns it, so callers can use it inside data.add.
     */
    public BookSource modifySourceGroup(BookSource bookSource) {
        if (bookSource.getBookSourceGroup() != null)
            bookSource.setBookSourceGroup(bookSource.getBookSourceGroup().replace("正版", "平台").replace("盗版", "未知"));
        // below Android 6, strip surrogate-pair characters from the name
        if (Build.VERSION.SDK_INT < 23)
            bookSource.setBookSourceName(bookSource.getBookSourceName().replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", ""));

        return bookSource;
    }

    public boolean isAcceptableSource(BookSource bookSource) {
        return true;
    }

    /**
     * Appends the sources to data, renumbers and saves everything, reloads from storage and then
     * shows the names in a summary dialog.
     */
    public void addSourcesToDatabase(List<BookSource> bookSources) {
        if (bookSources == null || bookSources.size() <= 0) {
            DensityUtil.showToastText(getContext(), "没有可用的源");
            return;
        }

        // n counts sources that were added and n2 counts rejected ones; the rejected count appears
        // in the summary only when it is above zero.
        int n = 0, n2 = 0;
        StringBuilder sb = new StringBuilder();
        for (BookSource bs : bookSources) {
            if (isAcceptableSource(bs)) {
                n++;
                data.add(modifySourceGroup(bs));
                sb.append(bs.getBookSourceName() + "<br>");
            } else {
                n2++;
            }
        }
        // sortData writes each item's list index as its weight and saves the whole list, so the
        // new sources are stored after the existing ones.
        sortData();
        // Reloading applies the current group filter, so new sources outside the selected group
        // are saved but not shown.
        initSource();

        DensityUtil.alertDialog(getContext()).setMessage(Html.fromHtml("已导入: " + n + (n2 > 0 ? "  (自动屏蔽: " + n2 + ")" : "") + "<small><br><br>" + sb.toString() + "</small>")).setPositiveButton(android.R.string.ok, null).show();
        // Opens the group menu after a successful import so the user can pick a group at once.
        if (n > 0) findViewById(R.id.group).performClick();
        // Clears TS's cached sources so later reads see the imported ones.
        TS.resetSourcesCache();
    }

    /**
     * Stable partition: selected sources move to the top and keep their relative order, as do
     * unselected ones. Example: [A, b, C, d] with A and C selected becomes [A, C, b, d], with
     * weights 0 to 3 saved.
     */
    public void moveSelectedToUp() {
        List<BookSource> list0 = new ArrayList<>();
        List<BookSource> list1 = new ArrayList<>();
        for (BookSource bs : data) {
            if (bs.getEnable())
                list0.add(bs);
            else
                list1.add(bs);
        }
        // data must be refilled in place because the adapter keeps a reference to this same list.
        data.clear();
        data.addAll(list0);
        data.addAll(list1);
        sortData();
        sourceAdapter.notifyDataSetChanged();
    }

    /**
     * On Android 6 and above without storage write permission it only explains and returns; it
     * does not ask for the permission itself.
     */
    public void selectBookSourceFile() {
        if (Build.VERSION.SDK_INT >= 23
                && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            DensityUtil.alertDialog(getContext()).setTitle("提示").setMessage("导入本地书源需要应用获取本地空间存储权限, 请先到系统权限管理里给应用打开这个权限.").setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        // Called before picking, as addNetSource also does, so TS loads its block-site list before
        // the import.
        TS.getBlockSiteList();

        // Requires the context to be an Activity; the cast throws for any other kind of context.
        FilePicker filePicker = new FilePicker((Activity) getContext(), 1);
        filePicker.setBackgroundColor(-657931);
        filePicker.setTopBackgroundColor(-657931);
        filePicker.setTopHeight(36);
        filePicker.setAllowExtensions(getResources().getStringArray(R.array.text_suffix));
        // The picked path goes straight to importBookSourceLocal, which reports an empty path or
        // unreadable file itself.
        filePicker.setOnFilePickListener(new FilePicker.OnFilePickListener() {
            @Override
            public void onFilePicked(String currentPath) {
                importBookSourceLocal(currentPath);
            }
        });
        filePicker.show();
        // The submit button is hidden after show, so a pick happens by tapping a file; the export
        // picker shows it instead.
        filePicker.getSubmitButton().setVisibility(View.GONE);
    }

    public void addNetSource() {
        TS.getBlockSiteList();
        addNetSource(null);
    }

    /**
     * Builds the URL dialog; when defaultUrl is null it may offer a button that reopens this
     * dialog with the clipboard link filled in.
     */
    private void addNetSource(String defaultUrl) {
        EditText editText = new EditText(getContext());
        editText.setText("");
        FrameLayout containText = new FrameLayout(getContext());
        int p = DensityUtil.d(28.0F);
        containText.setPadding(p, p, p, p);
        containText.addView(editText);
        if (DensityUtil.night) DensityUtil.forceTextViewNightColor(containText);

        // A default is used only if, once trimmed, it starts with "http" in any letter case; any
        // other value leaves the field empty.
        if (defaultUrl != null && defaultUrl.trim().toLowerCase().startsWith("http")) {
            editText.setText(defaultUrl.trim());
        }

        AlertDialog.Builder dialog = DensityUtil.alertDialog(getContext());
        dialog.setTitle("请输入网络地址");
        dialog.setView(containText);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when OK is pressed, so edits made in the dialog are used; importUrl ignores
                // an empty result.
                String clickUrl = editText.getText().toString().trim();
                importUrl(clickUrl);
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, null);

        // The clipboard button is offered only on the first dialog; the reopened dialog gets a
        // non-null default and skips this block, so it cannot loop.
        if (defaultUrl == null) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence cc = clipboardManager.getText();
            if (!DensityUtil.isNull(cc)) {
                String curl = cc.toString().trim();
                if (curl.toLowerCase().startsWith("http")) {
                    dialog.setNeutralButton("复制粘贴板链接", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Captured as a final local, so the dialog reopens with the clipboard
                            // text as it was when this dialog was built.
                            addNetSource(curl);
                        }
                    });
                }
            }
        }

        dialog.show();

    }

    /**
     * Loads sources from a URL in the background: the engine call is subscribed on an I/O thread
     * and its callbacks come back on the main thread, where the list and dialogs can be touched.
     */
    public void importUrl(String clickUrl) {
        if (StringTools.isNotEmpty(clickUrl)) {
            DensityUtil.log("import source url: " + clickUrl);
            progressDialog.setMessage("正在导入网络源...");
            progressDialog.show();
            // The progress dialog is closed only in onComplete or in showImportError, so a stream
            // that emits without completing leaves it open.
            MoonEngine.getInstance().addSource(clickUrl).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BookSource>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogTools.H("开始导入源....");
                }

                @Override
                public void onNext(List<BookSource> bookSources) {
                    addSourcesToDatabase(bookSources);
                }

                @Override
                public void onError(Throwable e) {
                    showImportError(e.getMessage());
                }

                @Override
                public void onComplete() {
                    progressDialog.dismiss();
                }
            });
        }

    }

    /**
     * Checks progressDialog for null before dismissing it; the error text is logged and then shown
     * in grey small print inside an HTML message.
     */
    private void showImportError(String err) {
        if (progressDialog != null)
            progressDialog.dismiss();
        LogTools.H("导入源错误:" + err);

        // Only an exact "timeout" message is replaced with the fixed text; other messages are
        // shown as they are.
        if ("timeout".equals(err)) err = "连接超时";
        DensityUtil.alertDialog(getContext()).setMessage(Html.fromHtml("导入失败<br><br><small><font color=\"#888888\">" + err + "</font></small>"))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Enables exactly the sources whose test state is -1 and disables the rest, then saves and
     * reloads.
     */
    private void selectFaild() {
        for (BookSource bs : data) {
            if (bs.getTestState() == -1)
                bs.setEnable(true);
            else
                bs.setEnable(false);
        }
        SourceController.getInstance().insertOrReplace(data);
        initSource();
    }

    /**
     * Enables exactly the sources whose test state is 2 and disables the rest, then saves and
     * reloads.
     */
    private void selectSucces() {
        for (BookSource bs : data) {
            if (bs.getTestState() == 2)
                bs.setEnable(true);
            else
                bs.setEnable(false);
        }
        SourceController.getInstance().insertOrReplace(data);
        initSource();
    }

    /**
     * Enables exactly the sources whose test state is 0, meaning not yet checked, and disables the
     * rest.
     */
    public void selectNotCheck() {
        for (BookSource bs : data) {
            if (bs.getTestState() != 0)
                bs.setEnable(false);
            else
                bs.setEnable(true);
        }
        SourceController.getInstance().insertOrReplace(data);
        initSource();
    }

    /**
     * Selects sources whose test message contains str, using indexOf greater than zero; a null
     * message deselects the source.
     */
    private void selectMsg(String str) {
        if (data != null) {
            for (BookSource bs : data) {
                if (bs.getTestMsg() != null) {
                    if (bs.getTestMsg().indexOf(str) > 0) bs.setEnable(true);
                    else bs.setEnable(false);
                } else
                    bs.setEnable(false);
            }
            SourceController.getInstance().insertOrReplace(data);
            initSource();
        }
    }

    /**
     * Selects sources whose find URL rule has at least 3 characters. Example: "ab" or null
     * deselects, "abc" selects.
     */
    private void selectFindAll() {
        if (data != null) {
            for (BookSource bs : data) {
                if (bs.getRuleFindUrl() != null) {
                    if (bs.getRuleFindUrl().length() >= 3) bs.setEnable(true);
                    else bs.setEnable(false);
                } else
                    bs.setEnable(false);
            }
            SourceController.getInstance().insertOrReplace(data);
            initSource();
        }
    }

    /**
     * Selects sources with a test message of at least 3 characters, and deselects those with a
     * shorter or null message.
     */
    private void selectMsgAll() {
        if (data != null) {
            for (BookSource bs : data) {
                if (bs.getTestMsg() != null) {
                    if (bs.getTestMsg().length() >= 3) bs.setEnable(true);
                    else bs.setEnable(false);
                } else
                    bs.setEnable(false);
            }
            SourceController.getInstance().insertOrReplace(data);
            initSource();
        }
    }

    /**
     * Flips every source's flag. Unlike the filters above, this does not reload, so the on-screen
     * order and group stay as they are.
     */
    public void selectAnti() {
        for (BookSource bs : data) {
            if (bs.getEnable())
                bs.setEnable(false);
            else
                bs.setEnable(true);
        }
        // The adapter is notified before saving; only the enable flags change, so the rows need no
        // reload.
        sourceAdapter.notifyDataSetChanged();
        SourceController.getInstance().insertOrReplace(data);
    }

    /**
     * Sets every flag in the current list to true; sources hidden by the group filter are not
     * loaded into data and stay unchanged.
     */
    public void selectAll() {
        for (BookSource bs : data) {
            bs.setEnable(true);
        }
        sourceAdapter.notifyDataSetChanged();
        SourceController.getInstance().insertOrReplace(data);
    }

    public void deselectAll() {
        for (BookSource bs : data) {
            bs.setEnable(false);
        }
        sourceAdapter.notifyDataSetChanged();
        SourceController.getInstance().insertOrReplace(data);
    }

    /**
     * Collects the selected sources first and asks for confirmation only when at least one exists;
     * otherwise it shows a toast.
     */
    public void removeSelect() {
        List<BookSource> list = new ArrayList<>();
        for (BookSource bs : data)
            if (bs.getEnable())
                list.add(bs);

        // The list is built before the dialog opens, so later changes to the selection do not
        // alter what gets deleted.
        if (list.size() > 0) {
            DensityUtil.alertDialog(getContext()).setMessage("确定要删除选中源？").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleted from storage only; initSource then reloads data, which removes the
                    // rows from the screen.
                    SourceController.getInstance().deleteSource(list);
                    initSource();
                    dialog.dismiss();
                    TS.resetSourcesCache();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } else
            DensityUtil.showToastText(getContext(), "没有选中源");
    }

    /**
     * Counts enabled sources in the currently loaded list only, not across all groups.
     */
    public int getSelectedCount() {
        int n = 0;
        for (BookSource bs : data) {
            if (bs.getEnable()) n++;
        }
        return n;
    }

    /**
     * Builds the bulk menu: top-level items use their index as id, and the last entry becomes a
     * submenu whose items use ids 100 and up.
     */
    private void showMainPop(View v) {
        mainPopWindow = DensityUtil.popupMenu(getContext(), v);
        Menu menu = mainPopWindow.getMenu();

        for (int i = 0; i < mainMenus.length; i++) {
            // Only the last entry (index 14) becomes a submenu; its title shows the selection
            // count taken when the menu is built.
            if (i >= mainMenus.length - 1) {
                SubMenu subMenu = menu.addSubMenu(Menu.NONE, i, 0, mainMenus[i] + "(" + getSelectedCount() + ")");
                subMenu.clearHeader();
                for (int j = 0; j < mainSubMenus.length; j++) {
                    // Item ids 100 to 103 keep the submenu items apart from the top-level ids 0 to
                    // 14.
                    subMenu.add(Menu.NONE, j + 100, Menu.NONE, mainSubMenus[j]);
                }
            } else
                menu.add(Menu.NONE, i, Menu.NONE, mainMenus[i]);
        }

        mainPopWindow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids 0 to 13 are the top-level actions; any other id falls through to the submenu
                // branch.
                int itemId = item.getItemId();
                if (itemId == 0) {//全部选择
                    selectAll();
                } else if (itemId == 1) {//全部取消
                    deselectAll();
                } else if (itemId == 2) {//反向选择
                    selectAnti();
                } else if (itemId == 3) {//校验已选
                    testSelectSource();
                } else if (itemId == 4) {//选择校验成功项
                    selectSucces();
                } else if (itemId == 5) {//选择校验失败项
                    selectFaild();
                } else if (itemId == 6) {//选择未校验项
                    selectNotCheck();
                } else if (itemId == 7) {//无法连接项
                    selectMsg("无法连接");
                } else if (itemId == 8) {//搜索失败
                    selectMsg("搜索");
                } else if (itemId == 9) {//详情失败
                    selectMsg("详情");
                } else if (itemId == 10) {//章节失败
                    selectMsg("章节");
                } else if (itemId == 11) {//内容失败
                    selectMsg("内容");
                } else if (itemId == 12) {//选择已经校验项
                    selectMsgAll();
                } else if (itemId == 13) {//选择有(发现)项
                    selectFindAll();
                } else if (getSelectedCount() > 0) {
                    if (itemId == 100) {//重新分组
                        newGroup();
                    } else if (itemId == 101) {//排最前面
                        moveSelectedToUp();
                    } else if (itemId == 102) {//删除
                        removeSelect();
                    } else if (itemId == 103) {//导出
                        export(-1);
                    }
                }
                return true;
            }
        });
        mainPopWindow.show();
    }

    /**
     * Lists the distinct, non-empty groups from all stored sources, with the all-sources entry in
     * front. HashSet gives no fixed order, so the group order can change between openings.
     */
    private void showSourceGroup(View v) {
        List<BookSource> bookSources = SourceController.getInstance().getAll();
        Set<String> set = new HashSet<>();

        for (BookSource bs : bookSources) {
            if (StringTools.isNotEmpty(bs.getBookSourceGroup()))
                set.add(bs.getBookSourceGroup());
        }
        // Index 0 is the all-sources entry that initSource checks for, so picking it turns off
        // group filtering.
        groupMenuList.clear();
        groupMenuList.add("全部");
        groupMenuList.addAll(set);

        groupMenu = DensityUtil.popupMenu(getContext(), v);
        Menu menu = groupMenu.getMenu();
        for (int i = 0; i < groupMenuList.size(); i++) {
            // Ids start at 1, so the click handler subtracts 1 to index groupMenuList. Example:
            // the third item has id 3 and maps to groupMenuList[2].
            menu.add(0, (i + 1), i, groupMenuList.get(i));
        }

        groupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // The choice is saved under "source_group_select" before initSource, which reads
                // that setting to pick its query.
                String group = groupMenuList.get(itemId - 1);
                Tools.setInformain("source_group_select", group, getContext());
                initSource();
                return true;
            }
        });
        groupMenu.show();
    }

    /**
     * Set by newGroup and written by showGroupSelect's menu, so that method only works after
     * newGroup has inflated its dialog.
     */
    EditText editText;
    TextView select;

    /**
     * Renames the group of every selected source to the typed name; the select button fills the
     * field from existing group names.
     */
    private void newGroup() {
        View v = View.inflate(getContext(), R.layout.selector_source_newgroup, null);
        editText = v.findViewById(R.id.editor);
        select = v.findViewById(R.id.select);
        if (DensityUtil.night) DensityUtil.forceTextViewNightColor(v);

        select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupSelect(v);
            }
        });

        DensityUtil.alertDialog(getContext()).setTitle("请输入分组名称").setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        // An empty or blank name closes the dialog without changing anything.
                        if (DensityUtil.isNull(name)) return;
                        List<BookSource> list = new ArrayList<>();
                        for (BookSource bs : data) {
                            if (bs.getEnable()) {
                                bs.setBookSourceGroup(name);
                                list.add(bs);
                            }
                        }
                        SourceController.getInstance().insertOrReplace(list);
                        initSource();
                        ToastTools.showToastCenter(getContext(), "已重新分组!");
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Like showSourceGroup but without the all-sources entry, so index 0 is a real group name; it
     * rebuilds the shared groupMenuList.
     */
    private void showGroupSelect(View v) {
        List<BookSource> bookSources = SourceController.getInstance().getAll();
        Set<String> set = new HashSet<>();

        for (BookSource bs : bookSources) {
            if (StringTools.isNotEmpty(bs.getBookSourceGroup()))
                set.add(bs.getBookSourceGroup());
        }
        // Refilling the shared list here also changes what a still-open group filter menu would
        // read.
        groupMenuList.clear();
        groupMenuList.addAll(set);

        groupMenu = DensityUtil.popupMenu(getContext(), v);
        Menu menu = groupMenu.getMenu();
        for (int i = 0; i < groupMenuList.size(); i++) {
            menu.add(0, (i + 1), i, groupMenuList.get(i));
        }

        groupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Ids are index + 1 here as well; the chosen name only fills the field, and
                // nothing is saved until OK.
                String group = groupMenuList.get(itemId - 1);
                editText.setText(group);
                return true;
            }
        });
        groupMenu.show();
    }

    /**
     * Builds the per-source menu with ids 1 to 6 in itemMenus order.
     */
    private void showItemPop(int position, View v) {
        popWindow = DensityUtil.popupMenu(getContext(), v);
        Menu menu = popWindow.getMenu();
        for (int i = 0; i < itemMenus.length; i++) {
            // Ids start at 1, so itemId 1 is the first entry of itemMenus.
            menu.add(0, (i + 1), i, itemMenus[i]);
        }

        popWindow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Uses currentPosition, set in onPop, rather than the position argument; the
                // export branch uses position.
                BookSource bookSource = data.get(currentPosition);
                // A source whose subscription d is still active is being checked, so every entry
                // is refused for it.
                if (bookSource.d != null && !bookSource.d.isDisposed()) {
                    DensityUtil.showToastText(getContext(), "正在校验，无法操作...");
                    return true;
                }
                if (itemId == 1) {//置顶
                    // Moves the source to index 0 and renumbers all weights, so the new order is
                    // saved.
                    BookSource bs = data.remove(currentPosition);
                    data.add(0, bs);
                    sortData();
                    sourceAdapter.notifyDataSetChanged();
                } else if (itemId == 2) {//校验
                    testSource(data.get(currentPosition));
                } else if (itemId == 3) {//编辑
                    Intent i = new Intent(getContext(), ActivitySourceEditor.class);
                    i.putExtra("bookSource", bookSource.getBookSourceUrl());
                    getContext().startActivity(i);
                } else if (itemId == 4) {//登录
                    // Falls back to the source URL when no login URL is set.
                    String loginUrl = bookSource.getLoginUrl();
                    if (StringTools.isEmpty(loginUrl))
                        loginUrl = bookSource.getBookSourceUrl();
                    DiscussHelper.openWebUrl(getContext(), loginUrl, ("登录" + bookSource.getBookSourceName()));
                } else if (itemId == 5) {//导出
                    export(position);
                } else if (itemId == 6) {//删除
                    // Deletion needs confirmation; the source is taken out of data at the current
                    // currentPosition when OK is pressed.
                    DensityUtil.alertDialog(getContext()).setMessage("确定要删除这个源？").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removed from both data and storage, so unlike bulk delete no reload
                            // is needed.
                            BookSource bs = data.remove(currentPosition);
                            SourceController.getInstance().deleteSource(bs);
                            sourceAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            TS.resetSourcesCache();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
                return true;
            }
        });
        popWindow.show();
    }

    /**
     * Checks one source: it refuses while a bulk run is on or while this source's subscription is
     * active, then asks for the book name to search with.
     */
    private void testSource(BookSource bookSource) {
        if (onTesting) {
            DensityUtil.showToastText(getContext(), "正在校验...");
            return;
        }
        // A busy source is detected through its subscription d, which is not null and not yet
        // disposed.
        if (bookSource.d != null && !bookSource.d.isDisposed()) {
            DensityUtil.showToastText(getContext(), "该源正在校验...");
            return;
        }

        EditText editText = new EditText(getContext());
        FrameLayout containText = new FrameLayout(getContext());
        int p = DensityUtil.d(28.0F);
        containText.setPadding(p, p, p, p);
        containText.addView(editText);
        // The last book name entered is pre-filled from DensityUtil.verifyKey and saved back on OK.
        editText.setText(DensityUtil.verifyKey);
        if (DensityUtil.night) DensityUtil.forceTextViewNightColor(containText);

        DensityUtil.alertDialog(getContext()).setTitle("请输入书名").setView(containText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String s = editText.getText().toString().trim();
                        if (DensityUtil.isNull(s)) return;
                        DensityUtil.verifyKey = s;
                        testSource2(bookSource, s);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Runs the engine on a list holding just this source; the callbacks update the single-check
     * counter and the stop button and refresh through handler.
     */
    private void testSource2(BookSource bookSource, String key) {
        List<BookSource> list = new ArrayList<>();
        list.add(bookSource);

        MoonEngine.getInstance().testSource(key, list, new TestEngine.TestEngineListener() {
            @Override
            public void onStart(TestEngine t) {
                // Counted in onStart, so several single checks can overlap; the more button stays
                // blocked until all of them finish.
                onSingleTesting++;
                setStopVisible();
                testEngine = t;
            }

            @Override
            public void onNext(BookSource source) {
                // Progress callbacks send message 1 so frequent updates are limited to one list
                // refresh per second.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError(String err) {
                onSingleTesting--;
                setStopInvisible();
                DensityUtil.showToastText(getContext(), "校验出错：" + err);
            }

            @Override
            public void onFinish() {
                onSingleTesting--;
                setStopInvisible();
                handler.sendEmptyMessage(2);
                DensityUtil.showToastText(getContext(), "校验结束");
            }

            @Override
            public void onItemStart(BookSource source) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onItemFinish(int count, int all) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Exports the selected sources when position is -1, or the one source at position otherwise,
     * as a JSON file in the chosen folder.
     */
    private void export(int position) {
        View v = View.inflate(getContext(), R.layout.selector_source_export, null);
        EditText editText = v.findViewById(R.id.editor);
        TextView select = v.findViewById(R.id.select);
        TextView tag = v.findViewById(R.id.tag);
        if (DensityUtil.night) DensityUtil.forceTextViewNightColor(v);
        // Starts from the saved "select_path" folder or the Download default; picking a folder in
        // this dialog does not save it back.
        filePath = Tools.getInformain("select_path", "/sdcard/Download", getContext());
        tag.setText("位置: " + filePath);

        // The default name is "ss_" plus month, day, hour, minute and second joined with
        // underscores; Locale.US keeps the digits in ASCII.
        SimpleDateFormat df = new SimpleDateFormat("", Locale.US);
        df.applyPattern("MM_dd_HH_mm_ss");
        String defName = "ss_" + df.format(System.currentTimeMillis());
        // For a single source, the source name replaces the time-based default; the same bounds
        // check guards the export.
        if (position > -1 && position < data.size())
            defName = "ss_" + data.get(position).getBookSourceName();
        editText.setText(defName);

        select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FilePicker filePicker = new FilePicker((Activity) getContext(), 0);
                filePicker.setBackgroundColor(-657931);
                filePicker.setTopBackgroundColor(-657931);
                filePicker.setTopHeight(36);
                filePicker.setOnFilePickListener(new FilePicker.OnFilePickListener() {
                    @Override
                    public void onFilePicked(String currentPath) {
                        // Stored in the filePath field, which the OK handler reads when it runs.
                        filePath = currentPath;
                        tag.setText("位置: " + filePath);
                    }
                });
                filePicker.show();
                filePicker.getSubmitButton().setVisibility(View.VISIBLE);
            }
        });

        DensityUtil.alertDialog(getContext()).setTitle("导出书源").setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        if (DensityUtil.isNull(name) || DensityUtil.isNull(filePath)) return;

                        // Adds a slash only when the folder lacks one. Example: "/sdcard/Download"
                        // and "x" give "/sdcard/Download/x.json".
                        String filename = filePath + (filePath.endsWith("/") ? "" : "/") + name + ".json";

                        List<BookSource> list = new ArrayList<>();
                        // Each exported source has setDalvorio(true) called on the in-memory
                        // object; nothing here writes that change to storage.
                        if (position == -1) {
                            for (BookSource bs : data) {
                                if (bs.getEnable()) {
                                    bs.setDalvorio(true);
                                    list.add(bs);
                                }
                            }
                        } else if (position > -1 && position < data.size()) {
                            data.get(position).setDalvorio(true);
                            list.add(data.get(position));
                        }
                        // If nothing was collected, the dialog closes without writing a file.
                        if (DensityUtil.isNull(list)) return;

                        // Writes all the collected sources as one JSON array; an existing file
                        // with the same name is handed to FileUtils.writeText.
                        FileUtils.writeText(filename, JsonUtils.objectToJson(list));
                        DensityUtil.alertDialog(getContext()).setTitle("已保存到").setMessage(filename)
                                .setPositiveButton(android.R.string.ok, null)
                                .setNeutralButton("发送文件", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DensityUtil.sendFile(getContext(), filename);
                                    }
                                }).setCancelable(false).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The export folder, shared by export's picker callback and its OK handler.
     */
    String filePath;

    /**
     * Fetches the help text on a background thread, because getUrlText does network I/O, then
     * shows it on the main thread.
     */
    public void showAbout() {
        new Thread() {
            public void run() {
                String s, returnStr = null;
                if (DensityUtil.isNetworkConnecting()) {
                    boolean isWorkTime = DensityUtil.isWorkTime();
                    // The time check from DensityUtil.isWorkTime picks which of two help files to
                    // load, both online and from the local fallback.
                    String fName = (isWorkTime ? "about_third_source2.htm" : "about_third_source.htm");
                    String urlName = DensityUtil.SELECTED_URL + fName;
                    s = DensityUtil.getUrlText(urlName);
                    boolean onNet = false;
                    // Downloaded text is used only if it contains one of three fixed keywords;
                    // anything else is ignored and the local text is used.
                    if (!DensityUtil.isNull(s)) {
                        if (s.contains("书伴") || s.contains("书源") || s.contains("阅读")) {
                            returnStr = s;
                            onNet = true;
                        }
                    }

                    // On fallback returnStr is replaced with DensityUtil's built-in text for the
                    // same time choice.
                    if (!onNet) {
                        s = DensityUtil.getSourcesAboutText(isWorkTime);
                        returnStr = s;
                    } else {
                        // Only accepted downloaded text is cached, under the same file name in
                        // xml_files_folder.
                        String cacheName = DensityUtil.xml_files_folder + "/" + fName;
                        DensityUtil.saveFileText(cacheName, returnStr);
                    }
                } else {
                    // With no network, a fixed one-line text is shown and nothing is fetched.
                    returnStr = "书伴支持第三方网页书源的浏览阅读。";
                }
                String textStr = returnStr;
                // post runs the Runnable on the view's UI thread, where the dialog and TextView
                // can be created.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showAbout(textStr);
                    }
                });
            }
        }.start();
    }


    /**
     * Shows the help HTML in a padded TextView with clickable links; the dialog can only be closed
     * with OK.
     */
    private void showAbout(String s) {
        TextView textView = new TextView(getContext());
        int p = DensityUtil.d(28.0F);
        textView.setPadding(p, p, p, DensityUtil.d(0.0F));
        textView.setLineSpacing(0, 1.4f);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(getClickableHtml(getContext(), s));
        if (DensityUtil.night) textView.setTextColor(Color.WHITE);

        DensityUtil.alertDialog(getContext()).setTitle("使用说明").setView(textView)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false).show();
    }

    /**
     * Parses the HTML and swaps each URLSpan for a MyURLSpan over the same range, so taps open the
     * URL through an ACTION_VIEW intent.
     */
    CharSequence getClickableHtml(Context context, String html) {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        int len = spannedHtml.length();
        URLSpan[] urlSpans = clickableHtmlBuilder.getSpans(0, len, URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            setLinkClickable(context, clickableHtmlBuilder, urlSpan);
            // The original span is removed after the new one is added, so each link has exactly
            // one click handler.
            clickableHtmlBuilder.removeSpan(urlSpan);
        }
        return clickableHtmlBuilder;
    }

    /**
     * Copies the span's start and end so the replacement covers exactly the same text.
     */
    void setLinkClickable(Context context, final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        clickableHtmlBuilder.setSpan(new MyURLSpan(context, urlSpan.getURL()), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * A link span whose click starts an ACTION_VIEW intent for its URL through the layout's
     * context.
     */
    class MyURLSpan extends ClickableSpan {
        Context mContext;
        String mUrl;

        MyURLSpan(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            getContext().startActivity(intent);
        }
    }

    /**
     * Searches every stored source, ignoring the group filter, by a case-sensitive substring of
     * name or URL. A blank key reloads the group view and returns false; a key with no matches
     * returns false and leaves the list as it was.
     */
    public boolean onSearch(String key) {
        if (StringTools.isNotEmpty(key)) {
            List<BookSource> list = new ArrayList<>();
            // Reads from storage so sources filtered out of data can still be found.
            List<BookSource> bookSources = SourceController.getInstance().getAll();

            for (BookSource bs : bookSources) {
                if (bs.getBookSourceName().contains(key) || bs.getBookSourceUrl().contains(key))
                    list.add(bs);
            }
            if (list.size() > 0) {
                data.clear();
                data.addAll(list);
                sourceAdapter.notifyDataSetChanged();
            } else
                return false;
            return true;
        } else {
            initSource();
            return false;
        }
    }

    /**
     * Stop and about share one place: during a check the stop button shows and about is hidden.
     */
    private void setStopVisible() {
        stop.setVisibility(VISIBLE);
        about.setVisibility(GONE);
    }

    private void setStopInvisible() {
        stop.setVisibility(GONE);
        about.setVisibility(VISIBLE);
    }

    /**
     * Reloads data from storage for the saved group, or all sources when the all-sources entry is
     * saved, and shows about2 when the result is empty.
     */
    public void initSource() {
        // Defaults to the all-sources entry, so a first run with nothing saved shows every source.
        String groupName = Tools.getInformain("source_group_select", "全部", getContext());
        if ("全部".equals(groupName)) {
            this.groupName.setText("");
            data.clear();
            data.addAll(SourceController.getInstance().getAll());
            sourceAdapter.notifyDataSetChanged();
        } else {
            this.groupName.setText(groupName);
            data.clear();
            data.addAll(SourceController.getInstance().getAllByGroup(groupName));
            sourceAdapter.notifyDataSetChanged();
        }
        // about2 stands in for an empty list and shows only when DensityUtil.isNull judges data
        // empty.
        about2.setVisibility(DensityUtil.isNull(data) ? VISIBLE : GONE);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isRegistered check avoids a second registration after onFinishInflate has already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters on detach so the bus holds no reference to a removed view.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so on registration the last posted MessageEvent is delivered at once; event 0
     * reloads the list.
     */
    @Subscribe(priority = 2, sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEventPost(MessageEvent data) {
        switch (data.event) {
            case 0://书源改变
                initSource();
                break;
        }
    }

    /**
     * Gives each source its list index as weight and saves the whole list, so the stored order
     * matches what is on screen. Example: [C, A, B] saves weights C=0, A=1, B=2.
     */
    private void sortData() {
        for (int i = 0; i < data.size(); i++) {
            BookSource bs = data.get(i);
            bs.setWeight(i);
        }
        SourceController.getInstance().insertOrReplace(data);
    }

    /**
     * Asks for a book name and starts a check of the selected sources; it refuses while any bulk
     * or single check is running.
     */
    public void testSelectSource() {
        // Both counters are checked, so a bulk run cannot start while a single check is still
        // counted.
        if (onTesting || onSingleTesting != 0) {
            DensityUtil.showToastText(getContext(), "正在校验...");
            return;
        }

        EditText editText = new EditText(getContext());
        FrameLayout containText = new FrameLayout(getContext());
        int p = DensityUtil.d(28.0F);
        containText.setPadding(p, p, p, p);
        containText.addView(editText);
        editText.setText(DensityUtil.verifyKey);
        if (DensityUtil.night) DensityUtil.forceTextViewNightColor(containText);

        DensityUtil.alertDialog(getContext()).setTitle("请输入书名").setView(containText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String s = editText.getText().toString().trim();
                        if (DensityUtil.isNull(s)) return;
                        DensityUtil.verifyKey = s;
                        testSelectSource2(s);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Sets onTesting and shows the stop button before calling the engine, so the menus are blocked
     * from the moment of the call.
     */
    public void testSelectSource2(String key) {
        onTesting = true;
        setStopVisible();

        // Passes null instead of a list; onError or onFinish clear onTesting and hide the stop
        // button again.
        MoonEngine.getInstance().testSource(key, null, new TestEngine.TestEngineListener() {

            @Override
            public void onStart(TestEngine t) {
                testEngine = t;
            }

            @Override
            public void onNext(BookSource bookSource) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError(String err) {
                onTesting = false;
                setStopInvisible();
                DensityUtil.showToastText(getContext(), "校验出错：" + err);
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(2);
                onTesting = false;
                setStopInvisible();
                DensityUtil.showToastText(getContext(), "校验结束");
            }

            @Override
            public void onItemStart(BookSource bookSource) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onItemFinish(int position, int count) {
                handler.sendEmptyMessage(1);
                // The stop button text shows the progress as the two values from onItemFinish,
                // separated by a slash.
                stop.setText("停止校验(" + position + "/" + count + ")");
            }
        });
    }

}
