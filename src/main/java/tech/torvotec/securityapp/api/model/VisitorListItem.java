/*
 * Holds one visit row, filled either by Gson from the server's visitor lists or field by field
 * through its setters. Fields with @SerializedName map to the JSON keys, while the later fields
 * keep device-side state: local image paths, notify and sync markers, a row id and a tag. Those
 * extra fields carry no annotation, so Gson still reads and writes them under their own field
 * names.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class VisitorListItem {

	@SerializedName("intime")
	private String intime;

	@SerializedName("photo_id")
	private String photoId;

	@SerializedName("vehicle_no")
	private String vehicleNo;

	@SerializedName("mobile_no")
	private String mobileNo;

	@SerializedName("outtime")
	private String outtime;

	@SerializedName("last_name")
	private String lastName;

	@SerializedName("whom_to_meet")
	private String whomToMeet;

	@SerializedName("visit_date_time")
	private String visitDateTime;

	@SerializedName("reason_of_visit")
	private String reasonOfVisit;

	@SerializedName("wing_flat_id")
	private String wingFlatId;

	@SerializedName("selfie_pic")
	private String selfiePic;

	/**
	 * Typed as Object, so Gson fills it with whatever JSON shape arrives, such as a String, a
	 * Double, a map or a list, or null.
	 */
	@SerializedName("reason_for_reject")
	private Object reasonForReject;

	@SerializedName("vehical_img")
	private String vehicalImg;

	/**
	 * The JSON id key lands in visitorId, so it is read through getVisitorId; there is no getId.
	 */
	@SerializedName("id")
	private int visitorId;

	@SerializedName("first_name")
	private String firstName;

	@SerializedName("status")
	private String status;

	/**
	 * Local image paths start as empty strings rather than null, so they can be read before any
	 * setter runs.
	 */
	private String visitorImgLocal = "";
	private String visitorImgIdLocal = "";
	private String visitorVehicleImgLocal = "";
	/**
	 * Plain int markers defaulting to 0; the class gives no meaning to other values and accepts
	 * any int.
	 */
	private int isNotify = 0;
	private int isSync = 0;

	/**
	 * Boxed, so it stays null until setRowId is called, and server JSON sets it only if it holds a
	 * rowId key.
	 */
	private Integer rowId;
	private String visitorTag;

	public String getIntime() {
		return intime;
	}

	public void setRowId(Integer rowId) {
		this.rowId = rowId;
	}

	public void setIntime(String intime) {
		this.intime = intime;
	}

	/**
	 * Sets the field that Gson fills from the id key.
	 */
	public void setVisitorId(int visitorId) {
		this.visitorId = visitorId;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	/**
	 * Writes isNotify; its getter is the int-returning isNotify method, not a boolean one.
	 */
	public void setNotify(int notify) {
		isNotify = notify;
	}

	public String getVehicleNo() {
		return vehicleNo;
	}

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	public void setSync(int sync) {
		isSync = sync;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getOuttime() {
		return outtime;
	}

	public void setOuttime(String outtime) {
		this.outtime = outtime;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getWhomToMeet() {
		return whomToMeet;
	}

	public void setWhomToMeet(String whomToMeet) {
		this.whomToMeet = whomToMeet;
	}

	public String getVisitDateTime() {
		return visitDateTime;
	}

	public void setVisitDateTime(String visitDateTime) {
		this.visitDateTime = visitDateTime;
	}

	public String getReasonOfVisit() {
		return reasonOfVisit;
	}

	public void setReasonOfVisit(String reasonOfVisit) {
		this.reasonOfVisit = reasonOfVisit;
	}

	public String getWingFlatId() {
		return wingFlatId;
	}

	public void setWingFlatId(String wingFlatId) {
		this.wingFlatId = wingFlatId;
	}

	public String getSelfiePic() {
		return selfiePic;
	}

	public void setSelfiePic(String selfiePic) {
		this.selfiePic = selfiePic;
	}

	public String getVehicalImg() {
		return vehicalImg;
	}

	public void setVehicalImg(String vehicalImg) {
		this.vehicalImg = vehicalImg;
	}

	public int getVisitorId() {
		return visitorId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setVisitorImgLocal(String visitorImgLocal) {
		this.visitorImgLocal = visitorImgLocal;
	}

	public String getVisitorImgLocal() {
		return visitorImgLocal;
	}

	public void setVisitorImgIdLocal(String visitorImgIdLocal) {
		this.visitorImgIdLocal = visitorImgIdLocal;
	}

	public String getVisitorImgIdLocal() {
		return visitorImgIdLocal;
	}

	public void setVisitorVehicleImgLocal(String visitorVehicleImgLocal) {
		this.visitorVehicleImgLocal = visitorVehicleImgLocal;
	}

	public String getVisitorVehicleImgLocal() {
		return visitorVehicleImgLocal;
	}

	public void setVisitorTag(String visitorTag) {
		this.visitorTag = visitorTag;
	}

	public int isNotify() {
		return isNotify;
	}

	/**
	 * Returns the raw stored int, with no conversion to a boolean.
	 */
	public int isSync() {
		return isSync;
	}

	/**
	 * Unboxes rowId, so it throws NullPointerException when called before setRowId has set a
	 * non-null value.
	 */
	public int getRowId() {
		return rowId;
	}

	public String getVisitorTag() {
		return visitorTag;
	}

	@Override
	public String toString() {
		// Prints every field except visitorTag, with reasonForReject shown through its own
		// toString.
		return "VisitorListItem{" +
				"intime='" + intime + '\'' +
				", photoId='" + photoId + '\'' +
				", vehicleNo='" + vehicleNo + '\'' +
				", mobileNo='" + mobileNo + '\'' +
				", outtime='" + outtime + '\'' +
				", lastName='" + lastName + '\'' +
				", whomToMeet='" + whomToMeet + '\'' +
				", visitDateTime='" + visitDateTime + '\'' +
				", reasonOfVisit='" + reasonOfVisit + '\'' +
				", wingFlatId='" + wingFlatId + '\'' +
				", selfiePic='" + selfiePic + '\'' +
				", reasonForReject=" + reasonForReject +
				", vehicalImg='" + vehicalImg + '\'' +
				", visitorId=" + visitorId +
				", firstName='" + firstName + '\'' +
				", status='" + status + '\'' +
				", visitorImgLocal='" + visitorImgLocal + '\'' +
				", visitorImgIdLocal='" + visitorImgIdLocal + '\'' +
				", visitorVehicleImgLocal='" + visitorVehicleImgLocal + '\'' +
				", isNotify=" + isNotify +
				", isSync=" + isSync +
				", rowId=" + rowId +
				'}';
	}
}
