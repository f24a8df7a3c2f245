/*
 * Generic reply shape holding just a success flag and a server message; a missing success key
 * reads as false.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class CommonResponse {

	@SerializedName("success")
	private boolean success;

	@SerializedName("message")
	private String message;

	public boolean isSuccess(){
		return success;
	}

	public String getMessage(){
		return message;
	}

	@Override
 	public String toString(){
		return 
			"CommonResponse{" + 
			"success = '" + success + '\'' + 
			",message = '" + message + '\'' + 
			"}";
		}
}
