/*
 * Shows a non-cancelable crash dialog built from the "tip" HTML text and "err" report passed in
 * the launching intent. The user can send the report by email, open a copyable QQ text dialog, or
 * open the market page when the app is an old version. CrashHandler2 launches it when no live
 * activity can host its own dialog.
 */
package com.dalvorio.baseapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class CrashActivity extends Activity {

    private void showErrDlg(String tip, final String err) {
        TextView tv = new TextView(this);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        int padding = DensityUtil.dpToPx(26.0F);
        int tv_padding = DensityUtil.dpToPx(20.0F);
        tv.setPadding(padding, tv_padding, padding, tv_padding);
        tv.setText(Html.fromHtml(tip));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("书伴发生错误").setCancelable(false).setView(tv)
                .setPositiveButton("发送邮件", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrashHandler2.reportEmail(CrashActivity.this, "#错误反馈#", err, false);
                        finish();
                    }
                });
        // This button does not finish the activity here. The dialog from reportQQ finishes it when
        // its confirm button is pressed, because it is given this Activity.
        builder.setNegativeButton("QQ提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CrashHandler2.reportQQ(CrashActivity.this, err);
            }
        });
        if (DensityUtil.isOldAppVersion()) {
            builder.setNeutralButton("查看新版本", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DensityUtil.openMarketPage(CrashActivity.this);
                    finish();
                }
            });
        }

        builder.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extra keys must match the ones CrashHandler2 puts in the intent. A missing extra
        // arrives as null.
        showErrDlg(getIntent().getStringExtra("tip"), getIntent().getStringExtra("err"));
    }


}
