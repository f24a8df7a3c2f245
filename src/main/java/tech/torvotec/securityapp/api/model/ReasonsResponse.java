/*
 * Reads a list of reason strings and a success flag; with no toString override it prints as a
 * plain Object.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReasonsResponse {

	@SerializedName("reasons")
	private List<String> reasons;

	@SerializedName("success")
	private boolean success;

	public List<String> getReasons(){
		return reasons;
	}

	public boolean isSuccess(){
		return success;
	}
}
