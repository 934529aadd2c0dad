package com.melvevio.phabletsignaturepad;

// cubic bezier curves for the drawing path of the signature panel
public class bezierCurves
{
    // one cubic bezier curve: its two end points and its two control points
    public static class curve
    {
        public signaturePoint startPoint;
        public signaturePoint control1;
        public signaturePoint control2;
        public signaturePoint endPoint;

        // the length of the curve, measured along ten straight steps
        public float length()
        {
            int steps = 10;
            float length = 0;
            signaturePoint last = startPoint;
            for (int i = 1; i <= steps; i++)
            {
                float t = (float) i / steps;
                float u = 1.0f - t;
                signaturePoint p = new signaturePoint(
                        u * u * u * startPoint.X + 3 * u * u * t * control1.X + 3 * u * t * t * control2.X + t * t * t * endPoint.X,
                        u * u * u * startPoint.Y + 3 * u * u * t * control1.Y + 3 * u * t * t * control2.Y + t * t * t * endPoint.Y, 0);
                length += p.distanceTo(last);
                last = p;
            }
            return length;
        }
    }
}
