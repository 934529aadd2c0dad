/*
 * Shared contract that lets pkContainer lay out and page pkButton and pkTextView alike: stored
 * position and size, the rectangle of the text, requested visibility, scaled and inch versions of
 * the geometry, and the font's height in pixels.
 */
package com.melvevio.phabletsignaturepad;

public interface pkUIObject {
	public int X();
	public int Y();
	public int Width();	
	public int Height();
	
	public int TextX();
	public int TextY();
	public int TextWidth();	
	public int TextHeight();
	
	public void setX(int x);
	public void setY(int y);
	public void setWidth(int width);	
	public void setHeight(int height);

	public void setRequestedVisibility(int visibility);
	public void restoreVisibility();

	public String Text();
	public void setText(String text);
	
	public int ScaledX();
	public int ScaledY();
	public int ScaledWidth();	
	public int ScaledHeight();

	public float InchesX();
	public float InchesY();
	public float InchesWidth();	
	public float InchesHeight();

	float TextFontHeightPixels();
}
