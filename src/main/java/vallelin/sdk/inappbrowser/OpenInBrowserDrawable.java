/*
 * Strokes a grey open-topped tray with an upward arrow rising out of it, sized to a square. The
 * constructor fixes every coordinate from the given size, and draw() rebuilds one path from those
 * coordinates on each call.
 */
package vallelin.sdk.inappbrowser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import vallelin.sdk.XappAds;

/**
 * The Drawable used to render the button that opens the current browser page in an external device browser
 *
 * This drawable is used by the WebViewActivity.
 */
public class OpenInBrowserDrawable extends BitmapDrawable {
    int browserButtonWidth;
    int browserButtonHeight;
    int browserButtonWidthMid;
    int browserButtonHeightMid;
    int browserButtonWidthOffset;
    int browserButtonHeightOffset;
    int browserButtonBottom;
    int browserButtonTop;
    int browserButtonLeft;
    int browserButtonRight;
    Path oibbPath;
    Paint oibbPaint;
    int strokeWidth;
    int arrowTipSideLength;

    /**
     * Constructor for the Drawable
     *
     * @param widthHeight The height and width to render the drawable
     */
    public OpenInBrowserDrawable(int widthHeight) {
        // button
        browserButtonWidth = widthHeight;
        browserButtonHeight = widthHeight;
        browserButtonWidthMid = browserButtonWidth / 2;
        browserButtonHeightMid = browserButtonHeight / 2;
        browserButtonWidthOffset = browserButtonWidth / 4;
        browserButtonHeightOffset = browserButtonHeight / 4;
        browserButtonBottom = 0 + browserButtonHeight - browserButtonHeightOffset;
        browserButtonTop = 0 + browserButtonHeightOffset;
        browserButtonLeft = 0 + browserButtonWidthOffset;
        browserButtonRight = browserButtonWidth - browserButtonWidthOffset;
        oibbPath = new Path();
        oibbPaint = new Paint();
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, XappAds.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        // Arrowhead arm length is a seventh of the tray's vertical span: with widthHeight 40, top
        // 10 and bottom 30 give (30 - 10) / 7 = 2.
        arrowTipSideLength = (browserButtonBottom - browserButtonTop) / 7;
        oibbPaint.setColor(0xff888888);
        oibbPaint.setStyle(Paint.Style.STROKE);
        oibbPaint.setStrokeWidth(5.0F);
    }

    @Override
    public int getOpacity() {
        // UNKNOWN because only the stroked glyph is painted and the rest of the bounds is left
        // untouched.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        // not used
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // not used
    }

    @Override
    public void draw(Canvas canvas) {
        // draw the bottom
        oibbPath.reset();
        // Tray: with widthHeight 40 it runs from (10,20) down to (10,30), across to (30,30) and up
        // to (30,20), leaving the top open.
        oibbPath.moveTo(browserButtonLeft, browserButtonHeightMid);
        oibbPath.lineTo(browserButtonLeft, browserButtonBottom);
        oibbPath.lineTo(browserButtonRight, browserButtonBottom);
        oibbPath.lineTo(browserButtonRight, browserButtonHeightMid);
        // The shaft starts a quarter of the half-height below the middle, 20 + 20 / 4 = 25, so it
        // begins inside the tray.
        oibbPath.moveTo(browserButtonWidthMid, browserButtonHeightMid + browserButtonHeightMid / 4);
        // draw the arrow
        oibbPath.lineTo(browserButtonWidthMid, browserButtonTop);
        // Arrowhead triangle (22,12), (18,12), back to the tip (20,10) in the 40 example; it is
        // only stroked, so the path is never closed.
        oibbPath.lineTo(browserButtonWidthMid + arrowTipSideLength, browserButtonTop + arrowTipSideLength);
        oibbPath.lineTo(browserButtonWidthMid - arrowTipSideLength, browserButtonTop + arrowTipSideLength);
        oibbPath.lineTo(browserButtonWidthMid, browserButtonTop);
        // Shadow offset one pixel right and down, set before drawPath so it applies to this draw.
        oibbPaint.setShadowLayer(3.0F, 1.0F, 1.0F, Color.BLACK);
        canvas.drawPath(oibbPath, oibbPaint);
    }
}
