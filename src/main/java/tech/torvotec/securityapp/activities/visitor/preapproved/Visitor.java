/*
 * Gson model for one entry in the server's pre-approved visitor list, mapping snake_case JSON keys
 * to fields through SerializedName. It exposes getters only for the fields PreApproveVisitor
 * matches against or copies into a UserDetail. The other fields are filled by Gson and read only
 * by toString. No setters exist, so values come only from deserialization.
 */
package tech.torvotec.securityapp.activities.visitor.preapproved;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Visitor implements Serializable {

	@SerializedName("picture_url")
	private String pictureUrl;

	@SerializedName("picture_realpath")
	private String pictureRealPath;

	@SerializedName("mobile_no")
	private String mobileNumber;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("visitor_name")
	private String visitorName;

	@SerializedName("created_by")
	private int createdBy;

	@SerializedName("reason_of_visit")
	private String reasonOfVisit;

	@SerializedName("wing_flat_id")
	private int wingFlatId;

	@SerializedName("society_id")
	private int societyId;

	@SerializedName("flat_no")
	private String flatNo;

	@SerializedName("updated_at")
	private String updatedAt;

	@SerializedName("vehicle_number")
	private String vehicleNumber;

	@SerializedName("wing_name")
	private String wingName;

	@SerializedName("updated_by")
	private int updatedBy;

	@SerializedName("id")
	private int id;

	@SerializedName("visit_date")
	private String visitDate;

	@SerializedName("otp")
	private String otp;

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getVisitorName() {
		return visitorName;
	}

	public String getReasonOfVisit() {
		return reasonOfVisit;
	}

	public int getWingFlatId() {
		return wingFlatId;
	}

	public String getFlatNo() {
		return flatNo;
	}

	public String getWingName() {
		return wingName;
	}

	public int getId() {
		return id;
	}

	public String getOtp() {
		return otp;
	}

	@Override
	public String toString() {
		return
				"VisitorsItem{" +
						"picture_url = '" + pictureUrl + '\'' +
						",picture_realpath = '" + pictureRealPath + '\'' +
						",mobile_no = '" + mobileNumber + '\'' +
						",created_at = '" + createdAt + '\'' +
						",visitor_name = '" + visitorName + '\'' +
						",created_by = '" + createdBy + '\'' +
						",reason_of_visit = '" + reasonOfVisit + '\'' +
						",wing_flat_id = '" + wingFlatId + '\'' +
						",society_id = '" + societyId + '\'' +
						",flat_no = '" + flatNo + '\'' +
						",updated_at = '" + updatedAt + '\'' +
						",vehicle_number = '" + vehicleNumber + '\'' +
						",wing_name = '" + wingName + '\'' +
						",updated_by = '" + updatedBy + '\'' +
						",id = '" + id + '\'' +
						",visit_date = '" + visitDate + '\'' +
						"}";
	}
}
