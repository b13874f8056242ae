package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.lang.ref.WeakReference;

/**
 * A span which supplies a drawable on demand and draws it inside the line
 * of an {@link MRTextView}.
 */
public abstract class DynamicDrawableSpan extends LayoutReplacementSpan {
	
	private static final String TAG = "DynamicDrawableSpan";

    /**
     * A constant indicating that the bottom of this span should be aligned
     * with the bottom of the surrounding text, i.e., at the same level as the
     * lowest descender in the text.
     */
    public static final int ALIGN_BOTTOM = 0;

    /**
     * A constant indicating that the bottom of this span should be aligned
     * with the baseline of the surrounding text.
     */
    public static final int ALIGN_BASELINE = 1;

    /**
     * Cleared on entry to draw and set only after drawing, so an early return leaves it false;
     * true when the image bottom lies above the lower edge of the visible screen.
     */
    public boolean offScreen=false;
    protected final int verticalAlignment;
    

    /**
     * Creates a {@link DynamicDrawableSpan}.
     */
    public DynamicDrawableSpan() {
        verticalAlignment = ALIGN_BOTTOM;
    }
    
    /**
     * Passed to the provider when measure asks it for bounds.
     */
    public boolean boundsOnly = false;

    /**
     * Creates a {@link DynamicDrawableSpan}.
     *
     * @param verticalAlignment one of {@link #ALIGN_BOTTOM} and
     *                          {@link #ALIGN_BASELINE}.
     */
    protected DynamicDrawableSpan(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * Your subclass must implement this method to provide the drawable
     * to be drawn.
     */
    public abstract Drawable createDrawable();

	/**
	 * Once set, bounds is kept and used instead of the drawable's own bounds for measuring and as
	 * the starting size in draw.
	 */
	protected Rect bounds;
	public boolean forceAlign;
	private WeakReference<Drawable> cachedDrawable;
	protected HtmlTextUtil.DrawableProvider drawableProvider;
	protected String drawableKey;
    public boolean centered;

    
    /**
     * Get the cached drawable, or create and cache one if it doesn't exist.
     */
    private Drawable loadDrawable() {
        // The drawable is held weakly and may be collected and recreated; bounds comes from the
        // intrinsic size of the first one, taken before the image filter.
        Drawable d;

        WeakReference<Drawable> ref = cachedDrawable;

        d = (ref != null) ? ref.get() : null;

        if (d == null) {
        	d = createDrawable();

            if (bounds == null) {
                bounds = new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            if (AppConfig.imageFilterEnabled && AppConfig.filterBookImages && AppConfig.getImageFilterMode()==0) {
            	d = AppConfig.applyImageFilter(d);
            }
            cachedDrawable = new WeakReference<Drawable>(d);
        }
        return d;
    }

    /**
     * True if the span starts a line and is followed only by blank characters
     * up to the end of that line.
     */
    private boolean isStandaloneLine(CharSequence text, int start) {
    	// Reaching the end of the text without a newline counts only when the span is the last
    	// character.
    	if (start==0 || text.charAt(start-1)=='\n') {
    		if (start==text.length()-1) return true;
    		for (int i=start+1;i<text.length();i++) {
    			final char ch = text.charAt(i);
    			if (ch=='\n') return true;
    			if (!AppConfig.isBlankChar(ch)) return false;
    		}
    	}
    	return false;
    }

	/**
	 * drawableKey must be set. Sizing runs in order: shrink to the line height, then to the
	 * margins, then to the width left of x; each step subtracts one pixel.
	 */
	@Override
	public void draw(MRTextView textView, Canvas canvas, CharSequence text,
			int start, int end, float x, int top, int y, int bottom, Paint paint) {
		offScreen = false;
		
		if (drawableKey.startsWith("#audio#") 
				&& ActivityTxt.instance!=null && ActivityTxt.instance.colorScheme==1) {
			if (ActivityTxt.instance != null && FileUtils2.normalizeName(ActivityTxt.instance.bookTitle2).equals(FileUtils2.normalizeName(drawableKey))) return;
		}
		
		if (drawableKey.startsWith("#video#") 
				&& ActivityTxt.instance!=null && ActivityTxt.instance.isPaused) {
			return;
		}
		
		if (AppConfig.isImageDrawingPaused()) return;
		
	    Drawable drawable = loadDrawable();
		if (drawable==null || textView==null) return;
		Rect dBounds = bounds;
		if (dBounds==null) dBounds = drawable.getBounds();
		if (dBounds.width()!=drawable.getBounds().width()) {
			drawable.setBounds(0, 0, dBounds.right, dBounds.bottom);
		}
		int line = textView.getLayout().getLineForOffset(start);
		
		if (!AppConfig.previewingImage && !AppConfig.imageOnScreen) {
			int maxLine = textView.getLineLimit();
			if (maxLine>0 && line>=maxLine) return; // if the image is out of range, exit directly.

			if (AppConfig.useSimpleImageCheck()) {
				if (textView.shouldSkipLine(line)) return;
			} else {			
				boolean isNotPreview = textView.getLinePreview(line)==null;

				if (isNotPreview && dBounds.height()<AppConfig.getScreenHeight()*9/10 && (top-textView.getScrollView().getScrollY())>AppConfig.getScreenHeight()/2) {
					if (textView.shouldSkipLine(line)) return;
					if (textView.isImageLine(line)) {
						int lastImgLine =  AppConfig.getLastImageLine(textView==AppConfig.primaryTextView ? AppConfig.primaryTextState : AppConfig.secondaryTextState);
						if (lastImgLine==line) return;
					}
				}
			}
		}
				
		final int ls = textView.getLineHeight();
		float textWidth = textView.getWidth2(); //use getWidth2() not getWidth()
		float width = dBounds.width();
		if (x<0) x=0;

    	//move down the images when lines are compressed
		if (AppConfig.lineSpace<0) {
			int titleSize = AppConfig.lineSpace == 1 ? 1 : 2;
			int val = Math.abs((int)(AppConfig.lineSpace * titleSize * ls));
			top = top + val;
			
			if (bottom - top < ls) top = bottom-ls;
		}

		int relHHH = bottom - top;
		// Example: a 400x300 image in a 200 pixel line scales by 2/3 to 265x199.
		if (relHHH<dBounds.height()) {
			//if the line height is smaller than the real image.
			float scale = (float)relHHH / (float)dBounds.height();
			drawable.setBounds(0, 0, (int)(dBounds.right*scale-1), (int)(dBounds.bottom*scale-1));
			dBounds = drawable.getBounds();
		}
		
		final boolean standaloneLine = isStandaloneLine(text, start);
		
		if (standaloneLine) {
			//use the line's text align to layout the image
			MRTextView.Margins margins = textView.getLineMargins(line);
			// Once set here, forceAlign stays true for later draws.
			if (!forceAlign && (textView.getLineAlign(line)==3 || AppConfig.getTextAlign()==5)) forceAlign=true;
			boolean centeredImg = false;
			if (textWidth>=width && (forceAlign || (width>textWidth/3 && (x==0 || x==margins.left && x==margins.right || x==textView.getFirstLineIndent())))) {
				//align image to center
				x = (textWidth-width)/2;
				centeredImg = true;
			}
			
			// Margins and x are capped at a fifth of the text width, and the image shrinks by the
			// share the margins take. Example: width 1000 with margins 100 and 50 scales by 0.85.
			float maxMargin = textWidth/5;
			//not centered: keep the image inside the line margins
			if (!centeredImg && (margins.left>0 || margins.right>0)) {
				if (margins.left<0) margins.left = 0;
				if (margins.left>maxMargin) margins.left=maxMargin;
				if (margins.right>maxMargin) margins.right=maxMargin;
				if (x>maxMargin) x=maxMargin;
				if (x<margins.left) x=margins.left;
				float scale = (textWidth - margins.left - margins.right) / textWidth;
				drawable.setBounds(0, 0, (int)(dBounds.right*scale-1), (int)(dBounds.bottom*scale-1));
				dBounds = drawable.getBounds();
			}
			
			// Pull the image left so it ends at the text width, or to maxMargin when it is wider
			// than the line.
			if (x>0 && drawable.getBounds().width()+x > textWidth) {
				float offset = textWidth-dBounds.width();
				if (offset>0 && x>offset) x = offset;
				else if (x>maxMargin) x=maxMargin;
			}
		    if (drawable.getBounds().width()+x > textWidth) {
				float scale = (textWidth-x) / (float)drawable.getBounds().width();
				drawable.setBounds(0, 0, (int)(dBounds.right*scale-1), (int)(dBounds.bottom*scale-1));
				dBounds = drawable.getBounds();
		    }

		} else {
			//not standalone
			float para = textView.getLayout().getParagraphOffset(line);
			if (para != 0) {
				MRTextView.Margins margins = textView.getLineMargins(line);
				if (para>0 && x<margins.left) {
					x = margins.left;
				} else if (para<0) {
					textWidth -= margins.right;
				}
			} else {
				if (textView.getLayout().getParagraphDirection(line)==-1) {
					//right-to-left paragraph: mirror the position
					float textRight = textWidth-x;
					x=textRight-drawable.getBounds().width();
				}
			}
		}
		
		// Applies to both branches: shrinks the image to the width left of x.
		if (drawable.getBounds().width()+x > textWidth) {
			float scale = (textWidth-x) / (float)drawable.getBounds().width();
			drawable.setBounds(0, 0, (int)(dBounds.right*scale-1), (int)(dBounds.bottom*scale-1));
		}
		
		// Centered between the line's text top and bottom; on overflow it moves up to the text
		// top, then bottom-aligns. Centered spans override this, and the check below keeps it from
		// starting above the line top.
		float txtBottom = bottom;
		float txtTop = textView.getLineTextTop(line);
		float diff = txtBottom - txtTop - drawable.getBounds().bottom;
		float drawableTop = txtTop + diff/2;

		if (drawableTop+drawable.getBounds().height()>txtBottom) drawableTop-=diff/2; 
		if (drawableTop+drawable.getBounds().height()>txtBottom) drawableTop=bottom-drawable.getBounds().height();
		
		if (centered) {
			int fontDescent = textView.getFontDescent(textView.getPaint());
			drawableTop = textView.getLayout().getLineBottom(line)-fontDescent*88/100;
		}

		//if the drawableTop is outside of the current line, lower the position manually
		if (drawableTop < top) {
			drawableTop = top;
		}
		
		canvas.save();
		canvas.translate(x, drawableTop);
		drawable.draw(canvas);
	    // The translucent black rectangle covers only the image, since it is drawn in the
	    // translated canvas.
	    if (AppConfig.themeName.equals("Night Theme") || AppConfig.darkenImages) { //darken the image for night reading
	    	Paint p = new Paint();
	    	int color = 0;
	    	color = 0x66000000;
	    	p.setColor(color);
	    	canvas.drawRect(drawable.getBounds(), p);
	    }
	    canvas.restore();
	    
	    offScreen = drawableTop+drawable.getBounds().height()<textView.getScrollView().getScrollY()+AppConfig.getScreenHeight();
	}

	/**
	 * Bounds come from the provider first so the drawable need not be created; without bounds the
	 * span has zero width. The image sits on the baseline: its height goes into ascent, descent is
	 * zero.
	 */
	@Override
	public int measure(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		if (bounds==null && drawableProvider!=null && drawableKey!=null) {
			bounds = drawableProvider.getDrawableBounds(drawableKey, boundsOnly);
		}
		if (bounds==null) loadDrawable();
		if (bounds==null) return 0;
		
		if (fm != null) {
			fm.ascent = -bounds.bottom;
			fm.descent = 0;

			fm.top = fm.ascent;
			fm.bottom = 0;
		}

		return bounds.right;
	}

    
    /**
     * Returns the vertical alignment of this span, one of {@link #ALIGN_BOTTOM}
     * or {@link #ALIGN_BASELINE}.
     */
    public int getVerticalAlignment() {
        return verticalAlignment;
    }
}
