/*
 * Builds a clickable button from the control fields in PhabletSignaturePad.controlDetails, styles
 * it with the shared font family and point size, and measures it at once so its geometry is ready
 * before layout. It then serves that geometry to pkContainer through pkUIObject, along with the
 * rectangle of the drawn glyph outline. A click is reported as an option-selected event that
 * carries the button's id.
 */
package com.melvevio.phabletsignaturepad;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

public class pkButton extends Button implements pkUIObject, View.OnClickListener {

	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * The visibility the control should have when shown, kept apart from the actual visibility so
	 * the control can be hidden and later restored by restoreVisibility.
	 */
	private int currentRequestedVisibility;

	private Rect textSize;
	/**
	 * Float bounds of the glyph outline, filled in by onMeasure and rounded by the Text* getters.
	 */
	private RectF textSizeF;
	private Typeface typeFace;
	
	private float textFontHeightPixels;
	
	/**
	 * controlDetails must hold at least six entries for this control, with entries 1 to 3 numeric;
	 * Integer.valueOf throws NumberFormatException otherwise.
	 */
	pkButton() {
		super(PhabletSignaturePad.theMainActivity);
		
		setId(Integer.valueOf(PhabletSignaturePad.controlDetails[3]));

		x = Integer.valueOf(PhabletSignaturePad.controlDetails[1]);
		y = Integer.valueOf(PhabletSignaturePad.controlDetails[2]);

		// Only the exact string "1" means visible; any other value, including an empty one, means
		// invisible.
		currentRequestedVisibility = "1".equals(PhabletSignaturePad.controlDetails[4]) ? View.VISIBLE : View.INVISIBLE;
		
		textSize = new Rect();
		textSizeF = new RectF();
		setIncludeFontPadding(false);

		// When updates are not showing, the button starts hidden, but its requested visibility is
		// kept for restoreVisibility.
		if (1 == PhabletSignaturePad.controlUpdatesShowing) {
			setVisibility(currentRequestedVisibility);
		} else {
			setVisibility(View.INVISIBLE);			
		}

		setOnClickListener(this);

		typeFace = Typeface.create(PhabletSignaturePad.properties.fontFamily, Typeface.NORMAL);

		setTypeface(typeFace);
		setTextSize(TypedValue.COMPLEX_UNIT_PT, PhabletSignaturePad.properties.fontSize);
		setText(PhabletSignaturePad.controlDetails[5]);
		setTextScaleX(1.0f);
		getBackground().setAlpha(255);

		// onMeasure ignores the specs it is given, so this call fills in width, height and the
		// text bounds right after construction.
		measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Paint p = getPaint();

		p.setTypeface(typeFace);
		p.setTextSize(getTextSize());
	
		String s = (String) getText();
		
		p.getTextBounds(s, 0, s.length(), textSize);

		final double HORIZONTAL_TWEAK = 0.5;  //Enlarge the text bounds so the button has room around its text
		final double VERTICAL_TWEAK = 0.4;

		// Dividing by 0.5 doubles the text width and dividing by 0.4 gives 2.5 times its height.
		// For example, text 80 by 20 pixels gives a 160 by 50 button, unless the suggested minimum
		// is larger.
		width = Math.max((int) ((textSize.right - textSize.left) / HORIZONTAL_TWEAK), getSuggestedMinimumWidth());
		height = Math.max((int) ((textSize.bottom - textSize.top) / VERTICAL_TWEAK), getSuggestedMinimumHeight());

		setMeasuredDimension(width, height);
				
		//Determine the dimensions of the rendered text

		Path textPath = new Path();
	    
		// The path is drawn with its baseline at y = 0, so the top of the bounds is normally
		// negative.
		p.getTextPath(s, 0, s.length(), 0, 0, textPath);

	    textPath.computeBounds(textSizeF, true);
	    
	    textFontHeightPixels = p.getTextSize();
	}

	/**
	  * pkUIObject implementation
	  */

	@Override
	public int X() {
		return x;
	}

	@Override
	public int Y() {
		return y;
	}

	@Override
	public int Width() {
		return width;
	}

	@Override
	public int Height() {
		return height;
	}

	@Override
	public int TextX() {
	    // Rounds half up for non-negative values: 3.4 gives 3 and 3.6 gives 4. For negative values
	    // the cast truncates toward zero and the difference is never 0.5 or more, so -2.7 gives
	    // -2.
	    int rv = (int) textSizeF.left;

	    if (0.5 > textSizeF.left - rv) {
	    	return rv;
	    }

	    return ++rv;
	}

	@Override
	public int TextY() {

	    // The top usually lies above the baseline and is negative, so it is truncated toward zero:
	    // -12.7 gives -12.
	    int rv = (int) textSizeF.top;

	    if (0.5 > textSizeF.top - rv) {
	    	return rv;
	    }

	    return ++rv;
	}

	@Override
	public int TextWidth() {

		// 41.5 gives 42, because the difference of 0.5 is not less than 0.5, while 41.4 gives 41.
		int rv = (int) textSizeF.width();

	    if (0.5 > textSizeF.width() - rv) {
	    	return rv;
	    }

	    return ++rv;
	}

	@Override
	public int TextHeight() {

		int rv = (int) textSizeF.height();

	    if (0.5 > textSizeF.height() - rv) {
	    	return rv;
	    }

	    return ++rv;
	}
	
	/**
	 * The setters only change the stored geometry; pkContainer.onLayout reads it the next time a
	 * layout runs.
	 */
	@Override
	public void setX(int x) {
		this.x = x;
	}

	@Override
	public void setY(int y) {
		this.y = y;  
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * This only records the value; restoreVisibility applies it. pkContainer.showPage calls the
	 * two in that order.
	 */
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
	
	@Override
	public int ScaledX() {
		// The shared scale factor is applied and the result truncated: x = 100 at a scale of 1.5
		// gives 150, and at 0.333 gives 33.
		return (int) (x * PhabletSignaturePad.scaleObjectsX);
	}

	@Override
	public int ScaledY() {
		return (int) (y * PhabletSignaturePad.scaleObjectsY);
	}

	@Override
	public int ScaledWidth() {
		return (int) (width * PhabletSignaturePad.scaleObjectsX);
	}

	@Override
	public int ScaledHeight() {
		return (int) (height * PhabletSignaturePad.scaleObjectsY);
	}
	
	@Override
	public float InchesX() {
		return PhabletSignaturePad.ToInches(x);
	}

	@Override
	public float InchesY() {
		return PhabletSignaturePad.ToInches(y);
	}

	@Override
	public float InchesWidth() {
		return PhabletSignaturePad.ToInches(width);
	}

	@Override
	public float InchesHeight() {
		return PhabletSignaturePad.ToInches(height);
	}	
	
	@Override
	public float TextFontHeightPixels() {
		return textFontHeightPixels;
	}

	/**
	  * View.OnClickListener implementation
	  */

	@Override
	public void onClick(View v) {
		// The event is the option-selected code, a space, then this button's id.
		PhabletSignaturePad.sendEvent(String.valueOf(PhabletSignaturePad.EVENT_OPTIONSELECTED) + " " + getId());
	}
}
