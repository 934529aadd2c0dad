/*
 * Shows the address and port on which the PC reaches the pad, with the app's version, and passes
 * its options menu and menu choices to the main activity, closing itself whenever the main
 * activity handles a choice.
 */
package com.melvevio.phabletsignaturepad;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class Information extends Activity {

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.information);

		//The address that the listener took the last PC's connection on, and the pad's port

		String theAddress = (null == PhabletSignaturePad.myIPAddress)
				? "No address is known yet. The PC connects to port " + pkListener.PAD_PORT
				: "The PC connects to " + PhabletSignaturePad.myIPAddress + " port " + pkListener.PAD_PORT;

		((TextView) findViewById(R.id.info_text)).setText(theAddress + "\nVersion " + BuildConfig.VERSION_NAME);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main activity builds the menu, told which item belongs to this screen.
        return PhabletSignaturePad.theMainActivity.doOptionsMenu(R.id.action_information, menu);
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
