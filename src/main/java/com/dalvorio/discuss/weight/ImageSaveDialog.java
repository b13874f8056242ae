/*
 * Shows a small dialog with save and share actions. Each action forwards to an optional listener
 * and then dismisses the dialog. The content view is inflated and wired in `onCreate`, so the text
 * views exist only once the dialog has been shown.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dalvorio.discuss.R;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.DiscussHelper;

public class ImageSaveDialog extends AlertDialog {

    private TextView save;
    private TextView share;
    /**
     * Read at tap time, so it may be set or replaced at any point before the user taps.
     */
    private ImageSaveDialogListener imageSaveDialogListener;

    public void setImageSaveDialogListener(ImageSaveDialogListener imageSaveDialogListener) {
        this.imageSaveDialogListener = imageSaveDialogListener;
    }

    public ImageSaveDialog(@NonNull Context context) {
        super(context);
    }

    protected ImageSaveDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ImageSaveDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_image_save, null);

        save = inflate.findViewById(R.id.dialog_image_save);
        share = inflate.findViewById(R.id.dialog_image_share);

        // The dialog dismisses even when no listener is set, so a tap always closes it.
        ClickUtil.bindSingleClick(save, 500, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageSaveDialogListener != null) {
                    imageSaveDialogListener.onSave();
                }
                dismiss();
            }


        });

        ClickUtil.bindSingleClick(share, 500, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageSaveDialogListener != null) {
                    imageSaveDialogListener.onShare();
                }
                dismiss();
            }


        });

        setContentView(inflate);
        // Clears `FLAG_ALT_FOCUSABLE_IM` after the content is set, restoring the window's default
        // relationship with the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The background color is taken from the helper once per creation.
        inflate.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    /**
     * Callbacks run before the dialog dismisses itself.
     */
    public interface ImageSaveDialogListener {
        void onSave();

        void onShare();
    }
}
