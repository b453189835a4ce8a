/*
 * Draws a microphone badge as three stacked diamond layers, with a red fill whose height follows a
 * smoothed volume, but only while the ad director reports the listening state and the microphone
 * is not disabled. init sets up the paints and builds the vector paths in pixels from a 75 by 75
 * dp design. Each listening onDraw adds the latest adjusted volume to a five-sample window, paints
 * the layers into an offscreen bitmap and draws it centred near the bottom of the view.
 * MicImageRunnable invalidates an area around baseX and baseY, which onDraw writes. init must run
 * before onDraw, because onDraw sizes its bitmap from micImageSize.
 */
package vallelin.sdk.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.TypedValue;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.state.StateType;

/**
 * Implementation of AdViewImage that contains logic for
 * displaying the mic image with the current volume level
 * while the ad is listening.
 */
public class MicImageImpl implements AdViewImage {

    /**
     * These two paths and the blue paint are static, so every instance shares them; init adds
     * contours to the paths in pixel coordinates.
     */
    private static Path bottomDiamondSolidPath = new Path();
    private static Path topDiamondWithCutOutPath = new Path();
    private static Paint blue = new Paint();
    /**
     * Created lazily by getMicImageRunnable and reused after that.
     */
    private MicImageRunnable micImageRunnable;
    /**
     * Milliseconds, exposed through getRedrawDelay; every call to onDraw sets it.
     */
    private int redrawDelay = 50;
    private Paint red = new Paint();
    private Paint white = new Paint();
    /**
     * The last five adjusted volume samples, oldest first; the starting 20 is shifted out after
     * five listening frames.
     */
    private double[] vols = {20, 0, 0, 0, 0};
    /**
     * Mean of vols on the 0 to 100 scale used for the fill height; init sets 50 and each listening
     * draw recomputes it.
     */
    private float vol = 20;

    /**
     * The centre point and half-size that MicImageRunnable uses for its invalidate area; onDraw
     * writes them.
     */
    private int baseX;
    private int baseY;
    private int radius;
    /**
     * Side length in pixels of the square mic bitmap, converted from 75 dp.
     */
    private int micImageSize;
    private Bitmap micImage;

    // Pixels per dp, used to scale the 75x75 dp mic image paths
    private float scaleFactor;

    @Override
    public void init(Advertisement ad, AdView adView) {
        vol = 50;
        red.setFilterBitmap(true);
        red.setAntiAlias(true);
        red.setDither(true);
        red.setColor(Color.argb(255, 198, 45, 125));

        white.setFilterBitmap(true);
        white.setAntiAlias(true);
        white.setDither(true);
        white.setColor(Color.WHITE);

        blue.setFilterBitmap(true);
        blue.setAntiAlias(true);
        blue.setDither(true);
        blue.setColor(Color.argb(255, 26, 167, 220));


        // scaleFactor is the pixel count for 1 dp, for example 2.0 at density 2, which makes
        // micImageSize 150 px; each path coordinate below is written in dp and multiplied by it.
        scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, adView.getResources().getDisplayMetrics());
        micImageSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, adView.getResources().getDisplayMetrics()));

        // A full diamond whose corners sit at the midpoints of the edges of the 75 dp square.
        bottomDiamondSolidPath.moveTo(75f * scaleFactor, 37.5f * scaleFactor);
        bottomDiamondSolidPath.lineTo(37.5f * scaleFactor, 75f * scaleFactor);
        bottomDiamondSolidPath.lineTo(0f * scaleFactor, 37.5f * scaleFactor);
        bottomDiamondSolidPath.lineTo(37.5f * scaleFactor, 0f * scaleFactor);
        bottomDiamondSolidPath.lineTo(75f * scaleFactor, 37.5f * scaleFactor);
        bottomDiamondSolidPath.close();

        // Contour for the mic capsule, a rounded shape 19 dp wide between x 28 and x 47.
        topDiamondWithCutOutPath.moveTo(37.5f * scaleFactor, 12.5f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(32.25f * scaleFactor, 12.5f * scaleFactor, 28.0f * scaleFactor, 16.75f * scaleFactor, 28.0f * scaleFactor, 22.0f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(28.0f * scaleFactor, 41.0f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(28.0f * scaleFactor, 46.25f * scaleFactor, 32.25f * scaleFactor, 50.5f * scaleFactor, 37.5f * scaleFactor, 50.5f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(42.75f * scaleFactor, 50.5f * scaleFactor, 47.0f * scaleFactor, 46.25f * scaleFactor, 47.0f * scaleFactor, 41.0f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(47.0f * scaleFactor, 22.0f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(47.0f * scaleFactor, 16.75f * scaleFactor, 42.75f * scaleFactor, 12.5f * scaleFactor, 37.5f * scaleFactor, 12.5f * scaleFactor);
        topDiamondWithCutOutPath.close();

        // Contour for the stand: an arc under the capsule, then a stem, then a base bar from y
        // 58.79 to y 62.
        topDiamondWithCutOutPath.moveTo(23.53f * scaleFactor, 40.17f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(23.27f * scaleFactor, 44.42f * scaleFactor, 24.81f * scaleFactor, 48.31f * scaleFactor, 27.67f * scaleFactor, 51.2f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(30.08f * scaleFactor, 53.63f * scaleFactor, 33.25f * scaleFactor, 55.15f * scaleFactor, 36.44f * scaleFactor, 55.43f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(36.44f * scaleFactor, 58.79f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(30.5f * scaleFactor, 58.79f * scaleFactor);

        topDiamondWithCutOutPath.cubicTo(29.61f * scaleFactor, 58.79f * scaleFactor, 28.9f * scaleFactor, 59.51f * scaleFactor, 28.9f * scaleFactor, 60.39f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(28.9f * scaleFactor, 62.0f * scaleFactor);

        topDiamondWithCutOutPath.lineTo(46.04f * scaleFactor, 62.0f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(46.04f * scaleFactor, 60.39f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(46.04f * scaleFactor, 59.51f * scaleFactor, 45.33f * scaleFactor, 58.79f * scaleFactor, 44.44f * scaleFactor, 58.79f * scaleFactor);

        topDiamondWithCutOutPath.lineTo(38.5f * scaleFactor, 58.79f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(38.5f * scaleFactor, 55.43f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(41.7f * scaleFactor, 55.14f * scaleFactor, 44.98f * scaleFactor, 53.55f * scaleFactor, 47.44f * scaleFactor, 51.07f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(50.4f * scaleFactor, 48.11f * scaleFactor, 51.91f * scaleFactor, 44.2f * scaleFactor, 51.41f * scaleFactor, 40.09f * scaleFactor);

        topDiamondWithCutOutPath.cubicTo(51.32f * scaleFactor, 39.41f * scaleFactor, 50.7f * scaleFactor, 38.93f * scaleFactor, 50.02f * scaleFactor, 39.01f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(49.34f * scaleFactor, 39.09f * scaleFactor, 48.86f * scaleFactor, 39.71f * scaleFactor, 48.94f * scaleFactor, 40.39f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(49.35f * scaleFactor, 43.71f * scaleFactor, 48.13f * scaleFactor, 46.87f * scaleFactor, 45.69f * scaleFactor, 49.31f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(43.41f * scaleFactor, 51.61f * scaleFactor, 40.3f * scaleFactor, 52.99f * scaleFactor, 37.47f * scaleFactor, 52.99f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(34.63f * scaleFactor, 52.99f * scaleFactor, 31.64f * scaleFactor, 51.68f * scaleFactor, 29.43f * scaleFactor, 49.45f * scaleFactor);

        topDiamondWithCutOutPath.cubicTo(27.06f * scaleFactor, 47.05f * scaleFactor, 25.79f * scaleFactor, 43.85f * scaleFactor, 26.0f * scaleFactor, 40.32f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(26.04f * scaleFactor, 39.63f * scaleFactor, 25.52f * scaleFactor, 39.04f * scaleFactor, 24.84f * scaleFactor, 39.0f * scaleFactor);
        topDiamondWithCutOutPath.cubicTo(24.16f * scaleFactor, 38.96f * scaleFactor, 23.57f * scaleFactor, 39.48f * scaleFactor, 23.53f * scaleFactor, 40.17f * scaleFactor);
        topDiamondWithCutOutPath.close();

        // The outer diamond is added after the mic contours, and the blue layer fills this whole
        // path.
        topDiamondWithCutOutPath.moveTo(75f * scaleFactor, 37.5f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(37.5f * scaleFactor, 75f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(0f * scaleFactor, 37.5f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(37.5f * scaleFactor, 0f * scaleFactor);
        topDiamondWithCutOutPath.lineTo(75f * scaleFactor, 37.5f * scaleFactor);
        topDiamondWithCutOutPath.close();
    }

    @Override
    public void onDraw(Canvas c, AdView adView, int x, int y) {
        // Set first so that baseX and baseY still hold the caller's position when the method
        // returns early.
        baseX = x;
        baseY = y;

        //If we're not recording currently, don't waste the cycles. Also, if microphone is disabled, don't bother.
        if ((XappAds.getInstance().getAdDirector().getStateType() != StateType.Listening) || (XappAds.getInstance().getXappViewManager().isDisableMicrophone())) {
            // While idle, redrawDelay is 100 ms. While drawing, it is 30 ms.
            redrawDelay = 100;
            return;
        }

        // While listening, baseX is the middle of the view and baseY is the top of the bitmap,
        // placed micImageSize plus the close space above the bottom.
        radius = micImageSize / 2;
        baseX = adView.getWidth() / 2;
        baseY = (int) (adView.getHeight() - (micImageSize + adView.getCloseSpace()));

        // Drops the oldest sample and appends the current one, so averaging the five smooths
        // sudden jumps between frames.
        vols[0] = vols[1];
        vols[1] = vols[2];
        vols[2] = vols[3];
        vols[3] = vols[4];
        vols[4] = adView.getAdjVol();

        vol = (float) (vols[0] + vols[1] + vols[2] + vols[3] + vols[4]) / 5;

        // Transparent paint
        Paint clear = new Paint();
        clear.setColor(Color.TRANSPARENT);

        // A new bitmap is made on each listening draw, and micImage keeps only the latest one.
        micImage = Bitmap.createBitmap(micImageSize, micImageSize, Bitmap.Config.ARGB_8888);
        Canvas micImageCanvas = new Canvas(micImage);

        // setHasAlpha exists from API 12, the first level above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            micImage.setHasAlpha(true);
        }

        // Erase background off canvas (with transparent black)
        micImage.eraseColor(Color.TRANSPARENT);

        // Draw the solid white bottom diamond
        bottomDiamondSolidPath.setFillType(Path.FillType.WINDING);

        // Layer order matters: white base first, then the red level, then blue on top, so the
        // lower layers show only where the blue path leaves gaps.
        micImageCanvas.drawPath(bottomDiamondSolidPath, white);


        // Volume level diamond
        float volHeight = vol / 100 * 75;
        // volHeight maps vol from 0 to 100 onto 0 to 75 dp, and only negative values are clamped;
        // volumeHeightDifference is the y of the fill's top edge, measured down from the diamond's
        // top corner.
        if (volHeight < 0) {
            volHeight = 0;
        }

        float volumeHeightDifference = 75 - volHeight;

        // Part of the diamond filled up to the volume level
        Path decibelLevel = new Path();

        // The top edge is in the upper half: for vol 80, volHeight is 60 and the edge is at y 15,
        // where the diamond's sides are at x 22.5 and 52.5; the polygon runs along that line and
        // then takes in the whole lower half.
        if (volumeHeightDifference < 37.5) {
            decibelLevel.moveTo((-volumeHeightDifference + 37.5f) * scaleFactor, volumeHeightDifference * scaleFactor);
            decibelLevel.lineTo(37.5f * scaleFactor, volumeHeightDifference * scaleFactor);
            decibelLevel.lineTo((volumeHeightDifference + 37.5f) * scaleFactor, volumeHeightDifference * scaleFactor);
            decibelLevel.lineTo(75f * scaleFactor, 37.5f * scaleFactor);
            decibelLevel.lineTo(37.5f * scaleFactor, 75f * scaleFactor);
            decibelLevel.lineTo(0f * scaleFactor, 37.5f * scaleFactor);
            decibelLevel.close();
        } else if (volumeHeightDifference >= 37.5) {
            decibelLevel.moveTo((volumeHeightDifference - 37.5f) * scaleFactor, volumeHeightDifference * scaleFactor);
            decibelLevel.lineTo(37.5f * scaleFactor, 75f * scaleFactor);
            decibelLevel.lineTo((-volumeHeightDifference + 112.5f) * scaleFactor, volumeHeightDifference * scaleFactor);
            decibelLevel.close();
        }
        micImageCanvas.drawPath(decibelLevel, red);


        // Draw the top blue diamond with the mic cutout
        micImageCanvas.drawPath(topDiamondWithCutOutPath, blue);

        // Paint for drawing the mic image onto the view canvas
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);


        // Centres the bitmap horizontally; baseY is its top edge, so it reaches down to baseY plus
        // micImageSize.
        int micImageX = adView.getWidth() / 2 - micImage.getWidth() / 2;
        int micImageY = baseY;

        c.drawBitmap(micImage, micImageX, micImageY, paint);
        redrawDelay = 30;

    }

    @Override
    public void cleanUp() {
        // Recycles only the last bitmap made by onDraw.
        if (micImage != null) {
            micImage.recycle();
            micImage = null;
        }
    }

    public int getRedrawDelay() {
        return redrawDelay;
    }

    /**
     * Always returns the first runnable created, so the adview passed in later calls is ignored.
     */
    public MicImageRunnable getMicImageRunnable(AdView adview) {
        if (micImageRunnable == null) {
            micImageRunnable = new MicImageRunnable(adview);
        }
        return micImageRunnable;
    }

    /**
     * An inner class, so run reads baseX, baseY and radius as the latest onDraw left them.
     */
    public class MicImageRunnable implements Runnable {
        AdView adView;

        public MicImageRunnable(AdView adview) {
            this.adView = adview;
        }

        @Override
        public void run() {
            // Invalidates a square of side 2.4 times radius centred on baseX, baseY: a 150 px
            // image gives radius 75, so the square reaches 90 px each way; before any listening
            // draw radius is 0, and the square shrinks to a point.
            adView.invalidate(baseX - (int) (radius * 1.2), baseY - (int) (radius * 1.2), baseX + (int) (radius * 1.2), baseY + (int) (radius * 1.2));
        }
    }
}
