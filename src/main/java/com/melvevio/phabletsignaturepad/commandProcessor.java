/*
 * Reads text commands from a client connection and acts on them against the signature pad UI,
 * which is held in static fields of PhabletSignaturePad. Each command is a line of space-separated
 * fields whose first field is a numeric command code. process normalises quoting, splits the
 * fields and parses the code, then processCommand switches on it. Most UI work is posted to
 * PhabletSignaturePad.theHandler while the command thread blocks on a fresh CountDownLatch in
 * actionComplete, and arguments travel through the shared controlDetails array, so that array must
 * be filled before each post. Replies go back as UTF-16LE text; background images and PDFs arrive
 * through a block-by-block handshake and are zlib-inflated, and the pad image goes back deflated
 * in 65536-byte blocks.
 */
package com.melvevio.phabletsignaturepad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Holds one client's input and output streams, and every reply and file-transfer step uses them in
 * lockstep, so two commands must not run on the same instance at once.
 */
public class commandProcessor
{
  /**
   * Command codes, matched against the numeric first field of a command line; a code with no case
   * in processCommand gets the unknown-command reply.
   */
  private		static	final	int		RECEIVEIMAGE						=	1;
  private		static	final	int		START										=	2;
  private		static	final	int		STOP										=	3;
  private		static	final	int		HOTSPOT									=	5;
  private		static	final	int		CLEAREVERYTHING					=	6;
  public  	static	final	int		CREATEBUTTON						=	7;
  private		static	final	int		POSITION								=	8;
  private		static	final	int		RESIZE									=	9;
  private		static	final	int		QUERYPARAMETER					=	10;
  private		static	final	int		HIDE										=	11;
  private		static	final	int		SHOW										=	12;
  private		static	final	int		DESTROYCONTROL					=	13;
  private		static	final	int		SETPARAMETER						=	14;
  private		static	final	int		BACKGROUND							=	15;
  private		static	final	int		CLEARINK								=	16;
  private		static	final	int		CLEARSETTINGS						=	17;
  private		static	final	int		CLEARBACKGROUND         =	18;
  private		static	final	int		HIDECONTROL							=	19;
  private		static	final	int		SHOWCONTROL							=	20;
  private		static	final	int		HIDECONTROLLIST					=	21;
  private		static	final	int		SHOWCONTROLLIST					=	22;
  private		static	final	int		DISPLAYPDF							=	23;
  public 		static	final	int		CREATELABEL							=	26;
  public 		static	final	int		CREATEDROPDOWNBOX				=	24;
  public 		static	final	int		SELECTITEM							=	25;
  public 		static	final	int		CREATECHECKBOX					=	28;
  public 		static	final	int		SETLABEL								=	27;
  public 		static	final	int		SETOPTIONSTATE					=	29;
  public 		static	final	int		CREATERADIOBUTTON				=	30;
  public 		static	final	int		CREATETEXTBOX						=	31;
  public 		static	final	int		CREATEENTRYFIELD				=	32;
  public 		static	final	int		TAKEKEYSTROKE						=	33;
  private		static	final	int		CREATEPAGE							=	34;
  private		static	final	int		SHOWPAGE								=	35;
  private		static	final	int		MESSAGEBOX							=	36;
  /**
   * Besides being sendable directly, CREATECONTROL is the step each CREATE* case runs after
   * destroying any control with the same id.
   */
  private		static	final	int		CREATECONTROL						=	101;
  
  /**
   * Parameter codes, carried in the second field of SETPARAMETER and QUERYPARAMETER commands, with
   * the value or control id in the fields after it.
   */
  private  	static 	final 	int 	PARM_BOUNDS_PIXELS		=	1;  
  private  	static 	final 	int 	PARM_BOUNDS_INCHES		=	2;  
  private  	static 	final 	int 	PARM_CLIENT_ADDRESS		=	3;  
  private  	static 	final 	int 	PARM_INK_COLOR				=	4;  
  private  	static 	final 	int 	PARM_INK_WEIGHT			=	5;  
  private  	static 	final 	int 	PARM_SHOW_INK				=	6; 
  private  	static 	final 	int 	PARM_SEND_POINTS			=	7;  
  private  	static 	final 	int 	PARM_WIDTH_PIXELS			=	8;  
  private  	static 	final 	int 	PARM_HEIGHT_PIXELS		=	9;  
  private  	static 	final 	int 	PARM_WIDTH_INCHES			=	10;  
  private  	static 	final 	int 	PARM_HEIGHT_INCHES		=	11;  
  private  	static 	final 	int 	PARM_DEVICE_WIDTH_INCHES					=	12;  
  private  	static 	final 	int 	PARM_DEVICE_HEIGHT_INCHES					=	13;  
  private  	static 	final 	int 	PARM_DEVICE_WIDTH_PIXELS					=	14;  
  private  	static 	final 	int 	PARM_DEVICE_HEIGHT_PIXELS					=	15;  
  private  	static 	final 	int 	PARM_IMAGE								=	16;  
  private  	static 	final 	int 	PARM_FONT_FAMILY					=	17;  
  private  	static 	final 	int 	PARM_FONT_SIZE						=	18;  
  private  	static 	final 	int 	PARM_CONTROL_BOUNDS				=	19;  
  private  	static 	final 	int 	PARM_PDF			  					=	20;  
  private  	static 	final 	int 	PARM_UI_HOST_WIDTH							=	21;  
  private  	static 	final 	int 	PARM_UI_HOST_HEIGHT							=	22;  
  private  	static 	final 	int 	PARM_CONTROL_TEXT							=	23;  
  private  	static 	final 	int 	PARM_CONTROL_TEXT_BOUNDS								=	24;  
  private  	static 	final 	int 	PARM_CONTROL_TEXT_LINE								=	25;  
  private  	static 	final 	int 	PARM_CONTROL_POSITION										=	26;  
  private  	static 	final 	int 	PARM_UPDATES_SHOWING							=	27;  
  private  	static 	final 	int 	PARM_CONTROL_TEXT_FONT_HEIGHT								=	28;  
  private  	static 	final 	int 	PARM_CONTROL_ISCHECKED								=	29;  
  
  private  	static 	final 	int 	CLEARHOTSPOTS			=	4;
  
  /**
   * Decoded image from recieveImage, or null after a clear command; it is static so the runnables
   * posted to the UI thread can read it.
   */
  public 	static 		  Bitmap 	newBitmap = null;   
	
  /**
   * Placement rectangle for an image: RECEIVEIMAGE fills it from fields 2 to 5, BACKGROUND sets
   * all four to -1, and imageLocationX == -1 later selects the full-background path.
   */
  public static int imageLocationX;
  public static int imageLocationY;
  public static int imageWidth;
  public static int imageHeight;
	
  private DataInputStream inputStream = null;
  private DataOutputStream outputStream = null;
  private Context theContext = null;
  private String rawCommand = null;

	/**
	 * Only stores the context and both streams; they are neither opened nor closed here, so the
	 * caller owns their lifetime.
	 */
	public commandProcessor(Context c, DataInputStream is, DataOutputStream os)
	{
		theContext = c;
		inputStream = is;
		outputStream = os;
	}
	
  /**
   * Handles one command line: it blanks controlDetails, protects quoted spaces, splits and
   * unquotes the fields, parses the code, runs processCommand and writes any non-null reply. A
   * null reply means the routine already did its own output or a file transfer failed. Only the
   * parse of the command code is guarded here, so exceptions from parsing later fields propagate
   * to the caller.
   */
  public void process (String command) throws IOException
  {
		rawCommand = command.trim();
    String response;
    String[] values;
 
    //
    //	initialize the control related parameters
    //
    for (int k = 0; k < PhabletSignaturePad.controlDetails.length; k++) 
      PhabletSignaturePad.controlDetails[k] = "";
    
    // 
    //  Protect the spaces inside quoted text fields so that
    //  they survive the split below.
    //
    int n = rawCommand.length();
    // The command is copied into a char array so that spaces inside quotes can be replaced in
    // place before splitting.
    char [] p = new char[n]; 
    rawCommand.getChars(0, n, p, 0); 
    // Quote state is seeded from the first character and the loop starts at index 1, so an opening
    // quote at position 0 is counted once. '"' toggles the state, 'î' opens it and 'ì' closes it,
    // and any space inside becomes 'Ä'. For example, `14 17 "Times New"` keeps `"TimesÄNew"` as
    // one field.
    Boolean inQuotes = (0 < n && '"' == p[0]);
    for (int k = 1; k < n; k++)
      if       ('"' == p[k]) inQuotes = !inQuotes;
      else if ('î' == p[k]) inQuotes = true;
      else if ('ì' == p[k]) inQuotes = false;
      else if ((inQuotes) && (' ' == p[k])) p[k] = 'Ä';
      
    //
    // Next we split the fields at the spaces
    //
    values = new String(p).split(" ");
    // Restores the placeholder spaces and strips one leading and one trailing quote marker, so
    // `"TimesÄNew"` becomes `Times New`. A literal 'Ä' in the input also becomes a space. split("
    // ") keeps empty fields between double spaces and drops only trailing ones.
    for (int k = 0; k < values.length; k++)
      {
      values[k] = values[k].replaceAll("Ä", " ");
      if (values[k].startsWith("\"") || values[k].startsWith("î"))
        values[k] = values[k].substring(1);
      if (values[k].endsWith("\"") || values[k].endsWith("ì"))
        values[k] = values[k].substring(0, values[k].length() - 1);
      } 
    
    // 
		// get the command in numeric form
    //
    int theCommand;
    try  
      {
      // An empty or non-numeric first field, e.g. from the line "abc 1", produces the reply "abc 1
      // is invalid", built from the untrimmed command, and nothing is run.
      theCommand = Integer.valueOf(values[0]);
      } 
    catch (Exception e)
      {
      outputStream.write((command + " is invalid").getBytes("UTF-16LE"));
      return;
      }
    
    //
		//  run the command processor
    //
    response = processCommand(theCommand, values);
    // Replies are sent as UTF-16LE with no terminator, so each write is one reply for the client
    // to read.
    if (response != null) outputStream.write(response.getBytes("UTF-16LE")); 
    
    //
    // save application preferences whenever specified
    //
    if (SETPARAMETER == theCommand)
			PhabletSignaturePad.SavePreferences();
		}
		
	/**
	 * Returns the reply text, or null when nothing more should be written. The CREATE* and list
	 * cases call it recursively, and because each nested call finishes its own post-and-wait
	 * before returning, the steps run strictly in order.
	 */
	private String processCommand(int theCommand, String[] values)
		{
    // 
		// run the command processor
    //
			
    switch (theCommand) 
    {
    case RECEIVEIMAGE:   
      wakeUp();
      // The reply is sent only after the whole file has been received and decoded, or is null if
      // the transfer failed.
      return recieveImage(theCommand, values);

    case START:
      wakeUp();
      // START wakes the screen first so the pen is enabled on a visible pad, then waits for the
      // start runnable.
      startPen();
      return "ok";

    case STOP:
      stopPen();
      return "ok";

    case CLEAREVERYTHING:						// clear everything					
    	// Two UI steps, each with its own latch: first the background is redrawn with newBitmap
    	// null, then "-1" in both leading slots of controlDetails is handed to
    	// theRemoveControlRunnable. Each latch is created before its post so that the runnable
    	// counts down the latch the thread is awaiting. The first wait also finishes before the
    	// slots are overwritten for the second step.
    	newBitmap = null;   
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theBitmapRunnable);
			try 
			  {
				// await blocks the command thread until the UI thread counts the latch down; an
				// interrupt only prints its trace, and the command still replies "ok".
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
	    // set up for removing all the controls
			PhabletSignaturePad.controlDetails[0] = "-1";
			PhabletSignaturePad.controlDetails[1] = "-1";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theRemoveControlRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
      return "ok";

    case HIDE:
      PhabletSignaturePad.theSignaturePadView.Hide();
      return "ok";
      
    case SHOW:		
			wakeUp();
      PhabletSignaturePad.theSignaturePadView.Show();
      return "ok";
      
    case SHOWCONTROL:
    case HIDECONTROL:
	    // values[1] is the control id, and slot 1 carries "1" to show or "0" to hide; the command
	    // needs at least two fields.
	    PhabletSignaturePad.controlDetails[0] = values[1];
	    PhabletSignaturePad.controlDetails[1] = "1";
	    if (HIDECONTROL == theCommand) PhabletSignaturePad.controlDetails[1] = "0";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theControlVisibilityRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
      return "ok";
    
    case CREATECONTROL:
	    // Copies every field, including the command code in slot 0, so the create runnable sees
	    // which kind was asked for. controlDetails must be at least as long as values.
	    for (int k = 0; k < values.length; k++) 
	      PhabletSignaturePad.controlDetails[k] = values[k];
	    for (int k = values.length; k < PhabletSignaturePad.controlDetails.length; k++) 
	      PhabletSignaturePad.controlDetails[k] = "";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theCreateControlRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
      return "ok";
    
    case CREATEBUTTON:	
    case CREATEDROPDOWNBOX:
    case CREATELABEL:
    case CREATECHECKBOX:
    case CREATERADIOBUTTON:
    case CREATETEXTBOX:
    case CREATEENTRYFIELD:
      // Any control with the id in values[3] is destroyed first. tempValues mirrors the
      // DESTROYCONTROL layout, with the code in slot 0 and the id in slot 1. The original values,
      // still starting with the CREATE* code such as 7 for a button, then go to CREATECONTROL.
      String[] tempValues = {String.valueOf(DESTROYCONTROL), values[3]};
		  processCommand(DESTROYCONTROL, tempValues);
			return processCommand(CREATECONTROL, values);
						
    case SELECTITEM:
      // Slot 0 receives "25" and slot 1 onward the remaining fields. PARM_CONTROL_TEXT feeds the
      // same runnable but puts "23" in slot 0.
      for (int k = 0; k < values.length; k++) PhabletSignaturePad.controlDetails[k] = values[k];
      for (int k = values.length; k < PhabletSignaturePad.controlDetails.length; k++) PhabletSignaturePad.controlDetails[k] = "";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theControlValueSetter);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
			return "ok";

    case SETOPTIONSTATE:
      // Slot 0 receives "29" here, the same value PARM_CONTROL_ISCHECKED leaves in slot 0 for
      // theControlStateSetter, because both codes are 29.
      for (int k = 0; k < values.length; k++) PhabletSignaturePad.controlDetails[k] = values[k];
      for (int k = values.length; k < PhabletSignaturePad.controlDetails.length; k++) PhabletSignaturePad.controlDetails[k] = "";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theControlStateSetter);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
			return "ok";

    case TAKEKEYSTROKE:
      // The whole command, including its code, is passed through controlDetails to
      // theDispatchKeyEventRunnable.
      for (int k = 0; k < values.length; k++) PhabletSignaturePad.controlDetails[k] = values[k];
      for (int k = values.length; k < PhabletSignaturePad.controlDetails.length; k++) PhabletSignaturePad.controlDetails[k] = "";
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theDispatchKeyEventRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
			return "ok";
      
    case SHOWCONTROLLIST:
    case HIDECONTROLLIST:
    	// Ids are colon-separated, e.g. "3:7:9" hides 3, 7 and 9 in turn, each with a full
    	// post-and-wait. v repeats the id because the SHOWCONTROL/HIDECONTROL case reads it from
    	// index 1.
    	String[] theIds = values[1].split(":");
    	for (String s : theIds)
    			{
    			String[] v = {s, s};
	      if (HIDECONTROLLIST == theCommand) 
	        processCommand(HIDECONTROL, v); 
	      else 
	        processCommand(SHOWCONTROL, v);
    			}
		  return "ok";
		  
    case CREATEPAGE:
			// Unlike most cases, this calls theContainer directly on the command thread rather
			// than through the handler; values[2] must parse as an int.
			PhabletSignaturePad.theContainer.setCurrentPage(Integer.parseInt(values[2]), values[1]);
			return "ok";

    case SHOWPAGE:
	    // Passes the two page fields in slots 0 and 1 to thePageVisibilityRunnable.
	    PhabletSignaturePad.controlDetails[0] = values[1];
	    PhabletSignaturePad.controlDetails[1] = values[2];
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.thePageVisibilityRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
			return "ok";
      
    case DESTROYCONTROL:
	    // Slot 0 gets the command code and slot 1 the id; CLEAREVERYTHING uses the same runnable
	    // with "-1" in both slots instead.
	    PhabletSignaturePad.controlDetails[0] = values[0];
	    PhabletSignaturePad.controlDetails[1] = values[1];
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theRemoveControlRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
	    return "ok";

    case BACKGROUND:
      wakeUp();
      return recieveImage(theCommand, values);
			    
    case CLEARINK:
      // The path is cleared on the command thread and the repaint is posted without a latch, so
      // "ok" can reach the client before the repaint runs.
      PhabletSignaturePad.theSignaturePadView.clearPath();
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.thePainter);
      return "ok";
      
    case CLEARBACKGROUND:        
      wakeUp();
    	// Setting newBitmap to null before posting is what tells theBitmapRunnable there is no
    	// image to show.
    	newBitmap = null;   
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theBitmapRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
      return "ok";
			
    case CLEARSETTINGS:
      PhabletSignaturePad.ResetPreferences();
      return "ok";

    case SETPARAMETER:
	    // values[1] selects the parameter and values[2] onward hold its value. The bounds and
	    // client-address codes are accepted but change nothing, so they still reply "ok" and still
	    // trigger a preferences save.
	    switch (Integer.valueOf(values[1])) 
	    	{
	    case PARM_BOUNDS_PIXELS:
	    case PARM_BOUNDS_INCHES:
	    	break;
	    case PARM_CLIENT_ADDRESS:
	    	break;
	    case PARM_FONT_FAMILY:
			  PhabletSignaturePad.properties.fontFamily = values[2];
	     	break;
	    case PARM_FONT_SIZE:
			  PhabletSignaturePad.properties.fontSize = Float.valueOf(values[2]);
	     	break;
	    case PARM_INK_COLOR:
	      // Built from three decimal fields, e.g. "14 4 255 0 0" gives Color.rgb(255, 0, 0),
	      // opaque red. It is also set on the pad view's paint so the next strokes use it at once.
	      PhabletSignaturePad.properties.inkColor = Color.rgb(Integer.valueOf(values[2]),
	                                     Integer.valueOf(values[3]),
	                                     Integer.valueOf(values[4]));
	      PhabletSignaturePad.theSignaturePadView.paint.setColor(PhabletSignaturePad.properties.inkColor);
	     	break;
	    case PARM_INK_WEIGHT:
	      PhabletSignaturePad.properties.inkWeight = Float.valueOf(values[2]);
		    // The stroke width is likewise applied to the live paint as well as stored in
		    // properties.
		    PhabletSignaturePad.theSignaturePadView.paint.setStrokeWidth(PhabletSignaturePad.properties.inkWeight);
	     	break;
	    case PARM_SHOW_INK:
	      PhabletSignaturePad.properties.showInk = Integer.valueOf(values[2]);
	     	break;
	    case PARM_SEND_POINTS:
	      PhabletSignaturePad.properties.sendPoints = Integer.valueOf(values[2]);
	     	break;
	    case PARM_UI_HOST_WIDTH:
				PhabletSignaturePad.hostUIWidthInPixels = Integer.valueOf(values[2]);
	      break;
	    case PARM_UI_HOST_HEIGHT:
				PhabletSignaturePad.hostUIHeightInPixels = Integer.valueOf(values[2]);
	      break;
	    case PARM_CONTROL_TEXT: 
		    // Shifted by one, so slot 0 holds "23", slot 1 the id and slot 2 the text. The second
		    // loop blanks from index values.length-1 through the last slot, e.g. with 4 fields
		    // slots 3 onward become "".
		    for (int k = 1; k < values.length; k++) PhabletSignaturePad.controlDetails[k-1] = values[k];
		    for (int k = values.length; k < PhabletSignaturePad.controlDetails.length + 1; k++) PhabletSignaturePad.controlDetails[k-1] = "";
				PhabletSignaturePad.actionComplete = new CountDownLatch(1);
			  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theControlValueSetter);
				try 
				  {
					PhabletSignaturePad.actionComplete.await(); 
					} 
		    catch (InterruptedException e) 
		    	{e.printStackTrace();}
				return "ok";
	    case PARM_CONTROL_BOUNDS:
	    case PARM_CONTROL_POSITION:
		    // Shifted by two, so slot 0 holds the id and the coordinates follow, e.g. "14 26 12 40
		    // 80" gives "12", "40", "80". The parameter code then picks the resize or reposition
		    // runnable.
		    for (int k = 2; k < values.length; k++) PhabletSignaturePad.controlDetails[k-2] = values[k];
		    for (int k = values.length; k < PhabletSignaturePad.controlDetails.length + 2; k++) PhabletSignaturePad.controlDetails[k-2] = "";
				PhabletSignaturePad.actionComplete = new CountDownLatch(1);
			  PhabletSignaturePad.theHandler.post(PARM_CONTROL_BOUNDS == Integer.valueOf(values[1]) ? PhabletSignaturePad.theReSizeControl : PhabletSignaturePad.theRePositionControl);
				try 
				  {
					PhabletSignaturePad.actionComplete.await(); 
					} 
		    catch (InterruptedException e) 
		    	{e.printStackTrace();}
				return "ok";
	    case PARM_UPDATES_SHOWING:
				// The flag is stored before posting, so the container visibility runnable sees the
				// new value.
				PhabletSignaturePad.controlUpdatesShowing = Integer.valueOf(values[2]);
				PhabletSignaturePad.actionComplete = new CountDownLatch(1);
			  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theContainerVisibilityRunnable);
				try 
				  {
					PhabletSignaturePad.actionComplete.await(); 
					} 
		    catch (InterruptedException e) 
		    	{e.printStackTrace();}
				return "ok";
	    case PARM_CONTROL_ISCHECKED:
		    // Shifted by one like PARM_CONTROL_TEXT; slots past the copied fields keep the "" that
		    // process set at the start.
		    for (int k = 1; k < values.length; k++) PhabletSignaturePad.controlDetails[k-1] = values[k];
				PhabletSignaturePad.actionComplete = new CountDownLatch(1);
			  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theControlStateSetter);
				try 
				  {
					PhabletSignaturePad.actionComplete.await(); 
					} 
		    catch (InterruptedException e) 
		    	{e.printStackTrace();}
				return "ok";

	    default:
			  // Returns early, but process still saves preferences because it checks only the
			  // command code.
			  return "unknown parameter to set";
	    	}
      return "ok";
      
    case QUERYPARAMETER:
	    // Each case returns its own reply text; numbers are formatted with String.valueOf.
	    switch (Integer.valueOf(values[1])) 
	    	{
	    case PARM_BOUNDS_PIXELS:
	    case PARM_BOUNDS_INCHES:
	    case PARM_WIDTH_INCHES:
	    case PARM_HEIGHT_INCHES:
	    case PARM_WIDTH_PIXELS:
	    case PARM_HEIGHT_PIXELS:
        // Bounds replies start with a space and always use origin 0 0, e.g. an 800 by 480 view
        // gives " 0 0 800 480".
        if (PARM_BOUNDS_PIXELS == Integer.valueOf(values[1])) 
	        return " 0 0 " + PhabletSignaturePad.theSignaturePadView.Width() + " " + PhabletSignaturePad.theSignaturePadView.Height();
        if (PARM_BOUNDS_INCHES == Integer.valueOf(values[1]))
	        return " 0 0 " + PhabletSignaturePad.theSignaturePadView.InchesWidth() + " " + PhabletSignaturePad.theSignaturePadView.InchesHeight();
        if (PARM_WIDTH_PIXELS == Integer.valueOf(values[1]))
	        return String.valueOf(PhabletSignaturePad.theSignaturePadView.Width());
        if (PARM_HEIGHT_PIXELS == Integer.valueOf(values[1]))
          return String.valueOf(PhabletSignaturePad.theSignaturePadView.Height());
        if (PARM_WIDTH_INCHES == Integer.valueOf(values[1]))
	        return String.valueOf(PhabletSignaturePad.theSignaturePadView.InchesWidth());
        if (PARM_HEIGHT_INCHES == Integer.valueOf(values[1]))
          return String.valueOf(PhabletSignaturePad.theSignaturePadView.InchesHeight());
	     	// Each of the six codes above returns from one of the ifs, so this break is not
	     	// reached.
	     	break;
	    case PARM_CLIENT_ADDRESS:
        return PhabletSignaturePad.clientAddress.toString();
	    case PARM_FONT_FAMILY:
	    	return PhabletSignaturePad.properties.fontFamily;
	    case PARM_FONT_SIZE:
        return String.valueOf(PhabletSignaturePad.properties.fontSize);
	    case PARM_INK_COLOR:
        // The colour is returned as a signed packed ARGB int, e.g. opaque red gives -65536, not
        // the three components SETPARAMETER takes.
        return String.valueOf(PhabletSignaturePad.properties.inkColor);
	    case PARM_INK_WEIGHT:
        return String.valueOf(PhabletSignaturePad.properties.inkWeight);
	    case PARM_SEND_POINTS:
        return String.valueOf(PhabletSignaturePad.properties.sendPoints);
	    case PARM_SHOW_INK:
        return String.valueOf(PhabletSignaturePad.properties.showInk);
	    case PARM_DEVICE_WIDTH_INCHES:
	    case PARM_DEVICE_HEIGHT_INCHES:
        if (PARM_DEVICE_WIDTH_INCHES == Integer.valueOf(values[1])) 
					return String.valueOf(PhabletSignaturePad.DeviceWidthInches());
        else
					return String.valueOf(PhabletSignaturePad.DeviceHeightInches());
	    case PARM_DEVICE_WIDTH_PIXELS:
	    case PARM_DEVICE_HEIGHT_PIXELS:
				if (PARM_DEVICE_WIDTH_PIXELS == Integer.valueOf(values[1])) 
        	return String.valueOf(PhabletSignaturePad.DeviceWidthPixels());
				else
	        return String.valueOf(PhabletSignaturePad.DeviceHeightPixels());
			case PARM_UPDATES_SHOWING:
				return String.valueOf(PhabletSignaturePad.controlUpdatesShowing);
	    case PARM_CONTROL_BOUNDS:
      case PARM_CONTROL_TEXT:
 	    case PARM_CONTROL_TEXT_BOUNDS:
 	    case PARM_CONTROL_TEXT_LINE:
 	    case PARM_CONTROL_POSITION:
 	    case PARM_CONTROL_TEXT_FONT_HEIGHT:
 	    case PARM_CONTROL_ISCHECKED:
			  // values[2] is the control id. The search starts at child index 1, so child 0 is
			  // never matched, and only the matching child is cast to pkUIObject. Bounds come back
			  // as "x y x+w y+h", e.g. X 10, Y 20, width 100 and height 30 give "10 20 110 50";
			  // text bounds use the same right/bottom sums.
			  int theId = Integer.valueOf(values[2]);
			  for (int k = 1; k < PhabletSignaturePad.theContainer.getChildCount(); k++)
			    {
					View v = PhabletSignaturePad.theContainer.getChildAt(k);
			    if (v.getId() != theId) continue;
					pkUIObject p = (pkUIObject) v;
			    if (PARM_CONTROL_TEXT == Integer.valueOf(values[1]))
				  	return p.Text();
			    else if (PARM_CONTROL_POSITION == Integer.valueOf(values[1]))
				  	return String.valueOf(p.X()) + " " + String.valueOf(p.Y());
			    else if (PARM_CONTROL_TEXT_BOUNDS == Integer.valueOf(values[1]))
				  	return String.valueOf(p.TextX()) + " " + String.valueOf(p.TextY()) + " " + String.valueOf(p.TextX()+p.TextWidth()) +
				  												" " + String.valueOf(p.TextY()+p.TextHeight());
			    else if (PARM_CONTROL_TEXT_LINE == Integer.valueOf(values[1]))
			    	{
			    	// Only pkTextBox controls have lines; values[3] is the line index, and an
			    	// empty line gets the same "<unknown>" reply as a control of another type.
			    	if (!(p instanceof pkTextBox)) return "<unknown>";
			    	String theLine = ((pkTextBox)p).getLine(Integer.valueOf(values[3]));
						if (theLine.length() == 0) return "<unknown>";
				  	return theLine;
			    	}
			    else if (PARM_CONTROL_TEXT_FONT_HEIGHT == Integer.valueOf(values[1]))
				  	return String.valueOf(p.TextFontHeightPixels());
			    else if (PARM_CONTROL_ISCHECKED == Integer.valueOf(values[1]))
			    	{
					  // Returns "1" or "0" for check boxes and radio buttons and "-1" for any
					  // other control.
					  if (v instanceof pkCheckBox) return ((pkCheckBox)v).isChecked() ? "1" : "0";
					  if (v instanceof pkRadioButton) return ((pkRadioButton)v).isChecked() ? "1" : "0";
					  return "-1";
			    	}
			    else
			      return  String.valueOf(p.X()) + " " + String.valueOf(p.Y()) + 
														" " + String.valueOf(p.X()+p.Width()) + 
														" " + String.valueOf(p.Y()+p.Height());
			    }
				// Reached when no child after index 0 has the id.
				return "The control with id = " + String.valueOf(theId) + " is not found";
			    
	    case PARM_IMAGE:
        // sendImage writes its own header and data and returns null, so process adds nothing after
        // the transfer.
        return sendImage();
	    default:
        return "unknown parameter to query";
	    	}
	    
    case DISPLAYPDF:
    	return recievePDF(theCommand, values);
			
    case MESSAGEBOX:
	    // The message is one field, so text with spaces must be quoted; unlike the PDF toast, this
	    // waits for the runnable to count the latch down.
	    PhabletSignaturePad.toastMessage = values[1];
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastWithAwaitRunnable);
			try 
			  {
				PhabletSignaturePad.actionComplete.await(); 
				} 
	    catch (InterruptedException e) 
	    	{e.printStackTrace();}
			return "ok";

    default:
      // The reply echoes field 0 as parsed, e.g. "99 is an unknown command".
      return values[0] + " is an unknown command";
    }
	}    
    
  /**
   * Posts theStartPenRunnable and blocks until it counts down actionComplete; START replies only
   * after this returns.
   */
  public void startPen()
  	{
		PhabletSignaturePad.actionComplete = new CountDownLatch(1);
	  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStartPenRunnable);
		try 
		  {
			PhabletSignaturePad.actionComplete.await(); 
			} 
    catch (InterruptedException e) 
    	{e.printStackTrace();}
    }
  
  /**
   * Same post-and-wait pattern as startPen, using theStopPenRunnable.
   */
  public void stopPen()
  	{
		PhabletSignaturePad.actionComplete = new CountDownLatch(1);
	  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStopPenRunnable);
		try 
		  {
			PhabletSignaturePad.actionComplete.await(); 
			} 
    catch (InterruptedException e) 
    	{e.printStackTrace();}
    }
  
  /**
   * Receives a zlib-compressed file. It sends "send N bytes size: 65536", reads a 4-byte ack whose
   * content is not checked and sends "Begin". Each block then starts with a 12-byte header, six
   * UTF-16LE digits such as "004096" for 4096; it is acked, the block is read and written, and it
   * is acked again. Once at least N bytes have arrived, the file is inflated over itself. Any
   * IOException, including a truncated stream, makes the method return null.
   */
  private File recieveFile(int expectedFileSize, String fileName)
	  {
    byte[] imageBytes;
    byte[] okBytes;
    byte[] outOkBytes;
    int blockSize = 65536;
	  StringBuilder response = new StringBuilder("send ").append(expectedFileSize).append(" bytes").append(" size: " + String.valueOf(blockSize));
	  try
	  	{
			outputStream.write(response.toString().getBytes("UTF-16LE"));
	    okBytes = new byte[4];
	    // Unlike the other replies, the ack uses "UTF-16", which in Java gives a big-endian
	    // byte-order mark plus big-endian chars, six bytes in all.
	    outOkBytes = "ok".getBytes("UTF-16");
	    inputStream.readFully(okBytes);
	  
		  int numbytes;
		  int totalBytes = 0;
		  imageBytes = new byte[blockSize];
		  File imageFile = new File(fileName);
		  FileOutputStream fileStream=new FileOutputStream(imageFile);

	    outputStream.write("Begin".getBytes("UTF-16LE"));
	    byte[] countFollowing = new byte[12];
	    
	    while (totalBytes < expectedFileSize)
		    {
	    	inputStream.readFully(countFollowing);
	    	try
		    	{
			    numbytes = Integer.valueOf(new String(countFollowing, 0, 12, Charset.forName("UTF-16LE")));
			    // Counts must lie in 0 to 65536; a count out of range or a non-numeric header
			    // closes the file, sends "abandon" and returns null. A zero count adds nothing, so
			    // the loop reads another header.
			    if (numbytes < 0 || numbytes > blockSize)
			      throw new NumberFormatException("block size out of range: " + numbytes);
		    	outputStream.write(outOkBytes);
			    try
			      {
			      // readFully blocks until exactly numbytes arrive; an early end of stream is
			      // rewrapped and reaches the outer catch, which returns null.
			      inputStream.readFully( imageBytes, 0, numbytes);
			      fileStream.write(imageBytes, 0, numbytes);
			      }
			    catch (IOException e)
			      {
			      fileStream.close();
			      throw new IOException(e);
			      }
		    	outputStream.write(outOkBytes);
			    // The loop ends once the running total reaches N; if the client's last block
			    // overshoots N, the extra bytes are kept in the file.
			    totalBytes += numbytes;
		    	}
		    catch (NumberFormatException e)
			    {
		    	fileStream.close();
		    	System.out.println("Bad number format: " +  new String(countFollowing, 0, 12, Charset.forName("UTF-16LE")));
		    	outputStream.write("abandon".getBytes("UTF-16LE"));
		    	return null;
			    }
		    }
	    
		  fileStream.close();
		  if (totalBytes < expectedFileSize)
        throw new IOException ("Insufficient image bytes sent");

	    // uncompress the file
		  Inflater decompresser = new Inflater();
      // The whole compressed file is read into memory first, because opening the output stream on
      // the same path next truncates it.
      RandomAccessFile raf = new RandomAccessFile(fileName, "r"); 
	    byte[] fileBytes = new byte[(int) raf.length()];
	    raf.readFully(fileBytes);
	    raf.close();
	    File savedFile = new File(fileName);
			FileOutputStream savedFileStream=new FileOutputStream(savedFile);
		  byte[] output = new byte[blockSize];
			decompresser.setInput(fileBytes);
			try
			  {
	      do 
	        {
	        // Each pass writes up to 65536 inflated bytes. The loop stops once the inflater needs
	        // more input, meaning all compressed bytes were used, or reaches the end of the zlib
	        // stream.
	        int inflatedBytes = decompresser.inflate(output);
	        savedFileStream.write(output, 0, inflatedBytes);
	        } 
	      while (!decompresser.needsInput() && !decompresser.finished());
				savedFileStream.close();
	      decompresser.end();
			  return savedFile;
			  } 
			catch (DataFormatException de)
			  {
	      savedFileStream.close();
	      decompresser.end();
	      // Data that is not valid zlib becomes an IOException, which the outer catch turns into a
	      // null return.
	      throw new IOException(de.getMessage());
			  }	    
	  	}
	  catch (IOException e)	{return null;}
	  }
	  
	/**
	 * Stores the received file as pdfFile.pdf in the app's files directory and records that path
	 * in properties. A failed transfer returns null, so no reply follows. Success posts a toast
	 * without waiting and replies with the byte count.
	 */
	private String recievePDF(int theCommand, String[] values)
	  {
		if (2 > values.length) return "the image command is invalid";

		int expectedFileSize = Integer.valueOf(values[1]);
		PhabletSignaturePad.properties.pdfFileName = PhabletSignaturePad.theMainActivity.getFilesDir().getAbsolutePath() + "/pdfFile.pdf";

		
		File pdfFile = recieveFile(expectedFileSize, PhabletSignaturePad.properties.pdfFileName);
		
		if (pdfFile == null) return null;
		
		
	  PhabletSignaturePad.toastMessage = "The display of PDF Files is currently under construction.";
	  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theToastRunnable);
    return expectedFileSize + " bytes recieved ";
	  }
	  
  /**
   * Both image commands need the size in field 1; RECEIVEIMAGE also reads fields 2 to 5, so it
   * needs six fields in all.
   */
  private String recieveImage(int theCommand, String[] values)
	  {
		if (2 > values.length) return "the image command is invalid";

		int expectedFileSize = Integer.valueOf(values[1]);

		if (RECEIVEIMAGE == theCommand)
		  {
      imageLocationX = Integer.valueOf(values[2]);
      imageLocationY = Integer.valueOf(values[3]);
      imageWidth = Integer.valueOf(values[4]);
      imageHeight = Integer.valueOf(values[5]);
		  }
			else
			  {
      imageLocationX = -1;
      imageLocationY = -1;
      imageWidth = -1;
      imageHeight = -1;
			  }
		
		// The file name is fixed, so each received image overwrites the previous one.
		PhabletSignaturePad.properties.backgroundBitmapFileName = PhabletSignaturePad.theMainActivity.getFilesDir().getAbsolutePath() + "/backgroundBitmapFile";
		
		File imageFile = recieveFile(expectedFileSize, PhabletSignaturePad.properties.backgroundBitmapFileName);
		
		if (imageFile == null) return null;

    // Decode bitmap with inSampleSize set
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // Decoding with inJustDecodeBounds only fills outWidth and outHeight without allocating
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

    // this is work done to determine the appropriate scaling factors 
  	WindowManager wm = (WindowManager)theContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Screen size divided by image size, e.g. a 1280x800 screen and a 2560x1600 image give 0.5 for
    // both axes.
    PhabletSignaturePad.scaleObjectsX = (double) metrics.widthPixels/options.outWidth;
    PhabletSignaturePad.scaleObjectsY = (double) metrics.heightPixels/options.outHeight;

    options.inJustDecodeBounds = false;
    // The second decode loads pixels with the power-of-two sample size; inMutable asks
    // BitmapFactory for a bitmap that can be drawn on.
    options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
    options.outWidth = metrics.widthPixels;
    options.outHeight = metrics.heightPixels;
    options.inMutable = true;
    newBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    		
    // For BACKGROUND a new latch is made before theBitmapRunnable is posted, but this method does
    // not wait on it; a placed image posts theAddBitmapRunnable with no latch. Either way the
    // reply is sent without waiting for the UI.
    if (-1 == imageLocationX)
    	{
			PhabletSignaturePad.actionComplete = new CountDownLatch(1);
		  PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theBitmapRunnable);
    	}
    else
      PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theAddBitmapRunnable);

    return expectedFileSize + " bytes recieved ";
	  }
  
  /**
   * Renders the pad view into an ARGB bitmap, encodes it as PNG and deflates it. It sends "recieve
   * N bytes size: 65536", waits for a 4-byte ack, then sends blocks of up to 65536 bytes with an
   * ack after each, plus one final ack. It always returns null because the data has already been
   * written.
   */
  private String sendImage()
  	{
		Bitmap theBitmap = Bitmap.createBitmap(PhabletSignaturePad.theSignaturePadView.getWidth(), PhabletSignaturePad.theSignaturePadView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(theBitmap);
		PhabletSignaturePad.theSignaturePadView.draw(canvas);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		theBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

		// compress the file
	  byte[] imageBytes  = bytes.toByteArray();
		Deflater compresser = new Deflater();
		// The buffer is the input length plus 0.1% plus 64, e.g. 100000 bytes gives 100164.
		// deflate is called once, and copyOf trims the array to the count it returns.
		byte[] compressedImageBytes = new byte[imageBytes.length + imageBytes.length / 1000 + 64];
		compresser.setInput(imageBytes);
		compresser.finish();
		compressedImageBytes = java.util.Arrays.copyOf(compressedImageBytes, compresser.deflate(compressedImageBytes));
		compresser.end();

    int blockSize = 65536;
		try
			{
	    outputStream.write(("recieve " + compressedImageBytes.length + " bytes size: " + String.valueOf(blockSize)).getBytes("UTF-16LE"));
		  
		  // get ok response from client before sending
	    byte[] okResponse = new byte[4];
	    inputStream.readFully(okResponse);
	    int totalBytes = 0;
	    
	    // Only blocks that end short of the total are sent here. For 150000 bytes, blocks go at 0
	    // and 65536, and the remaining 18928 go below. For exactly 131072 bytes, one block goes
	    // here and the second 65536 goes below.
	    while (totalBytes + blockSize < compressedImageBytes.length)
		    {
	      outputStream.write(compressedImageBytes, totalBytes, blockSize);
	      totalBytes += blockSize;
		  
			  // get ok response from client after the client receives the msg
	      inputStream.readFully(okResponse);
		    }
	  
	    if (totalBytes < compressedImageBytes.length)
		    {
		    outputStream.write(compressedImageBytes, totalBytes, compressedImageBytes.length - totalBytes);
			  // get ok response from client after the client receives the msg
	      inputStream.readFully(okResponse);
		    }
	    
	    // get ok response from client after the client receives the all the bytes
	    inputStream.readFully(okResponse);	  
			}
    catch (IOException e)
    	{
    	// I/O errors are only printed; null is still returned, so process writes nothing further.
    	e.printStackTrace();
    	}
		return null;
  	}
  
	/**
	 * Finds the largest power-of-two divisor that keeps both halved dimensions above the requested
	 * size. For 4000x3000 into 1280x800, the halves 2000 and 1500 exceed the target, so the factor
	 * becomes 2; 1000 is not above 1280, so it stops at 2. For 2560x1600 into the same size, 800
	 * is not above 800, so the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
		{
	  final int height = options.outHeight;
	  final int width = options.outWidth;
	  int inSampleSize = 1;
	
	  if (height < reqHeight && width < reqWidth) return 1;
	
	  final int halfHeight = height / 2;
	  final int halfWidth = width / 2;
	
	  while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) 
	    {
	    inSampleSize *= 2;
	    }

	  return inSampleSize;
		}
	
  /**
   * Acts only when the screen is off. It takes a bright-screen lock and a CPU lock, each with a
   * 10-second timeout so they release themselves, and ON_AFTER_RELEASE keeps the screen on briefly
   * after that. It then starts the PhabletSignaturePad activity; FLAG_ACTIVITY_NEW_TASK lets this
   * work from a context that is not an Activity.
   */
  private void wakeUp()
		{
    PowerManager pm = (PowerManager) theContext.getSystemService(Context.POWER_SERVICE);
  	if (!pm.isScreenOn())
  		{
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock:");
	    wl.acquire(10000);
	    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock:");
	    wl_cpu.acquire(10000);
	    
				Intent bringToForegroundIntent = new Intent(theContext, PhabletSignaturePad.class);
				bringToForegroundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ContextCompat.startActivity(theContext, bringToForegroundIntent, null);
  		}
		}

	}
