package com.melvevio.phabletsignaturepad;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GetCursiVision extends Activity {

    protected static Boolean canDownload = false;  //Whether we are allowed to save the file

    private DownloadManager theDownloadManager = null;

	protected int myButtonId()
	{
		return R.id.btn_evaluate;
	}

	protected int myView()
	{
		return R.layout.evaluate_main;
	}

	protected String myURL()
	{
		return "https://files.example:8080/Installer/SendFile?bucketName=installers/x64%20Release&fileName=CursiVisionSetup.exe";
	}

	protected String myDescription()
	{
		return "The CursiVision installer. Please install this on a Windows Computer.";
	}

	protected String myDestination()
	{
		return "/CursiVisionSetup.exe";
	}

	protected String myToast()
	{
		return "The CursiVision Installer is downloading";
	}	

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(myView());

        checkPermission();

		Button theButton = (Button) findViewById(myButtonId());  

		theButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                if (!canDownload) {
                    PhabletSignaturePad.toastMessage = "Permission to download the file was not granted.";
                    PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
                    return;
                }

				doTheDownload(myURL(), myDescription(), myDestination(), myToast());
			}
		});	
	}

	protected void doTheDownload(String theURL, String theDescription, String theDestination, String theToast) {

		Uri theFileUri = Uri.parse(theURL);  //The path to the file to download

		//Get a reference to the DownloadManager service

		theDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		//Create a download request

		DownloadManager.Request request = new DownloadManager.Request(theFileUri);

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(true);
		request.setDescription(theDescription);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(true);

		//Save file to Downloads on Sdcard
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, theDestination);

		//Register receiver for when the download is completed
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		//Queue the download
		theDownloadManager.enqueue(request);

		//Post an informatory message back to the user
		PhabletSignaturePad.toastMessage = theToast;
		PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
	}

	BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			//Get the id of the completed download
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			//Query the completed download
			DownloadManager.Query filterById = new DownloadManager.Query().setFilterById(downloadId);

			Cursor cursor = theDownloadManager.query(filterById);

			//Get the download status code

			int statusColIndex = 0;
			int status = 0;

			PhabletSignaturePad.toastMessage = "The download completion status cannot be determined";

			if (cursor.moveToFirst() && cursor.getCount() > 0) {

				//Something was downloaded

				statusColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

				if (-1 < statusColIndex) {

					//Get the download completion status

					status = cursor.getInt(statusColIndex);
				}

				if (DownloadManager.STATUS_FAILED == status) {

					//The download failed, report the reason code
					int reasonColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
					PhabletSignaturePad.toastMessage = "The download failed with HTTP Reason: " + (-1 < reasonColIndex ? cursor.getInt(reasonColIndex) : reasonColIndex);
				} 
				else {

					//The download succeeded
					PhabletSignaturePad.toastMessage = "The download completed";
				}
			}

			cursor.close();

			//Post an informatory message back to the user to let them know that the download completed
			PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return PhabletSignaturePad.theMainActivity.doOptionsMenu(R.id.action_evaluate, menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = PhabletSignaturePad.theMainActivity.onOptionsItemSelected(item);
        if (rv) {
            finish();
        }

        return rv;
    }

    private void checkPermission() {

        //Check the Android version

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            //We do not have to ask permission if this device is running anything less than Android 6.0 (Marshmallow)

            canDownload = true;
            return;
        }

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            //We need to ask permission for this app to save files

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {

            //The permission has already been confirmed

            canDownload = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (1 != requestCode) {

            //This permission result does not pertain to our request
            return;
        }

        if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {

            // permission was granted, we can now save the file

            canDownload = true;
        } else {

            // permission denied

            canDownload = false;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (null != theDownloadManager) { unregisterReceiver(onComplete); }
    }
}
