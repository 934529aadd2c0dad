/*
 * Holds a timestamped pen position and derives the straight-line distance and speed, in pixels per
 * millisecond, to an earlier point; timestamps are uptime milliseconds unless the caller passes
 * one.
 */
package com.melvevio.phabletsignaturepad;

import android.os.SystemClock;

public class signaturePoint
{
    public float X;
    public float Y;
    public long timeStamp;

    public signaturePoint(float x, float y) { X = x; Y = y; timeStamp = SystemClock.uptimeMillis(); }
    public signaturePoint(float x, float y, long t) { X = x; Y = y; timeStamp = t; }

    public float speedFrom(signaturePoint start)
    {
        long timeSpan = timeStamp - start.timeStamp;
        if (0 > timeSpan) { timeSpan = 1; }
        float speed = distanceTo(start) / timeSpan;
        // A zero time span divides to infinity, or NaN when the distance is also zero; for
        // example, 10 pixels over 0 ms reports 0.
        if (Float.isInfinite(speed) || Float.isNaN(speed)) { speed = 0; }
        return speed;
    }

    public float distanceTo(signaturePoint start)
    {
        return (float) Math.sqrt(Math.pow(start.X - X, 2.0) + Math.pow(start.Y - Y, 2.0));
    }
}
