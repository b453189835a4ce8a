package vallelin.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import vallelin.sdk.model.Error;

/**
 * Image Helper used to be memory aware, offloading the
 * Bitmap factor method. This method will attempt to
 * decode asset with decreasing image size until the image
 * is small enough to for the application to be memory safe
 * and load the image.
 *
 */
public class ImageUtil {
    private static int maxDepth = 4;
    private static int depth_modifier = 1;

    /**
     * The byte[] for the image is decoded with the BitmapFactory until
     * it is able to be displayed. The image will be decoded multiple times
     * until the image can be successfully loaded.
     *
     * @param data the image byte[] to be decoded.
     * @param offset offset for the byte[]
     * @param length the number of bytes to decode
     * @param opts the BitmapFactory Factory with the options set.
     * @return the decoded image which is memory aware.
     * @throws OutOfMemoryError
     */
    public static Bitmap decodeByteArrayMemoryAware(byte[] data, int offset, int length, BitmapFactory.Options opts) throws OutOfMemoryError {
        // The first pass always decodes at inSampleSize 1. Each retry happens only after an
        // OutOfMemoryError, so at most four attempts are made, with sample sizes 1, 2, 3 and 4.
        int depth = 1;
        Bitmap toReturn = null;
        OutOfMemoryError memoryError = null;

        while (true) {
            if (!shouldLoadImage(depth-depth_modifier, memoryError)) {
                break;
            }
            memoryError = null;
            // This writes inSampleSize into the caller's options, and the last value tried stays
            // there after return.
            opts.inSampleSize = depth++;
            try {
                toReturn = BitmapFactory.decodeByteArray(data, offset, length, opts);
            }
            catch (OutOfMemoryError ee) {
                memoryError = ee;
            }
        }

        // A decode that returns null without an OutOfMemoryError, such as unreadable data, is
        // returned as null. After four failures the depth in the message reads 5.
        if (memoryError != null && toReturn == null) {
            Error.handle(Error.ERROR_CODE_AD_PLAYBACK, memoryError, "Failed to load bitmap at depth: " + depth);
            throw memoryError;
        }

        return toReturn;
    }

    /**
     * Tests to see if the image should be loaded from the byte array.
     * @param depth int value of the current depth of the images.
     * @param memoryError OutOfMemoryError to check on the bitmap.
     * @return true if the image should be decoded at this depth.
     */
    private static boolean shouldLoadImage(int depth, OutOfMemoryError memoryError) {
        // depth 0 marks the first attempt. Later attempts need a prior OutOfMemoryError and a
        // depth below maxDepth.
        return depth == 0 || (depth < maxDepth && memoryError != null);
    }
}
