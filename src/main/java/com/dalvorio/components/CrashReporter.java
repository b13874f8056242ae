/*
 * Installs itself as the process-wide default uncaught-exception handler, and turns a crash into a
 * saved report plus a dialog that offers to send it by email. install registers the handler once.
 * uncaughtException builds the message and stack trace, writes them to the log and to a
 * size-capped error file, and prepends a header and context lines. It then starts a new thread
 * that prepares a Looper and shows the dialog. The dialog's submit button calls sendErrorReport,
 * which starts a send intent and exits the process.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvorio.baseapplication.DensityUtil;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.File;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private boolean handlerInstalled;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Activity activity;
	/**
	 * All dialogs and views here take their context from DensityUtil rather than from the stored
	 * activity.
	 */
	private Context getContext() {
		return DensityUtil.getContext();
	}
	
  /**
   * The version name is appended to the title and the text is saved to the log. A failure there is
   * reported, but sending still goes ahead. If startActivity throws, the text is shown in an
   * EditText inside a dialog the user cannot cancel, so it can be copied. With exit set, the
   * process then ends only when that dialog's OK button is pressed.
   */
  public static void sendErrorReport(Context c, String title, String text, final boolean exit) {
    try {
    	PackageInfo info = c.getPackageManager().getPackageInfo(
      		    c.getPackageName(), 0);
      title+=info.versionName;
      
    	AppConfig.saveLog(text, true);
 
    } catch (Exception e) {
    	AppConfig.error(e);
    }      
      
    try{
        Intent i=new Intent(Intent.ACTION_SEND);
        //设置接收地址
        String[] emailReciver={"feedback@support.example"}; 
        i.setType("plain/text");
        //设置主题
        i.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        //设置内容
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        //直接启动
        c.startActivity(i);
        if (exit) System.exit(0);
    }catch(Exception e){
    	AppConfig.error(e);
    	EditText edit=new EditText(c);
    	edit.setText(text);
    	new AlertDialog.Builder(c)
      .setTitle("没有找到邮件客户端, 请长按拷贝文本框里的内容, 加客服QQ发送给我们(QQ群: "+DensityUtil.qqNumber+"), 谢谢!")
      .setCancelable(false)
      .setView(edit)
      .setPositiveButton("确定", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          if (exit) System.exit(0);
        }  
      }).show();
    }    
  }
    
  private void exitApp() {
    System.exit(0);
  }
  
  /**
   * This runs on a fresh thread, so Looper.prepare must come before the dialog is built.
   * Looper.loop then keeps the thread serving the dialog's messages and does not return while the
   * dialog is up. The neutral button opens the new-version page for an old app version; otherwise
   * it exits the app.
   */
  private void showErrorDialog(TextView testText, final StringBuilder info) {
  	try {
  		Looper.prepare();
  		AlertDialog.Builder b = new AlertDialog.Builder(getContext())
  	    .setTitle("未知错误")
        .setCancelable(false)
        .setView(testText)
  	    .setPositiveButton("提交", new DialogInterface.OnClickListener() {

  	      @Override
  	      public void onClick(DialogInterface arg0, int arg1) {
  	      	sendErrorReport(getContext(), "#错误反馈#", info.toString(), true);
  	      }  
  	    });
    	
    	if (DensityUtil.isOldAppVersion()) {
    		b.setNeutralButton("查看新版本", new DialogInterface.OnClickListener() {
    	      @Override
    	      public void onClick(DialogInterface arg0, int arg1) {
    	      	AppConfig.openNewVersion(getContext(), true);
    	      }
    	    });
    	} else b.setNeutralButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          exitApp();
        }
      });
    	
    	b.show();
		  Looper.loop();
		} catch (Throwable e) {
			AppConfig.error(e);
		}
  }
  
  // singleton
  private static CrashReporter instance = new CrashReporter();
  public static CrashReporter getInstance() {
    return instance;
  }

  /**
   * The activity is replaced on every call, but registration happens only once. The flag is set
   * before registering, so a failed attempt is not retried.
   */
  public void install(Activity a) {
    activity = a;
		if (!handlerInstalled) {
			try {
			  handlerInstalled = true;
			  defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			  Thread.setDefaultUncaughtExceptionHandler(this);
			} catch (Exception e) {  
				AppConfig.error(e);
			}
		}
	}

	/**
	 * The report body starts with a separator line. Next comes getMessage plus " | " plus
	 * toString, or toString alone when the message is null, then another separator. Then comes one
	 * line per frame of this throwable's own stack trace.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	        final StringBuilder info = new StringBuilder();      
			try {   
			    info.append("-----------");
			    // 读取错误详情
			    String mEx = ex.getMessage();
			    if (mEx == null)
			    	mEx = ex.toString();
			    else 
			    	mEx += " | "+ex.toString();
			    if (mEx.length() > 0) {
			        info.append("\n" + mEx + "\n-----------");
			    }

			    StackTraceElement[] elements = ex.getStackTrace();
			    for (StackTraceElement el : elements) {
			        info.append("\n" + el.toString());
			    } 	    
			    
			    //RXJAVA异常, 不提醒
			    if (info.toString().contains("Exception thrown on Scheduler.Worker thread. Add `onError` handling")) {
	              AppConfig.log("*************RxJava********CRASH*********");
	              AppConfig.log(info.toString());
	              return;
			    }
			      
			    //保存错误日志
          AppConfig.saveLog("###CRASH ERROR###:\n"+ info.toString(), true);
          // The error file is deleted once it exceeds 100000 bytes, before the append, which keeps
          // it near that size. Each entry carries the formatted time, Build.ID and the release
          // version.
          if (DensityUtil.getFileSize(DensityUtil.errorSaveFile()) > 100000)
              DensityUtil.deleteFile(DensityUtil.errorSaveFile());
          FileUtils2.appendText(DensityUtil.errorSaveFile(),  "\n\n======CRASH======" + FileUtils2.formatTime(System.currentTimeMillis()) +  
                  Build.ID+"|"+Build.VERSION.RELEASE + "\n" + info.toString());          
			    
  		} catch (Throwable e) {
  		  AppConfig.error(e);
  		}
  		
       final String STANDARD_MSG = "请描述如何操作可以重现这个问题:\n\n-----------\n";
       // Each insert(0) puts text in front, so the final order is: prompt, opened-file line,
       // report header, signature serial, body. The serial is added only when signatureSubject is
       // non-null.
       if (DensityUtil.signatureSubject!=null) {  		     
         info.insert(0, DensityUtil.signatureSerial+"\n");
       } 
       info.insert(0, AppConfig.getReportHeader());
       String openedFile = AppConfig.lastFile;
       // When the trace mentions ActivityTxt and the last opened file exists, its name and
       // formatted size are added.
       if (info.toString().indexOf("ActivityTxt") != -1 && FileUtils2.fileExists(openedFile)) {
         openedFile = FileUtils2.getFilename(openedFile) + " ("+AppConfig.formatSize(new File(openedFile).length())+")\n-----------\n";
         info.insert(0, openedFile);
       }
       info.insert(0, STANDARD_MSG);
       
       // The message is rendered through Html.fromHtml, so "<br>" becomes a line break; old app
       // versions get an extra upgrade hint.
       String errMsg = "应用发生未知错误, 请点击提交按键, 选择邮件方式发送错误日志给我们检查, 谢谢您的支持!";
       if (DensityUtil.isOldAppVersion()) {
    	   errMsg += "<br><br>(提示: 应用市场有书伴的新版本, 可能已经修复该错误, 建议先升级到新版)";
       }
     
       final TextView testText = new TextView(getContext());
       testText.setMovementMethod(LinkMovementMethod.getInstance());
       testText.setPadding(AppConfig.dip2px(26), AppConfig.dip2px(20), AppConfig.dip2px(26), AppConfig.dip2px(20));

       testText.setText(Html.fromHtml(errMsg));
     

      // The handler returns right after starting this thread; the dialog lives on the new thread's
      // own looper.
      new Thread()
			{
				public void run()
				{
					showErrorDialog(testText, info);
				}
			}.start();
	}}
