/*
 * Builds and immediately shows a dialog for a bookmark's note, sound and color, and passes the
 * edited text and color to AfterEdit on OK. A null color means the dialog edits the global
 * defaults in AppConfig; a non-null one is that bookmark's own color, with 0 meaning none.
 */
package com.dalvorio.seekbooks;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalvorio.components.ColorDialog;
import com.dalvorio.components.PopupMenuHelper.DialogBuilder;
import com.brirator.aaa.AppConfig;

public class BookmarkEditDialog implements android.view.View.OnClickListener{
	public interface AfterEditListener {
		void AfterEdit(String bookmarkText, Integer color);
	}		
	
	Context context;
	String text;
	AfterEditListener listener;
	
    EditText noteEditText;
    View colorView, colorLayout, root;
    CheckBox noSoundCheckBox, colorCheckBox;
	Integer color;
	
	public BookmarkEditDialog (Context context, String text, AfterEditListener listener, Integer color) {
		this.context=context;
		this.text=text;
		this.listener=listener;
		this.color=color;
		
		root=LayoutInflater.from(context).inflate(R.layout.pref_edit_bookmark2, null);
		bindViews();

		new DialogBuilder(context).setTitle(R.string.add_bookmark)
		.setCustomView(root)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		BookmarkEditDialog.this.text=noteEditText.getText().toString();
        		// The check box means "no sound", so its state is stored inverted; in per-bookmark
        		// mode, unticking color returns 0.
        		AppConfig.bookmarkSound=!noSoundCheckBox.isChecked();
        		if (BookmarkEditDialog.this.color==null) {
        			AppConfig.bookmarkNoColor=!colorCheckBox.isChecked();
        		} else {
        			if (!colorCheckBox.isChecked()) BookmarkEditDialog.this.color=0;
        		}
        		BookmarkEditDialog.this.listener.AfterEdit(BookmarkEditDialog.this.text, BookmarkEditDialog.this.color);
        	}
        }).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void bindViews() {
		noteEditText=(EditText) root.findViewById(R.id.noteEt);
		noteEditText.setTextSize(AppConfig.largeText ? 18 : 16);
		colorCheckBox=(CheckBox) root.findViewById(R.id.checkBox2);
		noSoundCheckBox=(CheckBox) root.findViewById(R.id.checkBox);
		colorView=root.findViewById(R.id.colorV);
		colorLayout=root.findViewById(R.id.colorLay);
		colorLayout.setOnClickListener(this);
		
		noSoundCheckBox.setChecked(!AppConfig.bookmarkSound);
		noteEditText.setText(text);
		colorView.setBackgroundColor(color!=null ? color : AppConfig.bookmarkColor);
		// Ticked when the global default has color or the given color is non-zero.
		colorCheckBox.setChecked((color==null && !AppConfig.bookmarkNoColor) || (color!=null && color!=0));
		
		// With color off, the picker row is hidden. Ticking the box the first time opens the
		// picker and shows the row, and the listener then removes itself, so later toggles only
		// change the value read on OK.
		if (!colorCheckBox.isChecked()) {
			colorLayout.setVisibility(View.GONE);
	        colorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					colorCheckBox.setOnCheckedChangeListener(null);
					if (isChecked) {
						onClick(colorLayout);
						colorLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v==colorLayout) {
			// The picker starts from the global color even in per-bookmark mode; the chosen color
			// goes to this bookmark when a color was given and to the global default otherwise.
			new ColorDialog(context, context.getString(R.string.bookmark), true, AppConfig.bookmarkColor, new ColorDialog.OnColorPickedListener() {
				public void getColor(int color) {
					if (BookmarkEditDialog.this.color!=null) {
						BookmarkEditDialog.this.color=color;
					} else {
						AppConfig.bookmarkColor = color;
					}
					colorView.setBackgroundColor(color);
					colorLayout.setVisibility(View.VISIBLE);			
				}
			}).show();	
		}
	}

}
