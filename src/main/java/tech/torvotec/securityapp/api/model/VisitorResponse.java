/*
 * Top-level reply where visitor_list is a flat array of VisitorListItem; Gson fails if the server
 * sends the bucketed object form that VisitorLogResponse reads.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitorResponse {

	@SerializedName("success")
	private boolean success;

	@SerializedName("visitor_list")
	private List<VisitorListItem> visitorList;

	public boolean isSuccess(){
		return success;
	}

	public List<VisitorListItem> getVisitorList(){
		return visitorList;
	}

	@Override
 	public String toString(){
		return 
			"VisitorResponse{" + 
			"success = '" + success + '\'' + 
			",visitor_list = '" + visitorList + '\'' + 
			"}";
		}
}
