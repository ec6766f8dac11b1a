package com.milavel.himalaya.service.message;

import junit.framework.TestCase;

/**
 * Tests equality of {@link MessageTrackingInformation} objects.
 *
 */
public class MessageTrackingInformationTest extends TestCase {

    /**
     * Constructor
     *
     * @param name
     */
    public MessageTrackingInformationTest(String name) {
        super(name);
    }

    /**
     * Tests safeEquals()
     *
     */
    public void testSafeEquals() {

        // safeEquals does not read the instance fields, so any instance serves here.
        MessageTrackingInformation trackingInfo = new MessageTrackingInformation(null, null);

        /* Both values null */
        this.assertTrue("both null", trackingInfo.safeEquals(null, null));

        /* Both values not null */
        this.assertTrue("both not null", trackingInfo.safeEquals("TestString", "TestString"));

        /* First value not set, second set */
        this.assertFalse("first null", trackingInfo.safeEquals(null, "TestString"));

        /* First value set, second value not set */
        this.assertFalse("second null", trackingInfo.safeEquals("TestString", null));

        /* Both values set, but not equal */
        this.assertFalse("both not null, not equal",
                         trackingInfo.safeEquals("TestString", "NotTestString"));

    }

    /**
     * Tests equals()
     *
     */
    public void testEquals() {

        MessageTrackingInformation trackingInfo = new MessageTrackingInformation(null, null);
        MessageTrackingInformation otherTrackingInfo = new MessageTrackingInformation(null, null);

        /* Both values null */
        this.assertTrue("both values null", trackingInfo.equals(otherTrackingInfo));

        /* Both values not null */
        trackingInfo = new MessageTrackingInformation("FromService", "ToService");
        otherTrackingInfo = new MessageTrackingInformation("FromService", "ToService");
        this.assertTrue("both values not null", trackingInfo.equals(otherTrackingInfo));

        /* One value set, other not set */
        trackingInfo = new MessageTrackingInformation("FromService", "ToService");
        // Both fields differ from null at once, so this does not check each field on its own.
        otherTrackingInfo = new MessageTrackingInformation(null, null);
        this.assertFalse("one value set null", trackingInfo.equals(otherTrackingInfo));
    }
}
