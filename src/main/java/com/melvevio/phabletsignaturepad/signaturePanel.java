package com.melvevio.phabletsignaturepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class signaturePanel extends View
{
    public Paint paint = new Paint();               // the drawing pen object
    public int backgroundColor = Color.WHITE;       // the background color
    private Bitmap theBitmap = null;                // the main off screen bitmap drawing area (used when repainting)
    private Bitmap theBitmapClone = null;           // a copy of the off screen bitmap, used to restore it when the path is cleared
    private boolean isHidden = false;               // determines whether the panel is hidden
    private Path path = null;                       // the drawing path
    public int lastX = 0;                           // last point in the path of motion X
    public int lastY = 0;                           // last point in the path of motion Y
    private List<signaturePoint> signaturePoints = new ArrayList<signaturePoint>();      // a list of motion points
    private float lastPenWidth;                                                         // last pen width, for smoothing during velocity changes
    private float lastSpeed;                                                            // last pen speed, for smoothing during velocity changes
    private int activePointerId = 0;                // the primary pointer id (selected while only one finger is down)
    Canvas signatureBitmapCanvas = null;            // the off screen bitmap canvas where paint goes to not directly to the screen
    private bezierCurves bezierCurves = new bezierCurves();     // bezier curve object for creating curves in the drawing path (not used)
    private float speedFilterWeight = 0.9f;         // tunable filter for the change in speed (weight percentage of the new speed, between 0.0 and 1.0)

    //  constructor to create the signaturePanel object, set up the paint object, and the drawing path
    public signaturePanel(Context context)
    {
        super(context);

        // set up the paint object to draw the signature pad
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2.0f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // the drawing path to track the pen movement
        path = new Path();
    }


    // establish event handling for drawing events
    public void startPenEvents()
    {
        signaturePoints.clear();
        lastPenWidth = PhabletSignaturePad.properties.inkWeight;

        setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent theEvent)
            {
                int pointerCount = theEvent.getPointerCount();

                // With a single finger down, its id becomes the primary pointer. With more
                // fingers, the event is consumed unprocessed unless the second pointer's id
                // matches the recorded primary id.
                if (1 == pointerCount)
                { signaturePanel.this.activePointerId = theEvent.getPointerId(0); }
                else
                { if (theEvent.getPointerId(1) != signaturePanel.this.activePointerId) { return true; } }

                if (theEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // only the primary pointer starts a stroke
                    if (0 != signaturePanel.this.activePointerId) { return true; }

                    PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_PENDOWN + " " + theEvent.getX() + " " + theEvent.getY());
                    return true;
                }

                // Releasing the primary finger resets the stroke state, so the next stroke's first
                // point is not joined to this one.
                if (MotionEvent.ACTION_UP == theEvent.getAction())
                {
                    // report the end of the stroke
                    PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_PENUP + " " + theEvent.getX() + " " + theEvent.getY());

                    // reset the start points to be included with the next line
                    signaturePanel.this.lastX = 0;
                    signaturePanel.this.lastY = 0;
                    signaturePanel.this.signaturePoints.clear();
                    signaturePanel.this.lastPenWidth = PhabletSignaturePad.properties.inkWeight;
                    signaturePanel.this.activePointerId = 0;
                    return true;
                }

                // if we are not supposed to display or pass back the points, then skip the processing
                if (MotionEvent.ACTION_MOVE == theEvent.getAction())
                {
                    // Move events are processed only when sendPoints or showInk equals 1;
                    // otherwise they are consumed and dropped.
                    if (1 != PhabletSignaturePad.properties.sendPoints && 1 != PhabletSignaturePad.properties.showInk) { return true; }
                    int historySize = theEvent.getHistorySize();

                    // Historical samples come before the current sample, so points reach addPoint
                    // oldest first. Samples from every pointer go into the same point list.
                    for (int i = 0; i < historySize; i++)
                    {
                        for (int ii = 0; ii < pointerCount; ii++)
                        { addPoint(new signaturePoint(theEvent.getHistoricalX(ii, i), theEvent.getHistoricalY(ii, i), theEvent.getHistoricalEventTime(i))); }
                    }

                    for (int ii = 0; ii < pointerCount; ii++)
                    { addPoint(new signaturePoint(theEvent.getX(ii), theEvent.getY(ii), theEvent.getEventTime())); }

                    return true;
                }

                return true;
            }
        });
    }


    //  turn off event handling for drawing events
    public void stopPenEvents()
    {
        setOnTouchListener(null);
    }


    // called to force the drawing of the signature pad
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (isHidden) { return; }
        // The bitmap is created lazily on first draw because the view size is not known at
        // construction time.
        if (null == theBitmap) { CreateBitmap(); }
        // The off screen bitmap is stretched to the current view size, and the live path is then
        // drawn on top of it.
        canvas.drawBitmap(theBitmap,null,new Rect(0,0,Width(),Height()),null);
        canvas.drawPath(path, paint);
    }


    // encapsulate in the property interface to get the bitmap object
    public Bitmap TheBitmap() { return theBitmap; }


    // encapsulate in the property interface to set the bitmap object
    public void TheBitmap(Bitmap value)
    {
        // The canvas is dropped up front, so each branch below rebuilds it for whichever bitmap
        // ends up current.
        signatureBitmapCanvas = null;

        // This branch runs when no bitmap exists yet and the image size differs from the panel.
        // The image is centred on a fresh background. Example: a 400x200 panel with a 200x100
        // image gives left 100 and top 50.
        if (null == theBitmap && null != value && (value.getWidth() != Width() || value.getHeight() != Height()))
        {
            theBitmap = Bitmap.createBitmap(Width(), Height(), Bitmap.Config.ARGB_8888);
            signatureBitmapCanvas = new Canvas(theBitmap);
            signatureBitmapCanvas.drawColor(backgroundColor);

            // we will center the new background image on the new background surface
            int leftMost = (Width() / 2) - (value.getWidth() / 2);
            int topMost = (Height() / 2) - (value.getHeight() / 2);
            Rect theRect = new Rect(0, 0, value.getWidth(), value.getHeight());
            Rect layoutRect = new Rect(leftMost, topMost, leftMost + value.getWidth(), topMost + value.getHeight());
            signatureBitmapCanvas.drawBitmap(value, theRect, layoutRect, null);
            theBitmapClone = Bitmap.createBitmap(theBitmap);
            return;
        }

        // if we are changing the size of the bitmap we will want to stretch the edges
        if (null != value && null != theBitmap && (value.getWidth() != Width() || value.getHeight() != Height()))
        {
            signatureBitmapCanvas = new Canvas(theBitmap);
            Rect theRect = new Rect(0, 0, value.getWidth(), value.getHeight());
            Rect layoutRect = new Rect(0, 0, Width(), Height());
            signatureBitmapCanvas.drawBitmap(value, theRect, layoutRect, null);
            theBitmapClone = Bitmap.createBitmap(theBitmap);
            return;
        }

        // A same-size image is adopted directly. A null value leaves no bitmap, canvas or clone, so
        // the next onDraw calls CreateBitmap and a later clearPath keeps the panel plain.
        theBitmap = value;
        if (null == value) { theBitmapClone = null; }
        if (null == signatureBitmapCanvas && null != theBitmap)
        {
            // The clone is the state that clearPath restores.
            theBitmapClone = Bitmap.createBitmap(theBitmap);
            signatureBitmapCanvas = new Canvas(theBitmap);
        }
    }


    // creates the off screen bitmap that is used to paint the signature lines
    public void CreateBitmap()
    {
        theBitmap = Bitmap.createBitmap(Width(), Height(), Bitmap.Config.ARGB_8888);
        signatureBitmapCanvas = new Canvas(theBitmap);
        signatureBitmapCanvas.drawColor(backgroundColor);
    }


    // encapsulate in the property interface for getting the pen color, width, etc
    public Paint ThePaint() { return paint; }


    // encapsulate in the property interface to get the pixel width of the panel
    public int Width() { return this.getWidth(); }


    // encapsulate in the property interface to get the pixel height of the panel
    public int Height() { return this.getHeight(); }


    // encapsulate in the property interface to get the inch width of the panel
    public float InchesWidth() { return PhabletSignaturePad.ToInches(this.getWidth()); }


    // encapsulate in the property interface to get the inch height of the panel
    public float InchesHeight() { return PhabletSignaturePad.ToInches(this.getHeight()); }


    // forces the panel to be hidden
    public void Hide()
    {
        isHidden = true;
        // Repainting is posted through the handler instead of being done here.
        PhabletSignaturePad.theHandler.post(PhabletSignaturePad.thePainter);
    }


    // forces the panel to be shown
    public void Show()
    {
        isHidden = false;
        PhabletSignaturePad.theHandler.post(PhabletSignaturePad.thePainter);
    }


    // clears the path on the panel and paints from the stored bitmap
    public void clearPath()
    {
        path = new Path();
        lastX = 0;
        lastY = 0;
        signaturePoints.clear();
        // The bitmap is restored from the saved clone, which goes through TheBitmap and so also
        // rebuilds the canvas.
        TheBitmap(theBitmapClone);
        PhabletSignaturePad.theHandler.post(PhabletSignaturePad.thePainter);
    }


    // use the points that are coming in from the handler to draw the lines
    public void addPoint(signaturePoint p)
    {
        // if there are no points we will want to just add this point as is
        if (0 == signaturePoints.size())
        {
            signaturePoints.add(p);
            // The first point of a stroke has no predecessor, so it is reported (when points are
            // sent) with width 0.0 and nothing is drawn.
            if (1 == PhabletSignaturePad.properties.sendPoints) { PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_PENPOINT + " " + p.X + " " + p.Y + " 0.0"); }
            return;
        }

        // get the last point in the list so that we can draw a line from that point to the new point
        signaturePoint lastPoint = signaturePoints.get(signaturePoints.size() - 1);

        // the velocity will indicate the drawing weight (drawing less weight when drawing fast)
        float theSpeed = p.speedFrom(lastPoint);
        // Speed is forced to zero if it is NaN, so the filter below never stores NaN in lastSpeed.
        if (Float.isNaN(theSpeed)) { theSpeed = 0.0f; }

        // smooth the change in speed from the previous speed change (user definable)
        float newSpeed = (speedFilterWeight * theSpeed) + ((1.0f - speedFilterWeight) * lastSpeed);
        float inkWeight = strokeWidth(newSpeed);
        signaturePoints.add(p);
        paint.setStrokeWidth(inkWeight);
        // signatureBitmapCanvas must already exist, either from onDraw/CreateBitmap or from
        // TheBitmap, otherwise this throws.
        if (1 == PhabletSignaturePad.properties.showInk) { signatureBitmapCanvas.drawLine(lastPoint.X, lastPoint.Y, p.X, p.Y, paint); }

        if (1 == PhabletSignaturePad.properties.sendPoints) { PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_PENPOINT + " " + p.X + " " + p.Y + " " + inkWeight); }
        this.invalidate();
        // The filtered speed is kept, not the raw speed, so each new point is smoothed against the
        // smoothed history.
        lastSpeed = newSpeed;
        lastPenWidth = inkWeight;
    }


    // draw the actual bezier cubic curve with variable start and end widths (thicknesses)
    private void addCurve(bezierCurves.curve curve, float startWidth, float endWidth)
    {
        float ttt;
        float t;
        float tt;
        float u;
        float uu;
        float uuu;
        float x;
        float y;
        float inkWeight;

        float widthDelta = endWidth - startWidth;
        // The step count is the floor of the curve length, so a curve shorter than 1 draws
        // nothing. t stays in [0,1), so the end point itself is never drawn.
        float drawSteps = (float) Math.floor(curve.length());

        for (int i = 0; i < drawSteps; i++)
        {
            t = i / drawSteps;

            tt = t * t;
            ttt = tt * t;

            u = 1.0f - t;
            uu = u * u;
            uuu = uu * u;

            x = uuu * curve.startPoint.X;
            x += 3 * uu * t * curve.control1.X;
            x += 3 * u * tt * curve.control2.X;
            x += ttt * curve.endPoint.X;

            y = uuu * curve.startPoint.Y;
            y += 3 * uu * t * curve.control1.Y;
            y += 3 * u * tt * curve.control2.Y;
            y += ttt * curve.endPoint.Y;

            // The width follows t cubed, so it stays near startWidth for most of the curve and
            // changes mostly near the end.
            inkWeight = startWidth + ttt * widthDelta;
            paint.setStrokeWidth(inkWeight);
            signatureBitmapCanvas.drawPoint(x, y, paint);
            if (1 == PhabletSignaturePad.properties.sendPoints) { PhabletSignaturePad.sendEvent(PhabletSignaturePad.EVENT_PENPOINT + " " + x + " " + y + " " + inkWeight); }
        }

        this.invalidate();
    }


    // determine the stroke width based on the speed, a max width factor is factored onto the user defined max
    private float strokeWidth(float speed)
    {
        float maxWidthFactor = 2.25f; // the maximum amount of scale you will want to do to the requested stroke width
        // The width shrinks as speed grows but never drops below inkWeight. Example: with
        // inkWeight 2, speed 0 gives 4.5, and speed 2 gives 1.5, which is clamped up to 2.
        return Math.max((PhabletSignaturePad.properties.inkWeight * maxWidthFactor) / (speed + 1), PhabletSignaturePad.properties.inkWeight);
    }
}
