/*
 * Robolectric tests feed the scanner in QRCodeActivity a synthetic camera frame holding a QR code,
 * then follow the fake BackendServer's answer. A member's code opens AutoApproveDialog and records
 * a fast entry, other codes go on to NewVisitorActivity, and failures end in a toast. setUp reuses
 * PreApprovedVisitorTest.synced() and registers a back camera mounted at 90 degrees, so the
 * scanner may rotate the preview and scan() must place the code in rotated coordinates. Dialogs
 * and started activities appear only after the backend replies, so approvalDialog() and
 * nextStarted() wait for them.
 */
package tech.torvotec.securityapp.preapproved;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import backend.BackendServer;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.activities.visitor.qrcode.AutoApproveDialog;
import tech.torvotec.securityapp.activities.visitor.qrcode.QRCodeActivity;
import tech.torvotec.securityapp.api.model.UserDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScanTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        PreApprovedVisitorTest.synced();
        // Camera 0 is back-facing at 90 degrees; scan() opens the same id.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Opens the scanner and holds a printed QR code in front of the camera: one NV21 preview
     * frame (grey Y plane, neutral UV half-plane) goes to the scanner view's preview callback.
     */
    private QRCodeActivity scan(String code) throws Exception {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        ZXingScannerView scanner = (ZXingScannerView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Waiting for a laid-out second child lets getFramingRectInPreview below return a rect
        // sized to the view.
        TestSupport.await(() -> scanner.getChildCount() == 2 && scanner.getChildAt(1).getWidth() > 0);

        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // With one quarter turn, the scanner works on the preview rotated to portrait. The rect is
        // therefore requested with width and height swapped, and it lies in rotated coordinates.
        boolean turned = scanner.getRotationCount() == 1;
        Rect rect = scanner.getFramingRectInPreview(turned ? h : w, turned ? w : h);
        // The code is drawn as a square at the rect's shorter side, so it fits inside the area the
        // scanner decodes.
        int side = Math.min(rect.width(), rect.height());
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a w×h luma plane followed by w×h/2 bytes of interleaved chroma, so 1.5 bytes per
        // pixel; for 640×480 that is 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 235);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // Only the dark modules are written, as low luma over the lighter fill, offset by the
        // rect's left and top.
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int col = rect.left + x, row = rect.top + y;
                if (qr.get(x, y)) {
                    // Unrotated, the pixel at (col, row) is row*w+col. Turned, the portrait point
                    // (col, row) comes from sensor row h-1-col, column row; for example, col 0,
                    // row 5 lands at (h-1)*w+5.
                    frame[turned ? (h - 1 - col) * w + row : row * w + col] = 16;
                }
            }
        }
        // The frame is handed straight to the preview callback, which starts decoding as a real
        // camera frame would.
        scanner.onPreviewFrame(frame, camera);
        return activity;
    }

    private static AutoApproveDialog approvalDialog() throws Exception {
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AutoApproveDialog);
        return (AutoApproveDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(QRCodeActivity activity) throws Exception {
        // peek waits without consuming, so the get that follows returns the same intent.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aScannedOwnersCodeIsLetInWithAFastMemberEntry() throws Exception {
        QRCodeActivity activity = scan("GM7-OWNER-0501");
        AutoApproveDialog dialog = approvalDialog();
        // The scanned text is sent unchanged as qr_code in the lookup body.
        assertEquals("GM7-OWNER-0501", ((Map<?, ?>) BackendServer
                .requests("get_visitor_detail_by_qr_adv").get(0).get("body")).get("qr_code"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnOk).getVisibility());

        dialog.findViewById(R.id.btnOk).performClick();
        // Both conditions are awaited together, so the checks below see the recorded entry and the
        // closed dialog.
        TestSupport.await(() -> !BackendServer.memberEntries().isEmpty() && !dialog.isShowing());
        assertEquals(501, ((Number) BackendServer.memberEntries().get(0).get("member_id")).intValue());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Entry recorded for Anil Deshmukh"));
    }

    @Test
    public void aScannedVisitorsCodeOpensTheNewVisitorFormFilledFromTheDetails() throws Exception {
        QRCodeActivity activity = scan("GM7-VISITOR-0601");
        Intent next = nextStarted(activity);
        assertEquals(NewVisitorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("qr", next.getStringExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA));
        assertTrue(activity.isFinishing());

        NewVisitorActivity form = Robolectric.buildActivity(NewVisitorActivity.class, next).setup().get();
        assertEquals("Kiran Shinde | 9988776655 | A:102 | Guest", PreApprovedVisitorTest.formText(form));
        // The to-meet field holds the resident that synced() stored for A-102.
        assertEquals("Priya Menon", ((EditText) form.findViewById(R.id.input_to_meet)).getText().toString());
    }

    @Test
    public void aTenantIsLetInOnlyWhileTheTenancyLasts() throws Exception {
        // Per this test, the tenancy behind 0502 is over, so the scan skips the dialog and opens
        // the form with the tenant's details. The tenancy behind 0503 is current, so it gets the
        // approval dialog.
        QRCodeActivity expired = scan("GM7-TENANT-0502");
        UserDetail detail = (UserDetail) nextStarted(expired)
                .getSerializableExtra(NewVisitorActivity.USER_DETAIL_EXTRA);
        assertEquals("Rahul", detail.getFirstName());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AutoApproveDialog);

        scan("GM7-TENANT-0503");
        assertEquals(View.VISIBLE, approvalDialog().findViewById(R.id.btnOk).getVisibility());
    }

    @Test
    public void aMemberWithoutPhotoCanOnlyBeCancelledOnToTheNewVisitorForm() throws Exception {
        QRCodeActivity activity = scan("GM7-OWNER-0504");
        Dialog dialog = approvalDialog();
        // Without a photo, the OK button is gone and the top text is the without-image message,
        // which leaves Cancel as the only way forward.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnOk).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authorize_society_member_without_img),
                ((TextView) dialog.findViewById(R.id.txt_top)).getText().toString());

        // Cancel dismisses the dialog, finishes the scanner and opens the form for member 504,
        // without posting a member entry.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        Intent next = nextStarted(activity);
        assertEquals("qr", next.getStringExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA));
        assertEquals(504, ((UserDetail) next.getSerializableExtra(NewVisitorActivity.USER_DETAIL_EXTRA)).getId());
        assertTrue(BackendServer.memberEntries().isEmpty());
    }

    @Test
    public void anUnknownCodeShowsTheServersMessageAndCloses() throws Exception {
        QRCodeActivity activity = scan("SOMETHING-ELSE-42");
        // The server's error message is shown as a toast exactly as sent, and the scanner closes.
        TestSupport.await(activity::isFinishing);
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLookupTimingOutSaysTheInternetIsSlow() throws Exception {
        // The next lookup reply is held back for 31000 ms. The test expects the app to give up on
        // it and show the slow-internet string as a toast.
        BackendServer.stallNext("get_visitor_detail_by_qr_adv", 31000);
        scan("GM7-VISITOR-0601");
        String slow = RuntimeEnvironment.getApplication().getString(R.string.internet_slow);
        TestSupport.await(() -> slow.equals(ShadowToast.getTextOfLatestToast()));
    }
}
