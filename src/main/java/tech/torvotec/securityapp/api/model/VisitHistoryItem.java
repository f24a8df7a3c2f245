/*
 * One earlier visit target, read from visit_history: a wing name, a flat number and a numeric wing
 * flat id.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VisitHistoryItem implements Serializable {


	/**
	 * A wing_flat_id sent as a non-numeric string makes Gson fail parsing, since this field is an
	 * int.
	 */
	@SerializedName("wing_flat_id")
	private int wingFlatId;

	@SerializedName("flat_no")
	private String flatNo;

	@SerializedName("wing_name")
	private String wingName;

	public String getFlatNo() {
		return flatNo;
	}

	public String getWingName() {
		return wingName;
	}

	@Override
	public String toString() {
		return "VisitHistoryItem{" +
				"wingFlatId=" + wingFlatId +
				", flatNo='" + flatNo + '\'' +
				", wingName='" + wingName + '\'' +
				'}';
	}
}
