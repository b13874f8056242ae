/*
 * Composites two page bitmaps for a scrolling page turn. The current page fills the view, the
 * other page is drawn from offset downward over it, and a shadow strip marks the edge. setPage1Bm
 * and setPage2Bm take ownership and recycle the bitmap they replace.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

public class ScrollImage extends ImageView {
	public Bitmap page1Bitmap;//current page bitmap
	public Bitmap page2Bitmap;//next or prev page bitmap
	public Bitmap shadowBitmap;
	public int offset;//the top offset of the page2
	boolean isPage2Dark;

	public ScrollImage(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a second page nothing is drawn, not even the first.
		if (FileUtils2.isNullOrRecycled(page2Bitmap)) {
			return;
		}

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		if (!FileUtils2.isNullOrRecycled(page1Bitmap)) {
			Rect readerRect = new Rect(0, 0, w, h);
			canvas.drawBitmap(page1Bitmap, readerRect, readerRect, null);
		}

		// Using the same rect as source and destination copies the lower part of page2 in place,
		// without scaling.
		Rect readerRect2 = new Rect(0, this.offset, w, h);
		canvas.drawBitmap(page2Bitmap, readerRect2, readerRect2, null);
		if (isPage2Dark) {
			Paint paint = new Paint();
			paint.setColor(AppConfig.adjustColor(AppConfig.themeColor,-50));
			paint.setStrokeWidth(AppConfig.getDividerWidth());
			canvas.drawLine(0,offset,w,offset,paint);
		}

		// The shadow is decoded once and kept until recycled, and its variant is chosen by page2's
		// darkness at that time.
		if (FileUtils2.isNullOrRecycled(shadowBitmap)) {
			shadowBitmap = BitmapFactory.decodeResource(getResources(),
					isPage2Dark ? R.drawable.shadow_b2 : R.drawable.shadow_b);
		}
		int sw = shadowBitmap.getWidth(),
				sh= shadowBitmap.getHeight();
		Rect shadowRect1 = new Rect(0, 0, sw, sh),
				shadowRt2 = new Rect(0,offset,w,offset+AppConfig.dip2px(8.0F));
		canvas.drawBitmap(shadowBitmap, shadowRect1, shadowRt2, null);
	}

	public void setPage1Bm(Bitmap b) {
		if (AppConfig.getPageTurnMode() == 7) return; //page 1 is not used in this mode

		// Passing the bitmap already held skips recycling, so the same bitmap can be set again.
		if (page1Bitmap != b) FileUtils2.recycleBitmap(page1Bitmap);
		page1Bitmap = b;
	}

	public void setPage2Bm(Bitmap b) {
		if (page2Bitmap != b) FileUtils2.recycleBitmap(page2Bitmap);
		page2Bitmap = b;
		// A page counts as dark when its average color's brightness is below 120.
		isPage2Dark = FileUtils2.getColorBrightness( FileUtils2.getAverageColor(b) )<120;
	}
}
