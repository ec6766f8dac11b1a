package com.milavel.himalaya.service.message;

/**
 * <code>MessageTrackingInformation</code> provides information about the
 * sender and intended recipient of the message.
 *
 */
public class MessageTrackingInformation {

    /**
     * Private so that every instance is built with at least a sender id.
     */
    private MessageTrackingInformation() {
        /* Prevent NEW from being used */
    }

	/**
	 * Constructor
	 *
     * @param fromServiceId sender of the message.
	 */
	public MessageTrackingInformation(String fromServiceId) {
        this.fromServiceId = fromServiceId;
	}

	/**
	 * Constructor
	 *
     * @param fromServiceId sender of the message
     * @param toServiceId intended recipient of the message
	 */
	public MessageTrackingInformation(String fromServiceId, String toServiceId) {
        this.fromServiceId = fromServiceId;
        this.toServiceId = toServiceId;
	}

    /**
     * Compares the given object with this object
     * @param object object to be compared for equality with this object
     * @return true if the object are equal, otherwise false
     * @see Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {

        boolean isEqual = false;
        if (object instanceof MessageTrackingInformation) {
            MessageTrackingInformation otherTrackingInfo =
                (MessageTrackingInformation) object;
            // Both ids must match, with null equal only to null. hashCode is not overridden, so
            // these objects are unreliable as hash keys.
            if (safeEquals(fromServiceId, otherTrackingInfo.getFromServiceId())
                && safeEquals(toServiceId, otherTrackingInfo.getToServiceId())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    public String getFromServiceId() {
        return fromServiceId;
    }

    public String getToServiceId() {
        return toServiceId;
    }

    /**
     * Safe equality test for objects which checks for null value
     * @param value
     * @param otherValue
     * @return true if both object are equal, otherwise false
     */
    protected boolean safeEquals(Object value, Object otherValue) {

        // Two nulls are equal; one null and one non-null are unequal; otherwise the value's own
        // equals decides.
        boolean isEqual = true;
        if (null != value && null != otherValue) {
            if (!value.equals(otherValue)) {
                isEqual = false;
            }
        } else if (value != otherValue) {
            isEqual = false;
        }
        return isEqual;
    }

	String fromServiceId = null;
    String toServiceId = null;

}
