package velrelin.ru.mydating_c4;

import android.graphics.BitmapFactory;

/**
 * Values shared by the whole app.
 */
public class GlobalVars {

    /** 1 picks the beta host names, 0 the production ones. */
    public static int test = 0;

    /**
     * The sample size for BitmapFactory: the largest power of two that keeps the decoded
     * picture at least reqWidth x reqHeight. options must hold outWidth and outHeight (a decode
     * with inJustDecodeBounds). A picture already smaller than asked gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles the sample size while the halved picture still covers the asked size.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
