package com.milavel.himalaya.service.message;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//------------------------------------------------------------------------------
/**
   This class creates a storage queue to hold Message objects. It is lightweight
   storage which is backed up in memory. 
 */
//------------------------------------------------------------------------------
public class SimMessageStorage extends MessageStorage {

   // CONSTRUCTOR -------------------------------------------------------------

   /** Constructs a default MessageStorage object. */
   public SimMessageStorage() {
      // The superclass and the backing array must agree on capacity, so both take 10 here; indexes
      // wrap at size.
      super(10);
      queue = new Object[10];
   }

   /** 
      Constructs the MessageStorage object with the specified, fixed number of
      Message elements.

      @param size The maximum number of Message elements.
    */
   public SimMessageStorage(int size) {
      // The capacity is fixed for the object's life; nothing here grows the array, so callers must
      // not add more than size messages before slots are freed.
      super(size);
      queue = new Object[size];
   }

   // PUBLIC METHODS ----------------------------------------------------------

   /** 
      Cancels processing for the Message objects contained in the specified
      parameter. Note that only Message objects that are not currently being
      processed are canceled. Processing of all other queued Message objects
      continues normally.

      @param documentIdList The List of documentId values to be canceled.

      @throws IOException
    */
   public List cancel(List documentIdList)
                                 throws IOException {

      List contents = new ArrayList();
      MessageStorageUnit unit = null;

      // cycle through the values and remove the appropriate Message object --

      int index = head;
      int count = 0;
      // Walks length slots starting at head, wrapping at size, so slots nulled by earlier removals
      // still count toward length and are simply skipped.
      while (count < length) {
         count++;

         // Cleared slots hold null, so every read of queue must check for it before use.
         unit = (MessageStorageUnit)queue[index];
         if (null != unit) {

            // Don't delete a Document if it is in use.
            if (documentIdList.contains(unit.getMessage().getDocumentId())
                  && unit.getHoldTime() == null) {
               // Only units with no hold time are cancelled; a held unit is being processed and
               // stays in the queue. The cancelled messages are returned to the caller.
               contents.add(unit.getMessage());
               // The slot is nulled but length, head and tail are left as they are, so the slot is
               // not reused until tail wraps round to it.
               queue[index] = null;
            }
         }
         index++;

         // Wraps the index: with size 10, index 9 is followed by 0.
         if (index == size) { index = 0; }
      }

      return contents;
   }

   // PROTECTED METHODS -------------------------------------------------------

   /** 
      Removes locks on all held Message objects whose index values are
      contained in the specified List.

      @param storageUnitList A List of MessageStorageUnit objects to be
         reset.

      @throws IOException
    */
   protected void restore(List storageUnitList)
                          throws IOException {
      Iterator iterator = storageUnitList.iterator();
      while (iterator.hasNext()) {
         // Looks up the stored unit by index because the units in the list are copies made by
         // holdMessage; changing the copy would not release the stored hold.
         MessageStorageUnit unit = (MessageStorageUnit)queue[
            ((MessageStorageUnit)iterator.next()).getIndex()
         ];
         // A null hold time marks the message as available again to findNextMessage and contains.
         unit.setHoldTime(null);
      }
   }

   /** 
      Removes the lock on the held Message object stored at the index of the
      specified MessageStorageUnit.

      @param storageUnit The MessageStorageUnit to be reset.

      @throws IOException
    */
   protected void restore(MessageStorageUnit storageUnit)
                          throws IOException {
         // As in the list form, the index selects the stored unit. An empty slot at that index
         // gives a NullPointerException.
         MessageStorageUnit unit = (MessageStorageUnit)queue[
            storageUnit.getIndex()
         ];
         unit.setHoldTime(null);
   }

//------------------------------------------------------------------------------

   /** 
      Removes locks on all held Message objects whose hold time is older than
      the timeout.

      @throws IOException
    */
   protected void removeExpiredMessageHolds()
                          throws IOException {

      long now = System.currentTimeMillis();
      // Holds taken before now minus timeout have expired; with timeout 60000 ms and now at
      // 1000000 ms, holds earlier than 940000 ms are released.
      Timestamp limit = new Timestamp(now - timeout);

      MessageStorageUnit unit = null;

      // Walks the length slots from head to tail, wrapping at size, so a full queue (head equal
      // to tail) is walked too.
      for (int index = head, count = 0; count < length; index = index==(size-1) ? 0 : index+1, count++) {
         unit = (MessageStorageUnit)queue[index];
         if (null != unit && null != unit.getHoldTime()
            && unit.getHoldTime().getTime() < limit.getTime()) {
            unit.setHoldTime(null);
         }
      }
   }

   /** 
      Adds an undetermined, but fixed number of Message elements to the queue. 

      @param messages The List of Message elements to be added.
      @throws IOException
    */
   protected void addMessage(List messages)
                             throws IOException {
      Iterator iterator = messages.iterator();
      while (iterator.hasNext()) {
         // Each unit records its own slot index so that later copies can find their way back to
         // it. The arrival time is now and the hold starts as null.
         queue[tail] = new MessageStorageUnit(
            tail,
            (Message)iterator.next(),
            new Timestamp(System.currentTimeMillis()),
            null
         );
         // length counts slots handed out, not live messages; removal does not decrease it.
         length += 1;
         tail += 1;
         // tail wraps to 0 after the last slot, so adding more than size messages overwrites the
         // oldest slots.
         if (tail == size) { tail = 0; }
      }
   }

   /** 
      Adds a Message element to the queue. 

      @throws IOException
    */
   protected void addMessage(int index, 
                             Message message)
                             throws IOException {
      // Writes straight into the given slot without touching length or tail, so the caller owns
      // keeping those counters consistent.
      queue[index] =  new MessageStorageUnit(
         index,
         message,
         new Timestamp(System.currentTimeMillis()),
         null
      );
   }

//------------------------------------------------------------------------------

   /** 
      Finds the next available (or held) Message objects in the storage queue.

      @param beginIndex The queue index to begin the search.
      @param endIndex The queue index to end the search.
      @param batchSize The maximum number of indexes to return.
      @param excludeHolds <code>true</code> to search only non-held messages,
         <code>false</code> to get all messages (for queue display).

      @throws IOException
    */
   protected List findNextMessage(int beginIndex, 
                              int endIndex, 
                              int batchSize, 
                              boolean excludeHolds) throws IOException {
      List indexes = new ArrayList();
      int count = 0;
      // Scans a plain ascending range from beginIndex up to but not including endIndex, with no
      // wrap, and stops after batchSize matches. A caller needing wrap-around must make two calls.
      for (int index = beginIndex; index < endIndex && count < batchSize; index++) {
         if (null != queue[index]) {
            if (excludeHolds) { // Exclude holds

               if (null == ((MessageStorageUnit)queue[index]).getHoldTime()) {
                  // Returns slot numbers as Integer objects, which holdMessage expects.
                  indexes.add(new Integer(index));
                  count++;
               }
            } else { // NOT exclude holds - Get all

               indexes.add(new Integer(index));
               count++;
            }
         }
      }

      return indexes;
   }

   /** 
      Holds the next available Message objects in the storage queue.

      @param indexes The List of indexes of Message objects to be held.

      @return List The List of MessageStorageUnit objects that were held.

      @throws IOException
    */
   protected List holdMessage(List indexes) throws IOException {
      List messageStorageUnits = new ArrayList();

      // Every unit in one call gets the same timestamp, which becomes the lock token checked by
      // removeMessage.
      Timestamp holdTime = new Timestamp(System.currentTimeMillis());
      Iterator iterator = indexes.iterator();
      int index = -1;
      while (iterator.hasNext()) {
         index = ((Integer)(iterator.next())).intValue();
         ((MessageStorageUnit)queue[index]).setHoldTime(holdTime);
         MessageStorageUnit unit = (MessageStorageUnit)queue[index];
         // The caller receives a copy, so it cannot change the stored hold time; it hands the copy
         // back to restore or removeMessage.
         messageStorageUnits.add(
            new MessageStorageUnit(
               unit.getIndex(),
               unit.getMessage(),
               unit.getArrivalTime(),
               unit.getHoldTime()
            )
         );
      }

      return messageStorageUnits;
   }

//------------------------------------------------------------------------------

   /** 
      Removes an undetermined, but fixed, number of Message elements from the
      queue.

      @param storageUnitList The List of MessageStorageUnit elements to be
         removed from the storage queue.
      @throws IOException
    */
   protected void removeMessage(List storageUnitList)
                                throws IOException {
      Iterator iterator = storageUnitList.iterator();
      MessageStorageUnit toBeRemoved = null;
      while (iterator.hasNext()) {
         toBeRemoved = (MessageStorageUnit)iterator.next();
         int index = toBeRemoved.getIndex();

         MessageStorageUnit storedUnit = (MessageStorageUnit)queue[index];
         // Removal only succeeds if the stored hold time still matches the copy's. If the hold
         // expired, or was released and taken again, the times differ and HotPotato is thrown. A
         // copy with a null hold time gives a NullPointerException.
         if (toBeRemoved.getHoldTime().equals(storedUnit.getHoldTime())) {
            queue[index] = null;
         } else {
            // Units earlier in the list have already been removed when this throws; the removal is
            // not undone.
            throw new HotPotato("message lock has expired.");
         }
      }
   }

   /** Clears all Message elements from the queue. */
   protected void clearAllMessages() throws IOException {
      // Replaces the array but leaves head, tail and length unchanged.
      queue = new Object[size];
   }

   /** 
      Removes a Message element from the queue.

      @param toBeRemoved The MessageStorageUnit element to be removed from the
         storage queue.

      @throws IOException
    */
   protected void removeMessage(MessageStorageUnit toBeRemoved)
                                throws IOException {
      int index = toBeRemoved.getIndex();
      MessageStorageUnit storedUnit = (MessageStorageUnit)queue[index];
      // The same hold-time token check as the list form of removeMessage.
      if (toBeRemoved.getHoldTime().equals(storedUnit.getHoldTime())) {
         queue[index] = null;
      } else {
         throw new HotPotato("message lock has expired.");
      }
   }

   /** Does nothing for the in-memory storage. */
   protected void getQueueSpace() throws IOException { }

   /** Does nothing for the in-memory storage. */
   protected void updateQueueSpace() throws IOException { }

   // PUBLIC METHODS ----------------------------------------------------------

   /** 
      Does nothing for the in-memory storage.

      @throws IOException
    */
   public void acquireLock() throws IOException { }

   /** 
      Does nothing for the in-memory storage.

      @throws IOException
    */
   public void releaseLock() throws IOException { }

   /** 
      Does nothing for the in-memory storage.

      @throws IOException
    */
   public void cancelLock() throws IOException { }

   /** Returns an empty List. */
   public List getQueueContents() throws IOException {
      // The in-memory queue keeps no separate contents listing, so callers get an empty list
      // rather than null.
      return new ArrayList();
   }

   /** Returns an empty HashMap. */
   public HashMap getQueueProperties() throws IOException {
      return new HashMap();
   }

   // TESTING METHODS ---------------------------------------------------------

   /** 
      Returns a List containing a collection of all Message objects currently
      in the queue.
    */
   public List getContents() {
      
      List contents = new ArrayList();
      MessageStorageUnit unit = null;

      // cycle through the values and collect each Message object ------------

      int index = head;
      int count = 0;
      // The same length-bounded wrapping walk as cancel; it includes held messages as well.
      while (count < length) {
         count++;

         unit = (MessageStorageUnit)queue[index];
         if (null != unit) {
            contents.add(unit.getMessage());
         }
         index++;

         if (index == size) { index = 0; }
      }

      return contents;
   }

   /** 
      Returns a boolean value indicating whether or not the Message object
      passed as an argument is currently contained, and not held, in the queue.

      @param message The Message object to be checked.
    */
   public boolean contains(Message message) {
      boolean isContained = false;

      // The key concatenates three ids with no separator, so different id splits that give the
      // same string compare as equal.
      String key = new StringBuffer().append(message.getDocumentId())
                                     .append(message.getEventId())
                                     .append(message.getWorkflowId())
                                     .toString();

      // loop thru all Message objects in the queue --------------------------

      MessageStorageUnit storageUnit = null;
      Message anotherMessage = null;

      // The walk runs head to tail and stops at the first match. Held units are skipped, so a
      // message under processing is not reported as contained.
      for (int index = head, count = 0; count < length && !isContained; index = index == (size-1) ? 0 : index+1, count++) {
         storageUnit = (MessageStorageUnit)queue[index];
         if (null != storageUnit && null == storageUnit.getHoldTime()) {
            anotherMessage = storageUnit.getMessage();
            if (null != anotherMessage
                  && key.equals(new StringBuffer().append(anotherMessage.getDocumentId())
                                                  .append(anotherMessage.getEventId())
                                                  .append(anotherMessage.getWorkflowId())
                                                  .toString())) {
               isContained = true;
            }
         }
      }

      return isContained;
   }

   //---------------------------------------------------------------------------

   /** Removes the locks on all Message objects between head and tail. */
   public void releaseHeldMessages() {
      MessageStorageUnit unit = null;

      // Releases every hold, including holds that have not yet expired.
      for (int index = head, count = 0; count < length; index = index == (size-1) ? 0 : index+1, count++) {
         unit = (MessageStorageUnit)queue[index];
         if (null != unit) {
            unit.setHoldTime(null);
         }
      }
   }

   // PRIVATE PROPERTIES ------------------------------------------------------

   /** The array that holds all Message elements. */
   private Object[] queue;
}
