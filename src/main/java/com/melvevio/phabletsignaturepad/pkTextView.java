/*
 * Builds a single-line label from the control fields in PhabletSignaturePad.controlDetails.
 * Entries 1 to 3 give x, y and the id, entry 4 the visibility, entry 5 the text, entry 6 a font
 * family and entry 7 a point size; an empty family or a size of 0 falls back to the shared
 * defaults. The label measures itself to the ink width of its text and the height of one font
 * line. Its text rectangle is the whole view.
 */
package com.melvevio.phabletsignaturepad;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class pkTextView extends TextView implements pkUIObject {

	private int x;
	private int y;
	private int width;
	private int height;
	private int currentRequestedVisibility;

	private Rect textSize;
	private Typeface typeFace;
	
	private float fontSize;
	
	private float textFontHeightPixels;
	
	pkTextView() {
		super(PhabletSignaturePad.theMainActivity);

		setId(Integer.valueOf(PhabletSignaturePad.controlDetails[3]));

		x = Integer.valueOf(PhabletSignaturePad.controlDetails[1]);

		y = Integer.valueOf(PhabletSignaturePad.controlDetails[2]);

		textSize = new Rect();

		setIncludeFontPadding(false);		
		// Quotes are removed anywhere in the text, then outer spaces are trimmed, so "\" Sign here
		// \"" becomes "Sign here".
		setText(PhabletSignaturePad.controlDetails[5].replaceAll("\"","").trim());
		
		setLines(1);
		setSingleLine(true);
				
		// Only the exact string "1" means visible; any other value means invisible.
		currentRequestedVisibility = "1".equals(PhabletSignaturePad.controlDetails[4]) ? View.VISIBLE : View.INVISIBLE;

		if (1 == PhabletSignaturePad.controlUpdatesShowing) {
			setVisibility(currentRequestedVisibility);
		} else {
			setVisibility(View.INVISIBLE);			
		}

		//Font control
		
		String sNewFontStyle = PhabletSignaturePad.controlDetails[6].replaceAll("\"","").trim();
		
		// The family is checked after quotes are stripped, so a value of two quotes alone counts
		// as empty.
		if (sNewFontStyle.length() > 0) {
			this.typeFace = Typeface.create(sNewFontStyle, Typeface.NORMAL);
		} else {
			
			//Use the default font family
			
			this.typeFace = Typeface.create(PhabletSignaturePad.properties.fontFamily, Typeface.NORMAL);
		}

		//Font size control
		
		this.fontSize = Float.valueOf(PhabletSignaturePad.controlDetails[7]);
		
		// Float.valueOf throws NumberFormatException when entry 7 is not numeric; a value of 0
		// selects the shared default size.
		if (0 == fontSize) {
			
			//Use the default font size
			
			this.fontSize = PhabletSignaturePad.properties.fontSize;
		}
		
		//Apply the font style

		setTypeface(this.typeFace);
		setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
		
		measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		TextPaint p = getPaint();

		String s = (String) getText();

		p.getTextBounds(s, 0, s.length(), textSize);
		
		// The ink bounds leave out side bearings, so the view fits the drawn glyphs tightly.
		width = textSize.width();
		
		Paint.FontMetrics fm = p.getFontMetrics();
		
		// This is one full font line and does not depend on the text: a top of -30.2, a bottom of
		// 7.9 and a leading of 0 give 38.1, truncated to 38.
		height = (int) (fm.bottom - fm.top + fm.leading);

		setMeasuredDimension(width, height);
		
		textFontHeightPixels = p.getTextSize();
	}

	public int X() {

		return x;
	}

	public int Y() {

		return y;
	}

	public int Width() {

		return width;
	}

	public int Height() {

		return height;
	}

	/**
	 * The text is taken to start at the view's own origin.
	 */
	public int TextX() {

	    return 0;
	}

	public int TextY() {

	    return 0;
	}

	public int TextWidth() {

		return width;
	}

	public int TextHeight() {

		return height;
	}

	public void setX(int x) {

		this.x = x;
	}

	public void setY(int y) {

		this.y = y;
	}

	public void setWidth(int width) {

		this.width = width;
	}

	public void setHeight(int height) {

		this.height = height;
	}

	@Override
	public void setRequestedVisibility(int visibility) {
		this.currentRequestedVisibility = visibility;
	}

	@Override
	public void restoreVisibility() {
		setVisibility(this.currentRequestedVisibility);
	}

	@Override
	public String Text() {

		return (String) getText();
	}

	@Override
	public void setText(String text) {

		super.setText(text);
	}
	
	public int ScaledX() {
		
		return (int) (x * PhabletSignaturePad.scaleObjectsX);
	}

	public int ScaledY() {

		return (int) (y * PhabletSignaturePad.scaleObjectsY);
	}

	public int ScaledWidth() {

		return (int) (width * PhabletSignaturePad.scaleObjectsX);
	}

	public int ScaledHeight() {

		return (int) (height * PhabletSignaturePad.scaleObjectsY);
	}	

	public float InchesX() {
		
		return PhabletSignaturePad.ToInches(x);
	}

	public float InchesY() {
		
		return PhabletSignaturePad.ToInches(y);		
	}

	public float InchesWidth() {
		
		return PhabletSignaturePad.ToInches(width);
	}

	public float InchesHeight() {
		
		return PhabletSignaturePad.ToInches(height);
	}		
	
	public float TextFontHeightPixels() {

		return textFontHeightPixels;
	}
}
