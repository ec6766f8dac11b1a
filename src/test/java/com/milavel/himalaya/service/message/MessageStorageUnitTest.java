/*
 * Checks MessageStorageUnit.equals and hashCode: one test builds two units from separately created
 * but matching index, message and timestamps and expects them equal with equal hashes; the other
 * differs only in hold time, by one millisecond, and expects inequality.
 */
package com.milavel.himalaya.service.message;

import java.sql.Timestamp;

import junit.framework.TestCase;

/**
 * Tests equality of {@link MessageStorageUnit} objects.
 *
 */
public class MessageStorageUnitTest extends TestCase {

    /**
     * Constructor
     *
     * @param name
     */
    public MessageStorageUnitTest(String name) {
        super(name);
    }

    /**
     * Tests equals() for units with equal fields.
     *
     * @throws Exception
     */
    public void testIsEqual() throws Exception {

        // One clock reading feeds all four timestamps, so each pair holds identical millisecond
        // values even though the objects are distinct.
        long now = System.currentTimeMillis();
        Timestamp arrivalTimeOne = new Timestamp(now - 10000);
        Timestamp arrivalTimeTwo = new Timestamp(now -10000);
        Timestamp holdTimeOne = new Timestamp(now);
        Timestamp holdTimeTwo = new Timestamp(now);

        Message messageOne =
            new Message("1", 6, new MessageTrackingInformation("sender"));
        int indexOne = 1;
        MessageStorageUnit storageUnitOne =
            new MessageStorageUnit(indexOne, messageOne, arrivalTimeOne, holdTimeOne);
        Message messageTwo =
            new Message("1", 6, new MessageTrackingInformation("sender"));
        int indexTwo = 1;
        MessageStorageUnit storageUnitTwo =
            new MessageStorageUnit(indexTwo, messageTwo, arrivalTimeTwo, holdTimeTwo);

        // Passing requires Message to compare by value, since the two messages are separate
        // objects with the same document id, event 6 and sender.
        this.assertEquals(storageUnitOne, storageUnitTwo);
        this.assertEquals(storageUnitOne.hashCode(), storageUnitTwo.hashCode());
    }

    /**
     * Tests equals() for units with different hold times.
     *
     * @throws Exception
     */
    public void testIsNotEqual() throws Exception {

        long now = System.currentTimeMillis();
        Timestamp holdTimeOne = new Timestamp(now);
        Timestamp holdTimeTwo = new Timestamp(now+1);

        Message messageOne =
            new Message("1", 6, new MessageTrackingInformation("sender"));
        int indexOne = 1;
        // Both arrival times are null, exercising the branch of equals where two null fields count
        // as matching, so only the hold time decides.
        MessageStorageUnit storageUnitOne =
            new MessageStorageUnit(indexOne, messageOne, null, holdTimeOne);
        Message messageTwo =
            new Message("1", 6, new MessageTrackingInformation("sender"));
        int indexTwo = 1;
        MessageStorageUnit storageUnitTwo =
            new MessageStorageUnit(indexTwo, messageTwo, null, holdTimeTwo);

        this.assertFalse(storageUnitOne.equals(storageUnitTwo));
    }
}
