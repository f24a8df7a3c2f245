/*
 * Callback that hands its implementer a result as a map of string keys to string values.
 */
package tech.torvotec.securityapp.callback;

import java.util.HashMap;

public interface ResultCallback {

    void onResult(HashMap<String, String> result);
}
