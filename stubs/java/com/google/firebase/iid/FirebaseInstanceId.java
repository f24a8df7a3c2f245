// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid).
// The instance-id (push sign-in) service can't be had here, so this plain stand-in makes one
// random token per app process and hands it out through a completed gms Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * Changes every process; Firebase keeps one token across app restarts.
     */
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "")
            + ":" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(TOKEN));
    }
}
