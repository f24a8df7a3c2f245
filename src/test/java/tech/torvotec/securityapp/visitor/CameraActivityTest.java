/*
 * Robolectric tests of CameraActivity started with a target file path and a request code extra of
 * 2, with the camera permission granted. Tests press take_picture, let the "background" writer
 * finish through NewVisitorActivityTest.drainCameraWrites, then check the saved file's size, the
 * preview, the yes and no buttons, the result code, and the switch and flash controls. One test
 * feeds a JPEG tagged with an EXIF rotation through the private cameraListener callback to check
 * that the preview is upright while the file keeps its tag.
 */
package tech.torvotec.securityapp.visitor;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.camera.CameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen driving the CameraView stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private String path;
    private CameraActivity camera;

    @Before
    public void setUp() {
        // The picture is written to this cache-dir path; tests decode or check the file there.
        path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "visitor.jpg").getPath();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.URI_EXTRA, path).putExtra(CameraActivity.REQUEST_CODE_EXTRA, 2);
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /**
     * The write happens on a background looper, so the click is followed by a drain before
     * anything on disk or in the preview is read.
     */
    private void takePicture() {
        camera.findViewById(R.id.take_picture).performClick();
        NewVisitorActivityTest.drainCameraWrites();
    }

    @Test
    public void pictureLandsScaledAtTheGivenPathIsPreviewedAndKept() {
        takePicture();

        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved picture is scaled to 600x450, a width of 600 with a 4:3 aspect.
        assertEquals(600, saved.getWidth());
        assertEquals(450, saved.getHeight());
        Bitmap preview = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(600, preview.getWidth());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rlPreview).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.take_picture).getVisibility());

        // Kept so that, after "yes", a second drain can be shown not to replace the preview with a
        // fresh decode.
        Drawable shown = ((ImageView) camera.findViewById(R.id.image)).getDrawable();
        camera.findViewById(R.id.yes).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(2, shadowOf(camera).getResultCode());
        assertTrue(new File(path).exists());
        // Keeping it writes (and previews) the picture no second time behind the caller's back.
        NewVisitorActivityTest.drainCameraWrites();
        assertSame(shown, ((ImageView) camera.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void aCameraThatTagsTheOrientationGetsAnUprightPreviewAndTheTagIsKept() throws Exception {
        // A 640x480 JPEG tagged ROTATE_90 is written to a side file so its bytes can be passed in
        // as the camera's capture.
        File raw = new File(path + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(raw.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The listener is private, so reflection reaches it to call onPictureTaken directly.
        CameraView.Callback listener = ReflectionHelpers.getField(camera, "cameraListener");
        listener.onPictureTaken(camera.findViewById(R.id.camera), Files.readAllBytes(raw.toPath()));
        NewVisitorActivityTest.drainCameraWrites();

        Bitmap preview = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.image)).getDrawable()).getBitmap();
        // 640x480 scales to 600x450, and the quarter turn from the tag makes the upright preview
        // 450 wide.
        assertEquals(450, preview.getWidth());
        // The saved file keeps the orientation tag instead of having its pixels turned.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void anInterruptedPermissionRequestWithEmptyResultsCountsAsNotGranted() {
        // Empty permission and result arrays, as an interrupted request delivers, must produce the
        // not-granted toast rather than an index error.
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(camera.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retakeDiscardsThePictureAndTheMenuSwitchesCameraAndCyclesTheFlash() {
        takePicture();
        // "No" deletes the file, keeps the screen open and brings back the capture button in place
        // of the preview.
        camera.findViewById(R.id.no).performClick();
        assertFalse(new File(path).exists());
        assertFalse(camera.isFinishing());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.take_picture).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.rlPreview).getVisibility());

        CameraView view = camera.findViewById(R.id.camera);
        // Each press toggles facing: back to front, then front back again.
        camera.findViewById(R.id.switch_camera).performClick();
        assertEquals(CameraView.FACING_FRONT, view.getFacing());
        camera.findViewById(R.id.switch_camera).performClick();
        assertEquals(CameraView.FACING_BACK, view.getFacing());

        MenuItem flash = ((Toolbar) camera.findViewById(R.id.toolbar)).getMenu().findItem(R.id.switch_flash);
        // Starting from the screen's initial flash mode, each selection advances the title in the
        // order off, on, auto and the handler reports it as consumed.
        String[] titles = {"Flash off", "Flash on", "Flash auto"};
        for (String title : titles) {
            assertTrue(camera.onOptionsItemSelected(flash));
            assertEquals(title, flash.getTitle().toString());
        }
    }
}
