/*
 * Pairs a created visit id with the wing flat it belongs to; both are primitive ints, so absent
 * keys read as 0.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class VisitIdItem{

	@SerializedName("wing_flat_id")
	private int wingFlatId;

	@SerializedName("visit_id")
	private int visitId;

	public int getWingFlatId() {
		return wingFlatId;
	}

	public int getVisitId() {
		return visitId;
	}

	@Override
	public String toString(){
		return
				"VisitIdItem{" +
						"wing_flat_id = '" + wingFlatId + '\'' +
						",visit_id = '" + visitId + '\'' +
						"}";
		}
}
