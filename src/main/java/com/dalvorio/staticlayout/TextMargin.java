/*
 * Draws a short text label in the left margin on the first segment of its line. The text's right
 * edge is placed offset ems from the left, then shifted by the left widths of the enclosing
 * margins. The label is skipped if it would start inside a left-aligned side note.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;

public class TextMargin extends DrawMargin {
    public String text;
    public int offset;

	public TextMargin() {
		super(0,0,0,0);
	}
	
	
	@Override
	public void draw(Canvas canvas, TextPaint paint, MRTextView mrView, ArrayList<DrawMargin> oList, int oIndex) {		
		if (FileUtils2.isEmpty(text)) return;
		if (mrView.isLineSkipped(startLine)) return;
		
		// Drawn only once, on the segment where the margin first starts.
		if (firstStart != start) return;   
		
		float width = Layout.getDesiredWidth(text, 0, text.length(), paint);
		// Subtracting the text width right-aligns the label to the em offset.
		float left = offset * CssStyle.getEmSize() * CssStyle.getScale() - width;
		
		int line = mrView.getLayout().findLine(startLine);
		// When the line is not found, the position is measured from getWidth2 instead.
		if (line == -1) 
			left = mrView.getWidth2() + left;
		else {
			//find the next standalone margin
			int next = -1;
			for (int i=oIndex+1; i<oList.size(); i++)
				if (oList.get(i).standalone) {
					next = i;
					break;
				}
			if(next>0) {
				float sum = sumOverlappingWidth(oList, this, next, 0);
				left += sum * CssStyle.getScale();
			}			
			if (left < 0) left = 0;
			
		}
		
		//check if it is overlapping with the side note on the left
		SideNote side = mrView.getLayout().getSideNote(startLine);
		if (side != null && side.leftAligned) {
			// Starting inside the left side column would overlap the note, so nothing is drawn.
			if ( left < side.contentPadding.left + side.borderPadding.left + side.sideWidth ) return;
		}
		
		canvas.drawText(text, left, baseline, paint);
	}
	

	/**
	 * Sums the left (direction 0) or right widths of non-standalone margins after startIndex that
	 * span oWho.
	 */
	public float sumOverlappingWidth(ArrayList<DrawMargin> oList, DrawMargin oWho, int startIndex, int direction) {
		float sum = 0;
		for (int i=startIndex+1; i<oList.size(); i++) {
			DrawMargin d = oList.get(i);
			if (!d.standalone)
				if (d.start <= oWho.start && d.end >= oWho.end) {
					if (direction == 0) //just return the left
						sum += d.left;
					else sum += d.right; //just return the right
				}
		}
		return sum;
	}
}
