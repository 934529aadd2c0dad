/*
 * Feeds an array of strings to a spinner, using the platform's stock item and drop-down layouts in
 * the main activity.
 */
package com.melvevio.phabletsignaturepad;

import android.widget.ArrayAdapter;

public class pkSpinnerAdapter extends ArrayAdapter<String> {

	public pkSpinnerAdapter(String[] values) {

		super(PhabletSignaturePad.theMainActivity, android.R.layout.simple_spinner_item, values);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
