package tech.torvotec.securityapp.visitor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.api.model.UserDetail;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.camera.CameraActivity;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-visitor form as the guard fills it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaStore.class)
public class NewVisitorActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        society();
    }

    /** A signed-in guard with flats, B-101 and the visit reasons stored, as the home sync leaves them. */
    static void society() {
        PreferenceStore prefs = TestSupport.signedIn();
        prefs.setReasonOfVisit("{\"success\":true,\"reasons\":[\"Guest\",\"Delivery\",\"Cab\"]}");
        VisitorStore store = VisitorStore.getInstance(RuntimeEnvironment.getApplication());
        store.insertOrUpdateFlat("1", "A", "101", "Anil Deshmukh", "02025501101", "", 1, "9820011101");
        store.insertOrUpdateFlat("2", "A", "102", "Priya Menon", "02025501102", "", 0, "9820011102");
        store.insertOrUpdateFlat("4", "B", "101", "Farhan Shaikh", "02025502101", "", 0, "9820022101");
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NewVisitorActivity openForm(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewVisitorActivity.class);
        intent.putExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA, from);
        return Robolectric.buildActivity(NewVisitorActivity.class, intent).setup().get();
    }

    /** Lets the camera screen's background writer finish its queued writes. */
    static void drainCameraWrites() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("background".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        TestSupport.idle();
    }

    /** Taps a photo slot, takes the picture on the camera screen, keeps it; returns the slot's path. */
    static String takePhoto(NewVisitorActivity form, int slotView) throws Exception {
        form.findViewById(slotView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> camera =
                Robolectric.buildActivity(CameraActivity.class, request.intent).setup();
        camera.get().findViewById(R.id.take_picture).performClick();
        drainCameraWrites();
        camera.get().findViewById(R.id.yes).performClick();
        drainCameraWrites();
        shadowOf(form).receiveResult(request.intent, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
        return request.intent.getStringExtra(CameraActivity.URI_EXTRA);
    }

    /** Taps a photo slot and answers with a 60x30 JPEG whose EXIF says "rotate 90", as a phone camera writes it. */
    static String rotatedPhoto(NewVisitorActivity form, int slotView) throws Exception {
        form.findViewById(slotView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        String path = request.intent.getStringExtra(CameraActivity.URI_EXTRA);
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(form).receiveResult(request.intent, request.requestCode, new Intent());
        return path;
    }

    /** Opens the flat dialog, ticks the flats named "wing-flat" and submits. */
    static void pickFlats(NewVisitorActivity form, String... flats) {
        form.findViewById(R.id.input_flat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.ll_flat_list);
        List<String> wanted = Arrays.asList(flats);
        String wing = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            String text = ((TextView) child).getText().toString();
            if (!(child instanceof CheckBox)) {
                wing = text;
            } else if (wanted.contains(wing + "-" + text)) {
                child.performClick();
            }
        }
        dialog.findViewById(R.id.btn_submit_flats).performClick();
    }

    static void type(NewVisitorActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Fills and submits the form: visitor photo from the camera, ID photo rotated by EXIF, flats A-101 and B-101. */
    static String[] saveVisitorThroughForm() throws Exception {
        NewVisitorActivity form = openForm("qr_code");
        type(form, R.id.input_name, "Ravi Kumar");
        type(form, R.id.input_phone, "9000000011");
        type(form, R.id.input_to_meet, "Anil");
        type(form, R.id.input_vehicle, "MH12XY0001");
        ((Spinner) form.findViewById(R.id.input_reason)).setSelection(2);
        TestSupport.idle();
        String selfie = takePhoto(form, R.id.img_visitor_photo_image);
        Thread.sleep(1000); // capture files are named to the second
        String idPhoto = rotatedPhoto(form, R.id.img_visitor_photo_id);
        pickFlats(form, "A-101", "B-101");
        assertEquals("A:101\nB:101\n", ((TextView) form.findViewById(R.id.input_flat)).getText().toString());
        form.findViewById(R.id.button_Submit).performClick();
        assertTrue(form.isFinishing());
        return new String[]{selfie, idPhoto};
    }

    @Test
    public void visitorWithTwoFlatsIsSavedWithBothIdsThePhotoPathsAndItsOrigin() throws Exception {
        String[] photos = saveVisitorThroughForm();

        assertEquals(app().getString(R.string.visitor_added_sucessfully), ShadowToast.getTextOfLatestToast());
        List<VisitorListItem> unsent = VisitorStore.getInstance(app()).getUnsyncedVisitors();
        assertEquals(1, unsent.size());
        VisitorListItem row = unsent.get(0);
        assertEquals("1,4", row.getWingFlatId());
        assertEquals("file://" + photos[0], row.getVisitorImgLocal());
        assertEquals("file://" + photos[1], row.getVisitorImgIdLocal());
        assertEquals("", row.getVisitorVehicleImgLocal());
        assertEquals("qr_code", row.getVisitorTag());
        assertEquals("Ravi Kumar", row.getFirstName());
        assertEquals("9000000011", row.getMobileNo());
        assertEquals("Cab", row.getReasonOfVisit());
    }

    @Test
    public void formChecksRunInOrderAndAnEmptyReasonBecomesGuest() throws Exception {
        // The stand-in's society (visitor_image_optional 0) requires the visitor photo.
        PreferenceStore.getInstance(app()).setVisitorImageOptional(false);
        NewVisitorActivity activity = openForm(null);
        View submit = activity.findViewById(R.id.button_Submit);

        submit.performClick();
        assertEquals("Please Capture Visitor Photo !", ShadowToast.getTextOfLatestToast());
        rotatedPhoto(activity, R.id.img_visitor_photo_image);
        submit.performClick();
        assertEquals(app().getString(R.string.please_enter_visitor_mobile_no), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.input_phone, "abcdefghij");
        submit.performClick();
        assertEquals(app().getString(R.string.please_enter_valid_mobile_no), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.input_phone, "9000000012");
        submit.performClick();
        assertEquals(app().getString(R.string.please_select_flat), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        pickFlats(activity, "A-102");
        submit.performClick();
        assertTrue(activity.isFinishing());
        VisitorListItem row = VisitorStore.getInstance(app()).getUnsyncedVisitors().get(0);
        assertEquals("Guest", row.getReasonOfVisit());
        assertEquals("2", row.getWingFlatId());
        assertEquals("new", row.getVisitorTag());

        // A society that makes the photo optional lets the form save without one.
        PreferenceStore.getInstance(app()).setVisitorImageOptional(true);
        NewVisitorActivity optional = openForm(null);
        type(optional, R.id.input_phone, "9000000015");
        pickFlats(optional, "B-101");
        optional.findViewById(R.id.button_Submit).performClick();
        assertTrue(optional.isFinishing());
        assertEquals(2, VisitorStore.getInstance(app()).getUnsyncedVisitors().size());
    }

    @Test
    public void phoneLookupFillsTheFormForAKnownVisitorAndClearsItForAnUnknownOne() throws Exception {
        NewVisitorActivity activity = openForm(null);
        EditText phone = activity.findViewById(R.id.input_phone);
        EditText name = activity.findViewById(R.id.input_name);
        TextView flats = activity.findViewById(R.id.input_flat);

        phone.requestFocus();
        phone.setText("9123456780");
        name.requestFocus();
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("RameshGupta", name.getText().toString());
        assertEquals("MH12CD5678", ((EditText) activity.findViewById(R.id.input_vehicle)).getText().toString());
        assertEquals("A:101\nB:101\n", flats.getText().toString());
        ImageView selfie = activity.findViewById(R.id.img_visitor_photo_image);
        // The visitor's photo from the server is shown; Picasso delivers in 200 ms batches on the paused clock.
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return selfie.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) selfie.getDrawable()).getBitmap().getWidth() == 256;
        });
        assertEquals("9123456780", ((java.util.Map<?, ?>) BackendServer.requests("check_number_status")
                .get(0).get("body")).get("phone_number"));

        phone.requestFocus();
        phone.setText("9000000013");
        name.requestFocus();
        TestSupport.await(() -> BackendServer.requests("check_number_status").size() == 2
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", name.getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.input_vehicle)).getText().toString());
        assertEquals("A:101\nB:101\n", flats.getText().toString());

        // A lookup the server turns away (an expired session: HTTP 401, no body) frees the screen too.
        PreferenceStore.getInstance(app()).putString("apikey", "expired");
        phone.requestFocus();
        phone.setText("9123456780");
        name.requestFocus();
        TestSupport.await(() -> BackendServer.requests("check_number_status").size() == 3
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aKnownVisitorOpensWithoutStoredReasonsAndAPhotoSlotCopesWithoutAPicturesFolder() throws Exception {
        PreferenceStore.getInstance(app()).setReasonOfVisit(null);
        UserDetail known = new UserDetail();
        known.setFirstName("Sunita");
        known.setReasonOfVisit("Delivery");
        Intent intent = new Intent(app(), NewVisitorActivity.class).putExtra(NewVisitorActivity.USER_DETAIL_EXTRA, known);
        NewVisitorActivity form = Robolectric.buildActivity(NewVisitorActivity.class, intent).setup().get();
        assertEquals("Sunita", ((EditText) form.findViewById(R.id.input_name)).getText().toString());

        // Storage where the capture folder cannot be made: its path leads through a plain file.
        File plain = new File(app().getCacheDir(), "plain");
        assertTrue(plain.createNewFile());
        java.nio.file.Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "VisitorPictures").toPath(), new File(plain, "x").toPath());
        form.findViewById(R.id.img_visitor_photo_image).performClick();
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void welcomeSmsCutsALongSocietyNameAndTheButtonWaitsTwoMinutes() {
        NewVisitorActivity activity = openForm(null);
        View verify = activity.findViewById(R.id.btn_verify);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());

        verify.performClick();
        assertEquals(app().getString(R.string.please_enter_visitor_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());

        type(activity, R.id.input_phone, "9000000014");
        verify.performClick();
        assertEquals("9000000014", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Dear Visitor,\n\nWelcome to  Green Meadows Co-operativ... Society.\n\n"
                        + "Digital Society, Powered  by Gatekeeper App\n\nwww.gatekeeper.example",
                sms.getLastSentTextMessageParams().getText());
        assertFalse(verify.isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(verify.isEnabled());
    }
}
