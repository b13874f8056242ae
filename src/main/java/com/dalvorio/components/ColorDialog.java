/*
 * A dialog for picking a colour with four seekbars, four number fields, a hex field, nine preset
 * swatches and a touchable colour disc; on OK it passes the result to an OnColorPickedListener.
 * Most paths go through applyColor, which writes the red, green, blue and optional alpha values
 * into the bars, fields, hex text and preview, then stores them in the color field. Slider drags
 * go through readSliders instead. The color field is shared state: swatch and disc picks keep its
 * alpha and replace only the RGB part. The settingHex guard and the fromUser check on bar changes
 * stop programmatic updates from feeding back into themselves. The file also holds a drawable that
 * tints a bundled icon.
 */
package com.dalvorio.components;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

public class ColorDialog extends Dialog implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	/**
	 * Holds the last applied colour; swatch clicks and disc picks read only its alpha byte from
	 * here.
	 */
	private int color = -1;//white
	private boolean useAlpha;
	private OnColorPickedListener callback;
	Context context;
	Resources resources;
	
	View contentView,exitButton,previewView,previewBase;
	TextView titleView;
	/**
	 * The bars carry red, green and blue (0..255) in that order, despite their names; applyColor
	 * and readSliders both use that mapping.
	 */
	private SeekBar hueBar,saturationBar,valueBar,alphaBar;
	EditText redEdit,greenEdit,blueEdit,alphaEdit,hexEdit;
	Button okButton, cancelButton;
	ImageView swatch1,swatch2,swatch3,swatch4,swatch5,swatch6,swatch7,swatch8,swatch9;
	private ColorPickerView colorPicker;
	LinearLayout colorLayout;
	
	public ColorDialog(Context context,String title, boolean useAlpha,int color, OnColorPickedListener c) {
		super(context, R.style.dialog_fullscreen);
		this.useAlpha = useAlpha;
		callback = c;
		this.context = context;
		resources = context.getResources();
			
		//Setup layout
		contentView=LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		setContentView(contentView);
		AppConfig.styleView(contentView);
		titleView=(TextView)contentView.findViewById(R.id.titleB);
		titleView.setText(title);
		exitButton=contentView.findViewById(R.id.exitB);
		exitButton.setVisibility(View.GONE);
		
		previewView = contentView.findViewById(R.id.preview);
		previewBase =  contentView.findViewById(R.id.previewBase);
		hueBar = (SeekBar) contentView.findViewById(R.id.hue);
		saturationBar = (SeekBar) contentView.findViewById(R.id.saturation);
		valueBar = (SeekBar) contentView.findViewById(R.id.value);
		alphaBar = (SeekBar) contentView.findViewById(R.id.alpha);
		redEdit = (EditText) contentView.findViewById(R.id.redEt);
		greenEdit = (EditText) contentView.findViewById(R.id.greenEt);
		blueEdit = (EditText) contentView.findViewById(R.id.blueEt);
		alphaEdit = (EditText) contentView.findViewById(R.id.alphaEt);
		hexEdit = (EditText) contentView.findViewById(R.id.hexEt);
		
		if(AppConfig.fixedEditWidth) {
			setEditWidth(redEdit);
			setEditWidth(greenEdit);
			setEditWidth(blueEdit);
			setEditWidth(alphaEdit);
		}
		
		redEdit.setOnFocusChangeListener(focusListener);
		greenEdit.setOnFocusChangeListener(focusListener);
		blueEdit.setOnFocusChangeListener(focusListener);
		alphaEdit.setOnFocusChangeListener(focusListener);
		
		okButton = (Button) contentView.findViewById(R.id.okB);
		cancelButton = (Button) contentView.findViewById(R.id.cancelB);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		initSwatches();
		
		if (!this.useAlpha) {
			contentView.findViewById(R.id.alpaLay).setVisibility(View.GONE);
		}
		
		// A requested -1 is first applied as -2 (0xFFFFFFFE: blue 254, not 255), and the handler
		// below applies the real -1 after 50 ms.
		setColor(color == -1 ? -2 : color);
		addColorPicker(contentView);
		if (color == -1) {//set -1 again a little later, so the custom view is refreshed
			new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					setColor(-1); 
				}
				
			}.sendEmptyMessageDelayed(0,50);
			
		}
		
		AppConfig.setDialogWidth(getWindow(), 0.75f,true);//75% width
		
		//keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The watcher is added only after setColor has already filled the hex field, so the
		// initial text is never parsed back.
		initHexWatcher();
	}
	
	/**
	 * True only while setHexText writes the field, so the watcher ignores text the code set
	 * itself.
	 */
	boolean settingHex;
	private void setHexText(String hex) {
		// Left-pads to 8 digits with alpha or 6 without, e.g. 0x0000FF00 gives "FF00", which
		// becomes "0000FF00".
		int bit = this.useAlpha?8:6;
		while (hex.length()<bit) {
			hex = "0"+hex;
		}
		settingHex = true;
		hexEdit.setText("#"+hex);
		settingHex = false;
	}

	private void addColorPicker(View contentView) {
		//add the custom view
		colorLayout = (LinearLayout) contentView.findViewById(R.id.colorLay);
		// Uses the color field, which setColor has already filled at this point.
		colorPicker = new ColorPickerView(context, colorListener, color);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams
		(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		colorLayout.addView(colorPicker,p);
	}
	
	private void initSwatches() {
		//set onclick
		swatch1 = (ImageView) contentView.findViewById(R.id.c1);
		swatch2 = (ImageView) contentView.findViewById(R.id.c2);
		swatch3 = (ImageView) contentView.findViewById(R.id.c3);
		swatch4 = (ImageView) contentView.findViewById(R.id.c4);
		swatch5 = (ImageView) contentView.findViewById(R.id.c5);
		swatch6 = (ImageView) contentView.findViewById(R.id.c6);
		swatch7 = (ImageView) contentView.findViewById(R.id.c7);
		swatch8 = (ImageView) contentView.findViewById(R.id.c8);
		swatch9 = (ImageView) contentView.findViewById(R.id.c9);
		swatch1.setOnClickListener(this);
		swatch2.setOnClickListener(this);
		swatch3.setOnClickListener(this);
		swatch4.setOnClickListener(this);
		swatch5.setOnClickListener(this);
		swatch6.setOnClickListener(this);
		swatch7.setOnClickListener(this);
		swatch8.setOnClickListener(this);
		swatch9.setOnClickListener(this);
		
		// Each tag holds the swatch's ARGB int; the ColorDrawables below and onClick both read it
		// back.
		swatch1.setTag(Color.RED);
		swatch2.setTag(Color.WHITE);
		swatch3.setTag(Color.YELLOW);
		swatch4.setTag(Color.GREEN);
		swatch5.setTag(Color.GRAY);
		swatch6.setTag(Color.CYAN);
		swatch7.setTag(Color.BLUE);
		swatch8.setTag(Color.BLACK);
		swatch9.setTag(Color.MAGENTA);
		
		swatch1.setImageDrawable(new ColorDrawable((Integer)swatch1.getTag()));
		swatch2.setImageDrawable(new ColorDrawable((Integer)swatch2.getTag()));
		swatch3.setImageDrawable(new ColorDrawable((Integer)swatch3.getTag()));
		swatch4.setImageDrawable(new ColorDrawable((Integer)swatch4.getTag()));
		swatch5.setImageDrawable(new ColorDrawable((Integer)swatch5.getTag()));
		swatch6.setImageDrawable(new ColorDrawable((Integer)swatch6.getTag()));
		swatch7.setImageDrawable(new ColorDrawable((Integer)swatch7.getTag()));
		swatch8.setImageDrawable(new ColorDrawable((Integer)swatch8.getTag()));
		swatch9.setImageDrawable(new ColorDrawable((Integer)swatch9.getTag()));
	}
	
	private void setEditWidth(EditText et) {
		ViewGroup.LayoutParams lp=et.getLayoutParams();
		// Changes the existing params object in place; this runs in the constructor, before the
		// dialog is shown.
		lp.width=AppConfig.dpToPx(60);
	}

	private void initHexWatcher() {
		TextView hexTv = (TextView) contentView.findViewById(R.id.hexTv);
		hexTv.setText(this.useAlpha?"HEX(RGB|ARGB): ":"HEX(RGB): ");
		hexEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without this guard, every setHexText call would parse the text again and reapply
				// the colour.
				if (settingHex) return;
				AppConfig.log("onTextChanged");
				Integer c = null;
				try {
					String t = s.toString();
					if (t.startsWith("#")) t = t.substring(1);
					// Accepts AARRGGBB, RRGGBB (opaque), ARGB shorthand only when alpha is
					// enabled, and RGB shorthand (opaque); any other length leaves c null and
					// nothing changes.
					if (t.length() == 8) {
						c = Color.argb(Integer.parseInt(t.substring(0, 2), 16), Integer.parseInt(t.substring(2, 4), 16), Integer.parseInt(t.substring(4, 6), 16), Integer.parseInt(t.substring(6, 8), 16));
					}
					if (t.length() == 6) {
						c = Color.argb(255, Integer.parseInt(t.substring(0, 2), 16), Integer.parseInt(t.substring(2, 4), 16), Integer.parseInt(t.substring(4, 6), 16));
					}
					if (t.length() == 4 && useAlpha) {
						// Each shorthand digit is doubled, e.g. "8F0A" gives alpha 0x88, red 0xFF,
						// green 0x00, blue 0xAA.
						c = Color.argb(Integer.parseInt(t.substring(0, 1)+t.substring(0, 1), 16), Integer.parseInt(t.substring(1, 2)+t.substring(1, 2), 16), Integer.parseInt(t.substring(2, 3)+t.substring(2, 3), 16),Integer.parseInt(t.substring(3, 4)+t.substring(3, 4), 16));
					}
					if (t.length() == 3) {
						c = Color.argb(255, Integer.parseInt(t.substring(0, 1)+t.substring(0, 1), 16), Integer.parseInt(t.substring(1, 2)+t.substring(1, 2), 16), Integer.parseInt(t.substring(2, 3)+t.substring(2, 3), 16));
					}
				} catch (Exception e) {
					AppConfig.logError(e);
				}
				// Passes false so the field being typed in is not rewritten while the user edits
				// it.
				if (c != null) applyColor(c,false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	private void setColor(int color) {
		applyColor(color,true);
	}
	
	private void applyColor(int color,boolean setHexEdit) {
		updating = true;
		syncChannel(this.hueBar, this.redEdit, "Red",Color.red(color), resources);
		syncChannel(this.saturationBar, this.greenEdit, "Green",Color.green(color), resources);
		syncChannel(this.valueBar, this.blueEdit, "Blue",Color.blue(color), resources);
		
		String hex = Integer.toHexString(color).toUpperCase();
		if (setHexEdit) setHexText(hex);
		
		if (useAlpha) {
			// Rescales alpha to the bar's range; with a max of 255 the value is unchanged.
			int alp = Color.alpha(color)*alphaBar.getMax()/255;
			syncChannel(this.alphaBar, this.alphaEdit, "Alpha",alp, resources);
		} else {
			alphaBar.setVisibility(View.GONE);
			// Drops the alpha byte, so a hex string such as "FF12AB34" is shown as "#12AB34".
			if (setHexEdit && hex.length() == 8) {
				setHexText(hex.substring(2));
			}
		}
		updatePreview(color);
		this.color = color;
		updating = false;
	}
	
	static boolean updating;
	
	private void syncChannel(SeekBar seekBar, EditText editText, String color, int v, Resources res) {
		// A SeekBar calls its listener with fromUser false for setProgress, so onProgressChanged
		// ignores this and no loop through readSliders starts.
		seekBar.setProgress(v);
		editText.setText(v + "");
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	private OnColorChangedListener colorListener = new OnColorChangedListener() {//the inner class
		// Combines the disc's RGB with the dialog's current alpha, so picking from the disc never
		// changes transparency.
		public void colorChanged(int color) {
			setColor(Color.argb(Color.alpha(ColorDialog.this.color),
					Color.red(color), Color.green(color), Color.blue(color)));
		}
	};
	
	/**
	 * Builds the colour from the four bar positions, mirrors them into the number fields, and
	 * writes hex text in the same 6- or 8-digit form as applyColor.
	 */
	private void readSliders() {
		int r = hueBar.getProgress();
		int g = saturationBar.getProgress();
		int b = valueBar.getProgress();
		int a = alphaBar.getProgress();
		redEdit.setText(r + "");
		greenEdit.setText(g + "");
		blueEdit.setText(b+ "");
		alphaEdit.setText(a + "");
		
		if (useAlpha) {
			color = Color.argb(a, r, g, b);
		} else {
			color = Color.rgb(r, g, b);
		}
		
		String hex = Integer.toHexString(color).toUpperCase();
		// Without alpha, Color.rgb always yields an FF alpha byte, so hex is 8 digits here and the
		// first two are cut off.
		if (!useAlpha && hex.length() == 8) {
			setHexText(hex.substring(2));
		} else {
			setHexText(hex);
		}
		
		updatePreview(color);
		contentView.postInvalidateDelayed(50);//update custom view, will call onDraw()
	}
	
	private void updatePreview(int color) {
		// The base always shows the opaque colour, so a translucent preview on top can be compared
		// against it.
		previewBase.setBackgroundColor(color | 0xFF000000);//no alpha
		if (useAlpha) previewView.setBackgroundColor(color); else previewView.setBackgroundColor(color | 0xFF000000);
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only real drags are handled; bar moves made by applyColor arrive with fromUser false.
		if (fromUser) {
			readSliders();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {// unused
	}
	public void onStopTrackingTouch(SeekBar seekBar) {// unused
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException on empty or non-numeric text; callers catch it.
	 * In-range values pass unchanged, e.g. "300" becomes 255 and "-5" becomes 0.
	 */
	protected int parseChannel(EditText et) {
		int value = Integer.valueOf(et.getText().toString());
		if (value < 0)
			value = 0;
		if (value > 255)
			value = 255;
		return value;
	}
	
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			try {
				// Alpha defaults to 255, so the colour is opaque when alpha is disabled.
				int a = 255,red,green,blue;
				if (useAlpha) a = parseChannel(alphaEdit);
				red = parseChannel(redEdit);
				green = parseChannel(greenEdit);
				blue = parseChannel(blueEdit);
				if (useAlpha) {
					this.color = Color.argb(a, red, green, blue);
				} else {
					this.color = Color.rgb(red, green, blue);
				}
				// The colour is read from the text fields, not the bars, so a value typed but not
				// yet committed by a focus change still counts.
				this.callback.getColor(this.color);
			} catch (Exception e) {
				AppConfig.logError(e);
			}
			// Runs even if parsing or the callback threw, so the dialog closes without reporting a
			// colour in that case.
			cancel();
		}
		if (v == cancelButton) {
			cancel();
		}
		if (v == swatch1 ||v == swatch2 ||v == swatch3 ||v == swatch4 ||v == swatch5 ||v == swatch6 ||v == swatch7 ||v == swatch8 ||v == swatch9) {
			// Like the disc, a swatch replaces only RGB and keeps the current alpha.
			int c = (Integer)v.getTag();
			setColor(Color.argb(Color.alpha(this.color), Color.red(c),
					Color.green(c), Color.blue(c)));
		}
		
		if (v == exitButton) {
			cancel();
		}
	}

	/**
	 * Fires when a field gains or loses focus: the bars give the other channels, the focused field
	 * replaces its own channel, and setColor rewrites every control.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			try {
				int r = hueBar.getProgress(),
				g = saturationBar.getProgress(),
				b = valueBar.getProgress(),
				a = alphaBar.getProgress();
				
				EditText et = (EditText) v;
				int value = parseChannel(et);
	
				if (v == redEdit) {
					r = value;
				} else if (v == greenEdit) {
					g = value;
				} else if (v == blueEdit) {
					b = value;
				} else if (v == alphaEdit) {
					a = value;
				}
				
				if (useAlpha) {
					color = Color.argb(a, r, g, b);
				} else {
					color = Color.rgb(r, g, b);
				}
				
				setColor(color);
			} catch (Exception e) {
				// Unparsable text restores all number fields and the hex field from the bar
				// positions.
				readSliders();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {//support full screen
        super.onCreate(savedInstanceState);
        // Added in onCreate because the window must already exist when the flag is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Receives the final colour once, when OK is pressed.
     */
    public static interface OnColorPickedListener {
		public void getColor(int color);
	}
    
    /**
     * Called by the colour disc for every touch down, move and up.
     */
    public static interface OnColorChangedListener {
        void colorChanged(int color);
    }
	
	/**
	 * Draws a hue disc and turns the angle of each touch into a colour; it reports only through
	 * the listener and never changes the dialog's fields directly.
	 */
	private static class ColorPickerView extends View {
		private Paint ringPaint;
		private Paint indicatorPaint;
		private Paint barPaint;
		private int[] barColors;
		/**
		 * The colours run clockwise from 3 o'clock, starting and ending at red so the wrap-around
		 * is seamless.
		 */
		private final int[] gradientColors =  {//ring colors
		    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
		private int centerX;
		private int centerY;
		private OnColorChangedListener listener;
		private boolean showGradient;
		private static final float PI = 3.1415925f;

		ColorPickerView(Context c, OnColorChangedListener l, int color) {
			super(c);
			this.listener = l;
			// Centred on the origin, which is why onDraw translates the canvas to the view centre
			// before drawing.
			Shader s = new SweepGradient(0, 0, gradientColors, null);
			this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//Paint flags ANTI_ALIAS_FLAG
			this.ringPaint.setShader(s);//create SweepGradient shader
			this.ringPaint.setStyle(Paint.Style.STROKE);
			this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.indicatorPaint.setColor(color);
			this.indicatorPaint.setStrokeWidth(5);
			barColors = new int[] { 0xFF000000, color, 0xFFFFFFFF };//three color values
			this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.barPaint.setStrokeWidth(10);
		}
		
		/**
		 * Rounds the step, e.g. lerp(255, 0, 0.5f) = 255 + round(-127.5) = 128.
		 */
		private int lerp(int color0, int color1, float t) {
            return color0 + Math.round(t * (color1 - color0));
        }
       
        private int interpolateColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }
           
            // With 7 stops there are 6 segments; unit 0.25 gives p 1.5, so i is 1 and the fraction
            // is 0.5, halfway from magenta to blue, which is 0xFF8000FF.
            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;
           
            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
            int r = lerp(Color.red(c0), Color.red(c1), p);
            int g = lerp(Color.green(c0), Color.green(c1), p);
            int b = lerp(Color.blue(c0), Color.blue(c1), p);
           
            return Color.argb(a, r, g, b);
        }
		
		private LinearGradient getLinearGradient() {
			return new LinearGradient(-100, 0, 100, 0, barColors, null, Shader.TileMode.CLAMP);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			this.centerX = this.getWidth() / 2;
			this.centerY = this.getHeight() / 2;
			
			// A stroke as wide as centerX, drawn on radius centerX/2, covers radius 0 to centerX;
			// e.g. width 400 gives a solid disc of radius 200.
			this.ringPaint.setStrokeWidth(this.centerX);
			float r = this.centerX - ringPaint.getStrokeWidth() * 0.5f;
			// The disc is centred at (centerX, centerY), the same point touches are measured
			// from. The sweep gradient is centred on the origin,
			// which is why the canvas is moved first.
			canvas.translate(centerX, centerY);
			canvas.drawOval(new RectF(-r, -r, r, r), this.ringPaint);//the color ring
			if (showGradient) {
				int color = indicatorPaint.getColor();
				this.barColors[1] = color;
				this.barPaint.setShader(getLinearGradient());
				canvas.drawRect(new RectF(-100, 110 + 20, 100, 110), this.barPaint);//black to white bar
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are measured from the same centre the disc is drawn around, so the angle
			// matches the drawn hue.
			float x = event.getX() - centerX;
			float y = event.getY() - centerY;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float angle = (float) Math.atan2(y, x);
				float unit = angle / (2 * PI);//fraction of a full turn
				// atan2 returns -π..π, so unit starts in -0.5..0.5; adding 1 to negatives maps it
				// onto 0..1. Since screen y grows downward, a touch straight below the centre
				// gives π/2, so unit is 0.25.
				if (unit < 0) {
					unit += 1;
				}
				indicatorPaint.setColor(interpolateColor(this.gradientColors, unit));//gradient color
				listener.colorChanged(indicatorPaint.getColor());
				break;
			// Sends the last colour again on release; only the angle counts, so touches outside
			// the disc also pick a hue.
			case MotionEvent.ACTION_UP:
				listener.colorChanged(indicatorPaint.getColor());
				break;
			}
			// Returning true for every event keeps the move and up events of the gesture coming to
			// this view.
			return true;
		}
	};
	
	/**
	 * Draws a bundled icon recoloured with one tint colour, which is set through
	 * setColorFilter(int, Mode).
	 */
	static class TintedIconDrawable extends Drawable {
		private Bitmap icon,tintedIcon;
		private int tintColor;
		private Canvas tintCanvas;
		
		public TintedIconDrawable(Resources res) {
			try {
				icon=BitmapFactory.decodeResource(res,R.drawable.icon2);
				
				// The work bitmap is 6 px shorter than the icon, so the icon's bottom 6 rows are
				// cut off when copied into it.
				tintedIcon=Bitmap.createBitmap(icon.getWidth(), icon.getHeight()-6, Bitmap.Config.ARGB_8888);
				tintCanvas=new Canvas(tintedIcon);
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float x = (bounds.width() - icon.getWidth()) / 2.0f;
			// Centres the icon horizontally and puts its vertical centre at 75% of the bounds
			// height.
			float y = bounds.height()*0.75f - icon.getHeight()/ 2.0f;
			
			tintCanvas.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
			tintCanvas.drawBitmap(icon,0,0,null);
			// SRC_ATOP paints the tint only where the icon already has pixels, keeping its shape
			// and transparency; the clear before it removes the previous frame.
			tintCanvas.drawColor(tintColor,PorterDuff.Mode.SRC_ATOP);
			
			canvas.drawBitmap(tintedIcon,x,y, null);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		@Override
		public void setColorFilter(int color, PorterDuff.Mode mode) {
			tintColor=color;
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
	
}
