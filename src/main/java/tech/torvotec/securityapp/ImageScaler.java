package tech.torvotec.securityapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Utility class which can scale bitmaps to the supplied size and mode.
 */
public class ImageScaler {

    /**
     * The chosen crop method.
     */
    public enum ScaleMode {

        /**
         * Performs a center-crop to the specified scale.
         */
        CROP,

        /**
         * Fits the image to the specified bounds.
         */
        FIT
    }

    /**
     * Scales the specified bitmap to the desired size in the supplied {@link ScaleMode}.
     *
     * @param originalBitmap the bitmap to scale
     * @param width          the desired width
     * @param height         the desired height
     * @param mode           the desired crop mode
     * @return the scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap originalBitmap, int width, int height, ScaleMode mode) {
        // A null source skips all drawing, so null comes back instead of an exception.
        Bitmap scaledBitmap = null;
        if (originalBitmap != null) {
            // In CROP mode src is the centered part of the source kept; in FIT mode it is the
            // whole source.
            Rect src = getCropRect(originalBitmap.getWidth(), originalBitmap.getHeight(), width, height, mode);
            // In FIT mode dest keeps the source aspect inside the requested box; in CROP mode it
            // is exactly width x height.
            Rect dest = getFitRect(originalBitmap.getWidth(), originalBitmap.getHeight(), width, height, mode);
            // If a computed dimension is zero or negative, as with a zero request size,
            // Bitmap.createBitmap throws IllegalArgumentException.
            scaledBitmap = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(originalBitmap, src, dest, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        return scaledBitmap;
    }

    public static Rect getCropRect(int width, int height, int reqWidth, int reqHeight, ScaleMode mode) {
        if (mode == ScaleMode.CROP) {
            // crop area
            float targetAspect = (float) reqWidth / (float) reqHeight;
            float sourceAspect = (float) width / (float) height;

            // The source is wider than the target, so its sides are trimmed. Example: 400x200 into
            // 100x100 gives validWidth 200, invalidX 100 and the rect (100,0,300,200).
            if (sourceAspect > targetAspect) {
                int validWidth = (int) (height * targetAspect);
                int invalidX = (width - validWidth) / 2;
                return new Rect(invalidX, 0, invalidX + validWidth, height);
            } else {
                int validHeight = (int) (width / targetAspect);
                int invalidY = (height - validHeight) / 2;
                return new Rect(0, invalidY, width, invalidY + validHeight);
            }
        }

        // If we're not cropping, then we want to display the entire source bitmap, so use the full size.
        return new Rect(0, 0, width, height);
    }

    public static Rect getFitRect(int width, int height, int reqWidth, int reqHeight, ScaleMode mode) {
        if (mode == ScaleMode.FIT) {
            // size area
            float targetAspect = (float) reqWidth / (float) reqHeight;
            float sourceAspect = (float) width / (float) height;

            // The source is wider, so the full requested width is used and the height shrinks.
            // Example: 400x200 into 100x100 gives 100x50.
            if (sourceAspect > targetAspect) {
                return new Rect(0, 0, reqWidth, (int) (reqWidth / sourceAspect));
            } else {
                return new Rect(0, 0, (int) (reqHeight * sourceAspect), reqHeight);
            }
        }

        return new Rect(0, 0, reqWidth, reqHeight);
    }
}
