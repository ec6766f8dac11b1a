/*
 * Holds one event record for a document: its id, a change date as a long, a change type and an
 * error message, with value equality over all four fields. EventLogReservoir reads the id, type
 * and message when it inserts rows; the stored row's date comes from the database clock, not from
 * changeDate.
 */
package com.milavel.himalaya.reservoir;

public class EventLog {

	public EventLog() {
	}

	public EventLog( String documentId, long changeDate, String changeType, String errorMessage ) {

		this.documentId = documentId;
		this.changeDate = changeDate;
		this.changeType = changeType;
		this.errorMessage = errorMessage;
	}

	/**
	 * changeDate stays 0 with this constructor.
	 */
	public EventLog( String documentId, String changeType, String errorMessage ) {

		this.documentId = documentId;
		this.changeType = changeType;
		this.errorMessage = errorMessage;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public long getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(long changeDate) {
		this.changeDate = changeDate;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EventLog)) return false;

		final EventLog eventLog = (EventLog) o;

		// Two events that differ only in changeDate are unequal, and two null strings in the same
		// field count as equal.
		if (changeDate != eventLog.changeDate) return false;
		if (changeType != null ? !changeType.equals(eventLog.changeType) : eventLog.changeType != null) return false;
		if (documentId != null ? !documentId.equals(eventLog.documentId) : eventLog.documentId != null) return false;
		if (errorMessage != null ? !errorMessage.equals(eventLog.errorMessage) : eventLog.errorMessage != null) return false;

		return true;
	}

	public int hashCode() {
		int result;
		result = (documentId != null ? documentId.hashCode() : 0);
		// The long is folded to an int by xoring its high and low 32 bits; each step multiplies by
		// 29, so moving a value to another field changes the hash.
		result = 29 * result + (int) (changeDate ^ (changeDate >>> 32));
		result = 29 * result + (changeType != null ? changeType.hashCode() : 0);
		result = 29 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
		return result;
	}

	/**
	 * Each field is quoted, so a null string shows as 'null'.
	 */
	public String toString() {
	    return new StringBuffer()
	    	.append( "documentId='").append( documentId ).append( "'" )
	    	.append( " changeDate='").append( changeDate ).append( "'" )
	        .append( " changeType='").append( changeType ).append( "'" )
	        .append( " errorMessage='").append( errorMessage ).append( "'" )
	        .toString();
	}

	private String documentId = null;
	private long changeDate;
	private String changeType = null;
	private String errorMessage = null;
}
