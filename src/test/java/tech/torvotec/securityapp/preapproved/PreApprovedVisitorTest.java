/*
 * Robolectric tests of the pre-approved visitor lookup: a guard enters an OTP or phone number, and
 * a match opens NewVisitorActivity prefilled from the pre-approval. setUp stores a signed-in
 * guard, the visit reasons and flat A-102 through synced(), then waits for the screen's list
 * request before the submit button is used. synced() and formText() are static so that
 * QrCodeScanTest reuses the same stored data and reads its forms the same way.
 */
package tech.torvotec.securityapp.preapproved;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.BackendServer;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.activities.visitor.preapproved.PreApproveVisitor;
import tech.torvotec.securityapp.api.model.UserDetail;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreApprovedVisitorTest {

    private PreApproveVisitor screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        synced();
        screen = Robolectric.buildActivity(PreApproveVisitor.class).setup().get();
        // Waiting for the submit listener keeps clicks from running before the screen has set up;
        // by then the pre-approved list has been requested exactly once.
        TestSupport.await(() -> screen.findViewById(R.id.btnSubmit).hasOnClickListeners());
        assertEquals(1, BackendServer.requests("get_society_pa_visitors").size());
    }

    /** A signed-in guard with the visit reasons and flat A-102 stored, as the home screen's sync leaves them. */
    static void synced() {
        // The reasons are stored as a JSON object holding a single reasons array.
        TestSupport.signedIn().setReasonOfVisit(new Gson().toJson(
                Collections.singletonMap("reasons", BackendServer.reasons())));
        VisitorStore.getInstance(RuntimeEnvironment.getApplication())
                .insertOrUpdateFlat("2", "A", "102", "Priya Menon", "02025501102", "", 0, "9820011102");
    }

    /** The form as a guard sees it: name, phone, flat label and reason. */
    static String formText(NewVisitorActivity form) {
        // The flat label is trimmed. The reason is the spinner's selected item, so an empty
        // spinner shows as "null" in the joined text.
        return ((EditText) form.findViewById(R.id.input_name)).getText() + " | "
                + ((EditText) form.findViewById(R.id.input_phone)).getText() + " | "
                + ((TextView) form.findViewById(R.id.input_flat)).getText().toString().trim() + " | "
                + ((Spinner) form.findViewById(R.id.input_reason)).getSelectedItem();
    }

    private void submit(String input) {
        ((EditText) screen.findViewById(R.id.edtSrch)).setText(input);
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void anOtpOpensTheNewVisitorFormFilledFromThePreApproval() {
        submit("482913");

        // The OTP match starts the form with the source tag pre_approved and the serialized
        // UserDetail, then finishes this screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewVisitorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pre_approved", next.getStringExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA));
        UserDetail detail = (UserDetail) next.getSerializableExtra(NewVisitorActivity.USER_DETAIL_EXTRA);
        assertEquals(801, detail.getId());
        assertTrue(screen.isFinishing());

        NewVisitorActivity form = Robolectric.buildActivity(NewVisitorActivity.class, next).setup().get();
        assertEquals("Sunita Rao | 9876501234 | A:102 | Delivery", formText(form));
        // The phone number comes from the pre-approval and cannot be edited on the form.
        assertFalse(form.findViewById(R.id.input_phone).isEnabled());
    }

    @Test
    public void anEmptyFieldToastsAndAnUnknownNumberShowsTheInvalidMessageUntilEdited() {
        submit("");
        assertEquals("Please enter mobile no. or OTP.", ShadowToast.getTextOfLatestToast());

        submit("115577"); // a pre-approval of three days ago is no longer served
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtInvalidMsg).getVisibility());
        // The invalid message is shown on this screen and nothing is started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.edtSrch)).setText("9876505678");
        assertEquals(View.GONE, screen.findViewById(R.id.txtInvalidMsg).getVisibility());
    }
}
