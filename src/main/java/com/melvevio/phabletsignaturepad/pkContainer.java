/*
 * Lays out the signature panel over the whole area as child 0, and places each later child, which
 * must be a pkUIObject, at its own stored position and size. Controls are filed by page number as
 * they are added, so setCurrentPage must be called before a page's controls are added. showPage
 * hides the controls of every page and then shows only the requested one. A long press shows the
 * action bar and opens Settings.
 */
package com.melvevio.phabletsignaturepad;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class pkContainer extends ViewGroup {

	/**
	 * 0 means no page is set; views added while it is 0 are not filed under any page.
	 */
	private Integer currentPageNumber = 0;
	private HashMap<Integer, ArrayList<View>> pageMap;
	private HashMap<Integer, String> pageTitles;

	public pkContainer(Context context) {
		super(context);
		
		pageMap = new HashMap<Integer, ArrayList<View>>();
		pageTitles = new HashMap<Integer, String>();
		
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				PhabletSignaturePad.theMainActivity.getActionBar().show();
								
				context.startActivity(new Intent(PhabletSignaturePad.theMainActivity, Settings.class));
	
				return true;
			}	
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The cast fails unless child 0 is a signaturePanel, and the cast below fails for any
		// later child that is not a pkUIObject; positions are used unscaled.
		signaturePanel sp = (signaturePanel) getChildAt(0);
		sp.layout(l, t, r, b);
		sp.setVisibility(View.VISIBLE);
		
		for (int k = 1 ; k < getChildCount() ; k++) {
			View v = getChildAt(k);
			pkUIObject p = (pkUIObject) v;
			v.layout(p.X(), p.Y(), p.X() + p.Width(), p.Y() + p.Height());
		}
	}
		
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Later addView calls file views under this page number. Calling it again for the same page
	 * replaces that page's title.
	 */
	public void setCurrentPage(Integer pageNumber, String title) {
		currentPageNumber = pageNumber;
		pageTitles.put(currentPageNumber, title);
	}
	
	/**
	 * A show value of 1 makes the page visible; any other value leaves it hidden along with
	 * everything else.
	 */
	public void showPage(Integer pageNo, int show) {
	    
	    //Hide everything
	    
	    for (ArrayList<View> pageViews : pageMap.values()) {
	    
	    	for (View v : pageViews) {
	    		pkUIObject childAsUIObject = (pkUIObject) v;
	        	childAsUIObject.setRequestedVisibility(View.INVISIBLE);
	        	childAsUIObject.restoreVisibility();
	        }
	    }

	    //Make visible the controls of the page requested; a page with none leaves all hidden
	    
	    if (null == pageMap.get(pageNo)) return;
	    for (View v : pageMap.get(pageNo)) {
	    	pkUIObject childAsUIObject = (pkUIObject) v;
	    	childAsUIObject.setRequestedVisibility((1 == show) ? View.VISIBLE : View.INVISIBLE);
	    	childAsUIObject.restoreVisibility();
	    }
	}
	
	/**
	 * Child 0 is not measured here; super.onMeasure sets the container's own size from the specs.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		for (int k = 1 ; k < getChildCount() ; k++) {
			View v = getChildAt(k);
			measureChild(v, widthMeasureSpec, heightMeasureSpec);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * ViewGroup's addView(View) passes index -1 to this method, so controls added either way are
	 * filed under the current page.
	 */
	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		
		if (0 == currentPageNumber) {
			
        	//Views added before any page is set (such as the signature panel) belong to no page

			return;
		}
		
		ArrayList<View> currentViews = pageMap.get(currentPageNumber);
		
		if (null == currentViews) {
						
			currentViews = new ArrayList<View>();
			
			pageMap.put(currentPageNumber, currentViews);
		}
		
		currentViews.add(child);
	}

	/**
	 * Dropping the view from its page list keeps showPage from touching a view that is no longer a
	 * child. The break is needed because changing a list inside its own for-each loop would throw
	 * on the next step.
	 */
	@Override
	public void removeViewAt(int index) {

		View vRemove = getChildAt(index);
		
		for (ArrayList<View> pageViews : pageMap.values()) {
			for (View v : pageViews) {
				if (v.equals(vRemove)) {

					pageViews.remove(vRemove);
					break;
				}
			}
		}
		
		super.removeViewAt(index);
	}
}
