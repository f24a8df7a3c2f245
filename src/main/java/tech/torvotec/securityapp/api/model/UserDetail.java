/*
 * Gson model for a person's details as read from user_detail, combining identity, visit, flat and
 * tenancy fields. It is Serializable and has no transient members, so every field travels with it.
 * Several fields also have setters, letting values be changed after parsing.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetail implements Serializable {

	@SerializedName("member_type")
	private String memberType;

	@SerializedName("photo_id")
	private String photoId;

	@SerializedName("vehicle_no")
	private String vehicleNo;

	@SerializedName("mobile_no")
	private String mobileNo;

	@SerializedName("last_name")
	private String lastName;

	@SerializedName("whom_to_meet")
	private String whomToMeet;

	/**
	 * Spelled vehicle_img here, unlike the vehical_img key that User and VisitorListItem read.
	 */
	@SerializedName("vehicle_img")
	private String vehicleImg;

	@SerializedName("reason_of_visit")
	private String reasonOfVisit;

	/**
	 * Kept as a String here, although VisitHistoryItem and VisitIdItem read wing_flat_id as an
	 * int.
	 */
	@SerializedName("wing_flat_id")
	private String wingFlatId;

	@SerializedName("selfie_pic")
	private String selfiePic;

	@SerializedName("flat_no")
	private String flatNo;

	@SerializedName("wing_name")
	private String wingName;

	/**
	 * Tenancy values stay as raw strings exactly as the server sends them; no parsing or time
	 * arithmetic is done.
	 */
	@SerializedName("tenancy_remaining_time")
	private String tenancyRemainingTime;

	/**
	 * Primitive booleans, so a key missing from the JSON or sent as null reads as false.
	 */
	@SerializedName("current_society_member")
	private boolean currentSocietyMember;

	@SerializedName("tenancy_expiration_flag")
	private boolean tenancyExpirationFlag;

	@SerializedName("photo_available")
	private boolean photoAvailable;

	/**
	 * Primitive int, so an absent id reads as 0, which cannot be told apart from a real id of 0.
	 */
	@SerializedName("id")
	private int id;

	@SerializedName("tenancy_start_date")
	private String tenancyStartDate;

	@SerializedName("first_name")
	private String firstName;

	@SerializedName("tenancy_end_date")
	private String tenancyEndDate;

	public String getMemberType() {
		return memberType;
	}

	/**
	 * Sets the same field Gson fills from the id key, so calling it after parsing overwrites the
	 * server value.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setReasonOfVisit(String reasonOfVisit) {
		this.reasonOfVisit = reasonOfVisit;
	}

	public String getVehicleNo() {
		return vehicleNo;

	}

	public void setWingFlatId(String wingFlatId) {
		this.wingFlatId = wingFlatId;
	}
	public String getMobileNo() {
		return mobileNo;
	}

	public void setSelfiePic(String selfiePic) {
		this.selfiePic = selfiePic;
	}

	public String getLastName() {
		return lastName;
	}

	public void setFlatNo(String flatNo) {
		this.flatNo = flatNo;
	}

	public String getWhomToMeet() {
		return whomToMeet;
	}

	public void setWingName(String wingName) {
		this.wingName = wingName;
	}

	public String getVehicleImg() {
		return vehicleImg;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getReasonOfVisit() {
		return reasonOfVisit;
	}

	public String getSelfiePic() {
		return selfiePic;
	}

	public String getFlatNo() {
		return flatNo;
	}

	public String getWingName() {
		return wingName;
	}

	/**
	 * Both flags come straight from the JSON; this class derives nothing from the tenancy dates.
	 */
	public boolean isCurrentSocietyMember() {
		return currentSocietyMember;
	}

	public boolean isTenancyExpirationFlag() {
		return tenancyExpirationFlag;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public boolean isPhotoAvailable() {
		return photoAvailable;
	}

	/**
	 * Prints all twenty fields in declaration order, with the booleans and id unquoted.
	 */
	@Override
	public String toString(){
		return
				"UserDetail{" +
						"memberType='" + memberType + '\'' +
						", photoId='" + photoId + '\'' +
						", vehicleNo='" + vehicleNo + '\'' +
						", mobileNo='" + mobileNo + '\'' +
						", lastName='" + lastName + '\'' +
						", whomToMeet='" + whomToMeet + '\'' +
						", vehicleImg='" + vehicleImg + '\'' +
						", reasonOfVisit='" + reasonOfVisit + '\'' +
						", wingFlatId='" + wingFlatId + '\'' +
						", selfiePic='" + selfiePic + '\'' +
						", flatNo='" + flatNo + '\'' +
						", wingName='" + wingName + '\'' +
						", tenancyRemainingTime='" + tenancyRemainingTime + '\'' +
						", currentSocietyMember=" + currentSocietyMember +
						", tenancyExpirationFlag=" + tenancyExpirationFlag +
						", photoAvailable=" + photoAvailable +
						", id=" + id +
						", tenancyStartDate='" + tenancyStartDate + '\'' +
						", firstName='" + firstName + '\'' +
						", tenancyEndDate='" + tenancyEndDate + '\'' +
						'}';
	}
}
