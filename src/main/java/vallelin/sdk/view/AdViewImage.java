package vallelin.sdk.view;

import android.graphics.Canvas;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;

/**
 * This interface defines the methods for any 
 * object that wants to draw an image as
 * part of an AdView.
 * 
 *
 */
public interface AdViewImage {
	/**
	 * This method should load all images from res and setup
	 * anything necessary for drawing.
	 * 
	 * @param ad The Advertisement having its image displayed
	 * @param adView The AdView that is going to display the image
	 */
	public void init(Advertisement ad, AdView adView);
	
	/**
	 * This method gets called by AdView in it's onDraw method
	 * 
	 * @param c The Canvas to draw with
	 */
	public void onDraw(Canvas c, AdView adView, int x, int y);
	
	/**
	 * This method should do any cleanup necessary for the image
	 * being displayed.
	 */
	public void cleanUp();
}
