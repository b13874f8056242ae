/*
 * A full-screen dialog for viewing and changing reader options that live as static fields on
 * AppConfig. onCreate styles the window and calls bindViews, which loads the current values into
 * the switches and wires the click handlers. dismiss writes the switch states back into AppConfig.
 * The font, CSS and remaining-time rows open secondary DialogBuilder dialogs that write their own
 * settings either at once or on OK. The CSS-style dialog keeps the master CSS switch in step with
 * its eight flags, and uses syncingCssSwitch so that updating the switch does not reopen the
 * dialog.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvorio.components.PopupMenuHelper.DialogBuilder;
import com.dalvorio.discuss.DiscussHelper;
import com.brirator.aaa.AppConfig;

public class ReaderSettingsDialog extends Dialog implements android.view.View.OnClickListener {

	Context context;
	View rootView;
	TextView titleView;
	View exitButton;
	Switch fontSwitch;
	Switch disableCssSwitch;
	Switch remainingSwitch;
	Switch previewSwitch;
	Switch txtSplitSwitch;
	/**
	 * This is true only during the moment showDisableCssDialog sets disableCssSwitch from code,
	 * and false at all other times.
	 */
	boolean syncingCssSwitch;

	View fontOptionView, disableCssOptionView, remainingOptionView;

	public ReaderSettingsDialog(Context context) {
		super(context, R.style.dialog_fullscreen);
		this.context = context;
		rootView = LayoutInflater.from(context)
				.inflate(R.layout.nicebook_setting, null);
		setContentView(rootView);
	}

	private void showDisableCssDialog(){
		final String[] ss = context.getResources().getStringArray(R.array.disable_css_styles);
		final String[] dss = new String[ss.length+1];
		for (int i=0; i<ss.length; i++) dss[i] = ss[i];
		// the extra last entry stands for all other styles
		dss[7] = context.getString(R.string.disable_css_others);
		// The entries of dsb line up by index with dss: indexes 0 to 6 hold the seven style flags
		// and index 7 holds the others flag. Ticks only change this local copy until OK is
		// pressed.
		final boolean dsb[] = new boolean[dss.length];
		dsb[0] = AppConfig.disableCssStyle1;dsb[1] = AppConfig.disableCssStyle2;dsb[2] =AppConfig.disableCssStyle3;dsb[3] =AppConfig.disableCssStyle4;dsb[4] =AppConfig.disableCssStyle5;dsb[5] =AppConfig.disableCssStyle6;dsb[6] =AppConfig.disableCssStyle7;dsb[7] =AppConfig.disableCssOthers;
		new DialogBuilder(getContext())
				.setTitleText(context.getString(R.string.disable_css))
				.setMultiChoiceItems(dss, dsb, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Each tick updates only dsb, so Cancel discards every change made in the
						// list.
						dsb[which] = isChecked;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppConfig.disableCssStyle1 = dsb[0];AppConfig.disableCssStyle2 = dsb[1];AppConfig.disableCssStyle3 = dsb[2];AppConfig.disableCssStyle4 = dsb[3];
				AppConfig.disableCssStyle5 = dsb[4];AppConfig.disableCssStyle6 = dsb[5];AppConfig.disableCssStyle7 = dsb[6];AppConfig.disableCssOthers = dsb[7];
				// The master flag is the OR of all eight flags. For example, if only style 3 is
				// ticked it is true, and if every box is unticked it becomes false and the switch
				// turns off.
				AppConfig.disableCss = (AppConfig.disableCssStyle1 || AppConfig.disableCssStyle3 || AppConfig.disableCssStyle2 || AppConfig.disableCssStyle4 || AppConfig.disableCssStyle5 || AppConfig.disableCssStyle6 || AppConfig.disableCssStyle7 || AppConfig.disableCssOthers);
				// The check listener ignores changes made while syncingCssSwitch is set, so setting
				// the switch here never reopens this dialog.
				syncingCssSwitch = true;
				disableCssSwitch.setChecked(AppConfig.disableCss);
				syncingCssSwitch = false;
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * This runs from onCreate, after the constructor has set the content view. Switch values are
	 * loaded before the CSS listener is attached, so the initial setChecked on disableCssSwitch
	 * cannot open the style dialog.
	 */
	private void bindViews() {
		titleView = (TextView) rootView.findViewById(R.id.titleB);
		titleView.setText(R.string.jingbaipanxuanxiang);
		titleView.setTextColor(DiscussHelper.getToolbarTextColor());

		exitButton = rootView.findViewById(R.id.exitB);
		exitButton.setOnClickListener(this);

		fontSwitch = (Switch)rootView.findViewById(R.id.fontSwtich);
		disableCssSwitch = (Switch) rootView.findViewById(R.id.disableCSSSwtich);
		remainingSwitch = (Switch) rootView.findViewById(R.id.remainingSwtich);
		previewSwitch = (Switch)rootView.findViewById(R.id.previewSwtich);
		txtSplitSwitch = (Switch)rootView.findViewById(R.id.txtSplit);

		fontOptionView = rootView.findViewById(R.id.fontOption);
		disableCssOptionView = rootView.findViewById(R.id.disableCSSOption);
		remainingOptionView = rootView.findViewById(R.id.remainingOption);
		
		fontOptionView.setOnClickListener(this);
		disableCssOptionView.setOnClickListener(this);
		remainingOptionView.setOnClickListener(this);

		remainingSwitch.setChecked(AppConfig.showRemainingTime);
		previewSwitch.setChecked(AppConfig.previewEnabled);
		txtSplitSwitch.setChecked(AppConfig.txtSplitEnabled);
		fontSwitch.setChecked(AppConfig.fontEnabled);
		disableCssSwitch.setChecked(AppConfig.disableCss);
		// Only turning the switch on opens the style dialog. Turning it off leaves the per-style
		// flags untouched, and only disableCss changes when dismiss saves.
		disableCssSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !syncingCssSwitch){
					showDisableCssDialog();
				}
			}
		});
	}


	/**
	 * The exit button calls cancel(), which on an Android Dialog ends in dismiss(), so closing
	 * that way also saves the switch states.
	 */
	@Override
	public void dismiss() {
		AppConfig.showRemainingTime = remainingSwitch.isChecked();
		AppConfig.previewEnabled = previewSwitch.isChecked();
		AppConfig.txtSplitEnabled = txtSplitSwitch.isChecked();
		AppConfig.fontEnabled = fontSwitch.isChecked();
		// If the style dialog was confirmed, this matches the OR computed there, because the
		// switch was set from that value.
		AppConfig.disableCss = disableCssSwitch.isChecked();
		super.dismiss();
		
	}

	@Override
	public void onClick(View view) {
		// These are separate if statements rather than else-if, but the views are distinct, so at
		// most one branch runs per click.
		if (view == exitButton) {
			cancel();
		}
		
		if (view == disableCssOptionView) {
			showDisableCssDialog();
		}
		
		if (view == fontOptionView) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText editText = new EditText(context);
			// The field is not focusable, so it cannot be typed in. A tap opens MediaFolderDialog,
			// and the chosen folder is written to both the field and AppConfig.fontFolder at once.
			editText.setFocusable(false);
			editText.setPadding(AppConfig.dpToPx(6), AppConfig.dpToPx(10), AppConfig.dpToPx(6), AppConfig.dpToPx(16));
			editText.setTextSize(18);
			if (AppConfig.nightMode) editText.setTextColor(Color.WHITE);
			editText.setText(AppConfig.fontFolder);
			editText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new MediaFolderDialog(context, context.getString(R.string.font_folder), AppConfig.fontFolder, new MediaFolderDialog.FolderSelectListener() {
						@Override
						public void onGetFolder(String folderName) {
							editText.setText(folderName);
							AppConfig.fontFolder = folderName;
						}
					}).show();
				}
			});
			layout.addView(editText);
			
			CheckBox fontCheckBox = new CheckBox(context);
			fontCheckBox.setChecked(AppConfig.showMissingFontTip);
			fontCheckBox.setText(AppConfig.translate("显示字体资源缺失提示"));
			// Every toggle is saved immediately, which is why the OK button below needs no
			// listener.
			fontCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.showMissingFontTip = isChecked;
				}
			});
			layout.addView(fontCheckBox);
			
			// The OK button here only closes the dialog, because the folder and the tip flag have
			// already been stored.
			new DialogBuilder(getContext())
			.setTitle(R.string.font_folder).setView(layout).setPositiveButton(R.string.ok, null).show();		
		}
		
		if (view == remainingOptionView) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setPadding(AppConfig.dpToPx(8), AppConfig.dpToPx(16), AppConfig.dpToPx(16), AppConfig.dpToPx(16));
			final CheckBox checkBox = new CheckBox(getContext());
			layout.addView(checkBox);
			checkBox.setText(R.string.remaining_time_in_statusbar);
			checkBox.setChecked(AppConfig.remainingTimeInStatusbar);
			new DialogBuilder(getContext())
			.setTitle(R.string.show_remaining_time).setView(layout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The status-bar option is saved only on OK. Cancel leaves
					// AppConfig.remainingTimeInStatusbar unchanged.
					AppConfig.remainingTimeInStatusbar = checkBox.isChecked();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.initDialogWindow(getWindow(), 0.5f, true);

		bindViews();
		findViewById(R.id.include1).setBackgroundColor(DiscussHelper.getStatusBarBackColor());
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
		ViewGroup base2 = (ViewGroup)findViewById(R.id.base2);
		// Only direct children of base2 that are LinearLayouts get the item background, and other
		// children keep their own. The night theme is applied afterwards, over these colours.
		for (int i=0; i<base2.getChildCount(); i++){
			if (base2.getChildAt(i) instanceof LinearLayout){
				base2.getChildAt(i).setBackgroundColor(AppConfig.getItemBackgroundColor());
			}
		}
		if (AppConfig.nightMode) AppConfig.applyNightTheme(base2);
	}


}
