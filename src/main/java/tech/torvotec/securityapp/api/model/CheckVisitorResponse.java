/*
 * Holds the reply of ApiService.checkNumberStatus: the stored visitor, a boolean status, and the
 * flats that visitor went to before.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of this object also needs User and VisitHistoryItem to be Serializable, which
 * both are.
 */
public class CheckVisitorResponse implements Serializable {

	@SerializedName("user")
	private User user;

	@SerializedName("status")
	private boolean status;

	@SerializedName("visit_history")
	private List<VisitHistoryItem> visitHistory;

	public User getUser(){
		return user;
	}

	public boolean isStatus(){
		return status;
	}

	public List<VisitHistoryItem> getVisitHistory(){
		return visitHistory;
	}

	@Override
 	public String toString(){
		return 
			"CheckVisitorResponse{" + 
			"user = '" + user + '\'' + 
			",status = '" + status + '\'' +
			",visit_history = '" + visitHistory + '\'' + 
			"}";
		}
}
