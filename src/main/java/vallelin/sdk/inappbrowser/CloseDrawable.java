/*
 * Paints a filled grey left-pointing arrow in the left quarter of a square area. When the icon of
 * the foreground app could be loaded, it also draws that icon to the right of the arrow. The
 * constructor derives every coordinate once from the size and the display density, and draw()
 * rebuilds the path from those fields on each call.
 */
package vallelin.sdk.inappbrowser;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import vallelin.sdk.XappAds;

/**
 * The Drawable used by the WebViewActivity to draw the Close Button on the title bar
 */
public class CloseDrawable extends BitmapDrawable{
    Paint widgetPaint;

    int widgetWidth;
    int widgetHeight;
    int widgetSize;
    int widgetLineWidth;
    int widgetLeftEdge;
    int widgetRightEdge;
    int widgetTopEdge;
    int widgetBottomEdge;
    int widgetHeightMid;
    int widgetHeightOffset;
    int widgetWidthMid;
    int widgetWidthOffset;
    Path widgetPath;
    Bitmap icon;

    /**
     * Constructor for the CloseDrawable
     *
     * @param widgetSize The height and width of the render canvas
     */
    public CloseDrawable(int widgetSize) {
        widgetPaint = new Paint();
        this.widgetSize = widgetSize;
        try {
            // If the top package cannot be looked up, the catch leaves icon null and draw() skips
            // the bitmap; other exceptions thrown by getAppIconId are not caught here.
            icon = BitmapFactory.decodeResource(XappAds.getInstance().getApplicationContext().getResources(), getAppIconId());
        } catch (PackageManager.NameNotFoundException nnf) {
            // ok - fine - use no image
        }
        // Arrow stroke thickness in pixels: 10 dp scaled by the screen density and truncated, e.g.
        // 20 at density 2.0.
        widgetLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, XappAds.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        widgetHeight = this.widgetSize;
        // The arrow uses only a quarter of the width. With widgetSize 40, the box is 10 wide and
        // 40 high, giving left 2, right 8, top 10, bottom 30 and middle 20.
        widgetWidth = this.widgetSize / 4;
        widgetPaint.setColor(0xff888888);
        widgetPaint.setStyle(Paint.Style.FILL);
        widgetWidthOffset = widgetWidth / 4;
        widgetHeightOffset = widgetHeight / 4;
        widgetLeftEdge = 0 + widgetWidthOffset;
        widgetRightEdge = widgetWidth - widgetWidthOffset;
        widgetTopEdge = 0 + widgetHeightOffset;
        widgetBottomEdge = widgetHeight - widgetHeightOffset;
        widgetHeightMid = widgetHeight / 2;
        // Half of the arrow's span, not shifted by the left edge: (8 - 2) / 2 = 3 in the 40
        // example, which puts the inner notch at x 3.
        widgetWidthMid = (widgetRightEdge - widgetLeftEdge) / 2;
        widgetPath = new Path();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // not used
    }

    @Override
    public void draw(Canvas canvas) {
        // Resetting keeps repeated draws from stacking old segments. In the 40 example the outline
        // runs (8,20), (8,10), tip (2,20), (8,30), (8,20), notch (3,20), then back up the top arm,
        // and it is filled as one shape.
        widgetPath.reset();
        widgetPath.moveTo(widgetRightEdge, widgetTopEdge + widgetLineWidth);
        widgetPath.lineTo(widgetRightEdge, widgetTopEdge);
        widgetPath.lineTo(widgetLeftEdge, widgetHeightMid);
        widgetPaint.setShadowLayer(3.0F, 0.0F, 1.0F, Color.BLACK);
        widgetPath.lineTo(widgetRightEdge, widgetBottomEdge);
        widgetPath.lineTo(widgetRightEdge, widgetBottomEdge - widgetLineWidth);
        widgetPath.lineTo(widgetWidthMid, widgetHeightMid);
        widgetPath.moveTo(widgetRightEdge, widgetTopEdge + widgetLineWidth);
        // Only this later shadow, offset one pixel to the right, is on the paint when drawPath
        // runs.
        widgetPaint.setShadowLayer(3.0F, 1.0F, 0.0F, Color.BLACK);
        widgetPath.lineTo(widgetRightEdge, widgetTopEdge);
        widgetPath.close();
        canvas.drawPath(widgetPath, widgetPaint);
        if (icon != null) {
            // The icon is scaled into a widgetSize square that starts one width offset past the
            // arrow, (10,0)-(50,40) in the 40 example, so the view must be wider than widgetSize
            // to show it whole.
            canvas.drawBitmap(icon, null, new Rect(widgetRightEdge + widgetWidthOffset, 0, widgetRightEdge + widgetWidthOffset + widgetSize, widgetSize), null);
        }
    }

    /**
     * Looks up the icon resource id of the app in the top running task
     * 
     * @return the icon resource id of that app
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    private int getAppIconId() throws PackageManager.NameNotFoundException {
        // getRunningTasks(1) returns at most one task; an empty list would make get(0) throw, and
        // that exception is not a NameNotFoundException.
        String runningPkg = ((ActivityManager) XappAds.getInstance().getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(1)
                        .get(0)
                        .topActivity
                        .getPackageName();
        PackageManager pm = XappAds.getInstance().getApplicationContext().getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(runningPkg, 0);

        return ai.icon;
    }
}
