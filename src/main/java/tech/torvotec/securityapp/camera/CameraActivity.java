/*
 * Captures one photo for a caller. The caller's intent supplies a file path and a code. The camera
 * runs only while the activity is resumed and, from Android M on, only once the camera permission
 * is granted. A capture arrives in onPictureTaken, which shows the yes/no preview at once and
 * posts the bytes to a lazily started background thread. There writePictureToFile stores a scaled
 * JPEG at photoPath and signals decodeHandler, which reloads the file on the main thread, rotates
 * it by its EXIF orientation and shows it. Yes returns the code as the result code and finishes;
 * no deletes the file and goes back to the live camera.
 */
package tech.torvotec.securityapp.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tech.torvotec.securityapp.ImageScaler;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.comman.ImageUtility;

public class CameraActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static String URI_EXTRA = "uri";
    public static String REQUEST_CODE_EXTRA = "requestCode";
    // Flash modes in the same order as FLASH_ICONS and FLASH_TITLES: auto, off, on
    private static final int[] FLASH_MODES = new int[] {
            CameraView.FLASH_AUTO,
            CameraView.FLASH_OFF,
            CameraView.FLASH_ON
    };
    private static final int[] FLASH_ICONS = new int[] {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
    };
    private static final int[] FLASH_TITLES = new int[] {
            R.string.flash_auto,
            R.string.flash_off,
            R.string.flash_on
    };
    /**
     * Index into the three parallel flash arrays; it starts at 0, so the first tap on the flash
     * item moves from auto to off.
     */
    private int flashIndex;
    private Button yesButton, noButton;
    /**
     * File the capture is written to, read from the intent's URI_EXTRA; the save, the preview
     * decode and the no button all use this one path.
     */
    private String photoPath;
    private ImageView imageView;
    private RelativeLayout previewLayout;
    /**
     * Code read from REQUEST_CODE_EXTRA, defaulting to 0, and later handed back through setResult
     * as the result code.
     */
    private int requestCode;
    private FloatingActionButton switchCameraButton;
    FloatingActionButton takePictureButton;
    private CameraView cameraView;
    /**
     * Handler on the single background thread that writes pictures; it stays null until the first
     * save and is reset to null in onDestroy.
     */
    private Handler backgroundHandler;
    private View.OnClickListener takePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.take_picture) {
                if (cameraView != null) {
                    cameraView.takePicture();
                }
            }
        }
    };
    private CameraView.Callback cameraListener = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraOpened");
        }

        // Called with the JPEG bytes of one capture; it starts the save and switches the screen to
        // the preview state, where the yes and no listeners are set anew on each capture.
        @Override
        @SuppressLint("RestrictedApi")
        public void onPictureTaken(CameraView view, final byte[] pictureData) {
            Log.d("CameraActivity", "onPictureTaken " + pictureData.length);
            savePictureAsync(pictureData);
            // The preview opens before the background write has finished, so the image view fills
            // in only when decodeHandler later gets its message.
            previewLayout.setVisibility(View.VISIBLE);
            takePictureButton.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            // Accepting restores the camera controls and returns to the caller with the photo left
            // on disk at photoPath.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View view) {
                    previewLayout.setVisibility(View.GONE);
                    takePictureButton.setVisibility(View.VISIBLE);
                    switchCameraButton.setVisibility(View.VISIBLE);

                    Intent intent = new Intent();

                    // The request code taken from the intent is returned as the result code. The
                    // photo was written to the path the caller supplied at capture time, so the
                    // result intent carries no data.
                    setResult(requestCode, intent);
                    finish();
                }
            });

            // Rejecting restores the live camera controls and discards the stored photo so the
            // caller's path is left without a file.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previewLayout.setVisibility(View.GONE);
                    takePictureButton.setVisibility(View.VISIBLE);
                    switchCameraButton.setVisibility(View.VISIBLE);
                    cameraView.refreshDrawableState();

                    // The exists check keeps the delete harmless when the background write failed
                    // or has not created the file.
                    File photo = new File(photoPath);
                    if (photo.exists())
                        photo.delete();
                }
            });
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraClosed");
        }
    };
    /**
     * Built with the no-argument constructor while the activity is being constructed, so it runs
     * on the main thread; writePictureToFile sends it an empty message once the file is complete,
     * and the message content is ignored.
     */
    Handler decodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The file written by writePictureToFile has no rotation applied to its pixels, so it
            // is rotated here for display only and the stored file keeps its EXIF tag.
            Bitmap b = BitmapFactory.decodeFile(photoPath);
            if ( b != null) {
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(photoPath);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (exif != null) {
                    int orientation = exif
                            .getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, 0);

                    // A tag of 6 (ORIENTATION_ROTATE_90) turns the bitmap by 90 degrees; normal,
                    // flipped, or missing tags (read as 0) leave it as decoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            b = ImageUtility.rotateBitmap(b, 270.0F);

                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            b = ImageUtility.rotateBitmap(b, 180.0F);


                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            b = ImageUtility.rotateBitmap(b, 90.0F);

                            break;
                    }
                }
            }

            // When decoding failed, b is null and the image view is cleared.
            imageView.setImageBitmap(b);
        }
    };
    /**
     * Keeps decoding, scaling and file I/O off the calling thread; captures are written one after
     * another in the order they were posted.
     */
    private void savePictureAsync(final byte[] data) {
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                writePictureToFile(data);
            }
        });
    }

    /**
     * Runs on the background thread. The capture is scaled with ImageScaler to 600 by 600 in FIT
     * mode and stored as JPEG at quality 90, replacing any file already at photoPath. The camera's
     * EXIF orientation, lost by the recompression, is written back to the stored file.
     */
    private void writePictureToFile(byte[] data) {
        File file = new File(photoPath);
        // The camera delivers encoded JPEG bytes, so they are decoded into a bitmap before they
        // are scaled and re-encoded.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
                data.length);
        bmp = ImageScaler.scaleBitmap(bmp, 600, 600, ImageScaler.ScaleMode.FIT);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        OutputStream os = null;
        try {
            // The camera's own bytes go to the file first, only so their orientation can be read.
            os = new FileOutputStream(file);
            os.write(data);
            os.close();
            // Null when the camera's bytes carry no orientation tag, in which case the stored file
            // gets no tag either.
            String orientation = new ExifInterface(photoPath).getAttribute(ExifInterface.TAG_ORIENTATION);
            // Reopening the same file truncates it, so the raw capture is replaced by the scaled
            // JPEG held in outStream.
            os = new FileOutputStream(file);
            os.write(outStream.toByteArray());
            os.close();
            // The orientation is written only after the JPEG bytes are in place, because
            // ExifInterface edits the file that is already on disk.
            if (orientation != null) {
                ExifInterface exif = new ExifInterface(photoPath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            }
            // Reached only after a full write, so the preview is never decoded from a half-written
            // file.
            decodeHandler.sendEmptyMessage(0);
        } catch (IOException e) {
            // On failure no message is sent, so the preview image stays empty, while the yes and
            // no buttons still work.
            Log.w("CameraActivity", "Cannot write to " + file, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Lazily starts one HandlerThread named background and reuses it for every later save until
     * onDestroy quits it.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        // Null checks on the camera view and take button let the activity come up without them,
        // but the preview widgets found below are used without checks.
        cameraView = findViewById(R.id.camera);
        if (cameraView != null) {
            cameraView.addCallback(cameraListener);
        }
        takePictureButton = findViewById(R.id.take_picture);
        if (takePictureButton != null) {
            takePictureButton.setOnClickListener(takePictureClickListener);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Both extras are read only at creation; without an intent, photoPath stays null and
        // requestCode stays 0.
        Intent intent = getIntent();
        if (intent != null) {
            requestCode = intent.getIntExtra(REQUEST_CODE_EXTRA, 0);
            photoPath = intent.getStringExtra(URI_EXTRA);
        }

        previewLayout = findViewById(R.id.rlPreview);
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        imageView = findViewById(R.id.image);
        switchCameraButton = findViewById(R.id.switch_camera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null) {
                    // Toggle between the two camera facings
                    int facing = cameraView.getFacing();
                    // Any facing other than front becomes front.
                    cameraView.setFacing(facing == CameraView.FACING_FRONT ? CameraView.FACING_BACK : CameraView.FACING_FRONT);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundHandler != null) {
            // quitSafely, available from API 18, lets a write that is already due finish before
            // the thread ends; plain quit on older versions may drop a pending save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.switch_flash:
                if (cameraView != null) {
                    // The index cycles through the three modes, for example 0 to 1 to 2 and back
                    // to 0, and the title, icon and camera flash all follow the same index.
                    flashIndex = (flashIndex + 1) % FLASH_MODES.length;
                    item.setTitle(FLASH_TITLES[flashIndex]);
                    item.setIcon(FLASH_ICONS[flashIndex]);
                    cameraView.setFlash(FLASH_MODES[flashIndex]);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Stopping the camera here pairs with the start in onResume, releasing the camera whenever
        // the activity leaves the foreground.
        cameraView.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the camera permission is ever requested, so more than one result is treated as
            // an error.
            if (permissions.length > 1 || grantResults.length > 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            }
            // Empty arrays mean the request was interrupted: not granted, and onResume asks again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_permission_not_granted,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runtime permission checks apply only from Android M; below it the camera is started
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the user has already declined once, an explanation dialog is shown first,
                // and its OK button makes the same request with code 1.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    PermissionRationaleDialog.newInstance(R.string.camera_permission_confirmation, new String[]{ Manifest.permission.CAMERA}, 1, R.string.camera_permission_not_granted)
                            .show(getSupportFragmentManager(), "dialog");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
                }
                // The camera is not started on this pass; only a later onResume that finds the
                // permission granted starts it.
                return;
            } else {

                Log.d("CameraActivity", "Time -- " + System.currentTimeMillis());
                if (cameraView != null) {
                    cameraView.start();
                }
                Log.d("CameraActivity", "Time -- " +  System.currentTimeMillis());
            }
        }else {

            // The time logs on both sides of start record how long opening the camera takes.
            Log.d("CameraActivity", "Time -- " +  System.currentTimeMillis());
            cameraView.start();
            Log.d("CameraActivity", "Time -- " +  System.currentTimeMillis());
        }

    }

    /**
     * Explains why the camera permission is needed before asking again; OK repeats the request and
     * Cancel shows the not-granted message.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        /**
         * All inputs go into the fragment's arguments bundle, so the dialog can be rebuilt with
         * them when the system recreates the fragment.
         */
        public static PermissionRationaleDialog newInstance(int messageResId,
                                                            String[] permissions, int requestCode, int notGrantedMessageResId) {
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            Bundle args = new Bundle();
            args.putInt("message", messageResId);
            args.putStringArray("permissions", permissions);
            args.putInt("request_code", requestCode);
            args.putInt("not_granted_message", notGrantedMessageResId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle arguments = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(arguments.getInt("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read only when OK is pressed; a dialog built without a permissions
                            // array fails here with IllegalArgumentException.
                            String[] permissions = arguments.getStringArray("permissions");
                            if (permissions == null) {
                                throw new IllegalArgumentException();
                            }
                            // The request goes through the hosting activity, so its result reaches
                            // CameraActivity.onRequestPermissionsResult under the stored code.
                            ActivityCompat.requestPermissions(getActivity(), permissions,
                                    arguments.getInt("request_code"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only shows the message; no request is made, so the camera
                            // stays closed until a later onResume asks again.
                            Toast.makeText(getActivity(), arguments.getInt("not_granted_message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .create();
        }

    }

}
