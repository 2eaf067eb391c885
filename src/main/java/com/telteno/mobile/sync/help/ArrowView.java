package com.telteno.mobile.sync.help;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.telteno.mobile.sync.StyleableIds;

/**
 * Draws a white quadratic curve from an anchor at the top to a tip near the opposite bottom
 * corner, with a rotated arrowhead at the anchor. Direction 0 puts the anchor on the left.
 */
public class ArrowView extends View {

    private final Context context;
    private final Paint strokePaint = new Paint();
    private final Path strokePath = new Path();
    private final Paint fillPaint = new Paint();
    private final Path fillPath = new Path();

    private final float width;
    private final float height;
    private final float curveOffset;
    private final float strokeWidth;
    private final float bottomMargin;
    private final float sideMargin;
    private int offsetY;
    private int offsetX;

    // Control point
    private float controlX;
    private float controlY;
    // Anchor
    private float anchorX;
    private float anchorY;
    // Tip
    private float tipX;
    private float tipY;

    /*
     * Giving the direction of the arrow: 0 - left-to-right, otherwise right-to-left
     */
    private int direction = 0;
    private float angle;

    // Set the position of the top point (anchor) of the curve
    private void setAnchorX(float position) {
        anchorX = position;
        anchorY = 0;
    }

    private void setTip(float x, float y) {
        tipX = x;
        tipY = y;
    }

    public ArrowView(Context c, AttributeSet attrset) {
        super(c, attrset);
        context = c;

        TypedArray param = c.getTheme().obtainStyledAttributes(
            attrset,
            StyleableIds.ArrowView,
            0, 0);

        try {
            // Indices are positions in StyleableIds.ArrowView: 0 direction, 1 offsetY, 2 offsetX,
            // 3 angle. A missing attribute reads as 0.
            offsetY = param.getDimensionPixelSize(1, 0);
            offsetX = param.getDimensionPixelSize(2, 0);
            direction = param.getInteger(0, 0);
            angle = param.getFloat(3, 0);
        } finally {
            // Recycled even when a read throws.
            param.recycle();
        }

        // Fixed sizes are converted for screen density, e.g. 20dp at density 2.0 becomes 40px.
        width = dpToPx(20, context);
        height = dpToPx(27, context);
        curveOffset = dpToPx(16, context);
        strokeWidth = dpToPx(5, context);
        bottomMargin = dpToPx(5, context);
        sideMargin = dpToPx(5, context);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(getResources().getColor(android.R.color.white));
        strokePaint.setAntiAlias(true); // Add anti-alias

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeCap(Paint.Cap.SQUARE);
        fillPaint.setStrokeWidth(1);
        fillPaint.setColor(getResources().getColor(android.R.color.white));
        fillPaint.setAntiAlias(true); // Add anti-alias

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.direction == 0) {
            // The anchor sits half a head width in from the edge, so the head bitmap starts at x
            // 0. The tip is pulled in from the opposite corner by the margins plus the offsets.
            setAnchorX(width/2);
            setTip(getWidth() - sideMargin - offsetX, getHeight() - bottomMargin - offsetY);
        } else {
            setAnchorX(getWidth() - width/2);
            setTip(sideMargin + offsetX, getHeight() - bottomMargin - offsetY);
        }

        // Scale the Y-axis of the control point to get a better start angle of the tip
        controlX = anchorX;
        // The control point lies straight below the anchor, so the curve leaves the anchor
        // vertically. For example, tipY 130 gives controlY 100.
        controlY = tipY / 1.3f;

        ///// Draw the curve using Path

        // Reset the path object first
        strokePath.reset();
        // Set the anchor point as the start point of the curve
        strokePath.moveTo(anchorX, anchorY + this.curveOffset);
        // Draw the curve
        strokePath.quadTo(controlX, controlY, tipX, tipY);
        // Draw the curve along the path which we have created
        canvas.drawPath(strokePath, strokePaint);

        ///// Draw the arrow tip
        int w = (int) width;
        int h = (int) height;

        // A new bitmap sized to the head is made on every draw, e.g. 40x54px at density 2.0.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(output);

        // Rotate the tip
        c.rotate(this.angle, width / 2, height / 2);

        // Reset
        fillPath.reset();
        // Top
        fillPath.moveTo(width / 2, 0);
        // Bottom left
        fillPath.lineTo(0, height);
        // Depth in the middle
        fillPath.lineTo(width / 2, height - height / 3);
        // Bottom right
        fillPath.lineTo(width, height);
        // Close the path which will draw the final line
        fillPath.close();
        c.drawPath(fillPath, fillPaint);

        // Paint the tip onto the canvas
        canvas.drawBitmap(output, anchorX - (width/2), anchorY, fillPaint);
    }

    /**
     * Converts dp to pixels using the display metrics of this context.
     */
    private static float dpToPx(float dp, Context context) {
        Resources res = context.getResources();
        DisplayMetrics me = res.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, me);
    }
}
