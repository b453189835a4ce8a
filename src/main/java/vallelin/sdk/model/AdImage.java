/*
 * Image ad resource that decodes the bytes fetched by AdResource.load into a Bitmap.
 */
package vallelin.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import vallelin.sdk.util.ImageUtil;

public class AdImage extends AdResource {
	

	public AdImage(String urlString) {
		super(urlString);
	}

	/**
	 * Returns null when no data has loaded or the data is empty. Width and height reach ImageUtil
	 * only through the options' out fields.
	 */
	public Bitmap getBitmap(int width, int height) throws OutOfMemoryError {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
		bitmapOptions.outHeight = height;
		bitmapOptions.outWidth = width;
		
		Bitmap bitmap = null;
		if (getData() != null && getData().length > 0) {
			bitmap = ImageUtil.decodeByteArrayMemoryAware(getData(), 0, getData().length, bitmapOptions);
		}
		
		return bitmap;
	}
}
