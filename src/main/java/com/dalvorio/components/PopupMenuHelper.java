/*
 * Builds a scrollable list menu in a PopupWindow, either dropped down from an anchor view or
 * centered on screen, or builds an AlertDialog through the nested DialogBuilder. The constructor
 * first measures rows with throwaway TextViews styled like real rows so computeLayout can size the
 * window, then wires a ListView, wraps it in a titled or plain background layout, and creates the
 * window. When the menu is shown, the slide animation is chosen from the anchor's screen position.
 * Labels carry markup by prefix: "-" is a divider, "#html#" is HTML, "#color#" is a color swatch,
 * and a leading bullet aligns indentation. Context and anchor are also kept in static fields
 * shared by every instance and by DialogBuilder, so the order of construction matters.
 */
package com.dalvorio.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvorio.discuss.DiscussHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

@SuppressWarnings("deprecation")
public class PopupMenuHelper {
	/**
	 * When above zero, applyAnimation uses this style as given instead of choosing one from the
	 * anchor position.
	 */
	int animationStyle;
	/**
	 * Set by alignRight; makes applyAnimation pick the right-hand styles whatever the anchor's x
	 * position.
	 */
	boolean alignedRight;
	
	/**
	 * Each "-" row is drawn only 1px tall by getView, but computeLayout counted it at full item
	 * height, so this returns the surplus to subtract: dividers × (itemHeight − 1dp). For example,
	 * with itemHeight 60px, 1dp = 3px and two dividers, the result is 2 × 57 = 114. The result is
	 * cached, and -1 means not yet computed.
	 */
	private int getDividerHeight() {
		if (dividerHeight==-1) {
			int divider=0;
			for (CharSequence str:items) {
				if (str.equals("-")) divider++;
			}
			dividerHeight=divider*(getItemHeight()-AppConfig.dpToPx(1.0F));
		}
		return dividerHeight;
	}
	
	/**
	 * Every plain row is assumed to be as tall as a single "M" measured with row styling at the
	 * default text size; the value is cached per instance.
	 */
	private int getItemHeight() {
		if (itemHeight==-1) {
			itemHeight=measureText2("M",false,-1);
		}
		return itemHeight;
	}

	/**
	 * The throwaway view gets the same typeface, padding and size as a real row, so the
	 * measurement includes padding. measure(0,0) is UNSPECIFIED in both directions, so the width
	 * is the text's natural single-line width. A positive size overrides the static textSize; the
	 * title is measured at 20. HTML labels lose the six-character prefix and are parsed before
	 * measuring, matching getView.
	 */
	private int measureText2(CharSequence item,boolean isWidth,int size) {
		TextView view=new TextView(appContext);
		if (item.toString().startsWith(htmlStartKey)) {
			item=Html.fromHtml(item.toString().substring(6));
			styleHtmlText(view, nightMode || AppConfig.isNightMode());
		} else styleText(view, nightMode || AppConfig.isNightMode());
		view.setText(item);
		view.setTextSize(size>0?size:textSize);
		view.measure(0, 0);
		return isWidth?view.getMeasuredWidth():view.getMeasuredHeight();
	}
	
	private static Typeface typeface;
	/**
	 * Cached across all instances: the system Roboto file is used when present, otherwise serif.
	 * An exception is logged, and the cached value, possibly null, is still returned.
	 */
	private static Typeface getTypeface() {
		try {
			if (typeface==null&&FileUtils2.fileExists("/system/fonts/Roboto-Regular.ttf")) {
				typeface=Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
			}
			if (typeface==null) typeface=Typeface.create("serif", Typeface.NORMAL);		
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		return typeface;
	}
	
	/**
	 * Fills popupHeight, popupWidth and maxHeight. The height starts at item count × item height
	 * plus the background's padding. With an anchor, the width comes from the widest label and
	 * maxHeight from the space beside the anchor; without one, both are fixed fractions of the
	 * screen. HTML rows are then re-measured, divider surplus is removed and the height is
	 * clamped. For example, 5 rows at 60px with 10px top and bottom padding start at 320px.
	 */
	private void computeLayout(int forceWidth) {
		try {		
			int h=getItemHeight();
			popupHeight=items.length*h;					
			Rect rect = new Rect();
			background.getPadding(rect);
			popupHeight=popupHeight+rect.top+rect.bottom;
			
			int screenWidth=appContext.getResources().getDisplayMetrics().widthPixels;
			int screenHeight=appContext.getResources().getDisplayMetrics().heightPixels;
			if (anchorView!=null) {
				// Capping at the shorter screen side keeps the measured width within the screen in
				// either orientation.
				if (screenWidth>screenHeight) screenWidth=screenHeight;
				// A nonzero forceWidth is taken as given; forceWidth is ignored entirely when
				// there is no anchor.
				if (forceWidth==0) {
					for (int i=0;i<items.length;i++) {
						int width=measureText2(items[i],true,-1);
						if (width>forceWidth) forceWidth=width;
					}
					if (title!=null) {
						int titleWidth=measureText2(title,true,20);
						if (titleWidth>forceWidth) forceWidth=titleWidth;
					}
					if (title!=null) forceWidth+=dp(2);
					forceWidth+=dp(24);
					// Example at 3px per dp on a 1080px-wide screen: a widest label of 150px plus
					// 72px gives 222px, which is raised to the 570px minimum of 190dp.
					if (forceWidth>screenWidth) forceWidth=screenWidth;
					else if (forceWidth<dp(190)&&screenWidth>dp(190))
						forceWidth=dp(190);
				}				
				int[] location = new int[2];
				anchorView.getLocationOnScreen(location);
				// anchor in the upper half: use the space below it, otherwise the space above it
				boolean isFull=(location[1]+anchorView.getHeight()/2<screenHeight/2);
				// In the upper half, location[1] is replaced with the space below the anchor;
				// otherwise it stays the anchor's top, which is the space above it. Example:
				// screen 2000, anchor top 300, height 100: 350 < 1000, so the space is 2000 − 300
				// − 100 = 1600.
				if (isFull) location[1]=screenHeight-location[1]-anchorView.getHeight();
				
				maxHeight  =location[1]-dp(4);
				popupWidth=forceWidth;
			} else {
				if (AppConfig.isLargeScreen) {
					// On large screens the width is 67.5% of the width in portrait or 42.5% in
					// landscape, and the height may take up to 96%.
					popupWidth=screenWidth<screenHeight?screenWidth*675/1000:screenWidth*425/1000;
					maxHeight  =screenHeight*960/1000;
				} else {
					// In portrait the width is 92.5% of the screen width (999px on a 1080px
					// screen); in landscape it equals the screen height.
					popupWidth=screenWidth<screenHeight?screenWidth*925/1000:screenHeight;
					maxHeight  =screenHeight*955/1000;
				}
			}
			
			// An HTML row may be taller than the "M" row, so its assumed height h is swapped for
			// its measured height.
			for (CharSequence item:items) {				
				if (item.toString().startsWith(htmlStartKey)) {
					int height=measureText2(item,false,-1);
					popupHeight=popupHeight-h+height;
				}
			}
			popupHeight-=getDividerHeight();
			
			// Rows beyond maxHeight are reached by scrolling the ListView.
			if (popupHeight>maxHeight) popupHeight=maxHeight;
		} catch (Exception e) {
			AppConfig.logError(e);
		} 
	}
	

	/**
	 * Left padding of the first non-separator row seen once bullets are present; bullet
	 * indentation is added on top of it.
	 */
	private int basePaddingLeft;
	
	public static final int DIVIDER_COLOR = 0x44888888;
	/**
	 * The constructor tests only the first character of this prefix, while getView tests the whole
	 * prefix, including the space, when indenting.
	 */
	public static final String BULLET_PREFIX = "● ";
	/**
	 * Six characters long, which is why HTML labels are cut with substring(6).
	 */
	private final static String htmlStartKey = "#html#";
	private static final int COLOR_LIGHT=0xffEEEEEE;
	private static final int COLOR_BLACK=0xff000000;
	private static final int COLOR_DARK_GRAY=0xff323232;
	private static final int COLOR_DARK_TEXT=0xff212121;
	private static final int COLOR_GRAY=0xff424242;
	private static final int COLOR_MEDIUM_GRAY=0xff9E9E9E;
	private static final int COLOR_ACCENT=0xff009688;
	private static final int COLOR_DARK_BLUE=0xff3367d6;
	private static final int COLOR_GRAY_ALT=0xff424242;
	private static final int COLOR_LIGHT_2=0xffEEEEEE;
	private static final int COLOR_LIGHT_3=0xffEEEEEE;
	private static final int COLOR_LIGHT_4=0xffEEEEEE;
	private static final int COLOR_MUTED=0xff80cbc4;
	/**
	 * Shared by all instances; the full constructor sets it to 16 before any measuring or styling.
	 */
	private static float textSize = 18;
	/**
	 * For itemHeight and dividerHeight, -1 marks a cache that has not been computed yet.
	 */
	private int maxHeight=0, itemHeight=-1, dividerHeight=-1;
	/**
	 * Fluent builder for a menu or a dialog. Setters for the message, buttons, icons, custom view,
	 * padding, or single or multi choice turn on useAlertDialog; setItems, setTitle, setAnchor and
	 * the listener setters do not. A builder given only items and a title therefore shows as a
	 * centered popup menu.
	 */
	public static class DialogBuilder {
		public boolean useAlertDialog;		
		View customView;
		boolean keepPadding;
		CharSequence message, positiveText, neutralText, negativeText;
		int iconId;
		Drawable iconDrawable;
		CharSequence[] items;
		DialogInterface.OnClickListener positiveListener, neutralListener, itemClickListener, negativeListener;
		DialogInterface.OnCancelListener cancelListener;
		DialogInterface.OnDismissListener dismissListener;
		boolean[] checkedItems;
		int checkedItem;
		boolean singleChoice, multiChoice, forceNightMode;
		View anchor;
		PopupMenuHelper popupMenu;		
		public boolean hideSoftInput=true;
		AlertDialog dialog;
		WindowManager.LayoutParams layoutParams;
		
		
		DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
		boolean cancelable=true;
		CharSequence title;
		
		/**
		 * This writes the outer class's static context and clears its static anchor, so any helper
		 * that later reads them sees this context and no anchor until its own constructor sets
		 * them.
		 */
		public DialogBuilder(Context ctx) {
			appContext=ctx;
			anchorView=null;			
		}
		
		public DialogBuilder useAlertDialog(boolean v) {
			useAlertDialog=v;
			return this;
		}
		
		public DialogBuilder setCustomView(View v) {
			customView = v;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setView(View v) {
			return setCustomView(v);
		}
		
		/**
		 * The popup path passes no anchor, so the menu is centered; the builder's anchor only
		 * becomes the parent whose window hosts the popup. Item clicks reach itemClickListener
		 * with a null dialog. The method returns null on the popup path and when building the
		 * dialog fails.
		 */
		public AlertDialog show() {
			if (!useAlertDialog) {
				popupMenu = new PopupMenuHelper(getContext(), null, items, title, new OnItemClickCallback() {
					@Override
					public void onClick(int position) {
						if (itemClickListener!=null)
							itemClickListener.onClick(null, position);
					}

				});
				popupMenu.parentView = anchor;
				popupMenu.nightMode=forceNightMode;
				popupMenu.show();
				return null;
			} else try {
				// The day style is used only when night mode is neither forced nor on globally.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
						(!forceNightMode && !AppConfig.isNightMode()) ? R.style.AlertDialogStyleDay
								: R.style.AlertDialogStyleNight);
				builder.setCancelable(cancelable);
				if (title != null)
					builder.setTitle(title);
				// Only one kind of content is applied, in this order: items, then message, then
				// custom view. Among items, multi choice wins over single choice, which wins over
				// a plain list.
				if (items != null) {
					if (multiChoice)
						builder.setMultiChoiceItems(items, checkedItems,
								multiChoiceListener);
					else if (singleChoice) {
						builder.setSingleChoiceItems(items, checkedItem,
								itemClickListener);
					} else
						builder.setItems(items, itemClickListener);

				} else if (message != null) {
					builder.setMessage(message);
				} else if (customView != null) {
					if (forceNightMode || AppConfig.isNightMode()) {
						AppConfig.applyNightTheme(customView);
					}
					// A view can have only one parent, so it is detached from any earlier dialog
					// before being added again.
					if (customView.getParent() != null) {
						((ViewGroup) customView.getParent())
								.removeView(customView);
					}
					View contentView = customView;
					// EditText and CheckBox get 28dp on every side from a wrapper instead of
					// having their own padding overwritten.
					if (customView instanceof EditText
							|| customView instanceof CheckBox) {
						FrameLayout fra = new FrameLayout(getContext());
						int pad = AppConfig.dpToPx(28.0F);
						fra.setPadding(pad, pad, pad, pad);
						fra.addView(customView, -1, -2);
						contentView = fra;
					} else if (!keepPadding&&customView.getPaddingLeft() < AppConfig.dpToPx(20.0F))
						customView.setPadding(AppConfig.dpToPx(28.0F),
								AppConfig.dpToPx(28.0F), AppConfig.dpToPx(28.0F),
								AppConfig.dpToPx(0.0F));
					

					builder.setView(contentView);
				}
				if (iconId != 0)
					builder.setIcon(iconId);
				// Applied after the resource icon, so a drawable wins when both are set.
				if (iconDrawable != null)
					builder.setIcon(iconDrawable);
				if (cancelListener!=null)
					builder.setOnCancelListener(cancelListener);
				if (positiveText != null)
					builder.setPositiveButton(positiveText, positiveListener);
				if (neutralText != null)
					builder.setNeutralButton(neutralText, neutralListener);
				if (negativeText != null)
					builder.setNegativeButton(negativeText, negativeListener);
				dialog = builder.create();
				if (layoutParams != null)
					dialog.getWindow().setAttributes(layoutParams);
				// Unless turned off, the keyboard stays hidden when the dialog opens.
				if (hideSoftInput)
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The caller's listener runs first; then DialogBuilder.dismiss reports the closing
				// to AppConfig, because popupMenu is null on this path.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (dismissListener!=null)
							dismissListener.onDismiss(dialog);
						DialogBuilder.this.dismiss();
					}
				});
				dialog.show();
				return dialog;
			} catch (Exception e) {
				AppConfig.logError(e);
			}
			return null;
		}
		
		/**
		 * On the popup path, dismissing the window triggers its own listener, which reports to
		 * AppConfig; otherwise this method reports directly. Any dialog is then dismissed too.
		 */
		public void dismiss() {
			try {
				if (popupMenu != null && popupMenu.popupWindow != null) {
					popupMenu.popupWindow.dismiss();
				} else
					AppConfig.onPopupDismissed(true);
				if (dialog != null)
					dialog.dismiss();
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
		
		public DialogBuilder setAnchor(View v) {
			anchor =  v;
			return this;
		}
		
		public DialogBuilder setCancelable(boolean v) {
			cancelable=v;
			return this;
		}
		
		public DialogBuilder setHideSoftInput(boolean v) {
			hideSoftInput=v;
			return this;
		}
		
		public DialogBuilder setIcon(int iconId) {
			this.iconId=iconId;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setIconDrawable(Drawable iconDrawable) {
			this.iconDrawable=iconDrawable;
			useAlertDialog(true);
			return this;
		}
		
		/**
		 * Loads a string-array resource; this does not switch to a dialog.
		 */
		public DialogBuilder setItems(int items,final DialogInterface.OnClickListener listener) {
			this.items=getContext().getResources().getTextArray(items);
			this.itemClickListener=listener;
			return this;			
		}
		
		public DialogBuilder setItems(CharSequence[] items,final DialogInterface.OnClickListener listener) {
			this.items=items;
			this.itemClickListener=listener;
			return this;			
		}
		
		public DialogBuilder setKeepPadding(boolean v) {
			this.keepPadding=v;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setWindowParams(WindowManager.LayoutParams p) {
			layoutParams=p;
			return this;
		}
		
		public DialogBuilder setMessage(int messageId) {
			this.message=getContext().getText(messageId);
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setMessage(CharSequence message) {
			this.message=message;
			useAlertDialog(true);
			return this;
		}
		
		/**
		 * The popup path has no checked state, so multi choice always turns on the dialog.
		 */
		public DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
	            DialogInterface.OnMultiChoiceClickListener listener) {
			this.multiChoice=true;
			this.items=items;
			this.checkedItems=checkedItems;
			this.multiChoiceListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setNegativeButton(int textId,final DialogInterface.OnClickListener listener) {
			this.negativeText=getContext().getText(textId);
			this.negativeListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setNegativeButton(CharSequence text,final DialogInterface.OnClickListener listener) {
			this.negativeText=text;
			this.negativeListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setNeutralButton(int textId,final DialogInterface.OnClickListener listener) {
			this.neutralText=getContext().getText(textId);
			this.neutralListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setNeutralButton(CharSequence text,final DialogInterface.OnClickListener listener) {
			this.neutralText=text;
			this.neutralListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setForceNightMode(boolean v) {
			this.forceNightMode=v;
			return this;
		}
		
		public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener=listener;
			return this;
		}
		
		public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			this.dismissListener=listener;
			return this;
		}
		
		public DialogBuilder setPositiveButton(int textId,final DialogInterface.OnClickListener listener) {
			this.positiveText=getContext().getText(textId);
			this.positiveListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		public DialogBuilder setPositiveButton(CharSequence text,final DialogInterface.OnClickListener listener) {
			this.positiveText=text;
			this.positiveListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		/**
		 * The popup path has no checked state either, so single choice also turns on the dialog;
		 * checkedItem is the index initially selected.
		 */
		public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
	            DialogInterface.OnClickListener listener) {
			this.singleChoice=true;
			this.items=items;
			this.checkedItem=checkedItem;
			this.itemClickListener=listener;
			useAlertDialog(true);
			return this;
		}
		
		/**
		 * The title appears as the popup header or as the dialog title, and setting it does not
		 * force a dialog.
		 */
		public DialogBuilder setTitle(int titleId) {
			this.title=getContext().getText(titleId);
			return this;
		}
		
		public DialogBuilder setTitle(CharSequence title) {
			this.title=title;
			return this;
		}

		/**
		 * The alias setters below only delegate, so they switch to a dialog exactly when their
		 * target does.
		 */
		public DialogBuilder setTitleId(int titleId) {
			return setTitle(titleId);
		}
		
		public DialogBuilder setTitleRes(int titleId) {
			return setTitle(titleId);
		}
		
		public DialogBuilder setTitleText(CharSequence title) {
			return setTitle(title);
		}
		
		public DialogBuilder setMessageRes(int messageId) {
			return setMessage(messageId);
		}
		
		public DialogBuilder setPositiveText(CharSequence text,final DialogInterface.OnClickListener listener) {
			return setPositiveButton(text, listener);
		}
		
		public DialogBuilder setPositiveButtonRes(int textId,final DialogInterface.OnClickListener listener) {
			return setPositiveButton(textId, listener);
		}
		
		public DialogBuilder setNegativeButtonRes(int textId,final DialogInterface.OnClickListener listener) {
			return setNegativeButton(textId, listener);
		}
		
		/** The third button, beside the positive and negative ones. */
		public DialogBuilder setExtraButton(CharSequence text,final DialogInterface.OnClickListener listener) {
			return setNeutralButton(text, listener);
		}

		/**
		 * The static context is set to null after a popup item is clicked, so this falls back to
		 * AppConfig's application context.
		 */
		private Context getContext() {
			if (appContext==null) appContext=AppConfig.getAppContext();
			return appContext;
		}		
	}
	
	/**
	 * Shared title color, recomputed by each constructor from the night-mode state at that moment.
	 */
	private static int textColor;
	
	public PopupWindow popupWindow;	
	/**
	 * Receives the row index within items; divider rows count as positions.
	 */
	public static interface OnItemClickCallback {
		public void onClick(int position);
	}
	
	private static int dp(int x) {
		return AppConfig.dpToPx(x);
	}
	
	int popupHeight, popupWidth;
	CharSequence[] items;
	/**
	 * Optional background color per row, indexed like items; 0 leaves the row's own background.
	 */
	int[] itemColors;
	CharSequence title;
	ListView listView;
	OnItemClickCallback onItemClickCallback;
	public boolean hasBullet;
	Drawable background;
	public boolean nightMode;
	/**
	 * Only lends its window to showAtLocation; when null, the popup's own content view is used.
	 */
	View parentView;
	
	private static Context appContext;	
	private static View anchorView;
	private Context menuContext;
	private View menuAnchor;
	
	/**
	 * The shorter constructors pass forceWidth 0 (measure the labels), no colors, no icons and an
	 * opaque background.
	 */
	public PopupMenuHelper(Context c, View v, CharSequence[] items, OnItemClickCallback listener) {
		this(c,v,items,null,0,listener,null,null,false);
	} 
	
	public PopupMenuHelper(Context c, View v, CharSequence[] items,CharSequence title,OnItemClickCallback listener) {
		this(c,v,items,title,0,listener,null,null,false);
	}
	
	public PopupMenuHelper(Context c, View v, CharSequence[] items,CharSequence title,int forceWidth,OnItemClickCallback listener) {
		this(c,v,items,title,forceWidth,listener,null,null,false);
	}
	
	/**
	 * Order matters: the static context, anchor and text size, the background, items and title
	 * must all be set before computeLayout reads them. The ListView and window are then built with
	 * the computed size. The nightMode field is still false while this runs, so the background and
	 * title color follow AppConfig.isNightMode alone; rows read the field later in getView.
	 */
	public PopupMenuHelper(Context c, View v, CharSequence[] items,CharSequence title,int forceWidth,OnItemClickCallback listener, 
			int[] colors, int[] iconIds, boolean bgAlpha) {		
		// An empty array returns before any field is set, so popupWindow stays null.
		if (items.length==0) return;
		itemColors=colors;
		
		textSize=16;
		listView = new ListView(c);
		// The list draws no dividers of its own; "-" rows act as dividers.
		listView.setDividerHeight(0);
		// appContext and anchorView are static, so every new helper or DialogBuilder overwrites
		// them for all instances; a built popup keeps its own copies in menuContext and menuAnchor.
		appContext=c;
		anchorView=v;
		menuContext=c;
		menuAnchor=v;
		textColor = (nightMode||AppConfig.isNightMode())?COLOR_LIGHT:COLOR_DARK_TEXT;
		background = c.getResources().getDrawable(getBackgroundRes(bgAlpha,nightMode||AppConfig.isNightMode()));
				
		this.items=items;
		this.title=title;
		this.onItemClickCallback=listener;
		computeLayout(forceWidth);

		listView.setAdapter(new MenuItemAdapter(items,iconIds));
		// A transparent cache hint lets the window background show through while the list scrolls.
		listView.setCacheColorHint(0);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id){
				// Clearing the shared context makes DialogBuilder.getContext fall back to
				// AppConfig.getAppContext.
				appContext=null;
				// The window closes before the callback runs.
				popupWindow.dismiss();
				if (onItemClickCallback != null)
					onItemClickCallback.onClick(position);
			}
			
			
		});
		
		LinearLayout view=null;
		// With an anchor and no title, the bare ListView becomes the content and the window itself
		// carries the background. In every other case a LinearLayout carries it and the window
		// background is transparent.
		if (title==null) {
			if (anchorView==null) {
				view=new LinearLayout(appContext);
				view.setBackgroundResource(getBackgroundRes(bgAlpha,nightMode||AppConfig.isNightMode()));
				view.addView(listView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			}
		} else {
			view=(LinearLayout)LayoutInflater.from(appContext).inflate(R.layout.mypopupmenu_title,null); 
	    	TextView titleView = (TextView) view.findViewById(R.id.textView1);
	    	titleView.setText(title);    	  	
	    	titleView.setTextColor(textColor);
			
			view.measure(0, 0);
			// Adds the title layout's height without its vertical padding, keeps 6dp more margin,
			// and clamps again.
			popupHeight+=view.getMeasuredHeight()-view.getPaddingTop()-view.getPaddingBottom();
			maxHeight-=dp(6);
			if (popupHeight>maxHeight) popupHeight=maxHeight;
			view.setBackgroundResource(getBackgroundRes(bgAlpha,nightMode||AppConfig.isNightMode()));
			view.addView(listView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		for (CharSequence item:items) {
			// Any row whose first character is the bullet turns on indentation for every row.
			if (item.length()>0&&item.charAt(0)==BULLET_PREFIX.charAt(0))  hasBullet=true;
		}
		
		// The last argument makes the window focusable, so it takes key input such as back.
		popupWindow = new PopupWindow(view==null?listView:view, popupWidth, popupHeight,true);
		popupWindow.setBackgroundDrawable(view==null?background:new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				// Every way of closing the window reports to AppConfig here.
				AppConfig.onPopupDismissed(true);
			}
		});
		// Only the default; applyAnimation replaces it whenever the menu drops down from an
		// anchor.
		popupWindow.setAnimationStyle(R.style.menuSlideDown);	
		
	}
	
	/**
	 * Each row is a TextView, or with icons the menu_item layout holding one. getItem and
	 * getItemId both return the position.
	 */
	private class MenuItemAdapter extends BaseAdapter {
		CharSequence[] labels;
		int[] iconIds;
		public MenuItemAdapter(CharSequence[] labels, int[] iconIds) {
			this.labels=labels; 
			this.iconIds=iconIds;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return position; 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Without a context, the recycled view is handed back unchanged, which may be null.
			if (menuContext==null) return convertView;
			
			boolean isSeparator=labels[position].toString().equals("-");
			 
			
			TextView view;
			if (iconIds!=null) {
				if (convertView==null) convertView=LayoutInflater.from(menuContext).inflate(R.layout.menu_item, null);
				view=(TextView)convertView.findViewById(R.id.tv);
			} else if (convertView==null) { 
				view = new TextView(menuContext);		
				convertView=view;
			}
			else {
				view = (TextView)convertView;
				convertView=view;
			} 
			String item=labels[position].toString();
			if (isSeparator) {
				// setHeight fixes both the minimum and maximum height at 1px, making a thin line
				// in DIVIDER_COLOR.
				view.setHeight(1); 
				view.setBackgroundColor(DIVIDER_COLOR);
				if (iconIds!=null) convertView.findViewById(butterknife.R.id.icon).setVisibility(View.GONE);
			} else if (item.startsWith("#color#")) {
				// The rest of the label is parsed as a signed decimal integer, so opaque black is
				// written "-16777216"; the row shows no text.
				view.setBackgroundColor(Integer.valueOf(item.substring(7)));
				styleText(view, nightMode || AppConfig.isNightMode());
				view.setText("");
			} else if (item.startsWith(htmlStartKey)) {
				view.setBackgroundDrawable(null);
				view.setText(Html.fromHtml(item.substring(6)));
				styleHtmlText(view, nightMode || AppConfig.isNightMode());
			} else {
				// Clears any color left on a recycled separator or swatch row.
				view.setBackgroundDrawable(null);
				view.setText(labels[position]);
				styleText(view, nightMode || AppConfig.isNightMode());
				view.setSingleLine(true);
			}
			if (!isSeparator) {
				// Undoes the fixed 1px height a recycled separator may carry.
				view.setMinHeight(0);
				view.setMaxHeight(Integer.MAX_VALUE);
				if (itemColors!=null&&itemColors[position]!=0) view.setBackgroundColor(itemColors[position]);
				if (hasBullet) {
					// indent items without a bullet so their text lines up with bulleted ones
					if (bulletWidth==0) {
						// Measured once from the first styled row and cached for this helper.
						bulletWidth=(int)view.getPaint().measureText(BULLET_PREFIX);
						basePaddingLeft=view.getPaddingLeft();
					}
					// Example: base padding 48px and bullet width 30px give 78px for plain rows
					// and 48px for bulleted rows, so their text lines up.
					view.setPadding(basePaddingLeft+(view.getText().toString().startsWith(BULLET_PREFIX)?0:bulletWidth)
							, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
				
				if (iconIds!=null) {
					ImageView img=(ImageView)convertView.findViewById(butterknife.R.id.icon);
					img.setVisibility(View.VISIBLE);
					img.setImageResource(iconIds[position]);
					img.setColorFilter(DiscussHelper.getBaseColor());
					// The icon takes half the text's left padding and 90% of its vertical padding,
					// and the text's left padding is halved. styleText has just reset the padding,
					// so the halving does not compound on recycled rows.
					int pad=view.getPaddingLeft();
					img.setPadding(pad/2, view.getPaddingTop()*9/10, 0, view.getPaddingBottom()*9/10);
					view.setPadding(view.getPaddingLeft()/2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
			}
			
			return convertView;
		}

	}
	
	/**
	 * Same styling as plain rows but without end ellipsis, so parsed HTML is not cut at the edge.
	 */
	private static void styleHtmlText(TextView view,boolean nightMode) {
		styleText(view, nightMode);
		view.setEllipsize(null);
	}

	/**
	 * These paddings, 3dp plus 13dp at the sides and 13dp at top and bottom, are part of every
	 * measured item height.
	 */
	private static void styleText(TextView view,boolean nightMode) {
		view.setPaintFlags(view.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
		view.setTypeface(getTypeface());
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextColor(nightMode?COLOR_LIGHT:COLOR_DARK_TEXT);
		view.setTextSize(textSize);
		
		int padding=getItemPadding();
		view.setPadding(dp(3)+padding, padding, dp(3)+padding, padding);
	}
	
	/**
	 * isAbove is true when the anchor's top, plus 60% of its height, plus the popup height passes
	 * the screen bottom less 5dp; the Bottom styles are used then. The horizontal choice uses the
	 * anchor's center: left of 15% of the width, up to 85%, or beyond. Example: on a 1080px
	 * screen, a center at 100px is below 162px, so the left styles are used.
	 */
	private void applyAnimation(View anchorView) {
		if (animationStyle>0) {
			popupWindow.setAnimationStyle(animationStyle);
		} else {
			int[] location = new int[2];		
			anchorView.getLocationOnScreen(location);
			int screenHeight=menuContext.getResources().getDisplayMetrics().heightPixels;
			int screenWidth=menuContext.getResources().getDisplayMetrics().widthPixels;
			boolean isAbove=(location[1]+anchorView.getHeight()*6/10+popupHeight)>(screenHeight-AppConfig.dpToPx(5.0F));
			
			int x=location[0]+anchorView.getWidth()/2;
			
			int rid=R.style.menuBottomRight;
			if (alignedRight) {
				rid=isAbove?R.style.menuBottomRight:R.style.menuTopRight;				
			} else if (x<screenWidth*15/100) {
				rid=isAbove?R.style.menuBottomLeft:R.style.menuTopLeft;
			} else if (x<=screenWidth*85/100) {
				rid=isAbove?R.style.menuBottomMiddle:R.style.menuTopMiddle;
			} else {
				rid=isAbove?R.style.menuBottomRight:R.style.menuTopRight;
			}
			popupWindow.setAnimationStyle(rid);
		}
	}

	public void show(View view) {
		showAt(view,0,0);
	}
	
	/**
	 * Places the popup's right edge 22% of the view's width past the view's right edge, then just
	 * below 60% of the view's height, or fully above the view when there is no room below.
	 * Example: view left 900, width 100, popup 600 wide: x = 900 − 600 + 122 = 422.
	 */
	public void showAt(View view,int offsetX,int offsetY) {
		int[] location = new int[2];		
		view.getLocationOnScreen(location);
		int screenHeight=menuContext.getResources().getDisplayMetrics().heightPixels;
		boolean isAbove=(location[1]+view.getHeight()*6/10+popupHeight)>(screenHeight-AppConfig.dpToPx(5.0F));
		int x=location[0]-popupWidth+view.getWidth()*122/100+offsetX;
		int y=location[1]+(isAbove?-popupHeight:view.getHeight()*6/10)+offsetY;
		applyAnimation(view);
		popupWindow.showAtLocation(parentView==null?popupWindow.getContentView():parentView, Gravity.TOP|Gravity.LEFT, x, y);		
	}

	/**
	 * The translucent background overrides the night or day choice.
	 */
	public static int getBackgroundRes(boolean bgAlpha, boolean nightMode) {
		return bgAlpha?R.drawable.dialog_full_holo_alpha:
			nightMode?R.drawable.dialog_full_holo_dark
			:R.drawable.dialog_full_holo_light;
	}
	

	
	/**
	 * Nulling the field makes a repeated call do nothing.
	 */
	public void dismiss() {
		if (popupWindow!=null) {
			popupWindow.dismiss();
			popupWindow=null;
		}
	}

	public PopupMenuHelper setAnimationStyle(int animationStyle) {
		this.animationStyle=animationStyle;
		return this;
	}

	private static int getItemPadding() {
		return dp(13);
	}

	public void setParentView(View v) {
		this.parentView=v;
	}
	
	public PopupMenuHelper alignRight() {
		alignedRight=true;
		return this;
	}
	private int bulletWidth;

	/**
	 * Uses the instance's own anchor, not the shared static one, so a later helper cannot redirect
	 * this menu.
	 */
	public void show() {
		try {
			if (menuAnchor==null) {
				popupWindow.showAtLocation(parentView==null?popupWindow.getContentView():parentView, Gravity.CENTER, 0, 0);
			} else { 
				showAsDropDown(0,0);
			}
		} catch(Exception e) {
			AppConfig.logError(e);
		}
	}
	
	/**
	 * Lifts the popup 8dp toward the anchor. Without an anchor this defers to show(), which then
	 * centers the popup, so the two methods cannot call each other in a loop.
	 */
	public void showAsDropDown(int xoff,int yoff) {
		try {
			yoff-=dp(8);
			if (menuAnchor!=null) {
				applyAnimation(menuAnchor);
				popupWindow.showAsDropDown(menuAnchor, xoff, yoff);
			} else show();
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	
}
