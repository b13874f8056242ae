/*
 * Shows the privacy dialog built from the asset private1.htm, with its links turned into MyURLSpan
 * so clicks go through FileUtils2.openUrl. Accepting sets DiscussHelper.privacyOk, runs the
 * deferred start-up in SeekBooksApplication.initAfterPrivacyOK and the main activity, then
 * downloads hot books and imports default sources depending on flags in S. Declining clears the
 * flag and offers to open the system application settings. Only one dialog is held in the static
 * dlg, so a new call dismisses the previous one.
 */
package com.dalvorio.WB;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.ActivityMain;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

public class Privacy {
	/**
	 * Static so the OK handler and later calls reach the current dialog; set to null after
	 * acceptance.
	 */
	static AlertDialog dlg;
	
	public static void showPrivacyTip(final Context context) {
		// AppConfig.convertText is applied to the HTML body here and to the warning line below.
		String s = AppConfig.convertText(AppConfig.readAssetText("private1.htm"));

        LayoutInflater inflater  = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.pricacy, null);
		TextView tv = dialogView.findViewById(R.id.tv1);
		tv.setText(AppConfig.convertText("云存档和原版不通用，慎用！！！"));
		
		tv = dialogView.findViewById(R.id.tv2);
		tv.setLineSpacing(0,1.4f);
		
        // LinkMovementMethod is what passes taps on ClickableSpan text to MyURLSpan.onClick.
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(getClickableHtml(context, s));
		
		if (dlg != null) dlg.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so only the two buttons answer it.
		builder.setView(dialogView).setCancelable(false);
        
        dlg = builder.create();
        // A transparent window background lets the inflated layout draw its own frame.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
        
        dialogView.findViewById(R.id.ok).setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before initAfterPrivacyOK, which returns early while this flag is
						// false.
						DiscussHelper.privacyOk = true;
	                    SeekBooksApplication.initAfterPrivacyOK();
						// Activity set-up runs only while the main activity instance still exists.
						if (!FileUtils2.isActivityGone(ActivityMain.instance))
							ActivityMain.instance.initAfterPrivacy();
						
						dlg.dismiss();
						dlg = null;

						if (!S.disableFreeSource && ActivityMain.instance!=null)
							ActivityMain.instance.downloadHotBooks();

						if(!S.pauseImportThirdSources) {
                            S.importDefaultThirdSources();
                        }
					}
				});
        
        dialogView.findViewById(R.id.cancel).setOnClickListener(
        		new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining leaves the privacy dialog open; the follow-up dialog either
                        // opens settings or just closes.
                        DiscussHelper.privacyOk = false;
                        
                        new PopupMenuHelper.DialogBuilder(context)
                        .setMessage("根据自己喜好所改，如果用不习惯，请移步原版，谢谢。")
                        .setNegativeButton("卸载书伴", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                	// Opens the general application settings list rather than a
                                	// page for this app.
                                	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                	context.startActivity(intent);
                                }
                            })
                        .setPositiveButton("考虑一下", null)
                        .show();
                    }
                });
	}


    /**
     * 设置Html显示，使链接可以访问
     * @param html
     * @return
     */
    static CharSequence getClickableHtml(Context context, String html) {
        // Parses the HTML into a mutable copy and swaps each URLSpan for a MyURLSpan over the same
        // range, so MyURLSpan is the only click target on each link.
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urlSpans = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for(URLSpan span : urlSpans) {
            setLinkClickable(context, clickableHtmlBuilder, span);
            clickableHtmlBuilder.removeSpan(span);
        }
        return clickableHtmlBuilder;
    }

    /**
     * 设置链接可以点击
     * @param clickableHtmlBuilder
     * @param urlSpan
     */
    static void setLinkClickable(final Context context, final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        ClickableSpan clickableSpan = new MyURLSpan(context, urlSpan.getURL());
        // SPAN_INCLUSIVE_EXCLUSIVE extends the link over text inserted at its start but not at its
        // end.
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Keeps the URL and the dialog's context so a tap logs the URL and opens it.
     */
    static class MyURLSpan extends ClickableSpan {
        Context mContext;
        String mUrl;

        MyURLSpan(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
        	AppConfig.log("click url: "+mUrl);
        	FileUtils2.openUrl(mContext, mUrl);
        }
    }
}
