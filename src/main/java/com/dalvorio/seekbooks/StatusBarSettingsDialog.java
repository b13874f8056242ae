/*
 * Shows a full-screen dialog that edits the reader's status bar settings, which are static fields
 * on AppConfig. onCreate fills every widget from AppConfig. Each click handler writes its change
 * straight back to AppConfig and asks ActivityTxt.instance to restyle or refresh, so edits show at
 * once. The six click-action spinners are the exception: their positions are turned into action
 * codes and stored only in dismiss. toActionCode and setSpinnerSelection are the two directions of
 * one position-to-code table and must change together.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.components.ColorDialog;
import com.dalvorio.components.RoundButton;
import com.dalvorio.discuss.DiscussHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

/**
 * Acts as the single click listener for its buttons and check boxes; onClick finds the clicked
 * control by comparing the view against the fields.
 */
public class StatusBarSettingsDialog extends Dialog implements android.view.View.OnClickListener {

	TextView titleView,marginValueView,fontSizeValueView,fontNameView;
	View exitButton,marginMinusButton,marginPlusButton,fontSizeMinusButton,fontSizePlusButton,resetButton;
	RoundButton backgroundColorButton;
	ImageView fontColorView;
	CheckedTextView useThemeFontCheck, use12HourCheck;	
	View rootView;
	/**
	 * Two rows of three spinners, each mirroring one AppConfig click-action field: read in
	 * bindViews, written in dismiss.
	 */
	Spinner clickLeftSpinner,clickMiddleSpinner,clickRightSpinner,clickLeft2Spinner,clickMiddle2Spinner,clickRight2Spinner;

	/**
	 * Looks up each widget, fills it from AppConfig and attaches this as listener. A reset runs it
	 * again: it re-reads all values, and setting the same listener again replaces the old one.
	 */
	private void bindViews() {
		AppConfig.applyViewStyle((ViewGroup)rootView);
		
		titleView = (TextView)rootView.findViewById(R.id.titleB);
		exitButton = rootView.findViewById(R.id.exitB);		
		titleView.setTextColor(DiscussHelper.getToolbarTextColor());
		
		marginValueView = (TextView)rootView.findViewById(R.id.mTv);
		fontSizeValueView = (TextView)rootView.findViewById(R.id.fTv);
		marginMinusButton = rootView.findViewById(R.id.m1);
		marginPlusButton = rootView.findViewById(R.id.m2);
		fontSizeMinusButton = rootView.findViewById(R.id.f1);
		fontSizePlusButton = rootView.findViewById(R.id.f2);
		
		marginValueView.setText(""+AppConfig.statusBarMargin);
		fontSizeValueView.setText(""+AppConfig.statusBarFontSize);
		
		backgroundColorButton = (RoundButton)rootView.findViewById(R.id.BackgroundColor);
		fontColorView = (ImageView)rootView.findViewById(R.id.FontColor);
		fontNameView = (TextView)rootView.findViewById(R.id.FontTextView);		
		resetButton = rootView.findViewById(R.id.pvReset);
		useThemeFontCheck = (CheckedTextView)rootView.findViewById(R.id.UseThemeFont);
		use12HourCheck = (CheckedTextView)rootView.findViewById(R.id.Use12Hour);
				
		clickLeftSpinner = (Spinner) rootView.findViewById(R.id.ClickLeft);
		clickMiddleSpinner = (Spinner) rootView.findViewById(R.id.ClickMiddle);
		clickRightSpinner = (Spinner) rootView.findViewById(R.id.ClickRight);
		
		clickLeft2Spinner = (Spinner) rootView.findViewById(R.id.ClickLeft2);
		clickMiddle2Spinner = (Spinner) rootView.findViewById(R.id.ClickMiddle2);
		clickRight2Spinner = (Spinner) rootView.findViewById(R.id.ClickRight2);

		
		titleView.setText(AppConfig.getAppContext().getString(R.string.statubar));		
		fontColorView.setBackgroundColor(AppConfig.statusBarFontColor);
		backgroundColorButton.setSolidColor(AppConfig.statusBarBackColor);
		fontNameView.setText(AppConfig.statusBarFontName);
		
		// Sets the font rows from the stored theme-font flag before the check box itself is set
		// below.
		updateFontVisibility();	
		
		resetButton.setOnClickListener(this);
		backgroundColorButton.setOnClickListener(this);
		fontColorView.setOnClickListener(this);
		fontNameView.setOnClickListener(this);
		useThemeFontCheck.setOnClickListener(this);
		use12HourCheck.setOnClickListener(this);
		
		exitButton.setOnClickListener(this);
		marginMinusButton.setOnClickListener(this);		
		marginPlusButton.setOnClickListener(this);
		fontSizeMinusButton.setOnClickListener(this);
		fontSizePlusButton.setOnClickListener(this);
		
		useThemeFontCheck.setChecked(AppConfig.statusBarUseThemeFont);
		use12HourCheck.setChecked(AppConfig.statusBarUse12Hour);
		
		AppConfig.applyViewStyle((ViewGroup)rootView);


		// A stored code with no table entry selects the first item.
		setSpinnerSelection(clickLeftSpinner,AppConfig.statusBarClickLeft);
		setSpinnerSelection(clickMiddleSpinner,AppConfig.statusBarClickMiddle);
		setSpinnerSelection(clickRightSpinner,AppConfig.statusBarClickRight);
		setSpinnerSelection(clickLeft2Spinner,AppConfig.statusBarClickLeft2);
		setSpinnerSelection(clickMiddle2Spinner,AppConfig.statusBarClickMiddle2);
		setSpinnerSelection(clickRight2Spinner,AppConfig.statusBarClickRight2);
	}
	
	/**
	 * Shows the font and font color rows when the flag is true and sets them to GONE otherwise, so
	 * they take no space. Called from bindViews and after each toggle.
	 */
	private void updateFontVisibility() {
		int vis = AppConfig.statusBarUseThemeFont ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.fontLay).setVisibility(vis);	
		rootView.findViewById(R.id.fontColorLay).setVisibility(vis);
	}
	
	/**
	 * Only inflates and attaches the layout; widget lookup waits for onCreate, so onClick and
	 * dismiss rely on the dialog having been shown.
	 */
	public StatusBarSettingsDialog(Context context) {
		super(context, R.style.dialog_fullscreen);
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.statusbar_setting, null);
		setContentView(rootView);
	}
	
	// Maps a spinner position to its click action code
	private int toActionCode(int selectedPosition) {
		// Position 0 and any position above 12 reach the final else and give 15. For example,
		// position 3 gives 19, and setSpinnerSelection turns 19 back into 3.
		if (selectedPosition==1) return 6;
		else if (selectedPosition==2) return 11;
		else if (selectedPosition==3) return 19;
		else if (selectedPosition==4) return 18;
		else if (selectedPosition==5) return 5;
		else if (selectedPosition==6) return 4;
		else if (selectedPosition==7) return 10;
		else if (selectedPosition==8) return 20;
		else if (selectedPosition==9) return 12;
		else if (selectedPosition==10) return 13;
		else if (selectedPosition==11) return 2;
		else if (selectedPosition==12) return 3;
		else return 15;
	}
	
	/**
	 * Passed to the ColorDialog and FontPickerDialog opened from onClick.
	 */
	Context context;
	
	@Override
	public void dismiss() {
		// Spinner choices are stored only here, so every way of closing the dialog stores them,
		// including the exit button, since cancel ends in dismiss.
		AppConfig.statusBarClickLeft = toActionCode(clickLeftSpinner.getSelectedItemPosition());
		AppConfig.statusBarClickMiddle = toActionCode(clickMiddleSpinner.getSelectedItemPosition());
		AppConfig.statusBarClickRight = toActionCode(clickRightSpinner.getSelectedItemPosition());
		AppConfig.statusBarClickLeft2 = toActionCode(clickLeft2Spinner.getSelectedItemPosition());
		AppConfig.statusBarClickMiddle2 = toActionCode(clickMiddle2Spinner.getSelectedItemPosition());
		AppConfig.statusBarClickRight2 = toActionCode(clickRight2Spinner.getSelectedItemPosition());

		// Restyles the page only when an ActivityTxt instance exists and it cannot use its native
		// layout.
		if (!FileUtils2.isNull(ActivityTxt.instance) && !ActivityTxt.instance.canUseNativeLayout())
		   ActivityTxt.instance.applyTextStyle(false);
		
		super.dismiss();
	}

	// Maps a click action code to its spinner position; unknown codes and positions out of range select the first item
	private void setSpinnerSelection(Spinner spinner, int ct) {
		// Stays 0 for any code not listed, including 15, the code toActionCode gives for position
		// 0, so that code round-trips.
		int code = 0;
		switch (ct) {
		case 6: code=1; break;
		case 11: code=2; break;	
		case 19: code=3; break;		
		case 18: code=4; break;	
		case 5: code=5; break;		
		case 4: code=6; break;
		case 10: code=7; break;	
		case 20: code=8; break;	
		case 12: code=9; break;
		case 13: code=10; break;		
		case 2: code=11; break;	
		case 3: code=12; break;
		}
		// Falls back to the first item when the adapter is too short; code 3 needs position 12, so
		// it needs at least 13 items.
		if (code>spinner.getCount() - 1) code = 0;
		spinner.setSelection(code); 
	}

	@Override
	public void onClick(View v) {
		// Each step writes AppConfig, restyles the reader, then updates the label. Margin stops at
		// 0; the plus button has no upper limit.
		if (v==marginMinusButton) {
			AppConfig.statusBarMargin--;
			if (AppConfig.statusBarMargin<0) AppConfig.statusBarMargin=0;
			ActivityTxt.instance.applyTextStyle(false);
			marginValueView.setText(""+AppConfig.statusBarMargin);
		}		
		if (v==marginPlusButton) {
			AppConfig.statusBarMargin++;
			ActivityTxt.instance.applyTextStyle(false);
			marginValueView.setText(""+AppConfig.statusBarMargin);
		}		
		if (v==fontSizeMinusButton) {
			AppConfig.statusBarFontSize--;
			// Font size never goes below 3; stepping down from 3 stays at 3.
			if (AppConfig.statusBarFontSize<3) AppConfig.statusBarFontSize=3;
			ActivityTxt.instance.applyTextStyle(false);
			fontSizeValueView.setText(""+AppConfig.statusBarFontSize);
		}		
		if (v==fontSizePlusButton) {
			AppConfig.statusBarFontSize++;
			ActivityTxt.instance.applyTextStyle(false);
			// Only the increase also shows the new size in a toast.
			FileUtils2.showToast(getContext(), ""+AppConfig.statusBarFontSize);
			fontSizeValueView.setText(""+AppConfig.statusBarFontSize);
		}
		
		
		if (v==useThemeFontCheck) {
			// A CheckedTextView does not toggle itself on click, so the state is flipped by hand
			// and then copied into AppConfig.
			useThemeFontCheck.toggle();
			AppConfig.statusBarUseThemeFont = useThemeFontCheck.isChecked();
			updateFontVisibility();
			ActivityTxt.instance.applyTextStyle(false);
		}		
		if (v==use12HourCheck) {
			use12HourCheck.toggle();
			AppConfig.statusBarUse12Hour = use12HourCheck.isChecked();
			// Only the status bar is refreshed here; the text style is not reapplied.
			ActivityTxt.instance.updateStatusBar(0);
		}
		
		if (v==backgroundColorButton) {
			// The picker opens on the current color. Its callback ignores an unchanged color, so
			// picking the same value causes no restyle.
			new ColorDialog(context, AppConfig.getAppContext().getString(R.string.background_color), 
					true, AppConfig.statusBarBackColor, 
					new ColorDialog.OnColorPickedListener() {
				@Override
				public void getColor(int newColor) {
					if (newColor!=AppConfig.statusBarBackColor) {
						AppConfig.statusBarBackColor = newColor;
						backgroundColorButton.setSolidColor(newColor);
						ActivityTxt.instance.applyTextStyle(false);
					}
				}
			}).show();
						
		}
		
		if (v==fontColorView) {
			new ColorDialog(context, AppConfig.getAppContext().getString(R.string.font_color), 
					true, AppConfig.statusBarFontColor, 
					new ColorDialog.OnColorPickedListener() {
				@Override
				public void getColor(int newColor) {
					if (newColor!=AppConfig.statusBarFontColor) {
						AppConfig.statusBarFontColor = newColor;
						fontColorView.setBackgroundColor(newColor);
						ActivityTxt.instance.applyTextStyle(false);		
					}
				}
			}).show();
						
		}
		
		if (v==fontNameView) {
			// A name equal to the current one is ignored. The callback calls equals on the
			// returned name, so that name must not be null.
			new FontPickerDialog(context, 
					new FontPickerDialog.FontSelectListener() {
				@Override
				public void getFont(String fontName) {
					if (!fontName.equals(AppConfig.statusBarFontName)) {
						AppConfig.statusBarFontName = fontName;
						fontNameView.setText(fontName);
						ActivityTxt.instance.applyTextStyle(false);			
					}				
				}
			}).show();
						
		}
		
		if (v==resetButton) {
			// Resets AppConfig, then reruns bindViews so every widget, including the spinners,
			// shows the new values. Both the style and the status bar are then refreshed.
			AppConfig.resetStatusBarSettings();
			bindViews();
			ActivityTxt.instance.applyTextStyle(false);	
			ActivityTxt.instance.updateStatusBar(0);
		}
		
		if (v==exitButton) {
			cancel();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is set up before bindViews fills the content.
		AppConfig.setDialogWindow(getWindow(), (float)0.5, true);
		
		bindViews();
		
		View statusBarBack = findViewById(R.id.include1);
		statusBarBack.setBackgroundColor(DiscussHelper.getStatusBarBackColor());
		
		View bodyBack = findViewById(R.id.base);
		bodyBack.setBackgroundColor(AppConfig.getDialogBackColor());
		
		ViewGroup group = (ViewGroup)findViewById(R.id.base2);
		
		// Only direct LinearLayout children of base2 get the item color; other children keep the
		// body color.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof LinearLayout)
				group.getChildAt(i).setBackgroundColor(AppConfig.getDialogItemColor()); 
		}	
		// Text colors are applied last, over the whole group that bindViews has already styled.
		if (AppConfig.darkTheme) {
			AppConfig.applyDarkTheme(group);			
		} else {
			AppConfig.setTextColors(group, 0xFF555555);
		}			
	}

}
