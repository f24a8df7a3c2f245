/*
 * Turns an image addressed by a URI string into Base64 PNG text, turning it upright from its EXIF
 * orientation first. encodeImageFromUri loads the bitmap through MediaStore and reads the
 * orientation with ExifInterface. It rotates the bitmap with rotateBitmap when needed and encodes
 * it with encodeBitmapToBase64. Failures are printed or swallowed rather than thrown.
 */
package tech.torvotec.securityapp.comman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUtility {

    /**
     * Returns a new bitmap. At 90 or 270 degrees width and height swap, so 400x300 becomes
     * 300x400. The last argument, true, filters the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public static String encodeBitmapToBase64(Bitmap bitmapImage) {

        String base64Img = "";
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteFormat = stream.toByteArray();

            // Base64.DEFAULT breaks the output into lines, so the text contains newline
            // characters.
            base64Img = Base64.encodeToString(byteFormat, Base64.DEFAULT);
        } catch (Exception e) {
        }
        // Logs the whole encoded string, which for a large image is very long.
        Log.d("ImageUtility", "convertBitmapToByteStrem: " + base64Img);

        return base64Img;
    }

    /**
     * Returns null when the image cannot be loaded, and otherwise Base64 PNG text, turned upright
     * for 90, 180 and 270 degree EXIF orientations.
     */
    public static String encodeImageFromUri(String imagePath, Context context) {
        Uri imageUri = Uri.parse(imagePath);
        Bitmap bitmap = null;
        Log.d("ImageUtility", "imageUri" + imageUri);
        if (imageUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        imageUri);
                if (bitmap == null) {
                    return null;
                }
                if (bitmap != null) {
                    ExifInterface ei = null;
                    try {
                        // Reads EXIF from a file at the URI's path component. If that fails, ei
                        // stays null and the bitmap is encoded without rotation.
                        ei = new ExifInterface(imageUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (ei != null) {
                        int orientation = ei.getAttributeInt(ExifInterface
                                .TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        // The 90, 180 and 270 cases are handled. Every other orientation,
                        // including the mirrored ones, leaves the bitmap as it is.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = rotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = rotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = rotateBitmap(bitmap, 270);
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                // A load failure leaves bitmap null, so null is returned just below.
                e.printStackTrace();
            }
        }

        if (bitmap == null) {
            return null;
        }

        return encodeBitmapToBase64(bitmap);
    }
}
