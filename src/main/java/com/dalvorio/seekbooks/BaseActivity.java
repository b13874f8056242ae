/*
 * Base activity that, on create and on every resume, registers itself with the crash handler as
 * the current activity. Each resume also starts a background login-state check with false.
 */
package com.dalvorio.seekbooks;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvorio.baseapplication.CrashHandler2;
import com.dalvorio.baseapplication.login.AccountData;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler2.getInstance().setCurActivity(this);

        // setNavigationBarColor exists only from API 21, so the black navigation bar is skipped on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashHandler2.getInstance().setCurActivity(this);
        AccountData.checkLoginStateInBackground(false);
    }
}
