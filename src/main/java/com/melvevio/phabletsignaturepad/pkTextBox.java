/*
 * A text box that the PC places on the pad from PhabletSignaturePad.controlDetails: x and y in
 * slots 1 and 2, id in 3, visibility in 4, text in 5, font in 6 and 7, and a fixed width and
 * height in 8 and 9. Its text wraps within that size, and getLine gives each wrapped line back.
 * Its geometry goes out through pkUIObject like the pad's other controls.
 */
package com.melvevio.phabletsignaturepad;

import android.graphics.Typeface;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class pkTextBox extends TextView implements pkUIObject {

	private int x;
	private int y;
	private int width;
	private int height;
	private int currentRequestedVisibility;

	pkTextBox() {
		super(PhabletSignaturePad.theMainActivity);

		setId(Integer.valueOf(PhabletSignaturePad.controlDetails[3]));

		x = Integer.valueOf(PhabletSignaturePad.controlDetails[1]);
		y = Integer.valueOf(PhabletSignaturePad.controlDetails[2]);
		width = Integer.valueOf(PhabletSignaturePad.controlDetails[8]);
		height = Integer.valueOf(PhabletSignaturePad.controlDetails[9]);

		currentRequestedVisibility = "1".equals(PhabletSignaturePad.controlDetails[4]) ? View.VISIBLE : View.INVISIBLE;

		if (1 == PhabletSignaturePad.controlUpdatesShowing) {
			setVisibility(currentRequestedVisibility);
		} else {
			setVisibility(View.INVISIBLE);
		}

		// slot 6 is the font family and slot 7 its size, "" and 0 meaning the settings' own
		String fontFamily = PhabletSignaturePad.controlDetails[6].replaceAll("\"","").trim();
		// Parsed as a float, so "0" or "0.0" means the settings' size and a non-number throws.
		float fontSize = Float.valueOf(PhabletSignaturePad.controlDetails[7]);
		// Quotes are stripped from the family first; nothing left means the settings' family.
		setTypeface(Typeface.create(fontFamily.length() > 0 ? fontFamily : PhabletSignaturePad.properties.fontFamily, Typeface.NORMAL));
		setTextSize(TypedValue.COMPLEX_UNIT_PT, 0 == fontSize ? PhabletSignaturePad.properties.fontSize : fontSize);

		setIncludeFontPadding(false);
		// Lets the text wrap onto more lines within the fixed width.
		setSingleLine(false);
		setText(PhabletSignaturePad.controlDetails[5]);

		// Measuring builds the layout, which getLine, TextWidth and TextHeight read.
		measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	// the text of a laid out line, or "" where there is none
	public String getLine(int line) {
		Layout layout = getLayout();
		if (null == layout || line < 0 || line >= layout.getLineCount()) {
			return "";
		}
		return getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString().trim();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the box keeps the size that it was given, and its text wraps within it
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	/**
	  * pkUIObject implementation
	  */

	public int X() { return x; }
	public int Y() { return y; }
	public int Width() { return width; }
	public int Height() { return height; }

	public int TextX() { return getCompoundPaddingLeft(); }
	public int TextY() { return getCompoundPaddingTop(); }
	/**
	 * Only the first line's width counts, rounded up.
	 */
	public int TextWidth() { return null == getLayout() ? 0 : (int) Math.ceil(getLayout().getLineWidth(0)); }
	/**
	 * Height of every laid out line together.
	 */
	public int TextHeight() { return null == getLayout() ? 0 : getLayout().getHeight(); }

	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setWidth(int width) { this.width = width; }
	/**
	 * These override TextView's pixel setters and only store the number; the next measure uses it.
	 */
	public void setHeight(int height) { this.height = height; }

	public void setRequestedVisibility(int visibility) { this.currentRequestedVisibility = visibility; }
	public void restoreVisibility() { setVisibility(this.currentRequestedVisibility); }

	public String Text() { return getText().toString(); }
	public void setText(String text) { super.setText(text); }

	public int ScaledX() { return (int) (x * PhabletSignaturePad.scaleObjectsX); }
	public int ScaledY() { return (int) (y * PhabletSignaturePad.scaleObjectsY); }
	public int ScaledWidth() { return (int) (width * PhabletSignaturePad.scaleObjectsX); }
	public int ScaledHeight() { return (int) (height * PhabletSignaturePad.scaleObjectsY); }

	public float InchesX() { return PhabletSignaturePad.ToInches(x); }
	public float InchesY() { return PhabletSignaturePad.ToInches(y); }
	public float InchesWidth() { return PhabletSignaturePad.ToInches(width); }
	public float InchesHeight() { return PhabletSignaturePad.ToInches(height); }

	public float TextFontHeightPixels() { return getTextSize(); }
}
