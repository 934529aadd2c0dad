/*
 * Edits two shared settings in PhabletSignaturePad.properties. The action bar timeout is kept only
 * when Save is pressed and the entry parses. The orientation is applied to the main activity and
 * saved as soon as a button is checked. Reset restores the defaults, reapplies and saves them, and
 * refreshes the form, while the menu is handed to the main activity as in the information screen.
 */
package com.melvevio.phabletsignaturepad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

public class Settings extends Activity {

	private EditText theTimeout = null;
	private RadioGroup theOrientation = null;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		theTimeout = (EditText) findViewById(R.id.settings_timeout);
		theOrientation = (RadioGroup) findViewById(R.id.settings_orientation);
		// The form is filled before the orientation listener exists, so checking the saved button
		// here does not save again.
		showSettings();

		//The hide action bar timeout in milliseconds, 0 keeps the action bar

		findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Surrounding spaces are dropped, so " 500 " stores 500, while "5s" leaves the
				// timeout and the saved preferences unchanged.
				String theEntry = theTimeout.getText().toString().trim();
				try {
					PhabletSignaturePad.properties.hideActionBarTimeout = Integer.parseInt(theEntry);
					PhabletSignaturePad.SavePreferences();
					PhabletSignaturePad.toastMessage = "The settings are saved";
				} catch (NumberFormatException e) {
					PhabletSignaturePad.toastMessage = theEntry + " is not a number of milliseconds";
				}
				// Posted on both paths; only the message differs.
				PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
			}
		});

		//The orientation is applied to the signature pad at once

		theOrientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Any id but the portrait button means landscape.
				PhabletSignaturePad.properties.orientation = (R.id.settings_portrait == checkedId)
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				PhabletSignaturePad.theMainActivity.setRequestedOrientation(PhabletSignaturePad.properties.orientation);
				PhabletSignaturePad.SavePreferences();
			}
		});

		//Every setting back to its default

		findViewById(R.id.settings_reset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PhabletSignaturePad.ResetPreferences();
				PhabletSignaturePad.theMainActivity.setRequestedOrientation(PhabletSignaturePad.properties.orientation);
				PhabletSignaturePad.SavePreferences();
				// Here the listener is set, so if the default orientation differs from the one
				// shown, check fires it and saves once more.
				showSettings();
			}
		});
	}

	private void showSettings() {

		theTimeout.setText(String.valueOf(PhabletSignaturePad.properties.hideActionBarTimeout));
		theOrientation.check((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == PhabletSignaturePad.properties.orientation)
				? R.id.settings_portrait : R.id.settings_landscape);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return PhabletSignaturePad.theMainActivity.doOptionsMenu(R.id.action_settings, menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = PhabletSignaturePad.theMainActivity.onOptionsItemSelected(item);
        if (rv) {
            finish();
        }

        return rv;
    }
}
