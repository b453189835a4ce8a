package vallelin.sdk.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.managers.XappViewManager;

/**
 * Implementation of AdViewImage that contains logic for
 * displaying the Ad image.
 *
 */
public class AdImageImpl implements AdViewImage{

    public int halfHeight;
    public int halfWidth;
    
    private int adImageHeightEmptySpace;
    private int adImageWidthEmptySpace;

    double ratio;
	private Bitmap adBitmap;    
    private Bitmap adImg;
    private boolean useBadScalingDueToOOM = false;
    private boolean canLoadImageBitmap = true;
    private Paint bitmapPaint;
	/**
	 * Initializes the instance with the values
	 * necessary to do the scaling of the image when it computes
	 * the scale factor.  It also caches the scaled image so that
	 * we do the scaling once.
	 *
	 * @param ad The Advertisement containing the add image (already downloaded) to scale
	 * @param adView The AdView containing the properties to use in scaling the image.
	 */
	@Override
	public void init(Advertisement ad, AdView adView)
	{
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        canLoadImageBitmap = true;
        useBadScalingDueToOOM = false;
        canLoadImageBitmap = true;

		XappViewManager xvm = XappAds.getInstance().getXappViewManager();
		int width = adView.getWidth();
		int height = adView.getHeight();
		// The target box is the smaller of the view size and the view manager size on each axis.
		if (width > xvm.getWidth())
			width = xvm.getWidth();
		if (height > xvm.getHeight())
			height = xvm.getHeight();
		adImg = getAdImageScaled(ad,width,height); 
		
		if (adImg != null)
		{
			halfHeight = adImg.getHeight() / 2;
			halfWidth = adImg.getWidth() / 2;
			
			// Margin on each side that centres the image in the view. Example: a view 480 high and
			// an image 300 high gives 90. The fallback path can return an image larger than the
			// view, which would make this negative, so it is clamped to 0.
			adImageHeightEmptySpace = (adView.getHeight() - adImg.getHeight())/2;
			adImageWidthEmptySpace = (adView.getWidth() - adImg.getWidth())/2;
			if (adImageHeightEmptySpace < 0)
				adImageHeightEmptySpace = 0;
			if (adImageWidthEmptySpace < 0)
				adImageWidthEmptySpace = 0;
		}
	}

	/**
	 * Scales the Bitmap using the normal scaling algorithm
	 * 
     * 
	 * @param ad The Advertisement containing the ad image to scale
	 * @return Bitmap The scaled version of the Bitmap containing the ad image
	 */
	private Bitmap normalScalingOfBitmap(Advertisement ad, int width, int height)
	{
		Bitmap scaled = null;
		adBitmap = ad.getAdImage().getBitmap(width,height);

		if (adBitmap != null)
		{
			// Example: a 600x300 image gives ratio 2.0; a 480x800 box gives screenRatio 0.6. Since
			// 2.0 > 0.6, width is the limit and the result is 480x240. The image always fits
			// inside the box with its aspect ratio kept.
			ratio = (double) adBitmap.getWidth() / (double) adBitmap.getHeight();
			double screenRatio = (double) width/ (double) height;
			int dstWidth;
			int dstHeight;

			if (ratio > screenRatio) {
				dstWidth = width;
				dstHeight = (int) (width / ratio);
			} else {
				dstWidth = (int) (height * ratio);
				dstHeight = height;
			}

            try {
                scaled = Bitmap.createScaledBitmap(adBitmap, dstWidth, dstHeight, false);
            } catch (OutOfMemoryError oome)
            {
                vallelin.sdk.model.Error.handle(3000, "Failed to create scaled form of bitmap in AdImageManager.  Returning null");
                scaled = null;
            }
			
			// The source bitmap is recycled whether or not scaling succeeded, unless scaling handed
			// it back as the result, so only the scaled copy is kept afterwards.
			if (scaled != adBitmap)
				adBitmap.recycle();
			adBitmap = null;
		}
		return scaled;		
	}

    /**
     * This method loads the image without a separate scaling step,
     * so that we only hold onto one instance of the ad image
     * at a time.
     *
     * @param ad The Advertisement containing the ad image to scale
     * @param width The maximum width of the image
     * @param height The maximum height of the image
     * @return Bitmap The Bitmap containing the ad image
     */
    private Bitmap oomScalingOfBitmap(Advertisement ad, int width, int height) throws OutOfMemoryError {
        // Set before loading so onDraw picks the fallback drawing path.
        useBadScalingDueToOOM = true;
        // Give back the memory used by any previously loaded bitmap
        if (adBitmap != null)
        {
            adBitmap.recycle();
            adBitmap = null;
        }

        // The returned bitmap is also still referenced by adBitmap.
        adBitmap = ad.getAdImage().getBitmap(width, height);
        return adBitmap;
    }

    /**
     * This function attempts to scale an image as nice as possible within the constraints
     * of memory given to us by Android.  It returns null if the image can not be loaded.
     *
     * @param ad The Advertisement containing the ad image to scale
     * @return Bitmap The scaled version of the Bitmap containing the ad image
     */
	private Bitmap getAdImageScaled(Advertisement ad, int width, int height){
        // First set bad scaling flag to false until we have to change it
        useBadScalingDueToOOM = false;
        // First try our normal scaling algorithm
        Bitmap image = normalScalingOfBitmap(ad, width, height);
        // Null here means no bitmap was decoded or scaling ran out of memory.
        if(image == null)
        {
            // Let's try a more memory efficient way of loading the image
            image = oomScalingOfBitmap(ad, width, height);
            // If that fails too we give up and report the error
            if(image == null)
            {
                // Lets callers tell a failed load apart from an instance that has not been
                // initialised. It is reset to true on each init.
                canLoadImageBitmap = false;
                vallelin.sdk.model.Error.handle(3000, "Failed to load image bitmaps for ad view.");
            }

        }

        return image;
	}
	
	/**
	 * Returns whether or not the adImg is no null
	 * which of course gets set after init is called.
	 */
	public boolean readyToDraw()
	{
		// False before init, after cleanUp, or when both loading strategies returned null.
		return adImg != null;
	}
	
	public Bitmap getAdImg()
	{
		return adImg;
	}
	
	@Override
	public void onDraw(Canvas c, AdView adView, int x, int y)
	{
        // ratio comes from the last normal scaling attempt. Images wider than tall are drawn at
        // the same offset as the normal path. Other images are stretched over the whole canvas.
        if(useBadScalingDueToOOM)
        {
            if(ratio > 1) {
                // Drawn at the view centre minus (x, y).
                c.drawBitmap(adImg, (adView.getWidth()/2)-x, (adView.getHeight()/2)-y, bitmapPaint);
            }
            else {
                // Stretch the unscaled image over the whole canvas
                c.drawBitmap(adImg, null, new Rect(0, 0, c.getWidth(), c.getHeight()), bitmapPaint);
            }
        }
        // We did normal scaling of image.  It fit within scaling window so all good
        else
			c.drawBitmap(adImg, (adView.getWidth()/2)-x, (adView.getHeight()/2)-y, null);

	}

    /**
     * This function returns whether or not the scaling of the above
     * image caused an OOM.
     *
     * @return true if the memory efficient loading was used
     */
    public boolean scalingCausedOOM(){
        return useBadScalingDueToOOM;
    }

	@Override
	public void cleanUp() 
	{
		// Fields are nulled after recycling, so readyToDraw returns false afterwards.
		if (adImg != null)
		{
			adImg.recycle();
			adImg = null;
		}
		if (adBitmap != null)
		{
			adBitmap.recycle();
			adBitmap = null;
		}
	}

	public int getAdImageHeightEmptySpace() {
		return adImageHeightEmptySpace;
	}

	public int getAdImageWidthEmptySpace()
	{
		return adImageWidthEmptySpace;
	}
    public boolean canLoadImageBitmap(){return canLoadImageBitmap;}
}
