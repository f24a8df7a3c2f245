// Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid).
// The instance-id (push sign-in) service can't be had here, so this plain stand-in holds the token
// that FirebaseInstanceId hands out.
package com.google.firebase.iid;

/**
 * Has no getId(), unlike Firebase's InstanceIdResult.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
