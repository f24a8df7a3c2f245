/*
 * Parses a reply holding a success flag, a message and a nested UserDetail taken from the
 * user_detail key.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class QrCodeResponse{

	@SerializedName("success")
	private boolean success;

	/**
	 * Stays null when the reply carries no user_detail key.
	 */
	@SerializedName("user_detail")
	private UserDetail userDetail;

	@SerializedName("message")
	private String message;

	public boolean isSuccess(){
		return success;
	}

	public UserDetail getUserDetail(){
		return userDetail;
	}

	public String getMessage(){
		return message;
	}

	@Override
	public String toString(){
		return
				"QRCodeResponse{" +
						"success = '" + success + '\'' +
						",user_detail = '" + userDetail + '\'' +
						",message = '" + message + '\'' +
						"}";
		}
}
