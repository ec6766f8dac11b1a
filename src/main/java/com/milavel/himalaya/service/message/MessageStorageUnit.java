package com.milavel.himalaya.service.message;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * A message stored at an index of the queue, with its arrival and hold times.
 *
 */
public class MessageStorageUnit {

    /**
     * Constructor
     *
     * @param index
     * @param message
     * @param arrivalTime
     * @param holdTime
     */
    public MessageStorageUnit(int index, Message message,
                              Timestamp arrivalTime, Timestamp holdTime) {

        this.index = index;
        this.message = message;
        this.holdTime = holdTime;
        this.arrivalTime = arrivalTime;
    }

    public int getIndex() {
        return index;
    }

    public Message getMessage() {
        return message;
    }

    public Timestamp getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(Timestamp holdTime) {
        this.holdTime = holdTime;
    }

    /**
	 * @return Returns the arrivalTime.
	 */
	public Timestamp getArrivalTime() {
		return arrivalTime;
	}

    /**
     * Checks if this object and another are "equal"
     *
     * @see Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {

        boolean isEqual = false;
        // All four fields must match; two null fields compare equal.
        if (o instanceof MessageStorageUnit) {
            MessageStorageUnit msu = (MessageStorageUnit) o;
            if (this.index == msu.getIndex()
				&& (this.message != null && msu.getMessage() != null? this.message.equals(msu.getMessage()) : (this.message == null) && (msu.getMessage() == null))
				&& (this.arrivalTime != null && msu.getArrivalTime() != null? this.arrivalTime.equals(msu.getArrivalTime()) : (this.arrivalTime == null) && (msu.getArrivalTime() == null))
                && (this.holdTime != null && msu.getHoldTime() != null? this.holdTime.equals(msu.getHoldTime()) : (this.holdTime == null) && (msu.getHoldTime() == null))) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Built from the same four fields as equals.
     *
     * @see Object#hashCode()
     */
    public int hashCode() {
        return Objects.hash(index, message, arrivalTime, holdTime);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null message is shown as {null}, as equals accepts a null message.
        return new StringBuffer()
            .append("index=")
                .append(this.index)
                .append(", ")
            .append("message={" + this.message + "}")
                .append(", ")
            .append("arrivalTime=")
                .append(this.arrivalTime)
                .append(", ")
            .append("holdTime=")
                .append(this.holdTime)
            .toString();
    }

    private Timestamp arrivalTime;
    private Timestamp holdTime;
    private Message message;
    private int index;
}
