/*
 * Gson model for the body of the pre-approved visitors request: a success flag plus the visitor
 * list. FetchVisitorsTask uses the list only when success is true, and a missing success key
 * parses as false.
 */
package tech.torvotec.securityapp.activities.visitor.preapproved;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VisitorResponse implements Serializable {

    @SerializedName("visitors")
    private List<Visitor> visitors;

    @SerializedName("success")
    private boolean success;

    public List<Visitor> getVisitors() {
        return visitors;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return
                "GetVisitorResponse{" +
                        "visitors = '" + visitors + '\'' +
                        ",success = '" + success + '\'' +
                        "}";
    }
}
