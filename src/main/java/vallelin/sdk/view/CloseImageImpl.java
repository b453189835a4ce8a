package vallelin.sdk.view;

import android.graphics.Canvas;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;

/**
 * Implementation of AdViewImage for the close (X) image.
 * It draws nothing.
 * 
 *
 */
public class CloseImageImpl implements AdViewImage {

	/**
	 * All three methods do nothing, so this image draws nothing and holds no bitmaps.
	 */
	@Override
	public void init(Advertisement ad, AdView adView) 
	{
		
	}

	@Override
	public void onDraw(Canvas c, AdView adView, int x, int y) 
	{
		
	}

	@Override
	public void cleanUp() 
	{
		
	}
}
