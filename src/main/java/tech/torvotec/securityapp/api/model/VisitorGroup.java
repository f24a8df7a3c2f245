/*
 * One bucket of visitors: the list plus the count the server reports, which Gson reads separately
 * and which is not checked against the list size.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitorGroup {

	@SerializedName("visitors")
	private List<VisitorListItem> visitors;

	@SerializedName("count")
	private int count;


	public List<VisitorListItem> getVisitors() {
		return visitors;
	}

	@Override
	public String toString(){
		return
				"Visitor" +
						"visitors = '" + visitors + '\'' +
						",count = '" + count + '\'' +
						"}";
	}
}
