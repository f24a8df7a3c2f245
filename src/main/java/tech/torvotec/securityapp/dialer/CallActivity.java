/*
 * Sets up the screen, then follows the CallManager state stream. Each state redraws the label and
 * the state name. A disconnected state clears callerInfo and finishes the activity. The
 * subscription is made in onCreate and disposed in onDestroy.
 */
package tech.torvotec.securityapp.dialer;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telecom.Call;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tech.torvotec.securityapp.R;

/**
 * Call screen of the default dialer: shows the caller label and the call state, answers and hangs
 * up through CallManager, and closes when the call is disconnected.
 */
public class CallActivity extends AppCompatActivity {

    /**
     * Label of the call being placed, set before the call starts. When empty, the number is shown.
     */
    public static final MutableLiveData<String> callerInfo = new MutableLiveData<>();
    private String tag = "CallActivity";
    private TextView callInfoText;
    private Button answerButton;
    private Button hangupButton;
    private Disposable stateDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        callInfoText = findViewById(R.id.callInfo);
        answerButton = findViewById(R.id.answer);
        hangupButton = findViewById(R.id.hangup);
        // Both buttons act on the call held by the CallManager singleton, not on anything this
        // activity stores.
        answerButton.setOnClickListener(view -> CallManager.instance.answerCall());
        hangupButton.setOnClickListener(view -> CallManager.instance.disconnectCall());
        // The Kotlin lambda is wrapped for subscribe, and the Disposable is kept so that onDestroy
        // can end the subscription.
        stateDisposable = CallManager.instance.getStateSubject().subscribe(new FunctionAdapter(
                (Function1<Integer, Unit>) state -> {
                    updateUi(state);
                    return Unit.INSTANCE;
                }));
    }

    private void updateUi(int state) {
        Log.d(tag, "updateUi: " + CallStates.stateName(state));
        String label = callerInfo.getValue();
        Uri handle = getIntent().getData();
        // With no label set, the number comes from the handle that start put in the intent data.
        // For example, tel:9800000001 gives 9800000001.
        if (label == null && handle != null) {
            label = handle.getSchemeSpecificPart();
        }
        callInfoText.setText(label + "\n" + CallStates.stateName(state));
        if (state == Call.STATE_DISCONNECTED) {
            // Cleared before finishing so that the next call does not show this call's label.
            callerInfo.setValue(null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stateDisposable.dispose();
        super.onDestroy();
    }

    public static void start(Context context, Call call) {
        Intent intent = new Intent(context, CallActivity.class);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(call.getDetails().getHandle());
        context.startActivity(intent);
    }
}
