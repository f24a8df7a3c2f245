/*
 * Splits a visitor log into four VisitorGroup buckets, pending, rejected, active and exited, each
 * read from its own JSON key. Any bucket the server leaves out stays null, so each getter's result
 * must be checked before use.
 */
package tech.torvotec.securityapp.api.model;

import com.google.gson.annotations.SerializedName;

public class VisitorList {

	@SerializedName("pending_visitors")
	private VisitorGroup pendingVisitors;

	@SerializedName("rejected_visitors")
	private VisitorGroup rejectedVisitors;

	@SerializedName("active_visitors")
	private VisitorGroup activeVisitors;

	@SerializedName("exited_visitors")
	private VisitorGroup exitedVisitors;

	public VisitorGroup getPendingVisitors(){
		return pendingVisitors;
	}

	public VisitorGroup getRejectedVisitors(){
		return rejectedVisitors;
	}

	public VisitorGroup getActiveVisitors(){
		return activeVisitors;
	}

	public VisitorGroup getExitedVisitors(){
		return exitedVisitors;
	}

	@Override
 	public String toString(){
		// Nests each group's own toString, so a full log prints every visitor in every bucket.
		return 
			"VisitorList{" + 
			"pending_visitors = '" + pendingVisitors + '\'' + 
			",rejected_visitors = '" + rejectedVisitors + '\'' + 
			",active_visitors = '" + activeVisitors + '\'' + 
			",exited_visitors = '" + exitedVisitors + '\'' + 
			"}";
		}
}
