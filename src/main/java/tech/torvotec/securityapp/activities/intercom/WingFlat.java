/*
 * Holds one flat's intercom data as plain mutable fields filled by setters. IntercomDialog changes
 * the secured flag for each call, and SaveCallHistoryTask reads it to choose between the primary
 * and secondary phone.
 */
package tech.torvotec.securityapp.activities.intercom;

public class WingFlat {
    private int flatId;
    private String primaryPhone;
    private String secondaryPhone;
    /**
     * Kept as a string, unlike flatId, and sent as-is as wing_flat_id in the call-history JSON.
     */
    private String wingFlatId;
    private String flatNumber;
    /**
     * This is false by default, so a flat counts as a primary-phone call until setSecured(true) is
     * called.
     */
    private boolean secured;
    private int numberShareable;

    public void setFlatId(int flatId) {
        this.flatId = flatId;
    }

    public void setNumberShareable(int numberShareable) {
        this.numberShareable = numberShareable;
    }

    public void setFlatNumber(String flatNumber) {
        this.flatNumber = flatNumber;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getFlatNumber() {
        return flatNumber;
    }

    public void setPrimaryPhone(String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    public void setWingFlatId(String wingFlatId) {
        this.wingFlatId = wingFlatId;
    }

    public String getWingFlatId() {
        return wingFlatId;
    }

    public void setSecondaryPhone(String secondaryPhone) {
        this.secondaryPhone = secondaryPhone;
    }

    public String getSecondaryPhone() {
        return secondaryPhone;
    }
}
