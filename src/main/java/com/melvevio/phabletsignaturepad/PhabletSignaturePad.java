/*
 * Runs the signature pad screen: a container whose child 0 is the ink panel and whose later
 * children are controls added at run time, plus background services that this class starts and
 * stops. Other threads drive the screen by filling the shared controlDetails array, posting one of
 * the static Runnables to theHandler and, for most of them, waiting on actionComplete until the
 * UI-thread method counts it down. Events flow the other way as decimal strings that sendEvent
 * puts on eventsQueue for the dispatcher service. Settings live in the shared properties object,
 * which is loaded from and saved to the activity's preferences.
 */
package com.melvevio.phabletsignaturepad;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class PhabletSignaturePad extends Activity 
{
    // --------------------------------------------------------------------------------------//
    // Global Data
    // --------------------------------------------------------------------------------------//
	public class properties {
    	/**
    	 * Settings shared by the whole program through the static properties field. The defaults
    	 * here hold only until RestorePreferences overwrites the stored subset; for example,
    	 * hideActionBarTimeout becomes 10000 when nothing is stored.
    	 */
    	public int inkColor;
    	public float inkWeight = 2F;
    	public int showInk = 1;
    	public int sendPoints = 1;
    	public String fontFamily = "Arial";
    	public float fontSize =12.0F;
    	public int hideActionBarTimeout = 0;
    	public int orientation;
    	public boolean useFullScreen = false;
    	public boolean isHomeApp = false;
    	public int purchaseCount = 0;
    	public String uuid = "";
    	public String backgroundBitmapFileName;
    	public String pdfFileName;
	}

    public static final int ASSUME_CLIENT_DISCONNECTED_DURATION = 60000;	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, so it comes
        // ahead of the view setup below.
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // preferences, theMainActivity and properties must be set before RestorePreferences, which
        // reads them as statics, and the container must exist because RestorePreferences removes
        // controls from it.
        preferences = getPreferences(MODE_PRIVATE);
        theMainActivity = this;
        properties = new properties();
        
        theContainer = new pkContainer(theMainActivity);
        theSignaturePadView = new signaturePanel(theMainActivity);
        
        // Index 0 is reserved for the ink panel; every loop over controls starts at 1 so that this
        // panel is never treated as a control.
        theContainer.addView(theSignaturePadView, 0);
        theMainActivity.setContentView(theContainer);

        RestorePreferences();
        setRequestedOrientation(properties.orientation);
        // cycle stops and restarts the listener service, so each creation of the activity begins
        // with a fresh listener.
        cycle();

        if (properties.useFullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        if (properties.hideActionBarTimeout != 0) {
            // Because the interval equals the total, only onFinish matters: it runs once, after
            // the timeout in milliseconds (10000 by default).
            new CountDownTimer(properties.hideActionBarTimeout, properties.hideActionBarTimeout) {
            	@Override
            	public void onTick(long millisUntilFinished) {
            		// not implemented
            	}
            	@Override
            	public void onFinish() {
            		// The timeout is checked again here because it may have been set to 0 while
            		// the timer was running, in which case the action bar stays.
            		if (properties.hideActionBarTimeout == 0) {
            			return;
                	}
            		ActionBar actionBar = getActionBar();
                	actionBar.hide();
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
            	}
            }.start();
        }
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
        // Settings are saved whenever the screen stops, so changes survive being killed in the
        // background.
        SavePreferences();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
    	super.onConfigurationChanged(newConfiguration);
    	
    	DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
    	
        // The display metrics already reflect the new orientation, so the ink panel is stretched
        // to the new width and height.
        theSignaturePadView.setBottom(dm.heightPixels);
        theSignaturePadView.setRight(dm.widthPixels);
        
        for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
            pkUIObject b = (pkUIObject) theContainer.getChildAt(ix);
            // X is multiplied by width over height and Y by height over width. For example, on a
            // 1280 by 800 display a control at 100 100 moves to 160 62.
            b.setX(b.X() * dm.widthPixels / dm.heightPixels);
            b.setY(b.Y() * dm.heightPixels / dm.widthPixels);
        }
        theContainer.layout(0, 0, dm.widthPixels, dm.heightPixels);
        // The repaint is posted rather than called, so it runs after this layout pass; the event
        // then tells the client that the configuration changed.
        theHandler.post(thePainter); 
        sendEvent(String.valueOf(PhabletSignaturePad.EVENT_CONFIGURATIONCHANGED));
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        // The listener service is stopped only when the activity is really finishing, not when it
        // is destroyed and recreated.
        if (isFinishing()) {
	    	stopService(new Intent(getBaseContext(), pkListener.class));
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // This screen is the signature capture screen, so its own menu entry is the one hidden.
        return doOptionsMenu(R.id.action_signature_capture, menu);
    }

    public boolean doOptionsMenu(int itemToDisable, Menu menu)
    {
        // Every screen inflates the same common menu and hides the entry passed in, which avoids a
        // menu item that reopens the current screen.
        getMenuInflater().inflate(R.menu.common, menu);

        MenuItem itemDontUse = menu.findItem(itemToDisable);
        itemDontUse.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_signature_capture:
                result = true;
                break;
            case R.id.action_samples:
                intent = new Intent(this, GetUISamples.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_information:
                intent = new Intent(this, Information.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_settings:
                intent = new Intent(this, Settings.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_evaluate:
                intent = new Intent(this, GetCursiVision.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_exit:
                // The shutdown event is queued before finish so the dispatcher can still forward
                // it.
                sendEvent(String.valueOf(PhabletSignaturePad.EVENT_SHUTTINGDOWN));
                result = true;
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static void SavePreferences() {
    	// Static, and so callable from other screens, but preferences and theMainActivity must
    	// already have been set by onCreate.
    	SharedPreferences.Editor editor = preferences.edit();
    	if ("" == properties.uuid) {
    		properties.uuid = UUID.randomUUID().toString();
    	}
        editor.putInt("ink color", properties.inkColor);
        editor.putFloat("ink weight", properties.inkWeight);
        editor.putInt("show ink", properties.showInk);
        editor.putInt("send points", properties.sendPoints);
        editor.putString("font family", properties.fontFamily);
        editor.putFloat("font size", properties.fontSize);
        editor.putInt("hide action bar timeout", properties.hideActionBarTimeout);
        // Orientation is taken from the activity's current request, not from
        // properties.orientation.
        editor.putInt("orientation", theMainActivity.getRequestedOrientation());
        editor.putString("button creation strings", null);
        editor.putString("control motion strings", null);
        // commit writes synchronously, so the values are on disk before onStop returns.
        editor.commit();
    }

    public static void RestorePreferences() {
        // Each default here matches the matching field default in properties, except
        // hideActionBarTimeout (10000 here) and inkColor (black).
        properties.inkColor = preferences.getInt("ink color", Color.BLACK);
        properties.inkWeight = preferences.getFloat("ink weight", 2F);
        properties.showInk = preferences.getInt("show ink", 1);
        properties.sendPoints = preferences.getInt("send points", 1);
        properties.fontFamily = preferences.getString("font family", "Arial");
        properties.fontSize = preferences.getFloat("font size", 12F);
        properties.hideActionBarTimeout = preferences.getInt("hide action bar timeout", 10000);
        properties.orientation = preferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // remove all controls, on the UI thread
        PhabletSignaturePad.controlDetails[0]="0";
        // Slot 0 as "0" and slot 1 as "-1" make removeControl take its remove-everything branch.
        PhabletSignaturePad.controlDetails[1]="-1";
        // On the UI thread the views can be changed directly; waiting on the latch there would
        // block the very thread that has to run the removal.
        if (Looper.getMainLooper().getThread()==Thread.currentThread()){
            PhabletSignaturePad.removeControl();
        } else {
            // A fresh latch with count 1 is made before posting, so the wait below ends only after
            // this removal has counted down.
            PhabletSignaturePad.actionComplete = new CountDownLatch(1);
            PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theRemoveControlRunnable);
            try {
                PhabletSignaturePad.actionComplete.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void ResetPreferences() {
    	// Clearing the store and then restoring makes every setting fall back to its default in
    	// RestorePreferences; controls are removed as a side effect.
    	SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        RestorePreferences();
    }

    private static void setViewBitmap()
    {
    	// Drawn ink is cleared before the new bitmap replaces the background, so old strokes are
    	// not left over it.
    	theSignaturePadView.clearPath();
    	theSignaturePadView.TheBitmap(commandProcessor.newBitmap);
    	theSignaturePadView.invalidate();
    	// Counts down the latch that the thread posting theBitmapRunnable waits on.
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void showPDF()
    {
    	return;
    }

    private static void addViewBitmap()
    {
        Boolean didExist = true;
    	// When the panel has no bitmap yet, one the size of the panel is made and painted white
    	// below; an existing bitmap keeps its content and the image is drawn on top of it.
    	if (theSignaturePadView.TheBitmap() == null) {
    		theSignaturePadView.TheBitmap(Bitmap.createBitmap(theSignaturePadView.Width(), 
    				theSignaturePadView.Height(), Bitmap.Config.ARGB_8888));
            didExist = false;
    	}

        Canvas cv = new Canvas(theSignaturePadView.TheBitmap());
        if (!didExist) {
            cv.drawColor(Color.WHITE);
        }
    	// The image is scaled into the target rectangle. For example, location 50,100 with size
    	// 200 by 80 gives Rect(50, 100, 250, 180). This method never counts down actionComplete,
    	// so callers must not wait on it.
    	cv.drawBitmap(commandProcessor.newBitmap, null, 
    			new Rect(commandProcessor.imageLocationX, commandProcessor.imageLocationY, 
    			commandProcessor.imageLocationX + commandProcessor.imageWidth, 
    			commandProcessor.imageLocationY + commandProcessor.imageHeight), theSignaturePadView.ThePaint());
    	theSignaturePadView.invalidate();
    	System.out.println("added bitmap at:" + commandProcessor.imageLocationX + " : " +
                commandProcessor.imageLocationY + " (" + commandProcessor.imageWidth + " , " +
                commandProcessor.imageHeight + ")Pad is width: " + theSignaturePadView.Width() +
                " height:" + theSignaturePadView.Height());
    }

    private static void createControl()
    {
    	// controlDetails[0] holds the control type code: 28 checkbox, 7 button, 24 drop-down, 26
    	// text view, 30 radio button, 31 text box, 32 entry field. An unknown code adds nothing,
    	// but the latch is still released.
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATECHECKBOX) {
    		// The new control is appended, so it is always at an index of 1 or more.
    		theContainer.addView(new pkCheckBox(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATEBUTTON) {
    		theContainer.addView(new pkButton(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATEDROPDOWNBOX) {
    		theContainer.addView(new pkDropDownBox(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATELABEL) {
    		theContainer.addView(new pkTextView(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATERADIOBUTTON) {
    		theContainer.addView(new pkRadioButton(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATETEXTBOX) {
    		theContainer.addView(new pkTextBox(), theContainer.getChildCount());
    	}
    	if (Integer.valueOf(controlDetails[0]) == commandProcessor.CREATEENTRYFIELD) {
    		theContainer.addView(new pkEntryField(), theContainer.getChildCount());
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    	repaint();
    }

    private static void removeControl()
    {
    	// A target id of -1 removes every control, working from the end down to index 1 so that
    	// indexes still to be visited do not shift.
    	if (-1 == Integer.valueOf(controlDetails[1])) {
    		int n = theContainer.getChildCount()-1;
    		for (int ix = n; ix > 0; ix--){
    			theContainer.removeViewAt(ix);
    		}
    		PhabletSignaturePad.actionComplete.countDown();
    		repaint();
    		return;
    	}
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View v = theContainer.getChildAt(ix);
        	// Only the first child whose view id matches is removed; if none matches, the latch is
        	// still counted down so the waiting thread is never left blocked.
        	if (v.getId() == Integer.valueOf(controlDetails[1])) {
        		theContainer.removeViewAt(ix);
        	    PhabletSignaturePad.actionComplete.countDown();
                repaint();
        		return;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
        theContainer.requestLayout();
    }

    private static void reSizeControl()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View v = theContainer.getChildAt(ix);
        	// controlDetails holds id, left, top, right and bottom. For example, 10, 20, 110, 60
        	// gives width 110 - 10 = 100 and height 60 - 20 = 40; width and height are taken
        	// relative to the new X and Y.
        	if (v.getId() == Integer.valueOf(controlDetails[0])) {
        		// Text boxes and entry fields are matched but left unchanged; the scan stops at
        		// the first matching id either way.
        		if (v instanceof pkButton || 
        			v instanceof pkDropDownBox || 
        			v instanceof pkTextView ||  
        			v instanceof pkCheckBox ||  
            		v instanceof pkRadioButton) {
        			pkUIObject p = (pkUIObject) v;
            		p.setX(Integer.valueOf(controlDetails[1]));
            		p.setY(Integer.valueOf(controlDetails[2]));
            		p.setWidth(Integer.valueOf(controlDetails[3]) - p.X());
            		p.setHeight(Integer.valueOf(controlDetails[4]) - p.Y());
            	}
        		break;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
        theContainer.requestLayout();
    }

    private static void rePositionControl()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View v = theContainer.getChildAt(ix);
        	// Same lookup as reSizeControl, but only the left and top in slots 1 and 2 are
        	// applied; the size stays as it is.
        	if (v.getId() == Integer.valueOf(controlDetails[0])) {
        		if (v instanceof pkButton || 
        			v instanceof pkDropDownBox || 
        			v instanceof pkTextView ||  
        			v instanceof pkCheckBox ||  
            		v instanceof pkRadioButton) {
        			pkUIObject p = (pkUIObject) v;
            		p.setX(Integer.valueOf(controlDetails[1]));
            		p.setY(Integer.valueOf(controlDetails[2]));
            	}
        		break;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
        theContainer.requestLayout();
    }

    private static void setPageVisibility()
    {
    	// Slots 0 and 1 are passed to the container as two integers for showPage.
    	theContainer.showPage(Integer.valueOf(controlDetails[0]), Integer.valueOf(controlDetails[1]));
    	theContainer.requestLayout();
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void setControlVisibility()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View b = theContainer.getChildAt(ix);
        	if (b.getId() == Integer.valueOf(controlDetails[0])) {
        		pkUIObject control = (pkUIObject) b;
        		// "0" in slot 1 means hidden and any other value means visible. The requested
        		// state is always stored, but applied now only while controlUpdatesShowing is not
        		// 0; otherwise setContainerVisibility applies it later.
        		if ("0".equals(controlDetails[1])) {
                	control.setRequestedVisibility(View.INVISIBLE);
        		} else {
                	control.setRequestedVisibility(View.VISIBLE);
        		}
                if (PhabletSignaturePad.controlUpdatesShowing == 0) {
                	break;
                }
                control.restoreVisibility();
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void setControlValue()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View b = theContainer.getChildAt(ix);
        	// Slot 1 is the control id and slot 2 the new value, which may arrive wrapped in
        	// double quotes.
        	if (b.getId() == Integer.valueOf(controlDetails[1])) {
        		if (b instanceof pkDropDownBox) {
    	    		pkDropDownBox v = (pkDropDownBox) b;
    	    		// Quotes become spaces and are then trimmed away, so "\"Yes\"" becomes "Yes"
    	    		// before the matching drop-down position is selected.
    	    		v.setSelection(v.getPosition(controlDetails[2].replace('"', ' ').trim()));
        		} else if (b instanceof pkTextView) {
        			pkTextView v = (pkTextView) b;
        			v.setText(controlDetails[2].replace('"', ' ').trim());
        		} else if (b instanceof pkEntryField) {
        			pkEntryField v = (pkEntryField) b;
        			// suppress the text changed events caused by setting the text
        			PhabletSignaturePad.holdEvents=true;
                    v.setText(controlDetails[2].replace("\"","").trim());
                    // Puts the cursor after the last character of the new text.
                    v.setSelection(v.getText().toString().length());
                    PhabletSignaturePad.holdEvents=false;
        		}
        		break;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void setControlState()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View b = theContainer.getChildAt(ix);
        	if (b.getId() == Integer.valueOf(controlDetails[1])) {
        		if (b instanceof pkCheckBox) {
        			pkCheckBox v = (pkCheckBox) b;
        			v.setChecked("1".equals(controlDetails[2]));
        			// onClick is called by hand after setChecked so the control's own click
        			// handling runs, as if the user had tapped it.
        			v.onClick(null);
        		} else if (b instanceof pkRadioButton) {
        			pkRadioButton v = (pkRadioButton) b;
        			v.setChecked("1".equals(controlDetails[2]));
        			v.onClick(null);
        		}
        		break;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void dispatchKeyEvent()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	View b = theContainer.getChildAt(ix);
        	if (b.getId() == Integer.valueOf(controlDetails[1])) {
        		// Slot 2 is an Android key code; a full press is sent as a down event followed by
        		// an up event to the matching control.
        		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.valueOf(controlDetails[2])));
        		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.valueOf(controlDetails[2])));
        		break;
        	}
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void setContainerVisibility()
    {
    	for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
        	pkUIObject b = (pkUIObject) theContainer.getChildAt(ix);
            // Reapplies each control's stored visibility, but only when controlUpdatesShowing is
            // 1.
            if (1 == PhabletSignaturePad.controlUpdatesShowing) {
            	b.restoreVisibility();
            }
    	}
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void cycle()
    {
        // Stopping before starting makes sure the listener service restarts even if it was already
        // running; the scale factors and host size are reset to their neutral values in between.
        theMainActivity.stopService(new Intent(theMainActivity.getBaseContext(), pkListener.class));
        
        PhabletSignaturePad.scaleObjectsX = 1.0F;
        PhabletSignaturePad.scaleObjectsY = 1.0F;
        PhabletSignaturePad.hostUIWidthInPixels = 0;
        PhabletSignaturePad.hostUIHeightInPixels = 0;

        theMainActivity.startService(new Intent(theMainActivity.getBaseContext(), pkListener.class));
    }

    private static void startEventDispatcher()
    {
    	// A new queue is created before the dispatcher service starts; until then sendEvent drops
    	// every event because the queue is null.
    	PhabletSignaturePad.eventsQueue = new LinkedBlockingQueue<String>();
    	theMainActivity.startService(new Intent(theMainActivity.getBaseContext(), pkEventsDispatcher.class));
    }

    private static void stopEventDispatcher()
    {
    	theMainActivity.stopService(new Intent(theMainActivity.getBaseContext(), pkEventsDispatcher.class));
    }

    private static void startControlListener()
    {
        theMainActivity.startService(new Intent(theMainActivity.getBaseContext(), pkControlListener.class));
        WindowManager.LayoutParams lp = theMainActivity.getWindow().getAttributes();
		// Screen brightness is forced to full once the control listener starts.
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		theMainActivity.getWindow().setAttributes(lp);
    }

    private static void stopControlListener()
    {
    	theMainActivity.stopService(new Intent(theMainActivity.getBaseContext(), pkControlListener.class));
    }

    private static void startPenEvents()
    {
    	theSignaturePadView.startPenEvents();
    	PhabletSignaturePad.actionComplete.countDown();
    }

    private static void stopPenEvents()
    {
    	theSignaturePadView.stopPenEvents();
    	// Events still queued from the pen are discarded once pen events stop.
    	PhabletSignaturePad.eventsQueue.clear();
        PhabletSignaturePad.actionComplete.countDown();
    }

    /**
     * Shared handshake between a worker thread and the UI thread; callers replace it with a new
     * latch of count 1 before each post that they intend to wait on.
     */
    public static CountDownLatch actionComplete = new CountDownLatch(1);
    public static pkContainer theContainer = null;
    public static PhabletSignaturePad theMainActivity = null;
    public static signaturePanel theSignaturePadView = null;
    /**
     * Argument slots for the posted UI actions; each action reads its own layout of slots, and
     * values are parsed with Integer.valueOf when numbers are needed.
     */
    public static String[] controlDetails = new String[32];
    public static String toastMessage = null;
    public static InetAddress clientAddress = null;
    public static LinkedBlockingQueue<String> eventsQueue = null;
    public static double scaleObjectsX = 1.0;
    public static double scaleObjectsY = 1.0;
    public static int hostUIWidthInPixels = 0;
    public static int hostUIHeightInPixels = 0;
    /**
     * 1 means visibility changes are applied as they arrive; 0 means they are only stored on each
     * control.
     */
    public static int controlUpdatesShowing = 1;
    /**
     * Created during static initialisation, so it posts to the looper of the thread that first
     * loads this class.
     */
    public static Handler theHandler = new Handler();
    public static String myIPAddress = null;

    /**
     * Set only while setControlValue changes an entry field, so its own text-change events are
     * dropped.
     */
    private static boolean holdEvents = false;

    public static SharedPreferences preferences = null;
    public static properties properties = null;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] SALT = new byte[] {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static Runnable theBitmapRunnable =new Runnable() {
		@Override
		public void run() {
	    	setViewBitmap();
		}
    	};
    public static Runnable thePDFRunnable =new Runnable() {
			@Override
			public void run() {
				showPDF();
			}
	    	};

    public static Runnable theAddBitmapRunnable =new Runnable() {
		@Override
		public void run() {
	    	addViewBitmap();
		}
    	};

    public static Runnable theStartPenRunnable =new Runnable() {
		@Override
		public void run() {
		    startPenEvents();
		}
    	};

    public static Runnable theStopPenRunnable =new Runnable() {
		@Override
		public void run() {
	    	stopPenEvents();
		}
    	};

    public static Runnable theStartEventDispatcherRunnable =new Runnable() {
		@Override
		public void run() {
	    	startEventDispatcher();
		}
    	};

    public static Runnable theStopEventDispatcherRunnable =new Runnable() {
		@Override
		public void run() {
	    	stopEventDispatcher();
		}
    	};

    public static Runnable theStartControlListenerRunnable =new Runnable() {
		@Override
		public void run() {
	    	startControlListener();
		}
    	};

    public static Runnable theStopControlListenerRunnable =new Runnable() {
		@Override
		public void run() {
	    	stopControlListener();
		}
    	};
    	
    public static Runnable theCreateControlRunnable =new Runnable() {
		@Override
		public void run() {
	    	createControl();
		}
    	};

    public static Runnable theRemoveControlRunnable =new Runnable() {
		@Override
		public void run() {
	    	removeControl();
		}
    	};

    public static Runnable theCycleRunnable =new Runnable() {
		@Override
		public void run() {
	    	cycle();
		}
    	};

    /**
     * The EVENT_ codes run from 1 to 11 and are sent as their decimal strings, for example "7" for
     * a configuration change.
     */
    public static final int EVENT_PENDOWN = 1;
    public static Runnable thePainter =new Runnable() {
    	public void run() {
    	    repaint();
    	    return;
    	}
    };

    public static final int EVENT_PENUP = 2;
    public static Runnable theReSizeControl =new Runnable() {
    	public void run() {
    		reSizeControl();
    	}
    };

    public static final int EVENT_PENPOINT = 3;
    public static Runnable theRePositionControl =new Runnable() {
    	public void run() {
    		rePositionControl();
    	}
    };

    public static final int EVENT_OPTIONSELECTED = 4;
    /**
     * Shows toastMessage without touching the latch; the variant below also counts it down for a
     * waiting caller.
     */
    public static Runnable theToastRunnable =new Runnable() {
        public void run() {	
        	doToast();
    	}
    };

    public static final int EVENT_OPTIONUNSELECTED = 5;
    public static Runnable theToastWithAwaitRunnable =new Runnable() {
        public void run() {	
        	doToast();
        	actionComplete.countDown();
    	}
    };

    public static final int EVENT_DEVICEREADY = 6;
    public static Runnable theFinishRunnable =new Runnable() {
        public void run() {	
        	theMainActivity.finish();
    	}
    };

    public static final int EVENT_CONFIGURATIONCHANGED = 7;
    public static Runnable thePageVisibilityRunnable =new Runnable() {
    	public void run() {
    		setPageVisibility();
    	}
    };

    public static final int EVENT_ITEMSELECTED = 8;
    public static Runnable theControlVisibilityRunnable =new Runnable() {
    	public void run() {
    		setControlVisibility();
    	}
    };

    public static final int EVENT_TEXTCHANGED = 9;
    public static Runnable theControlValueSetter =new Runnable() {
    	public void run() {
    		setControlValue();
    	}
    };

    public static final int EVENT_KEYSTROKE = 10;
    public static Runnable theControlStateSetter =new Runnable() {
    	public void run() {
    		setControlState();
    	}
    };

    public static final int EVENT_SHUTTINGDOWN = 11;
    public static Runnable theDispatchKeyEventRunnable =new Runnable() {
    	public void run() {
    		dispatchKeyEvent();
    	}
    };

    public static Runnable theContainerVisibilityRunnable =new Runnable() {
    	public void run() {
    		setContainerVisibility();
    	}
    };

    public static void sendEvent(String event)
    {
        // Events sent before the dispatcher has created the queue are dropped, as are events sent
        // while holdEvents is set.
        if (eventsQueue == null) {
        	return;
        }	
        if (holdEvents) {
        	return;
        }
        try {
			// LinkedBlockingQueue created with no capacity limit is unbounded, so put does not
			// wait for space.
			eventsQueue.put(event);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public static float ToInches(int pixels)
    {
        Context c = PhabletSignaturePad.theMainActivity.getBaseContext();
        Resources r = c.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        // Applying one inch to the display metrics gives the pixels per inch. For example, with
        // 320 pixels per inch, 1280 pixels gives 4.0 inches.
        float pixelsPerInch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, m);        
        return pixels/pixelsPerInch;
    }
    
    public static float DeviceWidthInches()
    {
    	return ToInches(DeviceWidthPixels());
    }
    
    public static float DeviceHeightInches()
    {
    	return ToInches(DeviceHeightPixels());
    }
    
    public static int DeviceWidthPixels()
    {
    	Context c = PhabletSignaturePad.theMainActivity.getBaseContext();
        Resources r = c.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        // The metrics follow the current orientation, so width and height swap when the device
        // turns.
        return m.widthPixels;
    }
    
    public static int DeviceHeightPixels()
    {
    	Context c = PhabletSignaturePad.theMainActivity.getBaseContext();
        Resources r = c.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        return m.heightPixels;
    }
    
    private static void doToast()
    {
    	Toast.makeText(theMainActivity, toastMessage, Toast.LENGTH_LONG).show();
    }
    
    private static void repaint()
    {
    	// Redraws the ink panel and then every control from index 1 up; it must run on the UI
    	// thread, as thePainter ensures when posted.
    	theSignaturePadView.invalidate();
	    for (int ix = 1; ix < theContainer.getChildCount(); ix++) {
	        View b = theContainer.getChildAt(ix);
	        b.invalidate();
	    }
    }
	
} // activity
