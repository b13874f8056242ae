/*
 * Runs the about screen, whose rows open document pages, start backup or restore, send feedback
 * mail, and drive the share, rating and ad-removal prompts. Backup zips AppConfig.dataDir into a
 * file under AppConfig.backupDir on a worker thread and can then upload it. Restore finds or
 * downloads that file, extracts it next to the data folder, patches the restored preferences XML
 * and asks the user to restart. Worker threads and network callbacks never touch views directly:
 * they post what codes to the main-thread handler, which owns the single progress dialog and shows
 * every result. The static share and rate-prompt helpers keep the chosen share target in two
 * static fields and can be called with any activity.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.account.UploadUserDateResult;
import com.dalvorio.components.PopupMenuHelper.DialogBuilder;
import com.dalvorio.components.ZipArchive2;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ImageViewerDialog;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.CloudFileCallback;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AboutAct extends SwipeBaseHeaderActivity implements View.OnClickListener {
	
	/**
	 * Message codes for handler. The progress, ready and file-found codes keep the flow going with
	 * the dialog open; every other result code first closes the progress dialog.
	 */
	public static final int BACKUP_FINISHED = 1001;
	public static final int BACKUP_FAILED = 1002;
	public static final int RESTORE_FINISHED = 1003;
	public static final int RESTORE_FAILED = 1004;
	public static final int CLOUD_BACKUP_READY = 1005;
	public static final int CLOUD_BACKUP_FINISH = 1006;
	public static final int CLOUD_BACKUP_PROGRESS = 1007;
	public static final int CLOUD_RESTORE_PROGRESS = 1008;
	public static final int CLOUD_RESTORE_FILE = 1009;
	public static final int SHOW_TOAST = 1020;
	public static final int SHOW_ALERT = 1021;
	public static final int HIDE_TOAST = 1022;
	
	/**
	 * The one progress dialog shared by every backup and restore step. It is null whenever none is
	 * showing.
	 */
	ProgressDialog progressDlg;
	/**
	 * HTML for the post-to-remove-ads tip. showAdFreeTip may replace it with downloaded text from
	 * a worker thread.
	 */
	String post_no_ad = "<font color=#009689>发帖免广告</font><br><br><small>在任何网上论坛/微博/朋友圈/QQ空间/公众号/头条等推荐书伴，免3个月广告起，每多1个跟帖/评论/点赞/转发多免1个月，可高达2年（只需有20个跟帖/评论/点赞即可获得免广告两年服务）。<br><br><b><font color=#ee1601>如跟帖/评论/转发/点赞超过100, 将可获得永久免广告特权！</font></b><br><br>请注意，如果帖子被删除，需要换地方重新发帖, 否则免广告特权将被取消；发帖前请先加QQ群跟管理员确认。</small><br>";
	
	/**
	 * Main-looper handler through which worker threads and network callbacks report. The codes up
	 * to CLOUD_BACKUP_READY return before the progress dialog is hidden, so progress updates and
	 * chained steps keep it open.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
        	// Results arriving after the activity is finishing are dropped, so no dialog is built
        	// for a dead window.
        	if (isFinishing()) return;
        	if (msg.what == SHOW_TOAST) {
				FileUtils2.toast(AboutAct.this, (String)msg.obj);
				return;
			}
        	if (msg.what == SHOW_ALERT) {
				FileUtils2.showAlert(AboutAct.this, (CharSequence)msg.obj);
				return;
			}
        	if (msg.what == HIDE_TOAST) {
				FileUtils2.hideToast();
				return;
			}
        	
        	// A cloud backup path was found; the download starts here on the main thread.
        	if (msg.what == CLOUD_RESTORE_FILE) {
        		doCloudRestore4((String)msg.obj);
        		return;
			}
        	// Progress codes only retitle and refill the existing dialog, creating it again if the
        	// user dismissed it.
        	if (msg.what == CLOUD_BACKUP_PROGRESS) {
        		createProgressDlg(getString(R.string.backup), (String)msg.obj);
        		return;
			}
        	if (msg.what == CLOUD_RESTORE_PROGRESS) {
        		createProgressDlg(getString(R.string.restore), (String)msg.obj);
        		return;
        	}
        	// Zipping finished on the worker thread; the upload step runs next while the same
        	// dialog stays up.
        	if (msg.what == CLOUD_BACKUP_READY) {
        		doCloudBackup3();
        		return;
        	}
        	
        	// Every remaining code is a final result, so the progress dialog is closed before it
        	// is reported.
        	hideProgressDlg();
        	if (msg.what == BACKUP_FINISHED) {
        		// arg1 is 1 when books were included in the zip, as set by doBackup3. It only
        		// picks which hint follows the backup path.
        		String tip = msg.arg1 == 1 ? "备份文件仅包含在线书籍, 如要迁移本地书籍到新设备" : "备份文件未包含书籍资料, 如要完整迁移到新设备";
				new DialogBuilder(AboutAct.this).setMessage(Html.fromHtml(AppConfig.localize("<br>已备份到<br>" +
						getBackupFile() + "<br><br><small><font color=\"#888888\">(提示: " + tip + ", 请把整个目录\"/sdcard/XYSB/xueyue\"拷贝过去)</font><br></small>"))).
						setPositiveButton(AppConfig.localize("知道了"), null).
						setNegativeButton(AppConfig.localize("发送备份文件"), new DialogInterface.OnClickListener() {
	     					@Override
	     					public void onClick(DialogInterface dialog, int which) {
	     						AppConfig.sendFile(AboutAct.this, getBackupFile());
	     					}
	     				}).setCancelable(false).show();
			}
        	if (msg.what == BACKUP_FAILED) 
        		FileUtils2.showTitledAlert(AboutAct.this, getString(R.string.backup_failed), (String)msg.obj);
        	
        	if (msg.what == RESTORE_FINISHED) {
				new DialogBuilder(AboutAct.this).
				setTitle(AppConfig.localize("恢复成功")).setMessage("\n请自行重启书伴").
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The restored files take effect on the next start, so the process ends
						// once the user confirms.
						System.exit(0);
					}
				}).setCancelable(false).show();
			}
        	if (msg.what == RESTORE_FAILED) 
        		FileUtils2.showAlert(AboutAct.this, (String)msg.obj);
        	
        	if (msg.what == CLOUD_BACKUP_FINISH) {
        		CharSequence tip = Html.fromHtml(AppConfig.localize("<br>云端备份已完成.<br><br><small><font color=\"#888888\">" +
        				"(提示: 备份内容包括在线书籍, 追书列表, 阅读设置, 读书笔记, 书架等; 不包含本地书籍文件, 请自行备份本地书籍目录\"<b>/sdcard/XYSB/xueyue</b>\")</font><br></small>"));
        		FileUtils2.showAlert(AboutAct.this, tip);
			}
        }
    };
    
	/**
	 * alert, toast and hideToast post to handler instead of showing anything directly. That lets
	 * worker threads and upload callbacks call them.
	 */
	void alert(CharSequence msg) {
		handler.sendMessage(handler.obtainMessage(SHOW_ALERT, msg));
	}

	void toast(String msg) {
		handler.sendMessage(handler.obtainMessage(SHOW_TOAST, msg));
	}

	void hideToast() {
		handler.sendEmptyMessage(HIDE_TOAST);
	}
	
	/**
	 * Reuses an open progress dialog by changing its texts; otherwise it builds a new one. The new
	 * dialog's dismiss listener clears the field, so a dialog the user dismissed is rebuilt on the
	 * next progress message.
	 */
	private void createProgressDlg(String title, String msg) {
		if (progressDlg != null) {
			progressDlg.setTitle(title);
			progressDlg.setMessage(msg);
		} else {
			progressDlg = AppConfig.createProgressDialog(AboutAct.this, title, msg, true, true);
			progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDlg = null;			
				}
			});
		}
	}
	
	/**
	 * With no dialog showing, this only clears the field.
	 */
	public void hideProgressDlg() {
		if (progressDlg != null) progressDlg.dismiss();
		progressDlg = null;
	}

	/**
	 * Local backup target. doBackup2 first keeps the previous copy beside it with a .old suffix.
	 */
	public String getBackupFile() {
		return AppConfig.backupDir + "/shuban.backup";
	}
	
	/**
	 * Local staging file for the cloud flow: it is zipped before upload and overwritten by the
	 * download on cloud restore.
	 */
	public String getCloudBackupFile() {
		return AppConfig.backupDir + "/cloud.backup";
	}

	// 普通备份文件不存在时, 改用隐藏的备份文件
	public String getRestoreFile() {
		String f0 = AppConfig.backupDir + "/shuban.backup";
		String f1 = AppConfig.backupDir + "/.shuban.backup";
		// Example: if shuban.backup is missing but .shuban.backup exists, the hidden file is
		// returned. If neither exists, the normal path comes back and doRestore2 reports it as not
		// found.
		return FileUtils2.fileExists(f0) || !FileUtils2.fileExists(f1) ? f0 : f1;
	}
	
	/**
	 * Entry point for the backup row. It stops when storage permission is not granted, then offers
	 * local backup (index 0) or cloud backup (index 1).
	 */
	public void doBackup() {
		if (!AppConfig.checkStoragePermission(this, "请注意, 备份和恢复需要应用获取本地存储空间的权限以读写相关文件, 是否进行权限设置?")) return;
		DiscussHelper.initTencentConfig();
		String[] arr = new String[] { "本地备份", "云端备份"};
		new DialogBuilder(this).
			setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) doBackup2();
					if (which == 1) doCloudBackup();
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Cloud backup runs only with a loaded account and isFreeTrialOver true. Otherwise the dialog
	 * leads to login with request code 101, or to the join screen. onActivityResult only refreshes
	 * the account for 101, so the user starts the backup again afterwards.
	 */
	private void doCloudBackup() {
		if (AppConfig.isOnlineBlocked(this)) return;
		if (!AccountPayManager.isAccountLoaded() || !AccountPayManager.isFreeTrialOver())
			new DialogBuilder(this).
				setMessage(Html.fromHtml(AppConfig.localize(!AccountPayManager.isAccountLoaded() ? "<br>请先登录." : 
					"<font color=#009689>加入会员</font><br><br>注册成为书伴会员， 每月" + AccountPayManager.getPriceText() + 
						"元会员费即可获得云端备份， 免广告特权等服务。"))).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!AccountPayManager.isAccountLoaded())
							AccountPayManager.startLoginForResult(AboutAct.this, 101);
						else
							doJoinMember2();
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
		else
			doCloudBackup2();
	}
	
	/**
	 * Zips the data folder into the cloud staging file off the main thread, then posts
	 * CLOUD_BACKUP_READY so the upload starts from handler. A zip failure posts BACKUP_FAILED with
	 * the error text.
	 */
	private void doCloudBackup2() {
		createProgressDlg(getString(R.string.backup), AppConfig.localize("正在备份, 请稍等..."));
		new Thread(){
			public void run() {
				try {
					ZipArchive2.zipWithOptions(AppConfig.dataDir, getCloudBackupFile(), true, true); 
					handler.sendMessage(handler.obtainMessage(CLOUD_BACKUP_READY, 3, 0));
				} catch (Exception e) {
					AppConfig.logError(e);
					handler.sendMessage(handler.obtainMessage(BACKUP_FAILED, AppConfig.getErrorMessage(e)));
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread. Upload progress and the final result come back through callbacks
	 * that only post to handler, whichever thread they run on.
	 */
	private void doCloudBackup3() {
		try {
			createProgressDlg(getString(R.string.backup), AppConfig.localize("正在上传, 请稍等..."));
			AccountPayManager.uploadFile(getCloudBackupFile(), new DiscussHelper.ResultProgressInterface() {
				@Override
				public void progress(int percent, int rate) {
					// Each progress report becomes the dialog's new message, carrying the
					// percentage.
					handler.sendMessage(handler.obtainMessage(CLOUD_BACKUP_PROGRESS, AppConfig.localize("云端备份上传进度: " + percent + "%")));
				}
				@Override
				public void done(boolean ok, Object asset) {
					// On failure, the error text is appended only when asset is a Throwable.
					if (ok)
						handler.sendEmptyMessage(CLOUD_BACKUP_FINISH);
					else
						alert("\n云端备份失败. " + (asset instanceof Throwable ? AppConfig.getErrorMessage((Throwable)asset) : ""));
				}
			});
			
		} catch (Exception e) {
			AppConfig.logError(e);
			hideProgressDlg();
			alert("\n云端备份错误: " + AppConfig.getErrorMessage(e));
		}
	}
	
	public void doBackup2() {
		// The existing backup is copied to a .old file before doBackup3 overwrites it, so one
		// earlier backup survives.
		FileUtils2.copyFile(getBackupFile(), getBackupFile() + ".old", true); // 先备份原来的文件
		doBackup3();
	}
	
	/**
	 * The no-argument form always includes books.
	 */
	public void doBackup3() {
		 doBackup3(true);
	}
	
	/**
	 * Dialog adapter whose items are package names. Each row shows that app's label and a 40 dp
	 * icon instead of the raw name.
	 */
	public static class ChooserArrayAdapter extends ArrayAdapter<String> {
		Context mContext;
		PackageManager mPm;
		int mTextViewResourceId;
		List<String> mPackages;

		public ChooserArrayAdapter(Context context, int resource, int textViewResourceId,	List<String> packages) {
			super(context, resource, textViewResourceId, packages);
			this.mContext = context;
			mPm = context.getPackageManager();
			mTextViewResourceId = textViewResourceId;
			mPackages = packages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String packageName = mPackages.get(position);
			// super.getView has already filled the text view with the package name. If the app
			// lookup below fails, that text is what the row keeps.
			View view = super.getView(position, convertView, parent);

			try {
				ApplicationInfo info = mPm.getApplicationInfo(packageName, 0);
				CharSequence label = mPm.getApplicationLabel(info);
				Drawable icon = mPm.getApplicationIcon(packageName);
				Drawable d = FileUtils2.resizeDrawable(mContext.getResources(), icon, AppConfig.dip2px(40), AppConfig.dip2px(40));

				TextView tv = (TextView) view.findViewById(mTextViewResourceId);
				tv.setTextSize(17);
				tv.setText(label);
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				// 12 dp, converted to pixels for this screen, separates the icon from the label.
				tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

			} catch (Exception e) {
				AppConfig.logError(e);
			}
			return view;
		}
	}

	/**
	 * Callback run right after a share has been started, either from the picker or from the
	 * fallback chooser.
	 */
	public static interface AfterShare {
		public void OnShared();
	};

	public static final String SUGGEST_TO_FRIEND = "碰到喜欢看书的朋友，记得推荐书伴给他们哦";
	/**
	 * Share target chosen in the picker. The share methods target it only when both fields are
	 * set, and use the system chooser when either is null.
	 */
	static String sharePkg = null, shareCls = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_act);
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.head_title)).setText(AppConfig.getAboutTitle());
		findViewById(R.id.head_progress).setVisibility(View.GONE);
		findViewById(R.id.head_button1).setVisibility(View.GONE);
		findViewById(R.id.head_menu).setVisibility(View.GONE);
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
		
		ViewGroup base2 = (ViewGroup)findViewById(R.id.base2);
		// Only direct children that are view groups get the item background; plain views keep the
		// base colour.
		for (int i = 0; i < base2.getChildCount(); i++)
			if (base2.getChildAt(i) instanceof ViewGroup)
				base2.getChildAt(i).setBackgroundColor(AppConfig.getItemBackgroundColor());
		if (AppConfig.darkMode) AppConfig.applyDarkMode(findViewById(R.id.base));
		
		findViewById(R.id.head_title).setOnClickListener(this);
		findViewById(R.id.xuke).setOnClickListener(this);
		findViewById(R.id.privacy).setOnClickListener(this);
		findViewById(R.id.mianze).setOnClickListener(this);
		findViewById(R.id.vipc).setOnClickListener(this);
		findViewById(R.id.baohu).setOnClickListener(this);
		findViewById(R.id.backup).setOnClickListener(this);
		findViewById(R.id.restore).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.fenxiang).setOnClickListener(this);
		findViewById(R.id.shareLay).setOnClickListener(this);
		findViewById(R.id.marketLay).setOnClickListener(this);
		findViewById(R.id.qqLay).setOnClickListener(this);
		findViewById(R.id.webLay).setOnClickListener(this);
		findViewById(R.id.helpLay).setOnClickListener(this);
		findViewById(R.id.faqLay).setOnClickListener(this);
		findViewById(R.id.newLay).setOnClickListener(this);
		// The ad tip row is shown only while ads are shown.
		if (AppConfig.showAds()) {
			((TextView)findViewById(R.id.adTipTv)).setText(AppConfig.localize("查看如何移除广告"));
			findViewById(R.id.adTipLay).setOnClickListener(this);
		} else
			findViewById(R.id.adTipLay).setVisibility(View.GONE);
		TextView qqText = (TextView)findViewById(R.id.qqText);
		// Appends the group number in parentheses to the label text taken from the layout.
		qqText.setText(qqText.getText().toString() + "(" + DensityUtil.qqNumber + ")");
		
		// Long presses on the title are consumed and do nothing.
		findViewById(R.id.head_title).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		AppConfig.applyViewStyle((ViewGroup)findViewById(R.id.base2));
		
		// When opened with the bottom extra, the screen bolds the ad tip. After 300 ms it scrolls
		// down by 800 dp and handles a tap on the ad tip row as if the user had made it.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("bottom")) {
			((TextView)findViewById(R.id.adTipTv)).getPaint().setFakeBoldText(true);
			new Handler(Looper.getMainLooper()){
	            public void handleMessage(Message msg) {
	            	((ScrollView)findViewById(R.id.sv)).smoothScrollTo(0, AppConfig.dip2px(800));
	            	onClick(findViewById(R.id.adTipLay));
	            }
	        }.sendEmptyMessageDelayed(0, 300);
		}
	}
	
	public void showPostNoAdTip() {
		// The progress dialog is closed first, because showAdFreeTip calls this after its
		// download.
		hideProgressDlg();
		new DialogBuilder(this).setMessage(Html.fromHtml(AppConfig.localize(post_no_ad))).
			setPositiveButton("加群参与", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doJoinQQ(AboutAct.this);
					AppConfig.logEvent("doShare", "about", "post_no_ad", 1);
				}
			}).
			setNegativeButton("下次再说", null).setCancelable(false).show();
	}

	/**
	 * Returns false when the promo picture is not cached or cannot be loaded, so callers fall back
	 * to text. When it returns true, the viewer's first button clears the share target and shares
	 * the picture through the system chooser; the second button copies the group number.
	 */
	public static boolean showPromoPic(final Activity act) {
		if (!FileUtils2.fileExists(promoCacheFile())) return false;
		Drawable d = FileUtils2.loadDrawable(act, promoCacheFile());
		if (d != null) {
			new ImageViewerDialog(act, d, new FileUtils2.ClickCallback() {
				@Override
				public void onCallBack(Object obj) {
					shareCls = null;
					sharePkg = null;
					doSocialSharePromoFinal(act);
				}
			}, new FileUtils2.ClickCallback() {
				@Override
				public void onCallBack(Object obj) {
					doJoinQQ(act);
				}
			}).show();
			return true;
		}
		return false;
	}

	/**
	 * The old copy is deleted first, so a failed download never leaves a stale picture behind. A
	 * saved file under 1000 bytes is treated as a failed download and removed. This is a blocking
	 * network call, and here it is only called from worker threads.
	 */
	static void getPromoPicFromNetwork() {
		FileUtils2.deleteFile(promoCacheFile());
		try {
			FileUtils2.saveToFile(FileUtils2.openUrlStream(PROMO_PIC), promoCacheFile());
			if (FileUtils2.getFileSize(promoCacheFile()) < 1000) {
				AppConfig.log("*delete empty promo file");
				FileUtils2.deleteFile(promoCacheFile());
			} else {
				AppConfig.log("#promo file ok");
			}

		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}

	static String promoCacheFile() {
		return AppConfig.cacheDir + "/promo.jpg";
	}

	/**
	 * Picks one of five background drawables. Any draw other than 1 to 4 falls to the default one.
	 */
	private static int getRateBackground() {
		int n = FileUtils2.random(5);
		return n == 1 ? R.drawable.ratedlg1 : n == 2 ? R.drawable.ratedlg2 : n == 3 ? R.drawable.ratedlg3
				: n == 4 ? R.drawable.ratedlg4 : R.drawable.ratedlg;
	}

	/**
	 * Builds a short list of share targets from the activities that accept plain text. Only
	 * activities whose class name contains one of three markers are kept, and within each group
	 * only its preferred class when that class is present. With at least one match a picker dialog
	 * is shown; otherwise, or on any exception, the share goes straight to the system chooser.
	 */
	public static void doSocialShare(final Activity act, final AfterShare afterShare, final boolean recordShare, final int usePromoPicRate) {
		boolean share_to_wechat = true, share_to_qq = true, share_to_weibo = true;
		boolean haveSpecialWechat = false, haveSpecialQQ = false, haveSpecialWeibo = false;

		shareCls = null;
		sharePkg = null;
		boolean haveShared = false;
		try {
			final List<String> packages = new ArrayList<String>();
			final List<String> packageNames = new ArrayList<String>();

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			PackageManager pm = act.getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
			if (!resInfo.isEmpty()) {
				// The first pass only records which preferred share activities exist, so the
				// second pass can drop the other activities of the same app.
				for (final Iterator<ResolveInfo> i = resInfo.iterator(); i.hasNext();) {
					String cls = i.next().activityInfo.name;
					if (cls.equals("com.tencent.mm.ui.tools.ShareImgUI")) haveSpecialWechat = true;
					if (cls.equals("com.tencent.mobileqq.activity.JumpActivity")) haveSpecialQQ = true;
					if (cls.equals("com.sina.weibo.composerinde.ComposerDispatchActivity")) haveSpecialWeibo = true;
				}

				for (ResolveInfo ri : resInfo) {
					String cls = ri.activityInfo.name;
					boolean ok = true;
					// Example: if an app offers two text-share activities and the preferred one is
					// among them, only the preferred class is kept; if it is absent, both are
					// kept. The share_to flags are all true here, so only these class tests
					// decide.
					if (cls.contains("tencent.mm")) // 微信
						ok = share_to_wechat ? (!haveSpecialWechat || cls.equals("com.tencent.mm.ui.tools.ShareImgUI")) : false;
					else if (cls.contains("mobileqq")) // QQ
						ok = share_to_qq ? (!haveSpecialQQ || cls.equals("com.tencent.mobileqq.activity.JumpActivity")) : false;
					else if (cls.contains("weibo")) // 微博
						ok = share_to_weibo ? (!haveSpecialWeibo || cls.equals("com.sina.weibo.composerinde.ComposerDispatchActivity")) : false;
					else
						ok = false;

					if (ok) {
						// packages and packageNames stay index-aligned, so the picker position
						// selects both the package and the activity class.
						packages.add(ri.activityInfo.packageName);
						packageNames.add(ri.activityInfo.name);
					}
				}

				if (packages.size() > 0) {
					ChooserArrayAdapter adapter = new ChooserArrayAdapter(act, android.R.layout.select_dialog_item,
							android.R.id.text1, packages);

					new AlertDialog.Builder(act).setTitle(AppConfig.localize("分享到")).
					setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							sharePkg = packages.get(item);
							shareCls = packageNames.get(item);
							doSocialShareFinal(act, usePromoPicRate);
							if (afterShare != null) afterShare.OnShared();
							if (recordShare) recordAppShare();
						}
					}).setCancelable(false).show();

					// Marks that the picker is up. The share itself, the callback and
					// recordAppShare all happen later, when the user picks.
					haveShared = true;
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}

		// Fallback path: the chooser is used, and the callback and recording run at once.
		if (!haveShared) {
			shareCls = null;
			sharePkg = null;
			doSocialShareFinal(act, usePromoPicRate);
			if (afterShare != null) afterShare.OnShared();
			if (recordShare) recordAppShare();
		}
	}

	private static void doSocialShareFinal(Activity act, int usePromoPicRate) {
		// usePromoPicRate works as a percentage against a draw from random(100). A value of 0
		// never takes the picture branch; larger values take it more often.
		if (FileUtils2.random(100) < usePromoPicRate)
			doSocialSharePromo(act);
		else
			doSocialShareContent(act);
	}

	public static void recordAppShare() {
		// lastShareTime is updated only when random(10) is non-zero, so some shares leave it
		// unchanged.
		if (FileUtils2.random(10) != 0)
			AppConfig.lastShareTime = System.currentTimeMillis();
		// The ad-free hint toast appears only when shareAdFreeDays is positive and ads are
		// showing.
		if (AppConfig.shareAdFreeDays > 0 && AppConfig.showAds())
			FileUtils2.toastWithDuration(AppConfig.getAppContext(), "提示: 在分享书伴给您的朋友后, 可获得" + AppConfig.shareAdFreeDays + "天内免广告特权", 1);
	}

	/**
	 * Picks one promotional line at random, each ending with the share link. Two lines appear
	 * twice in the array, so they come up twice as often.
	 */
	public static String getShareAppContent() {
		String link = AppConfig.getShareLink();
		String[] texts = {
				"我想看的书，99%都能搜到，强烈推荐："+link,
				"这个免费小说App很好用，功能强大："+link,
				"感觉很惊喜，功能齐全，找书方面也格外强大，我要的书，大部分都有："+link,
				"免费的看书App，想看的书大都能找到，推荐大家用一下，亲测好用："+link,
				"发现一款绝对良心的小说app，叫书伴，强烈推荐："+link,
				"用着感觉非常不错，书源非常多，很意外，推荐！"+link,
				"先定个小目标，比如一秒钟找到你想看的书："+link,
				"先定个小目标，比如一秒钟找到你想看的书："+link,
				"书荒？不可能的，这辈子都不会书荒的，因为有我超喜欢的书伴："+link,
				"书荒？不可能的，这辈子都不会书荒的，因为有我超喜欢的书伴："+link,
		};
		return AppConfig.localize(texts[FileUtils2.random(texts.length)]);
	}
	
	/**
	 * Sends a text share to the remembered target, or through the system chooser when none is set.
	 * A failure to start it is only logged.
	 */
	public static void doSocialShareContent(Activity act) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.localize("超好用的书伴"));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getShareAppContent());

			if (sharePkg != null && shareCls != null) {
				intent.setComponent(new ComponentName(sharePkg, shareCls));
				intent.setPackage(shareCls);  
				act.startActivity(intent);
			} else {
				act.startActivity(Intent.createChooser(intent, ""));
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}

	/**
	 * Downloads the promo picture on a worker thread behind a progress dialog. Back on the UI
	 * thread it shares the picture, or the text content when none could be cached. Nothing is
	 * shared if the activity is finishing by then.
	 */
	public static void doSocialSharePromo(final Activity act) {
		final ProgressDialog progress = AppConfig.createProgressDialog(act, null,  "正在生成永久会员分享图...", true, true);
		new Thread(){
			public void run() {
				getPromoPicFromNetwork();
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progress != null) progress.dismiss();
						if (act.isFinishing()) return;

						if (!doSocialSharePromoFinal(act))
							doSocialShareContent(act);
					}
				});
			}
		}.start();
	}

	/**
	 * Shares the cached picture through a file URI, granting the receiver read permission. Returns
	 * false when no file is cached or starting the share throws, so callers can fall back.
	 */
	public static boolean doSocialSharePromoFinal(Activity act) {
		if (FileUtils2.fileExists(promoCacheFile())) {
			try {
				Uri fileUri = AppConfig.getFileUri(act, new File(promoCacheFile()));
				Intent s = new Intent(Intent.ACTION_SEND);
				s.setType("image/png");
				s.putExtra(Intent.EXTRA_SUBJECT, "免费获取书伴永久会员");
				s.putExtra(Intent.EXTRA_STREAM, fileUri);
				s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (sharePkg != null && shareCls != null) {
					s.setComponent(new ComponentName(sharePkg, shareCls));
					s.setPackage(shareCls);
					act.startActivity(s);
				} else {
					act.startActivity(Intent.createChooser(s, ""));
				}
				return true;
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}

		return false;
	}

	static String PROMO_PIC = "https://pb.nichi.co/antenna-nice-inherit";

	/**
	 * Random farewell line, shown as a toast when the rate prompt is cancelled.
	 */
	public static String getNotShareContent() {
		String[] texts = { "书伴失望的走了", "书伴默默地转身离开了", "是我们做的不够好吗？请给我们继续努力的机会吧！", SUGGEST_TO_FRIEND };
		return AppConfig.localize(texts[FileUtils2.random(texts.length)]);
	}
	
	/**
	 * Without force, the prompt appears only after 8 uses, at most 6 times in all, once per day,
	 * and only on a random draw whose range grows with rateTipCount. Example: rateTipCount 0 gives
	 * smp 1 and a draw over 1+8 = 9 values, while a count of 2 gives 3^5+8 = 251, so later prompts
	 * are far rarer. force skips all of this.
	 */
	public static void showRateTip(final Activity act, boolean force, final int usePromoPicRate) {
		if (!force) {
			if (AppConfig.usageCount < 8) return;
			if (AppConfig.rateTipCount > 5) return;
			int smp = AppConfig.rateTipCount + 1;
			int r = FileUtils2.random(smp * smp * smp * smp * smp + 8);
			if (r != 0) return;
			
			long today = FileUtils2.getToday();
			SharedPreferences sp = act.getSharedPreferences("options1002", Activity.MODE_PRIVATE);
			long lastRateDate = sp.getLong("lastRateDate", 0);
			if (lastRateDate == today) return;
			// The date is stored before anything is shown, so a failed promo download still uses
			// up that day.
			sp.edit().putLong("lastRateDate", today).apply();

			// Promo branch: downloads the picture and shows it. If that fails, the method calls
			// itself with force and rate 0, which shows the normal dialog with no further draw.
			if (FileUtils2.random(100) < usePromoPicRate) {
				new Thread(){
					public void run() {
						getPromoPicFromNetwork();
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (act.isFinishing()) return;
								if (!showPromoPic(act)) showRateTip(act, true, 0);
							}
						});
					}
				}.start();
				return;
			}
		}
		// The count rises only when a dialog is really about to show, including forced calls.
		AppConfig.rateTipCount++;

		boolean hongbao2 = false;
		// Before a fixed cutoff date the alternate layout is used; after it, the regular layout
		// gets a random background. A parse failure leaves the regular layout.
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = format.parse("2019-2-10");    
			Date today = new Date(System.currentTimeMillis());   
			hongbao2 = today.before(date);
		} catch (Exception e) {
			AppConfig.logError(e);
		}

		LayoutInflater li = LayoutInflater.from(act);
		View dlgView = li.inflate(hongbao2 ? R.layout.rate_dialog2 : R.layout.rate_dialog, null);
		if (!hongbao2) dlgView.findViewById(R.id.base).setBackgroundResource(getRateBackground());

		AppConfig.applyViewStyle((ViewGroup)dlgView.findViewById(R.id.base));
		// The checked radio button decides the action when OK is tapped. With nothing selected, OK
		// only closes the dialog.
		final RadioGroup rg = (RadioGroup)dlgView.findViewById(R.id.rg);
		RadioButton rb3 = (RadioButton)dlgView.findViewById(R.id.rb3);
		rb3.setText(rb3.getText().toString() + "(" + DensityUtil.qqNumber + ")");
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setView(dlgView).setCancelable(false);
		final AlertDialog rateDlg = builder.show();
		
		dlgView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (rg.getCheckedRadioButtonId()) {
				case R.id.rb1: 
					doOpenMarket(act);
					AppConfig.logEvent("doShare", "popup", "market", 1);
					FileUtils2.toastWithDuration(act, AppConfig.localize("感谢您的支持！"), Toast.LENGTH_SHORT);
					break;
				case R.id.rb2:
					// The dialog passes its own promo rate on, so the share may still become a
					// picture share.
					doSocialShare(act, null, true, usePromoPicRate);
					AppConfig.logEvent("doShare", "popup", "share_to", 1);
					break;
				case R.id.rb3:
					doJoinQQ(act);
					AppConfig.logEvent("doShare", "popup", "qq", 1);
					break;
				}
				rateDlg.cancel();
			}
		});
		
		dlgView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateDlg.cancel();
				AppConfig.logEvent("doShare", "popup", "cancel", 1);
				FileUtils2.toastWithDuration(act, getNotShareContent(), 1);
			}
		});
		
		// On tablets and large screens the dialog is fixed at 380 dp wide, with -2 (wrap-content)
		// height, and centred.
		if (AppConfig.tabletMode || AppConfig.isLargeScreen()) {
			rateDlg.getWindow().setLayout(AppConfig.dip2px(380), -2);
			WindowManager.LayoutParams lp= rateDlg.getWindow().getAttributes(); 
			lp.gravity = Gravity.CENTER;
			rateDlg.getWindow().setAttributes(lp);
		}
	}
	
	public static void doOpenMarket(Activity act) {
		AppConfig.openMarket(act, true);
	}
	
	/**
	 * Copies the group number to the clipboard and confirms with a toast. Any failure is only
	 * logged.
	 */
	public static void doJoinQQ(Context context) {
		try {
			ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			String qq = "" + DensityUtil.qqNumber;
			cmb.setText(qq);
			FileUtils2.toastWithDuration(context, AppConfig.localize("书伴QQ群号已复制到粘贴板：" + qq), Toast.LENGTH_SHORT); 
		 } catch (Exception e) {
		 	AppConfig.logError(e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode >= 100) {
			AccountPayManager.initAccount(false);
			if (AccountPayManager.isAccountLoaded()) {
				FileUtils2.deleteFile(AccountPayManager.getAvatarPath());
				ActivityMain.refreshAccount();
				if (requestCode == 100) doJoinMember2();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each view id is tested in its own if rather than else-if, and every id matches at most
		// one block.
		if (v.getId() == R.id.head_back) finish();
		
		// Document rows carry the file name to open in their view tag.
		if (v.getId() == R.id.privacy ||v.getId() == R.id.xuke || v.getId() == R.id.mianze ||
				v.getId() == R.id.vipc || v.getId() == R.id.baohu) {
			try {
				String file = (String)v.getTag();
				Intent intent = new Intent(this, BrowserAct.class);
				intent.putExtra("filename", file);
				startActivity(intent);
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
		
		// Web rows carry their URL in the view tag, and only the help page is allowed to use the
		// cache.
		if (v.getId() == R.id.webLay || v.getId() == R.id.helpLay || v.getId() == R.id.faqLay) {
			try {
				String url = (String)v.getTag();
				String title = (v.getId() == R.id.webLay) ? "网站" : v.getId() == R.id.helpLay ? "遇事不决" : "可问春风";
				
				Intent intent = new Intent(this, BrowserAct.class);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				if (v.getId() == R.id.helpLay) intent.putExtra("allowCache", true);
				startActivity(intent);
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
		
		if (v.getId() == R.id.email) {
			try {
				// Feedback mail whose body holds the device build id, OS release and app version.
				// When the saved error log exists it is attached, which also switches the MIME
				// type to any. Any failure, including no mail app, shows the alert below.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app-mail.example"});
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sendemail));
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "手机: " + android.os.Build.ID + "|" + android.os.Build.VERSION.RELEASE + "|" + AppConfig.getVersionInfo() + "\n\n");
				if (FileUtils2.fileExists(DensityUtil.errorSaveFile())) {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					uris.add(AppConfig.getFileUri(this, new File(DensityUtil.errorSaveFile())));
					emailIntent.setType("*/*");
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				} else
					emailIntent.setType("plain/text");
				
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(emailIntent);
			} catch (Exception e) {
				FileUtils2.showAlert(this, "\n没有找到邮件客户端.");
			}
		}
		
		if (v.getId() == R.id.fenxiang) {
			showRateTip(this, true, S.promoPicRate);
			AppConfig.logEvent("doShare", "about", "rate_dlg", 1);
		}
		
		if (v.getId() == R.id.shareLay) {
			doSocialShare(this, null, true, 0);
			AppConfig.logEvent("doShare", "about", "share_to", 1);
		}

		if (v.getId() == R.id.marketLay) {
			doOpenMarket(this);
			AppConfig.logEvent("doShare", "about", "market", 1);
		}
		
		if (v.getId() == R.id.qqLay) {
			doJoinQQ(this);
			AppConfig.logEvent("doShare", "about", "qq", 1);
		}

		if (v.getId() == R.id.newLay) {
			IntroActivity.start(this, -1);
		}
		
		if (v.getId() == R.id.backup) doBackup();
		if (v.getId() == R.id.restore) doRestore();

		// Only two choices are offered, so showAdFreeTip is reached from here with index 0 or 1.
		if (v.getId() == R.id.adTipLay) {
			Spanned tip3 = Html.fromHtml("<b><font color=#ee1601>推荐可获永久免广告</font></b>");
			String tip2 = "会员免广告(" + AccountPayManager.getPriceText() + "元/月)";
			String tip4 = "分享应用免" + AppConfig.shareAdFreeDays + "天广告";
			CharSequence[] arr = new CharSequence[] { tip3, tip2};

			new DialogBuilder(this).
            	setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int which) {
     						showAdFreeTip(which);
     						dialog.dismiss();
     					}
     				}).show();
		}
	}
	
	/**
	 * Index 0 fetches fresh tip text and the promo picture on a worker thread. Index 1 explains
	 * membership. Index 2 explains share-based or subscription ad removal, depending on
	 * shareAdFreeDays.
	 */
	public void showAdFreeTip(int index) {
		if (index == 0) {
			createProgressDlg("", "推荐可获永久免广告");
			
			new Thread(){
				public void run() {
					String s = FileUtils2.downloadString("http://www.app-site.example/downloader/post_noad.html");
					// The downloaded text replaces the built-in tip only when it is non-empty and
					// contains the word for ads. Empty or unrelated replies are therefore ignored.
					if (!FileUtils2.isEmpty(s) && s.contains("广告")) post_no_ad = s;
					getPromoPicFromNetwork();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) return;
							hideProgressDlg();
							// The picture is shown when available; otherwise the text tip is
							// shown.
							if (!showPromoPic(AboutAct.this)) showPostNoAdTip();
						}
					});
				}
			}.start();
		}
		
		if (index == 1) {
			new DialogBuilder(this).setMessage(Html.fromHtml(AppConfig.localize("<font color=#009689>会员免广告</font>" +
					"<br><br><small>注册成为书伴会员， 每月" + AccountPayManager.getPriceText() + 
					"元会员费即可获得云端备份， 免广告特权等服务。" +
					(AccountPayManager.isFreeTrialOver() ? "<br><br><b>您已获得免广告服务, 到期时间: " + 
							FileUtils2.formatDate(AccountPayManager.getFarFutureTime()) + "</b>" : "") + 
					"</small>"))).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK starts joining only while isFreeTrialOver is false; otherwise it only
					// closes the dialog.
					if (!AccountPayManager.isFreeTrialOver()) {
						doJoinMember1();
					}						
				}
			}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
		}
			
		if (index == 2) {
			if (AppConfig.shareAdFreeDays > 0) {
				CharSequence tip = Html.fromHtml(AppConfig.localize("<font color=#009689>分享免广告</font><br><br>" +
						"<small>点击“分享至QQ群或微信群”，在分享书伴给您的朋友后，未来<b>" + AppConfig.shareAdFreeDays + 
						"天</b>内将不再显示新的广告。" +
						"</small>"));
				FileUtils2.showAlert(AboutAct.this, tip);
			} else {
				CharSequence tip = Html.fromHtml(AppConfig.localize("<font color=#009689>订阅免广告</font>" +
						"<br><br><small>充值订阅正版可获得免广告服务。<br><br>更舒心的阅读，排版好无错字更新快。\n</small>"));
				FileUtils2.showAlert(AboutAct.this, tip);
			}			
		}	
	}
	
	/**
	 * Joining needs an account. Without one, login starts with request 100, and onActivityResult
	 * goes on to the join screen after it.
	 */
	private void doJoinMember1() {
		if (AppConfig.isOnlineBlocked(this)) return;
		if (!AccountPayManager.isAccountLoaded())
			AccountPayManager.startLoginForResult(this, 100);
		else
			doJoinMember2();
	}
	
	private void doJoinMember2() {
		Intent intent = new Intent(this, UserInfoAct.class);
		intent.putExtra("join", true);
		startActivity(intent);
	}
	
	/**
	 * Restore entry point. It runs the same permission check as backup, then offers a confirmed
	 * local restore from getRestoreFile or the cloud restore.
	 */
	public void doRestore() {
		if (!AppConfig.checkStoragePermission(this, "请注意, 备份和恢复需要应用获取本地存储空间的权限以读写相关文件, 是否进行权限设置?")) return;
		DiscussHelper.initTencentConfig();
		String[] arr = new String[] { "本地恢复", "云端恢复"};
		new DialogBuilder(this).
			setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) doRestore2(getRestoreFile(), true);
					if (which == 1) doCloudRestore();
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Same account and isFreeTrialOver gate as cloud backup; login here uses request code 102.
	 */
	private void doCloudRestore() {
		if (AppConfig.isOnlineBlocked(this)) return;
		if (!AccountPayManager.isAccountLoaded() || !AccountPayManager.isFreeTrialOver())
			new DialogBuilder(this).
				setMessage(Html.fromHtml(AppConfig.localize(!AccountPayManager.isAccountLoaded() ? "<br>请先登录." : 
					"<font color=#009689>加入会员</font><br><br>注册成为书伴会员， 每月" + AccountPayManager.getPriceText() + 
						"元会员费即可获得云端备份， 免广告特权等服务。"))).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!AccountPayManager.isAccountLoaded())
							AccountPayManager.startLoginForResult(AboutAct.this, 102);
						else
							doJoinMember2();
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
		else
			doCloudRestore2();
	}
	
	/**
	 * Asks for one confirmation before the cloud lookup. The checking toast stays until hideToast
	 * runs in the lookup callback.
	 */
	private void doCloudRestore2() {
		new DialogBuilder(this).setMessage(Html.fromHtml("<h5>云端恢复</h5>执行恢复操作将用备份数据替换所有阅读设置, 追书列表, 书架等内容, 是否继续?")).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doCloudRestore3();
					toast("正在检查云端备份...");
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * Lists the user's cloud files and looks for one whose file name equals the name of the local
	 * cloud staging file.
	 */
	private void doCloudRestore3() {
		AccountPayManager.getUserFiles(new CloudFileCallback() {
			@Override
			public void updateProgress(long progress, long total) {}
			@Override
			public void onStart() {}
			@Override
			public void onNext(Object obj) {
				boolean found = false;
				hideToast();
				if (obj != null) {
					List<UploadUserDateResult> files = (List<UploadUserDateResult>)obj;
					String localFile = FileUtils2.getFileName(getCloudBackupFile());
					String targetFile = null;
					for (UploadUserDateResult item : files) {
						if (FileUtils2.getFileName(item.getFilePath()).equals(localFile)) {
							// With several matches the first is kept, but a later match replaces
							// it whenever its path contains the hard-coded host fragment. Example:
							// matches A and then B, where only B has the fragment, gives B.
							if (targetFile == null || item.getFilePath().contains(".myqcloud.com"))
								targetFile = item.getFilePath();
						}
					}
					if (targetFile != null) {
						found = true;
						AppConfig.log("target: " + targetFile);
						// Posted to handler, so the download and its dialog start on the main
						// thread.
						handler.sendMessage(handler.obtainMessage(CLOUD_RESTORE_FILE, targetFile));
					}
				}
				// A null result or no matching name ends in the not-created alert.
				if (!found) alert("\n云端备份未创建");
			}
			@Override
			public void onError(Throwable obj) {
				alert("\n查找云端备份时发生错误: " + AppConfig.getErrorMessage(obj));
			}
			@Override
			public void onComplete() {
			}
		});
	}
	
	/**
	 * Downloads over the staging file, reporting progress through handler with
	 * CLOUD_RESTORE_PROGRESS. Success goes straight to extraction, without the confirmations used
	 * for local restore.
	 */
	private void doCloudRestore4(String targetFile) {
		createProgressDlg(getString(R.string.restore), AppConfig.localize("正在下载..."));
		FileUtils2.downloadFile(targetFile, getCloudBackupFile(), new FileUtils2.DownloadCallback() {
			@Override
			public void done(String filename, String error) {
				if (filename != null) {
					doRestore4(getCloudBackupFile());
				} else
					alert("云端恢复失败: " + error);
			}
		}, handler, CLOUD_RESTORE_PROGRESS);
	}
	
	/**
	 * Local restore: a missing file stops with an alert naming the path. Otherwise two
	 * confirmations, the first showing the backup's modification date, lead to doRestore3.
	 */
	public void doRestore2(final String restore_file, boolean askUser) {
		final File file = new File(restore_file);
		if (!file.isFile()) {
			FileUtils2.showAlert(this, "\n没有找到备份文件(" + restore_file + ")");
			return;
		}
		
		new DialogBuilder(this).setMessage(Html.fromHtml("<br>备份文件创建于[" + FileUtils2.formatDate(file.lastModified()) + "]" + 
				", 请确认是否要恢复?")).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DialogBuilder(AboutAct.this).
							setMessage(Html.fromHtml("<h5>再次确认</h5>执行恢复操作将用备份数据替换所有阅读设置, 追书列表, 书架等内容, 是否继续?")).
							setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									doRestore3(restore_file);
								}
							}).setNegativeButton(R.string.cancel, null).show();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	public void doRestore3(final String restore_file) {
		// Refused with an alert on official builds whose signature check failed. Otherwise
		// extraction runs on a worker thread behind the progress dialog.
		if (AppConfig.isOfficialBuild() && DensityUtil.signatureFailed) {
			FileUtils2.showAlert(this, AppConfig.localize("\n恢复失败, 请到官网或各大应用市场下载最新版本, 然后重新恢复."));
			return;
		} 
		createProgressDlg(getString(R.string.restore), AppConfig.localize("正在恢复, 请稍等..."));
		new Thread(){
			public void run() {
				doRestore4(restore_file);
			}
		}.start();
	}
	
	public void doRestore4(final String restore_file) {
		try {
			// Extracts into the parent folder of dataDir, then patches options1002.xml and removes
			// data files absent from the archive. The outcome reaches the user only through
			// handler.
			String unzipFolder = FileUtils2.getParentFolder(AppConfig.dataDir);
			ZipArchive2.extractZip(restore_file, unzipFolder, false, new ZipArchive2.ZipDoneListener() {
				@Override
				public void OnZipDone(boolean result, ArrayList<String> entryList) {
					// result tells whether extraction succeeded. entryList holds the extracted
					// entries and is used for the cleanup below.
					if (result) {
						// 恢复后修正配置文件中的部分选项
						try {
							String pref_file = AppConfig.prefsDir + "/options1002.xml";
							String text = FileUtils2.readFile(pref_file);
							// Device-specific flags are forced to fixed values, so those from the
							// backed-up device do not apply here. cacheNoAdTime keeps the current
							// device's value.
							text = updateValue(text, "isFoldablePhone", "false", false);
							text = updateValue(text, "v23.3", "false", false);
							text = updateValue(text, "privacyOk", "true", false);
							text = updateValue(text, "cutoutScreen3", "0", false);
							text = updateValue(text, "autoCollectVer", "0", false);
							text = updateValue(text, "fitCutout3", "0", false);
							text = updateValue(text, "cacheNoAdTime", AppConfig.cacheNoAdTime + "", false);

							if (!sameScreenSize(text)) {
								// 屏幕大小不同时, 保留当前设备的字体与封面尺寸
								text = updateValue(text, "statusFontSize", AppConfig.statusFontSize + "", false);
								text = updateValue(text, "statusMargin", AppConfig.statusMargin + "", false);
								text = updateValue(text, "shelfFontSize5", AppConfig.shelfFontSize + "", false);
								text = updateValue(text, "shelfCoverSize6", AppConfig.shelfCoverSize + "", false);
								text = updateValue(text, "fileCoverSize5", AppConfig.fileCoverSize + "", false);
							}

							// If the restored book folder does not exist on this device, the
							// default folder is set and saved in the current options. It is also
							// written into the restored file.
							String folder = getValue(text, "default_book_folder", true);
							if (!FileUtils2.folderExists(folder)) {
								AppConfig.bookFolder = "/sdcard/XYSB";
								AppConfig.saveOptions(true);
								folder = AppConfig.bookFolder;
								text = updateValue(text, "default_book_folder", folder, true);
							}

							// Any failure while patching is only logged, and the restore still
							// reports success.
							FileUtils2.writeFile(pref_file, text);
						} catch (Exception e) {
							AppConfig.logError(e);
						}

						// Cleanup runs before RESTORE_FINISHED, so the restart prompt comes after
						// all deletions.
						deleteUnusedShare_PrefFiles(entryList);
						handler.sendEmptyMessage(RESTORE_FINISHED);
					} else {
						handler.sendMessage(handler.obtainMessage(RESTORE_FAILED, getString(R.string.restore_failed)));
					}
				}

				// 删除备份包中没有的文件, /lib 与 settings.xml 除外
				private void deleteUnusedShare_PrefFiles(ArrayList<String> entryList) {
					AppConfig.logAndSave("==================delete unused files================(1)", true);
					// An empty or null entry list deletes nothing.
					if (!FileUtils2.isEmptyList(entryList)) {
						try {
							for (String f : FileUtils2.listFiles(AppConfig.dataDir, true, true, true, false)) {
								// A file is kept when its path string equals one of the extracted
								// entries exactly.
								if (entryList.contains(f)) continue;

								if (f.contains("/lib") || f.endsWith("settings.xml")) {
									AppConfig.log("don't delete: " + f);
									continue;
								}
								String msg = "delete: " + f + " " + FileUtils2.deleteFile(f);
								AppConfig.logAndSave(msg, true);
							}
						} catch (Throwable e) {
							AppConfig.logError(e);
						}
					}
					AppConfig.logAndSave("==================delete unused files================(2)", true);
				}

				// Compares the current width times height with the stored screensize. A missing or
				// unparsable value becomes 0 and counts as different, so the current device's
				// sizes are written back.
				private boolean sameScreenSize(String text) {
					long screenSize = AppConfig.getScreenWidth() * AppConfig.getScreenHeight();
					long fileScreenSize = 0;
					try {
						fileScreenSize = Long.valueOf(getValue(text, "screensize", false));
					} catch (Exception e) {
						AppConfig.logError(e);
					}
					return screenSize == fileScreenSize;
				}
				
				// 读取 xml 文本中指定项的值
				private String getValue(String text, String field, boolean isString) {
					// Searches for the quoted field name anywhere in the text. For a string item
					// such as <string name="default_book_folder">/x</string> it returns the text
					// between > and <. For other items it returns the value attribute after the
					// name, skipping value= and its opening quote. No match, including a match at
					// position 0, yields an empty string.
					String str = "\"" + field + "\"";
					int index = text.indexOf(str);
					if (index > 0) {
						try {
							if (isString) {
								int index1 = text.indexOf(">", index);
								int index2 = text.indexOf("<", index1);
								return text.substring(index1 + 1, index2);
							} else {
								int index1 = text.indexOf("value=", index) + "value=".length() + 1;
								int index2 = text.indexOf("\"", index1);
								return text.substring(index1, index2);
							}
						} catch (Exception e) {
							AppConfig.logError(e);
						}
					}
					return "";
				}

				// 替换 xml 文本中指定项的值; 缺少 v23.3 项时插入该项
				private String updateValue(String text, String field, String value, boolean isString) {
					// Rewrites the same spans getValue reads, but matches name="field" and ends a
					// non-string value at a quote followed by a space. In <boolean
					// name="privacyOk" value="false" /> only false is replaced. A missing field is
					// left out, except v23.3, which is inserted before the first boolean tag.
					String str = "name=\"" + field + "\"";
					int index = text.indexOf(str);
					if (index > 0) {
						if (isString) {
							int index1 = text.indexOf(">", index);
							int index2 = text.indexOf("<", index1);
							text = text.substring(0, index1 + 1) + value + text.substring(index2);
						} else {
							int index1 = text.indexOf("value=", index) + "value=".length() + 1;
							int index2 = text.indexOf("\" ", index1);
							text = text.substring(0, index1) + value + text.substring(index2);
						}
					} else {
						if (field.equals("v23.3")) {
							index = text.indexOf("<boolean");
							if (index > 0) {
								String tagText = "<boolean name=\"v23.3\" value=\"false\" />\n    ";
								text = text.substring(0, index) + tagText + text.substring(index);
							}
						}
					}
					return text;
				}
			}, true, true, true);

		} catch (Exception e) {
			AppConfig.logError(e);
			handler.sendMessage(handler.obtainMessage(RESTORE_FAILED, AppConfig.getErrorMessage(e)));
		}
	}

	/**
	 * Zips dataDir into the local backup file on a worker thread. includeBooks is passed to the
	 * zip call and reported back as arg1 of BACKUP_FINISHED.
	 */
	public void doBackup3(final boolean includeBooks) {
		createProgressDlg(getString(R.string.backup), AppConfig.localize("正在备份, 请稍等..."));
		new Thread(){
			public void run() {
				try {
					ZipArchive2.zipWithOptions(AppConfig.dataDir, getBackupFile(), true, includeBooks); 
					handler.sendMessage(handler.obtainMessage(BACKUP_FINISHED, includeBooks ? 1 : 0, 0));
				} catch (Exception e) {
					AppConfig.logError(e);
					handler.sendMessage(handler.obtainMessage(BACKUP_FAILED, AppConfig.getErrorMessage(e)));
				}
			}
		}.start();
	}
}
