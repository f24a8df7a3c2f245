/*
 * Gson target for an add-visitor reply: a success flag, a status string, a message, and the visit
 * ids the server created, each paired with a wing flat id through VisitIdItem.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddVisitorResponse {

	@SerializedName("success")
	private boolean success;

	/**
	 * Elements keep whatever type Gson picks for untyped JSON, such as a String, a Double or a
	 * map.
	 */
	@SerializedName("phone_numbers")
	private List<Object> phoneNumbers;

	@SerializedName("visit_id")
	private List<VisitIdItem> visitId;

	@SerializedName("message")
	private String message;

	@SerializedName("status")
	private String status;

	public boolean isSuccess(){
		return success;
	}

	public List<VisitIdItem> getVisitId(){
		return visitId;
	}

	public String getStatus(){
		return status;
	}

	@Override
 	public String toString(){
		return 
			"AddVisitorResponse{" + 
			"phone_numbers = '" + phoneNumbers + '\'' + 
			",success = '" + success + '\'' + 
			",visit_id = '" + visitId + '\'' +
			",message = '" + message + '\'' + 
			",status = '" + status + '\'' + 
			"}";
		}
}
