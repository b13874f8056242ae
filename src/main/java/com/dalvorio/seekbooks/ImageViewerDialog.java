/*
 * Shows one Drawable at full screen width over a heavily dimmed background, with a close button. A
 * tap on the image goes to onCallBack when one was given. The close button dismisses the dialog
 * and then calls closeCallback with null. Every dismiss also calls
 * AppConfig.updateFullScreen(true).
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class ImageViewerDialog extends Dialog implements View.OnClickListener {

	public Drawable image;
	public View contentView;
	public ImageView imageView;
	FileUtils2.OnCallBack onCallBack, closeCallback;

	public ImageViewerDialog(Context context, Drawable drawable, FileUtils2.OnCallBack onCallBack, FileUtils2.OnCallBack onCloseClick) {
		super(context, R.style.dialog_fullscreen);

		this.image = drawable;
		this.onCallBack = onCallBack;
		this.closeCallback = onCloseClick;

		LayoutInflater factory = LayoutInflater.from(getContext());
		contentView = factory.inflate(R.layout.image_viewer, null);

		this.setContentView(contentView);
	}

	private void initViews() {
		View close = contentView.findViewById(R.id.closeIv);
		close.setOnClickListener(this);
		
		imageView = (ImageView) contentView.findViewById(R.id.iv);
		imageView.setImageDrawable(image);
		
		if (onCallBack != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageViewerDialog.this.onCallBack.onCallBack(v);
				}
			});
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Runs after super.dismiss on every close path, not only the close button.
		AppConfig.updateFullScreen(true);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.closeIv) {
			dismiss();
			// Fired after dismiss, so the callback runs with the dialog already closed, and null
			// is passed as the view.
			if (closeCallback != null)
				closeCallback.onCallBack(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Width is the full screen width from AppConfig and height fills the parent; a dim amount
		// of 0.85 darkens what lies behind.
		params.width = AppConfig.getScreenWidth();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.dimAmount = 0.85f;
		params.gravity = Gravity.CENTER;
		this.getWindow().setAttributes(params);

		initViews();
	}

	
}
