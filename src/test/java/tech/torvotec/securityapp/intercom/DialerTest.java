/*
 * Robolectric tests drive the app's default-dialer path with Telecom calls built by reflection.
 * Each call is handed to CallService, which starts CallActivity, and the screen's label and state
 * text are read back as states are reported. Every call's adapter is a proxy that appends the
 * invoked method name to the shared telecom list, so the effect of each button is checked by name.
 * CallActivity.callerInfo is static and outlives each test, so tests that expect the raw number
 * reset it to null first.
 */
package tech.torvotec.securityapp.intercom;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.dialer.CallActivity;
import tech.torvotec.securityapp.dialer.CallManager;
import tech.torvotec.securityapp.dialer.CallService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as default dialer, from Telecom's call to the call screen and back. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /** Requests the app sent back to Telecom through the call's adapter. */
    private final List<String> telecom = new ArrayList<>();

    @Test
    public void aCallHandedToCallServiceShowsItsLabelAndStateAndHangUpDisconnectsIt() {
        // placeCall leaves the intercom label here before Telecom reports the call.
        CallActivity.callerInfo.setValue("A : 101");
        Call call = telecomCall("02025501101", Call.STATE_DIALING);
        CallService service = Robolectric.setupService(CallService.class);
        service.onCallAdded(call);
        CallActivity screen = openScreen();
        // The first line is callerInfo when it is set and the call's number otherwise; the second
        // line is the state name.
        assertEquals("A : 101\nDIALING", shown(screen));

        report(call, Call.STATE_ACTIVE);
        assertEquals("A : 101\nACTIVE", shown(screen));
        screen.findViewById(R.id.hangup).performClick();
        // Only the request name is kept; the proxy drops the arguments, such as the call id.
        assertEquals(Collections.singletonList("disconnectCall"), telecom);
        report(call, Call.STATE_DISCONNECTED);
        // Reporting DISCONNECTED both finishes the screen and clears the shared label, so a later
        // call does not inherit it.
        assertTrue(screen.isFinishing());
        assertNull(CallActivity.callerInfo.getValue());
        service.onCallRemoved(call);
    }

    @Test
    public void anIncomingCallShowsItsNumberAndIsAnswered() {
        CallActivity.callerInfo.setValue(null);
        Call call = telecomCall("9820011101", Call.STATE_RINGING);
        Robolectric.setupService(CallService.class).onCallAdded(call);
        CallActivity screen = openScreen();
        assertEquals("9820011101\nRINGING", shown(screen));
        screen.findViewById(R.id.answer).performClick();
        assertEquals(Collections.singletonList("answerCall"), telecom);
    }

    @Test
    public void everyStateIsShownByName() {
        CallActivity.callerInfo.setValue(null);
        Call call = telecomCall("9820011101", Call.STATE_NEW);
        Robolectric.setupService(CallService.class).onCallAdded(call);
        CallActivity screen = openScreen();
        List<String> names = new ArrayList<>();
        // States 5, 6 and 99 have no name on the screen and fall back to UNKNOWN. 7 comes last
        // because DISCONNECTED finishes the screen, which is asserted after the loop.
        for (int state : new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 99, 7}) {
            report(call, state);
            // Stripping the fixed number line leaves only the state text in names.
            names.add(shown(screen).substring("9820011101\n".length()));
        }
        assertEquals(Arrays.asList("NEW", "DIALING", "RINGING", "HOLDING", "ACTIVE", "UNKNOWN",
                "UNKNOWN", "SELECT_PHONE_ACCOUNT", "CONNECTING", "DISCONNECTING", "UNKNOWN",
                "DISCONNECTED"), names);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theActiveCallStaysTrackedWhenAWaitingCallEnds() {
        CallService service = Robolectric.setupService(CallService.class);
        Call active = telecomCall("02025501101", Call.STATE_ACTIVE);
        Call waiting = telecomCall("9820011101", Call.STATE_RINGING);
        // Each call is registered with the service's shadow, which keeps the service's call list,
        // and also passed to onCallAdded, which the app's code handles.
        for (Call call : new Call[]{active, waiting}) {
            shadowOf(service).addCall(call);
            service.onCallAdded(call);
        }
        shadowOf(service).removeCall(waiting);
        service.onCallRemoved(waiting);
        report(active, Call.STATE_HOLDING);
        // The HOLDING report from the remaining call still reaches CallManager, so removing the
        // ringing call did not untrack the active one.
        assertEquals(Call.STATE_HOLDING, (int) CallManager.instance.getStateSubject().getValue());
        CallManager.instance.disconnectCall();
        // Both calls' adapters append to the same list, so exactly one request was sent across
        // both calls.
        assertEquals(Collections.singletonList("disconnectCall"), telecom);
    }

    /** A call as Telecom hands it over, with an adapter recording what the app asks of Telecom. */
    private Call telecomCall(String number, int state) {
        // Every adapter method lands here and returns null after its name is recorded.
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(
                IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> {
                    telecom.add(method.getName());
                    return null;
                });
        // Call is built through a non-public constructor by reflection. The arguments are no
        // Phone, an id string, the wrapped adapter, this app's package name and an int.
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, null), ClassParameter.from(String.class, "TC@1"),
                ClassParameter.from(InCallAdapter.class, new InCallAdapter(adapter)),
                ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()),
                ClassParameter.from(int.class, 28));
        // Details is created without a constructor and its handle field is set directly, which
        // gives the tel: number the app reads for the call.
        Call.Details details = Shadow.newInstanceOf(Call.Details.class);
        ReflectionHelpers.setField(details, "mHandle", Uri.fromParts("tel", number, null));
        shadowOf(call).setDetails(details);
        shadowOf(call).setState(state);
        return call;
    }

    /** Telecom moves the call to the state and tells its callbacks. */
    private void report(Call call, int state) {
        shadowOf(call).setState(state);
        // Setting the shadow state alone changes getState() without notifying anyone;
        // triggerStateChanged runs the registered callbacks with the new state.
        shadowOf(call).triggerStateChanged(state);
    }

    private CallActivity openScreen() {
        // onCallAdded is expected to start CallActivity. Its intent is taken from the
        // application's started-activity queue, and the activity is built from that same intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private String shown(CallActivity screen) {
        return ((TextView) screen.findViewById(R.id.callInfo)).getText().toString();
    }
}
