/*
 * Draws a boxed side note beside the text, either as text or as an image. Each draw call first
 * paints the border and background through drawBorder. It then either draws the characters
 * start..end of the view's text inside the box, or scales the image to fit the side column. When
 * layout is set, it is drawn below the box while the box scrolls off the top of the screen. The
 * image is created lazily and held only weakly, so it may be rebuilt on a later draw.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * a side note or a side image 
 *
 */
public class SideNote extends DrawMargin {
	  public DrawableSource imageSpec;	  
	  public CharSequence content;
	  public RectF contentPadding = new RectF();
	  public RectF borderPadding = new RectF();  
	  
	  public float drawTop;  
	  public float spacing, boxHeight, sideWidth, topOffset, bottomInset;
	  public boolean leftAligned, hasText;
	  public StaticLayout layout;
	  public TextPaint textPaint;
	  
	  public SideNote() {
			super (0,0,0,0);
	}

	  @Override
	  public void draw(Canvas canvas, TextPaint paint, MRTextView mrView, ArrayList<DrawMargin> oList, int oIndex) {
			// A line limit of zero or less means no limit; notes starting at or past an active
			// limit are not drawn.
			if (mrView.getLineLimit()>0 && startLine >= mrView.getLineLimit()) return;
			if (startLine == endLine && mrView.isLineSkipped(startLine) && !mrView.isLineVisible(startLine)) return;

			float x = topOffset;
			
			drawBorder(canvas, mrView, x); //draw border and background

			if (hasText) {
				//calculate the baseline
				Paint.FontMetricsInt fmi = new Paint.FontMetricsInt();
				textPaint.getFontMetricsInt(fmi);
				// Baseline is the ascent plus the extra room the font's top reserves above it,
				// plus half a dip; for ascent -20 and top -24 this gives 20 - 4 = 16 (+0.5dp),
				// reduced by a fifth to 12.8 on API 24+.
				float baseOffset = - fmi.ascent + (fmi.top - fmi.ascent) + AppConfig.dipToPx(0.5F);
				if (Build.VERSION.SDK_INT >= 24) baseOffset -= baseOffset/5;
				x = baseOffset + topOffset;
				
				// Plain black text paint is replaced by the configured font color.
				if (textPaint.getColor() == Color.BLACK)
					textPaint.setColor(AppConfig.fontColor);
				
				canvas.drawText(mrView.getText(), start, end, contentPadding.left, contentPadding.top + x, textPaint);				
			
			} else {
				Drawable sd = loadDrawable();
				if (sd == null) return;
				
				// Sums the left (side 0) or right (side 2) margins of the margins enclosing this
				// note, scaled by the CSS scale and then by 4/5.
				float margin = sumSideMargins(oList, leftAligned?0:2, false)* CssStyle.getScale()*4/5;
				
				float bottom2 = boxHeight - bottomInset;
				float contentX = contentPadding.left + borderPadding.left;
				// A right-aligned column begins at the view width minus sideWidth, so the inner
				// left offset is added to that.
				int nx = (int)(leftAligned?contentX:(mrView.getWidth()-sideWidth+contentX));
				int vpad = (int)(contentPadding.top + x + borderPadding.top);
				//keep the image top within the upper half of the box
				if (vpad > bottom2/2 + x) vpad = (int)(bottom2/2 + x);
				int width = (int)(sideWidth - contentX - (contentPadding.right + borderPadding.right));
				
				if (margin>0) {					
					// Caps the margin so that image width plus margin still leaves 5 size units
					// inside the column.
					if (width+margin > sideWidth - AppConfig.sizeToPx(5)) 
						margin = sideWidth - width - AppConfig.sizeToPx(5);
					if (leftAligned) {
						if (margin > nx) nx = (int)margin;
					} else if (mrView.getWidth()-width-margin<nx) nx = (int)(mrView.getWidth()-width-margin);
				}
				
					// Keeps the image aspect ratio: bounds 400x300 at width 200 give h = 150; the
					// bounds width must be nonzero.
					int h = imageSpec.bounds.height()*width/imageSpec.bounds.width();
					float bottom = contentPadding.bottom+borderPadding.bottom;
					// Room left between the image bottom and the box bottom, compared below with
					// the padding it needs.
					float imgBottom =  x + bottom2 - (vpad+h);
					if (bottom>imgBottom) {
						// Shrinks the image to fit, but never below 80%: needing 20 with 5 free
						// and h = 150 gives rate 0.9, so 200x150 becomes 180x135.
						float rate = 1.0f - (bottom-imgBottom)/h;
						if (rate<0.8) rate = 0.8f;
						width = (int)(width*rate);
						h = (int)(h*rate);
					}
				

				float leftPos = 0;
				if (layout != null) {
					// The layout starts just below the box.
					drawTop = topOffset + (boxHeight - bottomInset);
					float contentTotalHeight = layout.getHeight();
					float threshold = mrView.getLineHeight2()*2;

					int headerHeight = AppConfig.getHeaderHeight();
					float screenTop = mrView.getScrollView().getScrollY() + headerHeight;
					float top = layout.getLineTop(1);
					// The box counts as scrolled past when its bottom lies above the visible top
					// by more than 90% of the layout's second-line top.
					boolean atTop = drawTop < screenTop - top * 0.9F;
					
					float bottomPos = drawTop + contentTotalHeight - mrView.getScrollView().getScrollY();
					
					// The layout stays drawable while its bottom is still more than two line
					// heights down the screen, or when drawing is forced.
					boolean atBottom = AppConfig.forceDrawNotes || bottomPos > threshold;
					if (atTop && atBottom) {
						// When the layout reaches past the visible top by less than two lines, it
						// is lifted by that overflow.
						float overflow = contentTotalHeight + drawTop - screenTop;
						if (overflow > 0 && overflow < threshold) {
							//check if there is enough space for the image
							float space = drawTop-(vpad+h)-AppConfig.sizeToPx(2);						
							if (space<overflow) {
								// For overflow 30 and space 10, the image must give up 20; with h
								// = 150, 130 stays above 75, so the layout is lifted, otherwise no
								// shrink happens.
								leftPos = overflow - space;
								if (h-leftPos > h/2) 
									drawTop = drawTop - overflow;
								else leftPos = 0;
							} else drawTop = drawTop - overflow;
						}

						// Save and restore keep the translation from moving the image drawn
						// afterwards.
						canvas.save();
						canvas.translate(nx, 						
							drawTop);
						layout.draw(canvas);
						canvas.restore();
					}
				}
				
				if (leftPos > 0) {
					// Shrinks by the given-up fraction: leftPos 20 of h 150 leaves about 86.7%.
					float rate = 1.0f - leftPos/h;
					width = (int)(width*rate); h = (int)(rate*h);
				}

				int y = vpad;
					
				sd.setBounds(new Rect(nx, y, width + nx, h + y));		
				sd.draw(canvas);
				
				// The night theme dims the image with black at 40% alpha.
				if (AppConfig.currentTheme.equals("Night Theme")) {
					Paint cp = new Paint();
					cp.setColor((int)(0.4 * 255) << 24);
					canvas.drawRect(sd.getBounds(), cp);
				}
			}
			
		}

	  /**
	   * Computes the box rectangle from sideWidth and the alignment, with y as the box top, then
	   * paints background and border into it.
	   */
	  private void drawBorder(Canvas canvas, MRTextView mrView, float y) {
		  float left = leftAligned? borderPadding.left : mrView.getWidth()-sideWidth + borderPadding.left+AppConfig.dipToPx(1);
		  float top = y+borderPadding.top;
		  float right = leftAligned?( sideWidth - borderPadding.right-AppConfig.dipToPx(1) ) : mrView.getWidth() - borderPadding.right;
		  float bottom = y+boxHeight -borderPadding.bottom;
			
			//draw border
			int layer = getLayer();
			
			if ( CssStyle.hasBorder(borderStyle) ) {
				// The rect is inset by half the left and right border widths, indices 0 and 2 as
				// in the side lines below, so the strokes stay inside the box.
				float offset = left+ CssStyle.getBorderWidth(borderStyle.borderStyles, borderStyle.borderWidths, 0)*CssStyle.getScale()/2;
				float offset2 = right- CssStyle.getBorderWidth(borderStyle.borderStyles, borderStyle.borderWidths, 2)*CssStyle.getScale()/2;
				
				// A uniform border is drawn as one rectangle: square when there is no radius, else
				// rounded with a corner radius of cw.
				if (isSameBorder(borderStyle.borderWidths, borderStyle.borderStyles, borderStyle.borderColors)) {
					float sw = borderStyle.borderWidths.left*CssStyle.getScale();
					String unit = borderStyle.borderStyles[0];
					int color = toColor(borderStyle.borderColors==null? borderStyle.borderColor:borderStyle.borderColors[0], unit);
					Paint paint = new Paint();
					if (borderStyle.borderRadius == null || borderStyle.borderRadius == 0) {
						drawBackground(canvas, layer, offset, top, offset2, bottom, -1, paint);
						paint.setColor(color);
						setBorderPaint(paint, unit, sw);
						canvas.drawRect(offset, top, offset2, bottom, paint);
					} else {
						float cw = AppConfig.dipToPx(sw);
						drawBackground(canvas, layer, offset, top, offset2, bottom, cw, paint);
						
						paint.setColor(color);
						setBorderPaint(paint, unit, sw);

						RectF rf = new RectF(offset, top, offset2, bottom);
						canvas.drawRoundRect(rf, cw, cw, paint);
					}					
				} else {
					drawBackground(canvas, layer, offset, top, offset2, bottom, -1, new Paint());

					// Extends the side lines by half the top and bottom widths so they meet the
					// horizontal lines.
					float lineTop = top - CssStyle.getBorderWidth(borderStyle.borderStyles, borderStyle.borderWidths, 1)*CssStyle.getScale()/2;
					float lineBottom = bottom + CssStyle.getBorderWidth(borderStyle.borderStyles, borderStyle.borderWidths, 3)*CssStyle.getScale()/2;
					
					float bw = borderStyle.borderWidths.left;
					// Each side is drawn only when its width is positive, using per-side colors
					// when borderColors is set.
					if (bw>0) drawBorderLine(0, canvas, offset, lineTop, offset, lineBottom, bw, borderStyle.borderColors==null? borderStyle.borderColor:borderStyle.borderColors[0], borderStyle.borderStyles[0]);			
					bw = borderStyle.borderWidths.top;
					if (bw>0) drawBorderLine(1, canvas, offset, lineTop, offset2, lineTop, bw, borderStyle.borderColors==null? borderStyle.borderColor:borderStyle.borderColors[1], borderStyle.borderStyles[1]);			
					bw = borderStyle.borderWidths.right;
					if (bw>0) drawBorderLine(2, canvas, offset2, lineTop, offset2, lineBottom, bw, borderStyle.borderColors==null? borderStyle.borderColor:borderStyle.borderColors[2], borderStyle.borderStyles[2]);		
					bw = borderStyle.borderWidths.bottom;
					if (bw>0) drawBorderLine(3, canvas, offset, lineBottom, offset2, lineBottom, bw, borderStyle.borderColors==null? borderStyle.borderColor:borderStyle.borderColors[3], borderStyle.borderStyles[3]);		
				}
			} else {
				drawBackground(canvas, layer, left, top, right, bottom, -1, new Paint());
			}

		}
	  
	  
	  /**
	   * Held weakly so the drawable can be reclaimed and then rebuilt on a later draw.
	   */
	  private WeakReference<Drawable> cachedDrawable;

	private Drawable loadDrawable() {
		if (imageSpec == null) {
			return null;
	     }
	     if (cachedDrawable != null) {
	    	 Drawable cached = cachedDrawable.get();
	    	 if (cached != null) {	       
	    		 return cached;
	    	 }
	     }
	     Drawable dr = imageSpec.createDrawable();
	     cachedDrawable = new WeakReference<Drawable>(dr);
	     return dr;
	  }     

	  
	  /**
	   * Sums one side (0 left, 1 top, 2 right, 3 bottom) over the other margins whose end is at or
	   * past this end. With ignoreAtTop, only margins with the same start count; otherwise those
	   * starting at or before this one do.
	   */
	  protected float sumSideMargins(ArrayList<DrawMargin> oList, int side, boolean ignoreAtTop) {
		  float sum = 0;
		  for (int i=0; i<oList.size(); i++) {
			  DrawMargin d = oList.get(i);
			  if (d==this) continue;
			  if (ignoreAtTop && d.start != this.start || !ignoreAtTop && d.start > this.start ) 
				  continue;
			  if (d.end<this.end) continue;
			  sum += side==0?d.left:(side==1?d.top:(side==2?d.right:d.bottom));

		  }
		  
		  return sum;
	  }
	  

}
