/*
 * Offers two downloads of a Windows installer, one 32-bit and one 64-bit, from a screen that
 * reuses GetCursiVision's permission check, download queueing and completion toast. The overridden
 * hooks supply the 32-bit button, layout, address, description, file name and toast, and the base
 * onCreate wires them up. This onCreate then wires the 64-bit button itself.
 */
package com.melvevio.phabletsignaturepad;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GetUISamples extends GetCursiVision {

	/**
	 * The base onCreate finds this button and attaches the 32-bit download to it.
	 */
	protected int myButtonId()
	{
		return R.id.btn_pkapi_32;
	}

	protected int myView()
	{
		return R.layout.samples_main;
	}

	protected String myURL()
	{
		return "https://files.example:8080/Installer/SendFile?bucketName=installers/Win32%20Release&fileName=pkAPIInstaller.exe";
	}

	protected String myDescription()
	{
		return "The Phablet Signature Pad API Installer. Please install this on a Windows Computer.";
	}

	protected String myDestination()
	{
		return "/pkAPIInstaller32.exe";
	}

	protected String myToast()
	{
		return "The Phablet Pad API Installer is downloading";
	}	

	protected void onCreate(Bundle savedInstanceState) {

		// This must run first: it calls setContentView(myView()), and without the inflated layout
		// the findViewById below would return null.
		super.onCreate(savedInstanceState);

		Button theButton = (Button) findViewById(R.id.btn_pkapi_64);

		theButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // canDownload is the static flag that the base class sets in checkPermission and
                // onRequestPermissionsResult, so both buttons share one permission state.
                if (!canDownload) {
                    PhabletSignaturePad.toastMessage = "Permission to download the file was not granted.";
                    PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
                    return;
                }

                // Only the address and the saved file name differ from the 32-bit download; the
                // description and toast are the same.
                doTheDownload("https://files.example:8080/Installer/SendFile?bucketName=installers/x64%20Release&fileName=pkAPIInstaller.exe", myDescription(), "/pkAPIInstaller64.exe", myToast());
			}
		});	
	}
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return PhabletSignaturePad.theMainActivity.doOptionsMenu(R.id.action_samples, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the main activity handles the item, this screen closes.
        boolean rv = PhabletSignaturePad.theMainActivity.onOptionsItemSelected(item);
        if (rv) {
            finish();
        }

        return rv;
    }
}
