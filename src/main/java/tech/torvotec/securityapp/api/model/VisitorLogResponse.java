/*
 * Top-level reply where visitor_list is an object of four status buckets, unlike VisitorResponse,
 * whose visitor_list key holds a flat array.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class VisitorLogResponse {

	@SerializedName("success")
	private boolean success;

	@SerializedName("visitor_list")
	private VisitorList visitorList;

	public boolean isSuccess(){
		return success;
	}

	public VisitorList getVisitorList(){
		return visitorList;
	}

	@Override
 	public String toString(){
		return 
			"VisitorLogResponse{" + 
			"success = '" + success + '\'' + 
			",visitor_list = '" + visitorList + '\'' + 
			"}";
		}
}
