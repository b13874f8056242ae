/*
 * Shows a settings screen of reading options whose switches and sub-dialogs read from and write to
 * the static fields of AppConfig. onCreate binds the views and ends with loadOptions, which copies
 * AppConfig values into the switches. The single onClick handler opens a sub-dialog for each
 * option row, and most of those dialogs write AppConfig as soon as a box changes or OK is pressed.
 * onPause calls saveOptions, which copies every switch back into AppConfig and hands the result to
 * AppConfig.saveSettings. The static showFlipOptions and saveFlipAnimation can also be called from
 * other activities, and they share the static selected field with the keep-awake dialog.
 */
package com.dalvorio.WB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.DragSort.ReaderBar;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.seekbooks.MediaFolderDialog;
import com.dalvorio.seekbooks.ReaderSettingsDialog;
import com.dalvorio.seekbooks.StatusBarSettingsDialog;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.HtmlTextUtil;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.xueyue.shuban.R;

import java.util.ArrayList;

/**
 * Handles clicks for every option row itself. The onClick method compares the clicked view with
 * the stored View fields, so those fields must be bound in onCreate before any click can arrive.
 */
public class ReadingOptionsAct extends SwipeBaseHeaderActivity implements OnClickListener {
    Switch flipSwtich, fullscreenSwitch;
    Switch awakeSwtich, soundSwitch, pageTurnSwitch, statusBarSwich, dualPageSwitch, remindSwtich, indentSwitch, openSwitch, volSwtich;
    View awakeOption, fullscreenOptionsB, flipOption, soundOptionB, niceBookB, chapterB, 
		toAboutB, followBookB, remindOptionB, statusBarOptionsB, dualPageOptionB, customizeBarB;
    /**
     * Holds the open sound dialog, so that selectSoundEffect can dismiss it before it builds a new
     * one.
     */
    PopupMenuHelper.DialogBuilder soundDlg;
  	/**
  	 * pre_sound keeps the sound index from when the sound dialog opened, so Cancel can restore it.
  	 * title_template_index is the template chosen in the template gallery.
  	 */
  	int pre_sound, title_template_index;	
  	ArrayList<String> titles;
  	MRTextView titleMr;
  	
    /**
     * True from Android 6.0 (API 23) up. On those versions the fullscreen switch and the
     * fullscreen sub-dialog swap meanings, as loadOptions and saveOptions show.
     */
    private boolean SDK23() {
  		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
  	}
  	
    private void loadOptions() {
		// From API 23 the main switch shows transparentStatusBar, and it is greyed out unless
		// fullscreenMode is on. Below that it shows fullscreenMode itself. saveOptions writes the
		// switch back to the same field.
		if (SDK23()) {
    		fullscreenSwitch.setChecked(AppConfig.transparentStatusBar);
    		fullscreenSwitch.setText(AppConfig.translate("显示透明系统通知栏"));	
    		if (!AppConfig.fullscreenMode) fullscreenSwitch.setEnabled(false);
    	} else {
    		fullscreenSwitch.setChecked(AppConfig.fullscreenMode);	
    		fullscreenSwitch.setText(AppConfig.translate("全屏模式"));	
    	}		
		flipSwtich.setChecked(AppConfig.flipMode>0);	
		awakeSwtich.setChecked(AppConfig.keepAwake);		
		soundSwitch.setChecked(AppConfig.soundEnabled);	
		pageTurnSwitch.setChecked(AppConfig.pageTurnEnabled);
		// Volume-key paging counts as off only when the stored value is exactly 15. saveOptions
		// writes 0 for on and 15 for off.
		volSwtich.setChecked(AppConfig.volumeKeyPaging!=15);
		statusBarSwich.setChecked(AppConfig.statusBarVisible);
		dualPageSwitch.setChecked(AppConfig.dualPageMode);
		remindSwtich.setChecked(AppConfig.remindEnabled);
		indentSwitch.setChecked(AppConfig.indentEnabled);
		openSwitch.setChecked(AppConfig.openCoverAnimation);
		
		// The listener is attached only after the setChecked calls above, so loading the initial
		// state does not run the flip logic.
		flipSwtich.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				AppConfig.log("page effect: "+checked);
				// Turning the switch on restores the mode stored in lastFlipMode. If that mode is
				// 0, 2 is used instead, so that turning on never leaves the mode at 0.
				if (checked) {
					AppConfig.flipModeBackup = AppConfig.lastFlipMode;
					AppConfig.flipMode =AppConfig.lastFlipMode;
					if (AppConfig.lastFlipMode==0) {
						AppConfig.flipModeBackup = AppConfig.lastFlipMode = 2;
						AppConfig.flipMode =AppConfig.lastFlipMode;
					} 
				} else {
					// Turning the switch off keeps the current mode in lastFlipMode for the next
					// time it is turned on, then sets the active mode and its backup to 0.
					AppConfig.lastFlipMode = AppConfig.flipMode;
					AppConfig.flipModeBackup = 0;
					AppConfig.flipMode =0;
				}
			}
		}); 
	}
	
	/**
	 * Callback run after a flip choice is saved, so that callers can refresh their own controls.
	 */
	public static interface OnFlipSelected {
		public void afterSelect();
	}
	
	// maps the chosen list position to a flip mode
	private static void saveFlipAnimation(AlertDialog dlg, OnFlipSelected listener) {
		// List positions map to modes as 0→2, 1→1, 2→5, 3→6 and 4→3. Position 5 (the last item)
		// and -1 (no selection) both give 0. The reverse of this table is used in showFlipOptions.
		int i = dlg.getListView().getCheckedItemPosition();
		int ox = 0;
		if (i == 0) ox = 2;
		else if (i == 1) ox = 1;
		else if (i == 3) ox = 6;
		else if (i == 4) ox = 3;
		else if (i == 2) ox = 5;

		AppConfig.flipModeBackup = ox;		
		AppConfig.flipMode = AppConfig.flipModeBackup;	
		// lastFlipMode is updated only for a non-zero mode, so that a later flip-switch toggle can
		// restore it.
		if (AppConfig.flipMode != 0)
			AppConfig.lastFlipMode = AppConfig.flipMode;
    	if (listener != null) listener.afterSelect();
	}
	
	private void selectSoundEffect() {
		// Dismisses any earlier dialog first. This matters when selectSoundFile reopens the dialog
		// after a file has been picked.
		if (soundDlg != null) soundDlg.dismiss();
		
		String name = getString(R.string.page_sound);
		// The fourth entry shows the chosen file's name when that file exists. Otherwise it shows
		// a generic label.
		String file = getString(R.string.sound_file)+"...";
		if (FileUtils2.fileExists(AppConfig.soundFilePath)) 
			file = FileUtils2.getFileName(AppConfig.soundFilePath);
		String e1[] = { name+" 1", name+" 2", name+" 3", file };
		pre_sound = AppConfig.soundIndex;
		soundDlg = new PopupMenuHelper.DialogBuilder(ReadingOptionsAct.this);
		soundDlg.setTitle(R.string.page_sound).setSingleChoiceItems(e1, pre_sound, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Index 3 opens the file picker. The index is stored right away only when a sound file
			// already exists; otherwise the picker's callback stores it later.
			if (which == 3) selectSoundFile();
			if (which != 3 || FileUtils2.fileExists(AppConfig.soundFilePath)) {
				AppConfig.soundIndex = which;
				AppConfig.applySoundSettings(ReadingOptionsAct.this);
			}
		}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {		
			// OK commits the setting and also turns the sound switch on, so a chosen sound is
			// enabled.
			AppConfig.commitSoundSettings(null, null);
			soundSwitch.setChecked(true);
		}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	
			// Cancel and dismissing the dialog both put back the index that was current when the
			// dialog opened, undoing the live changes made by the item clicks.
			AppConfig.soundIndex = pre_sound; 
			AppConfig.commitSoundSettings(null, null);
		}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {	
			AppConfig.soundIndex = pre_sound;
			AppConfig.commitSoundSettings(null, null);
		}
		}).show();
	}

    /**
     * Shared by showFlipOptions and the keep-awake dialog, and used only as the initially checked
     * position.
     */
    static int selected = 0;	
    public static void showFlipOptions(final Activity act, final View AaBar, final View OpBar, 
    final OnFlipSelected onFlipSelected) {
		// The label of the last entry changes with verticalSlideDisabled. Its position (5) always
		// maps to mode 0.
		String[] e1 = {"仿真一", "仿真二", "淡入", "覆盖", "左右滑动", "无"+(AppConfig.verticalSlideDisabled?"":" (上下滑动)")};
		// Reverse of the table in saveFlipAnimation. For example, flipMode 6 checks position 3,
		// and any mode not in the table checks position 5.
		selected = AppConfig.flipMode==2?0:AppConfig.flipMode==1?1:AppConfig.flipMode==6?3:(AppConfig.flipMode==3?4:
			(AppConfig.flipMode==5?2:5));
		new PopupMenuHelper.DialogBuilder(act)
			.setTitle(R.string.flip_animation)
			.setSingleChoiceItems(e1, selected, null)
		  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				saveFlipAnimation((AlertDialog)dialog, onFlipSelected);
		}
		}).setNeutralButton(AppConfig.translate("更多选项"), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	
			// The neutral button saves the list choice first, then opens the detail dialog, so
			// that both dialogs act on the newly chosen mode.
			saveFlipAnimation((AlertDialog)dialog, onFlipSelected);

			View lay = LayoutInflater.from(act).inflate(R.layout.flip_detail, null);
			final CheckBox cb1 = (CheckBox)lay.findViewById(R.id.cb1);
			cb1.setChecked(!AppConfig.flip1Disabled);
			cb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					// The boxes on cb1 and cb2 are shown inverted: a checked box means the
					// matching Disabled flag is false.
					AppConfig.flip1Disabled = !cb1.isChecked();
				}
			});
			final CheckBox cb2 = (CheckBox)lay.findViewById(R.id.cb2);
			cb2.setChecked(!AppConfig.verticalSlideDisabled);
			cb2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.verticalSlideDisabled = !cb2.isChecked();
				}
			});

			final CheckBox cb3 = (CheckBox)lay.findViewById(R.id.cb3);
			cb3.setChecked(AppConfig.flipOption3Enabled);
			cb3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.flipOption3Enabled = cb3.isChecked();
				}
			});			
			final CheckBox cb4 = (CheckBox)lay.findViewById(R.id.cb4);
			final CheckBox cb5 = (CheckBox)lay.findViewById(R.id.cb5);
			cb4.setChecked(AppConfig.aaBarVisible);
			cb5.setChecked(AppConfig.opBarVisible);
			cb4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.aaBarVisible = cb4.isChecked();	
					// The two bars cannot both be hidden. Unchecking one bar when the other is
					// already hidden turns the other back on. Because that setChecked changes the
					// other box, its listener runs as well. AaBar or OpBar may be null, so each is
					// updated only if present.
					if (!AppConfig.aaBarVisible && !AppConfig.opBarVisible) {
						AppConfig.opBarVisible = true;
						cb5.setChecked(true);
					}
					if (AaBar!=null) AaBar.setVisibility(AppConfig.aaBarVisible ?View.VISIBLE:View.GONE);
					if (OpBar!=null) OpBar.setVisibility(AppConfig.opBarVisible ?View.VISIBLE:View.GONE);
				}
			});					
			cb5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.opBarVisible = cb5.isChecked();	
					if (!AppConfig.aaBarVisible && !AppConfig.opBarVisible) {
						AppConfig.aaBarVisible = true;
						cb4.setChecked(true);
					}
					if (AaBar!=null) AaBar.setVisibility(AppConfig.aaBarVisible ?View.VISIBLE:View.GONE);				
					if (OpBar!=null) OpBar.setVisibility(AppConfig.opBarVisible ?View.VISIBLE:View.GONE);
				}
			});	
			final SeekBar bar = (SeekBar)lay.findViewById(R.id.speed);
			// Flip speed ranges from 0 to 50. A toast shows the value only while the user is
			// dragging.
			bar.setMax(50);
			bar.setProgress(AppConfig.flipSpeed);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        		@Override
              	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        			if (fromUser) FileUtils2.showToast(act, "" + progress);
        			AppConfig.flipSpeed = progress;
        		}
            	@Override
            	public void onStartTrackingTouch(SeekBar seekBar) {
            	}
            	@Override
            	public void onStopTrackingTouch(SeekBar seekBar) {		
            	}
            });
           
            View cb3Iv =lay.findViewById(R.id.cb3Iv);
            cb3Iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout layout = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.edge_options, null);
					final Spinner sp = (Spinner) layout.findViewById(R.id.Spinner01);
					String[] e1 = {"仿真一", "仿真二", "淡入", "覆盖", "左右滑动", "无", "上下滑动"};
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, e1);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(adapter);
					// Same reverse table as for the main flip mode, with one extra pair: edge mode
					// 4 maps to position 6. Unknown values select position 5.
					int s = AppConfig.edgeFlipMode==2?0:AppConfig.edgeFlipMode==1?1:AppConfig.edgeFlipMode==6?3:(AppConfig.edgeFlipMode==3?4:
									(AppConfig.edgeFlipMode==5?2:(AppConfig.edgeFlipMode==4?6:5)));
					sp.setSelection(s);
					AppConfig.applyLayoutTheme(layout);
					TextView sub_title = (TextView) layout.findViewById(R.id.TextView01);
					sub_title.setText("划动翻页效果");
						
					new PopupMenuHelper.DialogBuilder(act)
						.setCustomView(layout)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Positions map to modes as 0→2, 1→1, 2→5, 3→6, 4→3 and 6→4, with
							// everything else giving 0. The value is stored only when OK is
							// pressed.
							int k = sp.getSelectedItemPosition();
							int ox = 0;
							if (k == 0) ox = 2;
							else if (k == 1) ox = 1;
							else if (k == 3) ox = 6;
							else if (k == 4) ox = 3;
							else if (k == 2) ox = 5;
							else if (k == 6) ox = 4;
							AppConfig.edgeFlipMode = ox;		
					}
					}).setCancelable(false).show();
				}
			});
			
			new PopupMenuHelper.DialogBuilder(act)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	// Closing the detail dialog runs the callback again, so that callers also see the
            	// changes made to the checkboxes.
            	if (onFlipSelected != null) onFlipSelected.afterSelect();
			}
			}).setCustomView(lay).setCancelable(false).show();
			
		}
		}).show();
    }
	
	/**
	 * Records the index for the template gallery's OK button, then renders that template followed
	 * by "..." at the reading font size.
	 */
	private void showTitleContent(int index) {
		title_template_index = index;
		String s = AppConfig.readAssetText("titles/"+titles.get(index)+".html");
		// The "...<br>" suffix is added to the preview text only, never to the saved template.
		s += "...<br>";
		titleMr.setTextSize(AppConfig.fontSize);
		titleMr.setText(HtmlTextUtil.fromHtml(s));
	}
	
	@SuppressLint("InflateParams") private void showTitleTemplate() {
		title_template_index = 0;
		titles = new ArrayList<String>();
		try {
			// Collects the .html files under assets/titles, turned into display names. If listing
			// fails or no file matches, the method returns without showing anything.
			String[] files = getAssets().list("titles");
			for(String s : files) {
				if (s.endsWith(".html")) {
					s = FileUtils2.titleFromFileName(s);
					titles.add(s);
				}
			}
		} catch (Exception e) {
			AppConfig.logException(e);
		}
		if(titles.size() == 0) {
			return;
		}
		
		View lay = LayoutInflater.from(this).inflate(R.layout.title_template, null);
		ViewGroup vg1 = (ViewGroup)lay.findViewById(R.id.tags);
		titleMr = (MRTextView) lay.findViewById(R.id.mr);
		// Renders the first template at once, so the preview is never empty.
		showTitleContent(0);
		
		for (int i=0; i<titles.size(); i++) {
			TextView tv = new TextView(ReadingOptionsAct.this);
			tv.setText(titles.get(i));
			// The index is stored as the tag, so one listener shape serves every tag view.
			tv.setTag(Integer.valueOf(i));
			tv.setTextSize(12);
			tv.setTextColor(-1);
			tv.setBackgroundResource(R.drawable.bg_find_adapter);
			int x = AppConfig.dp(4);
			tv.setPadding(x, x, x, x);
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-2, -2);
			params.rightMargin = DensityUtil.dp(8);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTitleContent((Integer)v.getTag());	
				}
			});
			vg1.addView(tv, params);
		}
		
		new PopupMenuHelper.DialogBuilder(ReadingOptionsAct.this)
		.setCustomView(lay)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK loads the raw template text and opens it in the editor dialog. The editor
				// saves the text only after its own OK.
				showTitleDialog(AppConfig.readAssetText("titles/"+titles.get(title_template_index)+ ".html"));
				// The message is shown once for a template whose name contains the marker text.
				// After that, AppConfig.customTitleTipShown stays true.
				if (titles.get(title_template_index).contains("自定义") && !AppConfig.customTitleTipShown) {
					AppConfig.customTitleTipShown = true;
					FileUtils2.showMessage(ReadingOptionsAct.this, "已启用\"使用书籍内置字体\"选项, 请把您的字体文件" +
					"拷贝到: " + AppConfig.fontDirPath);	
				}
			}
		}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
	}
    
    @SuppressLint("InflateParams")
	private void showTitleDialog(String currentStyle) {
		final EditText et1 = new EditText(this);
		et1.setTextSize(13f);
		et1.setText(currentStyle);
		
    new PopupMenuHelper.DialogBuilder(this)
		.setTitle(AppConfig.translate("自定义章节标题(HTML+CSS)"))
		.setCustomView(et1)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
				String s = et1.getText().toString().trim();
				// The text is written only when it contains both placeholder words. Any other text
				// is dropped without a message. After the write, the cached template on WebBook is
				// set to null.
				if (s.contains("章节数") && s.contains("章节名")) {
					FileUtils2.writeFile(AppConfig.dataDir+"/title_sytle1", s);
					WebBook.cachedTitleTemplate = null;
				}
			}
		})
			
		.setNegativeButton(AppConfig.translate("模板库"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the gallery. Choosing a template there reopens this editor with that
				// template's text.
				showTitleTemplate();
			}
		})
		
		.setNeutralButton(AppConfig.translate("预览"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Previews the edited text without saving it. OK on the preview reopens the editor
				// with the same text, so edits survive the preview.
				String s = et1.getText().toString().trim();
				s+="...<br>";
				ScrollView sv = new ScrollView(ReadingOptionsAct.this);
				MRTextView tv = new MRTextView(ReadingOptionsAct.this);
				tv.selectable = true;
				tv.setTextSize(AppConfig.fontSize);
				tv.setText(HtmlTextUtil.fromHtml(s));
				sv.addView(tv,-1,-1);
				new PopupMenuHelper.DialogBuilder(ReadingOptionsAct.this)
				.setCustomView(sv)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
						showTitleDialog(et1.getText().toString());
					}
				}).setCancelable(false).show();
			}
		}).setCancelable(true).show();
	}
	
	@Override
	public void onClick(View v) {
		// The checks below are separate ifs, not else-ifs. Each click is compared with every row;
		// at most one matches.
		if (v.getId()==R.id.head_back) finish();
		if (v==flipOption) {		
			// null is passed for the first bar and flipLay for the second, so only the layout's
			// flip row follows the bar-visibility boxes.
			ReadingOptionsAct.showFlipOptions(this, null, findViewById(R.id.flipLay), 
			new ReadingOptionsAct.OnFlipSelected() {
				@Override
				public void afterSelect() {
					flipSwtich.setChecked(AppConfig.flipMode>0);		
			}});	
		}
		if (v==awakeOption) {
			String[] s = {"+1 "+getString(R.string.tts_stop_time2), "+2 "+getString(R.string.tts_stop_time2),
					 "+5 "+getString(R.string.tts_stop_time2), "+10 "+getString(R.string.tts_stop_time2), "+30 "+getString(R.string.tts_stop_time2), 
					  "+∞ "+getString(R.string.tts_stop_time2)};
			// Defaults to position 2 (5 minutes) when the stored value matches no item.
			selected = 2; 
			int i = AppConfig.keepAwakeMinutes;
			if (i==1) selected=0;
			else if (i==2) selected=1;
			else if (i==5) selected=2;
			else if (i==10) selected=3;
			else if (i==30) selected=4;
			new PopupMenuHelper.DialogBuilder(this)
				.setTitle(R.string.keep_screen_awake)
				.setSingleChoiceItems(s, selected, null)
			  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					// Positions 0 to 4 map to 1, 2, 5, 10 and 30 minutes, and the last item stores
					// 100. With no item checked (-1), nothing changes. Any choice also turns
					// keep-awake on.
					int v = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					if (v>=0){
						AppConfig.keepAwakeMinutes = 100;
						if (v==0) AppConfig.keepAwakeMinutes = 1;
						else if (v==1) AppConfig.keepAwakeMinutes = 2;
						else if (v==2) AppConfig.keepAwakeMinutes = 5;
						else if (v==3) AppConfig.keepAwakeMinutes = 10;
						else if (v==4) AppConfig.keepAwakeMinutes = 30;
						AppConfig.keepAwake = true;
						awakeSwtich.setChecked(true);							
					} 
			}
			}).setNegativeButton(R.string.cancel, null).show(); 
		}
		
		if (v==soundOptionB) {
			selectSoundEffect();
		}
		if (v==statusBarOptionsB) {
			new StatusBarSettingsDialog(this).show();
		}
		if (v==dualPageOptionB) {
			LinearLayout layout = new LinearLayout(this);		
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(AppConfig.dp(8), AppConfig.dp(16), AppConfig.dp(16), AppConfig.dp(16));
			final CheckBox cb = new CheckBox(this);
			layout.addView(cb);
			cb.setText(R.string.dual_page_with_book_style);
			cb.setChecked(AppConfig.dualPageBookStyle);
			
			final CheckBox cb3 = new CheckBox(this);
			layout.addView(cb3);
			cb3.setText(AppConfig.translate("自动切换单双页(折叠屏手机专用)"));
			cb3.setChecked(AppConfig.autoDualPage);
			
			new PopupMenuHelper.DialogBuilder(this)
					.setCustomView(layout)		
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						AppConfig.dualPageBookStyle = cb.isChecked();
						AppConfig.autoDualPage = cb3.isChecked();
						// When a text book is being read, the open reader's chapterCount is reset
						// to -1 and its background is updated, so the reader reflects the new
						// dual-page settings.
						if (AppConfig.isTxtReading() && ActivityTxt.instance!=null) {
							ActivityTxt.instance.chapterCount = -1;
							ActivityTxt.instance.updateBackground();
						}
					}
					}).setCancelable(false).show(); 
		}
		
		if (v==remindOptionB) {
			final LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.remind1, null);				
			EditText ed1 = (EditText)view.findViewById(R.id.pmRemind1Time);
			ed1.setText(""+AppConfig.remindTime);
			new PopupMenuHelper.DialogBuilder(ReadingOptionsAct.this)
					.setCustomView(view)		
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Input that does not parse as an integer is ignored, and the
								// previous remindTime is kept.
								AppConfig.remindTime = Integer.valueOf(((EditText)view.findViewById(R.id.pmRemind1Time)).getText().toString());
							} catch (Exception e) {}
					}
				}).setCancelable(false).show();
		}
		
		if (v==fullscreenOptionsB) {
			LinearLayout layout = new LinearLayout(this);		
			int x=AppConfig.dp(8);
			layout.setPadding(x, AppConfig.dp(16), AppConfig.dp(36), AppConfig.dp(16));
			
			CheckBox cb = new CheckBox(this);
			CheckBox cb2 = null;
			// The cutout box exists only from Android 9 (API 28). Below that, cb2 stays null and
			// every later use checks for null.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) cb2 = new CheckBox(this);
			layout.addView(cb);
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
				cb.setVisibility(View.GONE);
			cb.setText(AppConfig.translate(SDK23()?"全屏阅读模式":"全屏时显示系统通知栏"));
    		// This box is the opposite of the main switch. From API 23 it shows fullscreenMode,
    		// and below that it shows transparentStatusBar.
    		cb.setChecked(SDK23()?AppConfig.fullscreenMode:AppConfig.transparentStatusBar);	
    		final CheckBox fcb2 = cb2;
    		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton btn, boolean checked) { 
    				// Changes apply the moment the box is toggled. The main switch and the cutout
    				// box are enabled only while fullscreen mode is on.
    				if (SDK23()) {
	    				AppConfig.fullscreenMode = checked;
	    				fullscreenSwitch.setEnabled(checked);
	    				if (fcb2!=null) fcb2.setEnabled(AppConfig.fullscreenMode);
    				} else AppConfig.transparentStatusBar = checked;
    			}
    		});
			
    		if (cb2!=null) {
    			layout.addView(cb2);
    			cb2.setText(R.string.fit_cutout);
    			cb2.setChecked(AppConfig.cutoutMode==1);
    			cb2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        			@Override
        			public void onCheckedChanged(CompoundButton btn, boolean checked) { 
            			// Stored as 1 when checked and -1 when unchecked.
            			AppConfig.cutoutMode = checked?1:-1;
        			}
        		});
    			cb2.setEnabled(AppConfig.fullscreenMode);
    		}
    		
    		if (SDK23()) {
	    		TextView tv = new TextView(this);
	    		tv.setTextSize(13);
	    		tv.setTextColor(Color.GRAY);
	    		tv.setText("(取消全屏模式将会显示不透明系统通知栏和系统导航按键等)");
	    		layout.setOrientation(LinearLayout.VERTICAL);
	    		layout.addView(tv);
    		}
			
			new PopupMenuHelper.DialogBuilder(this)
					.setCustomView(layout)		
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
						}
					}).setCancelable(false).show(); 
		}

		if (v==niceBookB) {
			// The reader-settings dialog opens only when isLocalBook() is false. Otherwise a toast
			// is shown instead.
			if (AppConfig.isLocalBook())
				FileUtils2.showToast(this, AppConfig.translate("只对本地书籍有效"));
			else new ReaderSettingsDialog(this).show(); 
		}
		if (v==chapterB) {
    		showTitleDialog(WebBook.getTitleTemplate());
    	}
		if (v==followBookB) {
			showFollowOptions();
		}
		if (v==customizeBarB) {
			ReaderBar.showToolbarConfigDialog(this);
		}
		if (v==toAboutB) {
			Intent intent = new Intent(this, AboutAct.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_options);

		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.head_title)).setText(R.string.ydxuanxiang);
		findViewById(R.id.head_progress).setVisibility(View.GONE);
		findViewById(R.id.head_button1).setVisibility(View.GONE);
		findViewById(R.id.head_menu).setVisibility(View.GONE);
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
		final ViewGroup base2 = (ViewGroup)findViewById(R.id.base2);
		
		niceBookB = findViewById(R.id.niceBookOption);
		chapterB = findViewById(R.id.chapterOption);
		toAboutB = findViewById(R.id.toAbout);
		followBookB = findViewById(R.id.followBookOption);
		((TextView)followBookB).setText(AppConfig.translate("追更书籍选项"));
		customizeBarB = findViewById(R.id.custimizeBarOption);
		((TextView)customizeBarB).setText(AppConfig.translate("自定义阅读工具栏"));
		
		flipSwtich = (Switch)findViewById(R.id.flipSwtich);
		awakeSwtich = (Switch)findViewById(R.id.awakeSwtich);
		soundSwitch = (Switch)findViewById(R.id.soundSwtich);
		pageTurnSwitch = (Switch)findViewById(R.id.turnPageSwtich);
		volSwtich = (Switch)findViewById(R.id.volSwtich);
		volSwtich.setText(AppConfig.translate("音量键翻页"));
		fullscreenSwitch = (Switch)findViewById(R.id.fullscreenSwtich);
		statusBarSwich = (Switch)findViewById(R.id.statusBarSwtich);
		dualPageSwitch = (Switch)findViewById(R.id.dualPageSwtich);
		dualPageSwitch.setText(AppConfig.translate("使用双页模式"));
		remindSwtich = (Switch)findViewById(R.id.remindSwtich);
		indentSwitch = (Switch)findViewById(R.id.indentSwtich);
		// Which sections are hidden depends on isLocalBook(): either the localLay block, or the
		// chapter and follow blocks.
		if (AppConfig.isLocalBook()) findViewById(R.id.localLay).setVisibility(View.GONE);
		else {
			findViewById(R.id.chapterLay).setVisibility(View.GONE);
			findViewById(R.id.followLay).setVisibility(View.GONE);
		}
		
		// This row is always hidden, but openSwitch is still bound because loadOptions and
		// saveOptions read it.
		findViewById(R.id.openAnimateLay).setVisibility(View.GONE);
		openSwitch = (Switch)findViewById(R.id.openAnimateSwtich);
		openSwitch.setText(AppConfig.translate("打开书籍时显示封面动画"));
		flipOption = findViewById(R.id.flipOption);
		// The flip row is shown only while the operation bar is marked visible. The bar checkboxes
		// in showFlipOptions then keep it in step.
		findViewById(R.id.flipLay).setVisibility(AppConfig.opBarVisible ?View.VISIBLE:View.GONE);
		awakeOption = findViewById(R.id.awakeOption);
		soundOptionB = findViewById(R.id.soundOption);
		statusBarOptionsB = findViewById(R.id.statusBarOption);
		dualPageOptionB = findViewById(R.id.dualPageOption);
		remindOptionB = findViewById(R.id.remindOption);
		fullscreenOptionsB = findViewById(R.id.fullscreenOption);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
			fullscreenOptionsB.setVisibility(View.INVISIBLE);
			findViewById(R.id.openAnimateLay).setVisibility(View.GONE);
		}
		
		flipOption.setOnClickListener(this);
		awakeOption.setOnClickListener(this);
		soundOptionB.setOnClickListener(this);
		statusBarOptionsB.setOnClickListener(this);
		dualPageOptionB.setOnClickListener(this);
		remindOptionB.setOnClickListener(this);
		fullscreenOptionsB.setOnClickListener(this);
		niceBookB.setOnClickListener(this);
		chapterB.setOnClickListener(this);
		followBookB.setOnClickListener(this);
		customizeBarB.setOnClickListener(this);
		toAboutB.setOnClickListener(this);
		
		// Tints each LinearLayout child of base2 that has no tag. Setting a tag in the layout
		// keeps a row's own background.
		for (int i=0; i<base2.getChildCount(); i++) {
		    if (base2.getChildAt(i) instanceof LinearLayout 
		    		&& base2.getChildAt(i).getTag()==null)
				base2.getChildAt(i).setBackgroundColor(AppConfig.getTintColor());
		}
		
		if (AppConfig.themeEnabled) AppConfig.applyTheme(base2);
		
		// Must run last, after every switch has been found. Otherwise loadOptions would read null
		// fields.
		loadOptions();
	}
	
	@Override
	protected void onPause() {
		// Switch states reach AppConfig only here and in saveOptions. Dialog settings are already
		// written when they change.
		saveOptions();
		super.onPause();
	}
	
	void saveOptions() {
		if (SDK23())
			AppConfig.transparentStatusBar = fullscreenSwitch.isChecked();
		else
			AppConfig.fullscreenMode = fullscreenSwitch.isChecked();
		
		AppConfig.keepAwake = awakeSwtich.isChecked();	
		AppConfig.soundEnabled = soundSwitch.isChecked();
		AppConfig.pageTurnEnabled = pageTurnSwitch.isChecked();
		AppConfig.statusBarVisible = statusBarSwich.isChecked();
		AppConfig.dualPageMode = dualPageSwitch.isChecked();
		AppConfig.remindEnabled = remindSwtich.isChecked();
		AppConfig.indentEnabled = indentSwitch.isChecked();
		AppConfig.openCoverAnimation = openSwitch.isChecked();
		// Checked writes 0 with backup 1. Unchecked writes 15 to both fields, which loadOptions
		// reads back as off.
		if (volSwtich.isChecked()) {
			AppConfig.volumeKeyPaging = 0;
			AppConfig.volumeKeyPagingBackup = 1;
		} else {
			AppConfig.volumeKeyPagingBackup = 15;
			AppConfig.volumeKeyPaging = 15;
		} 
		
		AppConfig.saveSettings(this);
	}
	
  protected void selectSoundFile() {
  	// Starts in the folder of the current sound file, falling back to /sdcard and then to the root
  	// folder.
  	String f = FileUtils2.parentDir(AppConfig.soundFilePath);
  	if (!FileUtils2.isDirectory(f)) f = "/sdcard";
  	if (!FileUtils2.isDirectory(f)) f = "/";
  	new MediaFolderDialog(this, getString(R.string.sound_file), f, new MediaFolderDialog.FolderSelectListener(){
		public void onGetFolder(String f)
		{
			// After a file is picked, index 3 becomes both the current and the restore value, so a
			// later Cancel keeps the file. The sound dialog is then reopened to show the file
			// name.
			pre_sound = 3;
			AppConfig.soundIndex = 3;
			AppConfig.soundFilePath = f;
			AppConfig.commitSoundSettings(null, null);
			selectSoundEffect();
		}
	}, true).show();
  }
  
  public void showFollowOptions() {
  	LinearLayout view0 = new LinearLayout(this);		
  	view0.setOrientation(LinearLayout.VERTICAL);
  	view0.setPadding(AppConfig.dp(24), AppConfig.dp(24), AppConfig.dp(24), AppConfig.dp(24));
  	
		final CheckBox rg0 = new CheckBox(this);
		rg0.setText(R.string.zidongshizhuigeng);
		rg0.setTextSize(14);
		rg0.setChecked(AppConfig.autoFollow);
		view0.addView(rg0);	
		
		TextView tv0 = new TextView(this);
		tv0.setTextColor(Color.GRAY);
		tv0.setTextSize(13);
		tv0.setPadding(AppConfig.dp(8), AppConfig.dp(8), AppConfig.dp(8), 12);
		tv0.setText(Html.fromHtml(AppConfig.translate("建议用下拉更新或再次点击书架图标更新代替.")));
		view0.addView(tv0);
		
		final CheckBox rg1 = new CheckBox(this);
		rg1.setText(R.string.ydshizhuigeng);
		rg1.setTextSize(14);
		rg1.setChecked(AppConfig.followNotify);
		view0.addView(rg1);	
		
		TextView tv1 = new TextView(this);
		tv1.setTextColor(Color.GRAY);
		tv1.setTextSize(13);
		tv1.setPadding(AppConfig.dp(8), AppConfig.dp(8), AppConfig.dp(8), AppConfig.dp(0));
		tv1.setText(Html.fromHtml(AppConfig.translate("省流量提示: 在书籍信息里把书籍标记为已完本, 检查更新时可忽略该书籍.")));
		view0.addView(tv1);
		
		new PopupMenuHelper.DialogBuilder(this)
		.setTitle(R.string.zhuigengshezhi)
		.setCustomView(view0)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// Both flags are written only on OK. Cancel leaves them unchanged.
				AppConfig.autoFollow = rg0.isChecked();
				AppConfig.followNotify = rg1.isChecked();
		}
		}).setNegativeButton(R.string.cancel, null).show(); 
  }
}
