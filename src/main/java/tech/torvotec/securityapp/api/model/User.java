/*
 * Holds a visitor record both as parsed from JSON by Gson and as filled in on the device through
 * setters. Server fields carry @SerializedName keys, while the image Uri and Bitmap fields are
 * transient and live only in memory. The class is Serializable, so a whole User, minus those
 * transient fields, can be written by Java serialization.
 */
package tech.torvotec.securityapp.api.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

	@SerializedName("created_at")
	private String createdAt;

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	public void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setSelectedIds(ArrayList<Integer> selectedIds) {
		this.selectedIds = selectedIds;
	}

	@SerializedName("created_by")
	private String createdBy;

	/**
	 * The empty-string default survives only when the key is absent, because Gson builds the
	 * object with the no-argument constructor and then sets just the keys it reads; an explicit
	 * JSON null replaces it.
	 */
	@SerializedName("first_name")
	private String firstName = "";

	/**
	 * Boxed Long, so a missing id stays null rather than 0.
	 */
	@SerializedName("id")
	private Long id;

	@SerializedName("is_deleted")
	private String isDeleted;

	@SerializedName("last_name")
	private String lastName = "";

	@SerializedName("mobile_no")
	private String mobileNo = "";

	@SerializedName("photo_id")
	private String photoId;

	public String getFirstName() {
		return firstName;
	}

	@SerializedName("qr_code_id")
	private String qrCodeId;

	@SerializedName("selfie_pic")
	private String selfiePic;

	@SerializedName("society_id")
	private String societyId;

	@SerializedName("updated_at")
	private String updatedAt;

	@SerializedName("updated_by")
	private String updatedBy;

	/**
	 * Both the key and the field use the vehical spelling; the key must match the server's JSON
	 * exactly.
	 */
	@SerializedName("vehical_img")
	private String vehicalImg;

	@SerializedName("vehicle_no")
	private String vehicleNo;

	@SerializedName("reason_of_visit")
	private String reasonOfVisit;

	@SerializedName("whom_to_meet")
	private String whomToMeet;

	/**
	 * Not annotated, so Gson reads and writes it under the field name selectedIds; it starts empty
	 * rather than null.
	 */
	private ArrayList<Integer> selectedIds = new ArrayList<>();

	/**
	 * Transient also keeps Gson from reading or writing these, since Gson skips transient fields
	 * by default.
	 */
	private transient Uri photoUri;
	private transient Uri selfieUri;
	private transient Uri vehicleUri;
	/**
	 * Not transient, so unlike the Uri fields it survives Java serialization and is also mapped by
	 * Gson under the name localPath.
	 */
	private String localPath;

	/**
	 * Uri and Bitmap are not Serializable, so those fields are transient and left out when a User
	 * is serialized.
	 */
	private transient Bitmap photoBitmap;
	private transient Bitmap selfieBitmap;


	private transient Bitmap vehicleBitmap;

	public void setSelfieBitmap(Bitmap selfieBitmap) {
		this.selfieBitmap = selfieBitmap;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setSelfieUri(Uri selfieUri) {
		this.selfieUri = selfieUri;
	}

	public String getLastName() {
		return lastName;
	}

	public void setVehicleBitmap(Bitmap vehicleBitmap) {
		this.vehicleBitmap = vehicleBitmap;
	}

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	public void setVehicleUri(Uri vehicleUri) {
		this.vehicleUri = vehicleUri;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setReasonOfVisit(String reasonOfVisit) {
		this.reasonOfVisit = reasonOfVisit;
	}

	public String getSelfiePic() {
		return selfiePic;
	}

	public String getVehicalImg() {
		return vehicalImg;
	}

	public String getVehicleNo() {
		return vehicleNo;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public Uri getSelfieUri() {
		return selfieUri;
	}

	public Uri getVehicleUri() {
		return vehicleUri;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getReasonOfVisit() {
		return reasonOfVisit;
	}

	public void setWhomToMeet(String whomToMeet) {
		this.whomToMeet = whomToMeet;
	}

	public String getWhomToMeet() {
		return whomToMeet;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this User.
	 */
	public ArrayList<Integer> getSelectedIds() {
		return selectedIds;
	}

	@Override
 	public String toString(){
		// Covers the server fields only; selectedIds, localPath and the image fields are left out,
		// and the printed names carry an m prefix the fields themselves lack.
		return 
			"User{" + 
			"mCreatedAt='" + createdAt + '\'' + 
			", mCreatedBy='" + createdBy + '\'' +
			", mFirstName='" + firstName + '\'' +
			", mId=" + id +
			", mIsDeleted='" + isDeleted + '\'' +
			", mLastName='" + lastName + '\'' +
			", mMobileNo='" + mobileNo + '\'' +
			", mPhotoId='" + photoId + '\'' +
			", mQrCodeId='" + qrCodeId + '\'' +
			", mSelfiePic='" + selfiePic + '\'' +
			", mSocietyId='" + societyId + '\'' +
			", mUpdatedAt='" + updatedAt + '\'' +
			", mUpdatedBy='" + updatedBy + '\'' +
			", mVehicalImg='" + vehicalImg + '\'' +
			", mVehicleNo='" + vehicleNo + '\'' +
			"}";
		}
}
