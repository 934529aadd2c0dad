/*
 * A radio button that the PC places on the pad, built from PhabletSignaturePad.controlDetails: x
 * and y in slots 1 and 2, the id in 3, visibility in 4 and the label in 5. Its position and
 * measured size are kept in the PC's units and given back plain, scaled or in inches through
 * pkUIObject. Each click sends the PC an event.
 */
package com.melvevio.phabletsignaturepad;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;

public class pkRadioButton extends RadioButton implements pkUIObject, View.OnClickListener {

	private int x;
	private int y;
	private int width;
	private int height;
	private int currentRequestedVisibility;

	pkRadioButton() {
		super(PhabletSignaturePad.theMainActivity);

		setId(Integer.valueOf(PhabletSignaturePad.controlDetails[3]));

		x = Integer.valueOf(PhabletSignaturePad.controlDetails[1]);
		y = Integer.valueOf(PhabletSignaturePad.controlDetails[2]);

		// Only "1" means visible; the button stays hidden while controlUpdatesShowing is not 1,
		// until restoreVisibility applies what was asked.
		currentRequestedVisibility = "1".equals(PhabletSignaturePad.controlDetails[4]) ? View.VISIBLE : View.INVISIBLE;

		if (1 == PhabletSignaturePad.controlUpdatesShowing) {
			setVisibility(currentRequestedVisibility);
		} else {
			setVisibility(View.INVISIBLE);
		}

		setOnClickListener(this);

		setTypeface(Typeface.create(PhabletSignaturePad.properties.fontFamily, Typeface.NORMAL));
		setTextSize(TypedValue.COMPLEX_UNIT_PT, PhabletSignaturePad.properties.fontSize);
		setText(PhabletSignaturePad.controlDetails[5]);

		// Measuring now lets onMeasure record the natural size before any layout.
		measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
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
	 * Width of the label on one line in the current paint.
	 */
	public int TextWidth() { return (int) getPaint().measureText(Text()); }
	public int TextHeight() { return getLineHeight(); }

	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setWidth(int width) { this.width = width; }
	/**
	 * These override TextView's pixel setters and only store the number; the next onMeasure puts
	 * back the measured size.
	 */
	public void setHeight(int height) { this.height = height; }

	public void setRequestedVisibility(int visibility) { this.currentRequestedVisibility = visibility; }
	public void restoreVisibility() { setVisibility(this.currentRequestedVisibility); }

	public String Text() { return getText().toString(); }
	public void setText(String text) { super.setText(text); }

	public int ScaledX() { return (int) (x * PhabletSignaturePad.scaleObjectsX); }
	/**
	 * Truncated: y 75 with scale 1.5 gives 112.
	 */
	public int ScaledY() { return (int) (y * PhabletSignaturePad.scaleObjectsY); }
	public int ScaledWidth() { return (int) (width * PhabletSignaturePad.scaleObjectsX); }
	public int ScaledHeight() { return (int) (height * PhabletSignaturePad.scaleObjectsY); }

	public float InchesX() { return PhabletSignaturePad.ToInches(x); }
	public float InchesY() { return PhabletSignaturePad.ToInches(y); }
	public float InchesWidth() { return PhabletSignaturePad.ToInches(width); }
	public float InchesHeight() { return PhabletSignaturePad.ToInches(height); }

	public float TextFontHeightPixels() { return getTextSize(); }

	/**
	  * View.OnClickListener implementation: "4 id" when checked, "5 id" when not
	  */

	@Override
	public void onClick(View v) {
		// A click on a radio button that is already checked leaves it checked, so that click is
		// reported as selected too.
		PhabletSignaturePad.sendEvent((isChecked() ? PhabletSignaturePad.EVENT_OPTIONSELECTED
				: PhabletSignaturePad.EVENT_OPTIONUNSELECTED) + " " + getId());
	}
}
