/*
 * A drop-down list that the PC places on the pad from PhabletSignaturePad.controlDetails, taking x
 * and y from slots 1 and 2, the id from 3 and visibility from 4. Its size is whatever the spinner
 * measures. Its text is the selected item, so setText selects by item, and each selection is sent
 * to the PC with its position.
 */
package com.melvevio.phabletsignaturepad;

import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

public class pkDropDownBox extends Spinner implements pkUIObject, AdapterView.OnItemSelectedListener {

	private int x;
	private int y;
	private int width;
	private int height;
	private int currentRequestedVisibility;

	pkDropDownBox() {
		super(PhabletSignaturePad.theMainActivity);

		setId(Integer.valueOf(PhabletSignaturePad.controlDetails[3]));

		x = Integer.valueOf(PhabletSignaturePad.controlDetails[1]);
		y = Integer.valueOf(PhabletSignaturePad.controlDetails[2]);

		currentRequestedVisibility = "1".equals(PhabletSignaturePad.controlDetails[4]) ? View.VISIBLE : View.INVISIBLE;

		// While controlUpdatesShowing is not 1 it stays hidden; restoreVisibility later applies
		// the requested visibility.
		if (1 == PhabletSignaturePad.controlUpdatesShowing) {
			setVisibility(currentRequestedVisibility);
		} else {
			setVisibility(View.INVISIBLE);
		}

		// the items are the slots from 5 on, up to the first empty one
		ArrayList<String> items = new ArrayList<String>();
		// For slots "Red", "Green", "", "Blue" from 5 on, the items are Red and Green; an empty
		// slot 5 gives an empty list.
		for (int k = 5; k < PhabletSignaturePad.controlDetails.length && PhabletSignaturePad.controlDetails[k].length() > 0; k++) {
			items.add(PhabletSignaturePad.controlDetails[k]);
		}
		setAdapter(new pkSpinnerAdapter(items.toArray(new String[0])));
		setOnItemSelectedListener(this);

		// Runs onMeasure now, so width and height hold the spinner's natural size right away.
		measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	public int getPosition(String item) {
		return ((pkSpinnerAdapter) getAdapter()).getPosition(item);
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

	public int TextX() { return getPaddingLeft(); }
	public int TextY() { return getPaddingTop(); }
	/**
	 * The text area is the padded inside of the box, not the item's own text: width 200 with
	 * paddings 10 and 20 gives 170.
	 */
	public int TextWidth() { return width - getPaddingLeft() - getPaddingRight(); }
	public int TextHeight() { return height - getPaddingTop() - getPaddingBottom(); }

	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }

	public void setRequestedVisibility(int visibility) { this.currentRequestedVisibility = visibility; }
	public void restoreVisibility() { setVisibility(this.currentRequestedVisibility); }

	/**
	 * Empty when nothing is selected, as with no items.
	 */
	public String Text() { return null == getSelectedItem() ? "" : getSelectedItem().toString(); }
	public void setText(String text) { setSelection(getPosition(text)); }

	public int ScaledX() { return (int) (x * PhabletSignaturePad.scaleObjectsX); }
	public int ScaledY() { return (int) (y * PhabletSignaturePad.scaleObjectsY); }
	public int ScaledWidth() { return (int) (width * PhabletSignaturePad.scaleObjectsX); }
	public int ScaledHeight() { return (int) (height * PhabletSignaturePad.scaleObjectsY); }

	public float InchesX() { return PhabletSignaturePad.ToInches(x); }
	public float InchesY() { return PhabletSignaturePad.ToInches(y); }
	public float InchesWidth() { return PhabletSignaturePad.ToInches(width); }
	public float InchesHeight() { return PhabletSignaturePad.ToInches(height); }

	public float TextFontHeightPixels() {
		// The settings' size in points, converted with the display's xdpi: 12 pt at 144 dpi is 24
		// pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, PhabletSignaturePad.properties.fontSize, getResources().getDisplayMetrics());
	}

	/**
	  * AdapterView.OnItemSelectedListener implementation: "8 id position"
	  */

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position counts from 0 in the list built from the slots.
		PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_ITEMSELECTED + " " + getId() + " " + position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
