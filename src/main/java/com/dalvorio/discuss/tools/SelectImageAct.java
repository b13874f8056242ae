/*
 * selectImage stores the target path and callback in static fields and starts this activity, which
 * opens the system image picker at once. When the picker returns, the chosen content is copied
 * into the stored path and the callback gets that path, or an empty string. The callback is then
 * cleared, so each selectImage call gets at most one result. A second call made before the first
 * one finishes overwrites the stored path and callback.
 */
package com.dalvorio.discuss.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvorio.baseapplication.DensityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从相册选一张图片，复制到调用者给的文件，再把文件名交给回调（取消或失败时交空串）
 */
public class SelectImageAct extends Activity {
    private static final int PICK = 1;
    private static String saveTo;
    private static DensityUtil.FileResultOK listener;

    public static void selectImage(Context context, String saveTo, DensityUtil.FileResultOK listener) {
        SelectImageAct.saveTo = saveTo;
        SelectImageAct.listener = listener;
        Intent intent = new Intent(context, SelectImageAct.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = "";
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = new File(saveTo);
            // Missing parent directories are created first, because FileOutputStream can't create
            // them.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks. result is set only after the whole stream is written, so
                // a failure partway through still reports an empty string.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                result = saveTo;
            } catch (Exception e) {
                LogTools.H("选择图片失败：" + e);
            }
        }
        // The activity finishes before the callback runs. The listener is then nulled, so a later
        // result can't reach it again.
        finish();
        if (listener != null) listener.isResultOk(result);
        listener = null;
    }
}
