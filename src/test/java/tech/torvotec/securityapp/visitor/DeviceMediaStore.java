package tech.torvotec.securityapp.visitor;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric's own shadow answers every MediaStore.Images.Media.getBitmap with a blank 100x100
 * bitmap, even for a path that holds no file. This one does what a device does for the app's
 * file URIs: decodes the file, and throws FileNotFoundException when there is no file.
 */
@Implements(MediaStore.Images.Media.class)
public class DeviceMediaStore {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // Only file URIs are decoded. Any other scheme fails as a URI with no provider behind it
        // would.
        if (!"file".equals(uri.getScheme())) {
            throw new FileNotFoundException("No content provider: " + uri);
        }
        // A missing file makes FileInputStream throw FileNotFoundException, which the app then
        // sees as it would on a device.
        try (InputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
