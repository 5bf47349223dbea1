/*
 * A foreground color span whose color can be changed after it is attached, so the next redraw of
 * the text uses the new color without replacing the span.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class DynamicForegroundColorSpan extends ForegroundColorSpan {

	private int color;
	
	public DynamicForegroundColorSpan(int c) {
		super(c);
		color = c;
	}

	@Override
    public int getForegroundColor() {
		return color;
	}

	public void setForegroundColor(int newColor) {
		color = newColor;
	}
	
	@Override
	public void updateDrawState(TextPaint textPaint) {
	    textPaint.setColor(color);
	}	
}
