package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionManager;
import com.milavel.cistern.Log;
import com.milavel.cistern.LogWriter;
import com.milavel.exception.HotPotato;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

/**
 * Tests for the message broker.
 * 
 */
public class MessageBrokerTest extends TestCase 
{
  public MessageBrokerTest(String name) throws Exception
  {
    super(name);
  }

  /**
   * The brokers are only built when a field is still null, so fields set beforehand are kept. By
   * default nextBroker is the same object as addBroker. A fresh SimMessageStorage is made for
   * every test and handed to both brokers, so each test starts from an empty queue with head and
   * tail at zero.
   */
  public void setUp() throws Exception
  {
    if (null == addBroker)
    {
      addBroker = new MessageBroker();
    }
    if (null == nextBroker)
    {
      nextBroker = addBroker;
    }
    storage = new SimMessageStorage();
    addBroker.privateSetStorage(storage);
    nextBroker.privateSetStorage(storage);
  }
  
  public void xtestConnection() throws Exception
  {
    //
    // test driver and database details
    //
    String driver = "oracle.jdbc.driver.OracleDriver";
    String url = "jdbc:oracle:thin:@db.example:1525:";
    String database = "oraq86";
    String user = "db_user";
    String password = "<password>";
    //
    // turn on pooling and register an driver 
    // instance
    //
    ConnectionManager.getInstance().setPoolingState(true);
    Class.forName(driver);
    //
    // test connections
    //
    ConnectionManager.getInstance().getConnection(new StringBuffer().append(url).append(database).toString(), user, password, "borrower one");
  }
  
  /**
   * Reset the message broker so we can tell when it is
   * out of message.
   * 
   * @throws Exception
   */
  public void resetMessageBroker() throws Exception
  {
    // Takes the storage lock, releases every held message so it can be read again, then gives the
    // lock back.
    try
    {
      storage.acquireLock();
      storage.releaseHeldMessages();
      storage.releaseLock();
    }
    catch (Exception e)
    {
      // If any step fails, the lock is cancelled so it is not left taken. An IOException from the
      // cancel is dropped so the first failure is the one rethrown, wrapped in HotPotato.
      try {
        storage.cancelLock();
      } catch (IOException ioe) {}
      throw new HotPotato(e);
    } 
  }
  
  /**
   * Suspending stops next from handing out anything more, even with messages two and three still
   * queued. It leaves head and tail where they were, and a unit already handed out can still be
   * removed.
   */
  public void testNextNoWaitWhileSuspended() throws Exception
  {
    Message message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    message = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    message = new Message("3", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    
    // The first of three messages is taken and held. Its unit is kept so it can be removed after
    // the suspend.
    MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNextNoWait(1).get(0);
    
    assertTrue(null != actual);
    
    int head1 = storage.getHead();
    int tail1 = storage.getTail();
    
    // Suspend is called on addBroker but checked through nextBroker. This only holds because setUp
    // makes both names refer to one broker unless they were already set.
    addBroker.privateSuspend();
    List list = null;
    list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
    
    // A next that returns nothing must not move head or tail.
    int head2 = storage.getHead();
    int tail2 = storage.getTail();
    assertEquals(head1, head2);
    assertEquals(tail1, tail2);
    
    list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
    
    // Removing the held unit at the head moves head on by one, from head1 to head1 + 1. Tail stays
    // where it was.
    nextBroker.privateRemove(actual);
    
    head2 = storage.getHead();
    tail2 = storage.getTail();
    assertEquals(head1,head2 - 1);
    assertEquals(tail1, tail2);
    
  }

  /**
   * Unit one is removed and unit two is restored. The next read must then return message two ahead
   * of message three, so a restored unit keeps its place in the queue.
   */
  public void testCircularArrayWithHolds() throws Exception
  {
    List list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
    
    // Add a message
    Message messageOne = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageOne);
    
    Message messageTwo = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageTwo);
    
    Message messageThree = new Message("3", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageThree);
    
    // Set the hold
    MessageStorageUnit actualStorageUnitOne = nextBroker.privateNext();
    assertEquals(messageOne, actualStorageUnitOne.getMessage());
    
    // Set a hold
    MessageStorageUnit actualStorageUnitTwo = nextBroker.privateNext();
    assertEquals(messageTwo, actualStorageUnitTwo.getMessage());
    
    nextBroker.privateRemove(actualStorageUnitOne);
    nextBroker.privateRestore(actualStorageUnitTwo);
    
    MessageStorageUnit actualStorageUnitThree = (MessageStorageUnit) nextBroker.privateNextNoWait(1).get(0);
    assertEquals(messageTwo, actualStorageUnitThree.getMessage());
  }
  
  public void testAdd() throws Exception
  {
    Message message = new Message("12345", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    
    List list = storage.getContents();
    assertEquals(1, list.size());
    assertEquals(message, list.get(0));
  }
  
  public void testAddBatch() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmarkBatch",
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    // Held messages are released first so units left held by an earlier run are also drained.
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    // Drains whatever earlier runs left in the shared database queue, 1000 at a time, until a read
    // returns nothing.
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    //
    // create message batch
    //
    List messages = new ArrayList();
    int batchSize = 1000;
    for (int i=0; i<batchSize; ++i)
    {
      messages.add(new Message(String.valueOf(i), 6, new MessageTrackingInformation("me")));
    }
    
    //
    // add to message queue
    //
    broker.privateAdd(messages);
    
    //
    // get the messages 
    //
    List storageUnits = broker.privateNext(1000);
    // A batch read may return fewer units than asked for, so reads are repeated until all 1000
    // have arrived. The loop ends only when the count is exactly 1000.
    while (storageUnits.size() != 1000)
    {
      storageUnits.addAll(broker.privateNext(1000));
    }
    //
    // check results
    //
    assertEquals(batchSize, storageUnits.size());
    List results = new ArrayList();
    for (int i=0; i<storageUnits.size(); ++i)
    {
      results.add(((MessageStorageUnit) storageUnits.get(i)).getMessage());
    }
    
    // The batch must come back in the same order it was added.
    assertEquals(messages, results);
  }
  
  public void testCancel() throws Exception
  {
    Message messageOne = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageOne);
    
    Message messageTwo = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageTwo);
    
    Message messageThree = new Message("3", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageThree);

    List ids = new ArrayList();
    ids.add("1");
    ids.add("3");

    // Cancel returns the cancelled messages, here ones 1 and 3, and only message two is left in
    // storage.
    List results = addBroker.privateCancel(ids);
    assertEquals(2, results.size());
    
    List resultsExpected = new ArrayList();
    resultsExpected.add(messageOne);
    resultsExpected.add(messageThree);
    assertTrue(results.containsAll(resultsExpected));
    
    List list = storage.getContents();
    Message expected = messageTwo;
    assertEquals(1, list.size());
    assertEquals(expected, list.get(0));    
  }

  public void testCancelTwice() throws Exception
  {
    Message messageOne = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageOne);
    
    Message messageTwo = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageTwo);
    
    Message messageThree = new Message("3", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageThree);

    List ids = new ArrayList();
    ids.add("1");
    ids.add("3");

    List results = addBroker.privateCancel(ids);
    // The same ids are cancelled again. Nothing matches, so an empty list comes back and storage
    // is unchanged.
    results = addBroker.privateCancel(ids);
    assertEquals(0, results.size());
    
    List list = storage.getContents();
    Message expected = messageTwo;
    assertEquals(1, list.size());
    assertEquals(expected, list.get(0));    
  }

  public void testNextAfterCancel() throws Exception
  {
    Message messageOne = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageOne);
    
    Message messageTwo = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageTwo);
    
    Message messageThree = new Message("3", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageThree);

    List ids = new ArrayList();
    ids.add("1");
    ids.add("3");

    addBroker.privateCancel(ids);
    // Next skips the cancelled messages and returns message two.
    MessageStorageUnit msu = addBroker.privateNext();
    Message actual = msu.getMessage();
    Message expected = messageTwo;
    assertEquals(expected, actual);
  }
  
  public void xtestBenchmark() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmark", 
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    int messageCount = 2040;
    //
    // add to message queue
    //
    long startTime = System.currentTimeMillis();
    for (int i=0; i<messageCount; ++i)
    {
      Message message = new Message("" + i, 6, new MessageTrackingInformation("sender"));
      broker.privateAdd(message);
    }
    System.out.println(new StringBuffer().append("Add ")
                                         .append(messageCount)
                                         .append(" messages elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
    list = storage.getContents();
    assertEquals(messageCount, list.size());

    MessageStorageUnit[] units = new MessageStorageUnit[messageCount];
    //
    // get the messages from storage
    //
    startTime = System.currentTimeMillis();
    for (int i=0; i<messageCount; ++i)
    {
      MessageStorageUnit unit = broker.privateNext();
      units[i] = unit;
    }
    System.out.println(new StringBuffer().append("Read ")
                                         .append(messageCount)
                                         .append(" messages from storage elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
    //
    // remove from storage
    //
    startTime = System.currentTimeMillis();
    for (int i=0; i<messageCount; ++i)
    {
      broker.privateRemove(units[i]);
    }
    System.out.println(new StringBuffer().append("Remove ")
                                         .append(messageCount)
                                         .append(" messages from storage elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
  }
  
  public void testWithProperties() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmark", 
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    int messageCount = 10;
    //
    // add to message queue
    //
    for (int i=0; i<messageCount; ++i)
    {
      Message message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      message.setProperty("test.property", "test.value");
      broker.privateAdd(message);
    }
    list = storage.getContents();
    assertEquals(messageCount, list.size());

    MessageStorageUnit[] units = new MessageStorageUnit[messageCount];
    //
    // get the messages from storage
    //
    for (int i=0; i<messageCount; ++i)
    {
      MessageStorageUnit unit = broker.privateNext();
      units[i] = unit;
    }
    //
    // remove from storage
    //
    for (int i=0; i<messageCount; ++i)
    {
      broker.privateRemove(units[i]);
    }
  }
  
  public void xtestBenchmarkBatch() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmarkBatch", 
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    int messageCount = 2040;
    //
    // create message batch
    //
    List messages = new ArrayList();
    for (int i=0; i<messageCount; ++i)
    {
      messages.add(new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender")));
    }
    
    //
    // add to message queue
    //
    long startTime = System.currentTimeMillis();
    broker.privateAdd(messages);
    System.out.println(new StringBuffer().append("Add ")
                                         .append(messageCount)
                                         .append(" messages elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
    list = storage.getContents();
    assertEquals(messageCount, list.size());

    //
    // get the messages from storage
    //
    startTime = System.currentTimeMillis();
    list = broker.privateNext(messageCount);
    // Reads are repeated until exactly messageCount units have been gathered, because one read may
    // return only part of them.
    while (list.size() != messageCount)
    {
      list.addAll(broker.privateNext(messageCount));
    }
    System.out.println(new StringBuffer().append("Read ")
                                         .append(messageCount)
                                         .append(" messages from storage elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
    //
    // remove from storage
    //
    startTime = System.currentTimeMillis();
    broker.privateRemove(list);
    System.out.println(new StringBuffer().append("Remove ")
                                         .append(messageCount)
                                         .append(" messages from storage elapsed time: ")
                                         .append(System.currentTimeMillis() - startTime)
                                         .toString());
  }
  
  public void testBatchWithProperties() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmarkBatch", 
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    int messageCount = 10;
    //
    // create message batch
    //
    List messages = new ArrayList();
    for (int i=0; i<messageCount; ++i)
    {
      Message message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      message.setProperty("test.property", "test.value" + i);
      messages.add(message);
    }
    
    broker.privateAdd(messages);
    list = storage.getContents();
    assertEquals(messageCount, list.size());
    assertTrue(list.containsAll(messages));

    //
    // get the messages from storage
    //
    list = broker.privateNext(messageCount);
    while (list.size() != messageCount)
    {
      list.addAll(broker.privateNext(messageCount));
    }

    //
    // remove from storage
    //
    broker.privateRemove(list);
  }
  
  public void testBatchWithAndWithoutProperties() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    MessageStorage storage = new DatabaseMessageStorage("testBenchmarkBatch", 
                                                        2040, 
                                                        "properties.OracleDatabaseMessageStorage");
    broker.privateSetStorage(storage);
    broker.privateReleaseHeldMessages();
    
    //
    // make sure the message queue is empty
    //
    List list = null;
    for (list = broker.privateNextNoWait(1000); list.size() > 0;
         list = broker.privateNextNoWait(1000))
    {
      broker.privateRemove(list);
    }
    
    int messageCount = 10;
    //
    // create message batch
    //
    List messages = new ArrayList();
    for (int i=0; i<messageCount; ++i)
    {
      Message message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      // Only odd-numbered messages carry a property, so one batch mixes messages with and without
      // properties.
      if (i % 2 != 0)
      {
        message.setProperty("test.property", "test.value");
      }
      messages.add(message);
    }
    
    broker.privateAdd(messages);
    list = storage.getContents();
    assertEquals(messageCount, list.size());

    //
    // get the messages from storage
    //
    list = broker.privateNext(messageCount);
    while (list.size() != messageCount)
    {
      list.addAll(broker.privateNext(messageCount));
    }

    //
    // remove from storage
    //
    broker.privateRemove(list);
  }

  public void testAddNullMessage() throws Exception
  {
    try
    {
      Message message = null;
      addBroker.privateAdd(message);
      fail("expected exception");
    }
    catch(Exception e)
    {
      // The exact exception text is checked, so a change to that wording breaks this test.
      assertEquals("message cannot be null", e.getMessage());
    }
  }
 
  /**
   * Equal document ids with the same workflow id count as a duplicate, so the second add is
   * dropped. A different workflow id is stored, so storage ends with messages one and three.
   */
  public void testBouncerWithWorkflowId() throws Exception
  {
    Message messageOne = new Message("12345", 
                                     6, 
                                     new MessageTrackingInformation("sender"), 
                                     "123000000000000000000000000000000000");
    Message messageTwo = new Message("12345", 
                                     6, 
                                     new MessageTrackingInformation("sender"), 
                                     "123000000000000000000000000000000000");
    Message messageThree = new Message("12345", 
                                       6, 
                                       new MessageTrackingInformation("sender"), 
                                       "123000000000000000000000000000000001");
    addBroker.privateAdd(messageOne);
    addBroker.privateAdd(messageTwo);
    addBroker.privateAdd(messageThree);
    
    List list = storage.getContents();
    assertEquals(2, list.size());
    assertEquals(messageOne, list.get(0));
    assertEquals(messageThree, list.get(1));
  }
  
  /**
   * Add one message, add another with the same id, verify
   * storage has one item.
   * 
   * @throws Exception
   */
  public void testBouncer() throws Exception
  {
    // A second add with an id still waiting in the queue is dropped quietly, without an exception.
    Message messageOne = new Message("12345", 6, new MessageTrackingInformation("sender"));
    Message messageTwo = new Message("12345", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(messageOne);
    addBroker.privateAdd(messageTwo);
    
    List list = storage.getContents();
    assertEquals(1, list.size());
    assertEquals(messageOne, list.get(0));
  }

  /**
   * Simply add and immediately read one message.
   * 
   * @throws Exception
   */
  public void testNext() throws Exception
  {
    Message expected = new Message("12345", 6, new MessageTrackingInformation("sender"));
    Message input = new Message("12345", 6, new MessageTrackingInformation("sender"));
    Timestamp holdTime = new Timestamp(System.currentTimeMillis());
    addBroker.privateAdd(input);

    Message actual = null;

    MessageStorageUnit actualStorageUnit = nextBroker.privateNext();
    actual = ((MessageStorageUnit) actualStorageUnit).getMessage();
    assertEquals(expected, actual);
  }
  
  /**
   * Add two messages and immediately read both. Checking for reuse of
   * the same message.
   * 
   * @throws Exception
   */
  public void testCallNextTwice() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
    Message two = new Message("2", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);
    addBroker.privateAdd(two);
    
    Message actualOne = nextBroker.privateNext().getMessage();
    Message actualTwo = nextBroker.privateNext().getMessage();

    assertEquals(one, actualOne);
    assertEquals(two, actualTwo);
  }

  /**
   * Add two messages, read them in one at a time, call next until
   * there are no messages left.
   * 
   * @throws Exception
   */
  public void testCallNextUntilEmtpy() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
    Message two = new Message("2", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);
    addBroker.privateAdd(two);
    
    // read message one
    MessageStorageUnit actualOne = nextBroker.privateNext();
    assertEquals(one, actualOne.getMessage());
    // Slots are handed out from 0 on an empty storage.
    assertEquals(0, actualOne.getIndex());
    
    // read message two
    MessageStorageUnit actualTwo = nextBroker.privateNext();
    assertEquals(two, actualTwo.getMessage());
    assertEquals(1, actualTwo.getIndex());

    // read one more
    List list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
  }
  
  /**
   * Call next on an empty queue and make sure nothing
   * comes back (didn't deadlock).
   * 
   * @throws Exception
   */
  public void testCallNextOnEmptyQueue() throws Exception
  {
    List list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
  }
  
  /**
   * Read in a batch of five message and validate they
   * were them all and in order. Both Add and Remove have
   * batch versions.
   * 
   * @throws Exception
   */
  public void testNextBatch() throws Exception
  {
     Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
     Message two = new Message("2", 6, new MessageTrackingInformation("sender"));
     Message three = new Message("3", 6, new MessageTrackingInformation("sender"));
     Message four = new Message("4", 6, new MessageTrackingInformation("sender"));
     Message five = new Message("5", 6, new MessageTrackingInformation("sender"));

     addBroker.privateAdd(one);
     addBroker.privateAdd(two);
     addBroker.privateAdd(three);
     addBroker.privateAdd(four);
     addBroker.privateAdd(five);
     
     int batchSize = 5;
     List actual = null;
     
     // read in first batch (sized 5)
     actual = nextBroker.privateNext(batchSize);
     assertEquals(batchSize, actual.size());
     assertEquals(one, ((MessageStorageUnit) actual.get(0)).getMessage());
     assertEquals(two, ((MessageStorageUnit) actual.get(1)).getMessage());
     assertEquals(three, ((MessageStorageUnit) actual.get(2)).getMessage());
     assertEquals(four, ((MessageStorageUnit) actual.get(3)).getMessage());
     assertEquals(five, ((MessageStorageUnit) actual.get(4)).getMessage());    
  }

  /**
   * Read in two batches of five messages each. The test only
   * added nine messages so the second batch is partial.
   * 
   * @throws Exception
   */
  public void testNextBatchDouble() throws Exception
  {
     Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
     Message two = new Message("2", 6, new MessageTrackingInformation("sender"));
     Message three = new Message("3", 6, new MessageTrackingInformation("sender"));
     Message four = new Message("4", 6, new MessageTrackingInformation("sender"));
     Message five = new Message("5", 6, new MessageTrackingInformation("sender"));
     Message six = new Message("6", 6, new MessageTrackingInformation("sender"));
     Message seven = new Message("7", 6, new MessageTrackingInformation("sender"));
     Message eight = new Message("8", 6, new MessageTrackingInformation("sender"));
     Message nine = new Message("9", 6, new MessageTrackingInformation("sender"));
     
     List actual = null;

     addBroker.privateAdd(one);
     addBroker.privateAdd(two);
     addBroker.privateAdd(three);
     addBroker.privateAdd(four);
     addBroker.privateAdd(five);
     addBroker.privateAdd(six);
     addBroker.privateAdd(seven);
     addBroker.privateAdd(eight);
     addBroker.privateAdd(nine);
     
     int batchSize = 5;
     
     // read in first batch (sized 5)
     actual = nextBroker.privateNext(batchSize);
     assertEquals(batchSize, actual.size());
     assertEquals(one, ((MessageStorageUnit) actual.get(0)).getMessage());
     assertEquals(two, ((MessageStorageUnit) actual.get(1)).getMessage());
     assertEquals(three, ((MessageStorageUnit) actual.get(2)).getMessage());
     assertEquals(four, ((MessageStorageUnit) actual.get(3)).getMessage());
     assertEquals(five, ((MessageStorageUnit) actual.get(4)).getMessage());
     
     // read in second batch (sized 4)
     actual = nextBroker.privateNext(batchSize);
     // Nine messages were queued, so the second batch of five holds only four.
     assertEquals(batchSize - 1, actual.size());
     assertEquals(six, ((MessageStorageUnit) actual.get(0)).getMessage());
     assertEquals(seven, ((MessageStorageUnit) actual.get(1)).getMessage());
     assertEquals(eight, ((MessageStorageUnit) actual.get(2)).getMessage());
     assertEquals(nine, ((MessageStorageUnit) actual.get(3)).getMessage());
  }
  
  /**
   * Make sure that head and tail wrap around correctly when the
   * queue is filled to its max. This simply adds and immediately 
   * removes 100 times.
   * 
   * @throws Exception
   */
  public void testCircularQueue() throws Exception
  {
    // Each message is added and removed in turn, so the index runs 0 to 9 and wraps. With a
    // capacity of ten, message i lands in slot i % 10.
    for (int i=0; i<100; i++)
    {
      Message message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNext();
      assertEquals(String.valueOf(i), actual.getMessage().getDocumentId());
      assertEquals(i % 10, actual.getIndex());
      nextBroker.privateRemove(actual);
    }    
  }

  /**
   * Test head, tail and length when held messages are
   * removed after the queue wraps around.
   * 
   * @throws Exception
   */
  public void testRemoveAfterWrapAround() throws Exception
  {
    Message message = null;
    MessageStorageUnit actual = null;

    int i = 0;
    int batchSize = 3;
    for (i=0; i<batchSize; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = nextBroker.privateNext();

      nextBroker.privateRemove(actual);
    }

    assertEquals(batchSize, storage.getHead());
    assertEquals(batchSize, storage.getTail());
    assertEquals(0, storage.getLength());
    
    message = new Message(String.valueOf(i++), 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit holdOne = (MessageStorageUnit) nextBroker.privateNext();

    assertEquals(batchSize, storage.getHead());
    assertEquals(batchSize + 1, storage.getTail());
    assertEquals(1, storage.getLength());
    
    message = new Message(String.valueOf(i++), 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit holdTwo = (MessageStorageUnit) nextBroker.privateNext();

    assertEquals(batchSize, storage.getHead());
    assertEquals(batchSize + 2, storage.getTail());
    assertEquals(2, storage.getLength());
    
    for (; i < 6; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      MessageStorageUnit tmpStorage = (MessageStorageUnit) nextBroker.privateNext();
      nextBroker.privateRemove(tmpStorage);
    }

    assertEquals(batchSize, storage.getHead());
    assertEquals(6, storage.getTail());
    assertEquals(3, storage.getLength());
    
    for (; i < 11; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      MessageStorageUnit tmpStorage = (MessageStorageUnit) nextBroker.privateNext();
      nextBroker.privateRemove(tmpStorage);
    }
    
    message = new Message(String.valueOf(i++), 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit holdThree = (MessageStorageUnit) nextBroker.privateNext();

    assertEquals(batchSize, storage.getHead());
    assertEquals(2, storage.getTail());
    assertEquals(9, storage.getLength());
    
    // remove 1 of the 3 held messages
    nextBroker.privateRemove(holdOne);

    // Removing holdOne at the head moves head to 4 and length to 8.
    assertEquals(4, storage.getHead());
    assertEquals(2, storage.getTail());
    assertEquals(8, storage.getLength());

    // remove 2 of the 3 held messages
    nextBroker.privateRemove(holdTwo);
    
    // Removing holdTwo at slot 4 makes head skip the removed slots 5 to 9 and 0, landing on slot 1
    // (holdThree). Length drops from 8 to 1.
    assertEquals(1, storage.getHead());
    assertEquals(2, storage.getTail());
    assertEquals(1, storage.getLength());
    
    // remove 3 of the 3 held messages
    nextBroker.privateRemove(holdThree);
    
    // With the last held unit gone, head meets tail at 2 and length is 0.
    assertEquals(2, storage.getHead());
    assertEquals(2, storage.getTail());
    assertEquals(0, storage.getLength());
  }
  
  /**
   * Check to make sure the "message queue is full" exception is thrown
   * when the storage gets to its max size.
   * 
   * @throws Exception
   */
  public void testStorageFullException() throws Exception
  {
    // Nothing is removed here, so the eleventh add (i = 10) is expected to fail with the
    // full-queue message.
    int i = 0;
    try
    {
      for (i=0; i<100; i++)
      {
        Message message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
        addBroker.privateAdd(message);
        MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNext();
        
        assertEquals(String.valueOf(i), actual.getMessage().getDocumentId());
        assertEquals(i % 10, actual.getIndex());
      }
      fail("expected exception");
    }
    catch (Exception e)
    {
      assertEquals("message queue is full", e.getMessage());
      assertEquals(10, i);
    }
  }
  
  /**
   * Add a message and immediately retrieve it and 
   * remove it. Also checks the storage contents at the
   * end.
   * 
   * @throws Exception
   */
  public void testRemove() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);
    
    Thread.currentThread().sleep(1000);
    
    MessageStorageUnit actual = nextBroker.privateNext();
    assertEquals(one, actual.getMessage());

    List list = storage.getContents();
    assertEquals(1, list.size());
    assertEquals(one, list.get(0));
    
    nextBroker.privateRemove(actual);
    
    list = storage.getContents();
    assertEquals(0, list.size());
  }

  /**
   * Add three messages and immediately retrieve them and 
   * remove them. Also checks the storage contents at the
   * end.
   * 
   * @throws Exception
   */
  public void testRemoveBatch() throws Exception
  {
    Message message = null;
    MessageStorageUnit actual = null;
    List storageUnitList = new ArrayList();

    int i = 0;
    int batchSize = 3;
    for (i=0; i<batchSize; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = (MessageStorageUnit) nextBroker.privateNext();
      storageUnitList.add(actual);
    }
    
    List list = storage.getContents();
    assertEquals(batchSize, list.size());

    // Removing the three units as a list moves head to tail (both 3) and leaves length 0.
    nextBroker.privateRemove(storageUnitList);
    
    assertEquals(batchSize, storage.getHead());
    assertEquals(batchSize, storage.getTail());
    assertEquals(0, storage.getLength());

    list = storage.getContents();
    assertEquals(0, list.size());
  }
  
  /**
   * Add a message and immediately retrieve it and 
   * restore it then get it again. Also checks the
   * storage contents.
   * 
   * @throws Exception
   */
  public void testRestore() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);

    Thread.currentThread().sleep(1000);
    
    MessageStorageUnit actual = nextBroker.privateNext();
    assertEquals(one, actual.getMessage());

    List list = storage.getContents();
    assertEquals(1, list.size());
    assertEquals(one, list.get(0));

    // After a restore the message stays in storage and can be read again by next.
    nextBroker.privateRestore(actual);
    
    list = storage.getContents();
    assertEquals(1, list.size());

    // try to get it back again
    actual = nextBroker.privateNext();
    assertEquals(one, actual.getMessage());
  }

  /**
   * Add a batch of five messages and immediately retrieve 
   * them all (verifying them in order) and restore
   * them then get them again. Also checks the storage
   * contents.
   * 
   * @throws Exception
   */
  public void testRestoreBatch() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
    Message two = new Message("2", 6, new MessageTrackingInformation("sender"));
    Message three = new Message("3", 6, new MessageTrackingInformation("sender"));
    Message four = new Message("4", 6, new MessageTrackingInformation("sender"));
    Message five = new Message("5", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);
    addBroker.privateAdd(two);
    addBroker.privateAdd(three);
    addBroker.privateAdd(four);
    addBroker.privateAdd(five);
    
    Thread.currentThread().sleep(1000);
    
    // batch size much bigger than actual count
    List actual = nextBroker.privateNext(10);
    // make sure they were read in the right order
    assertEquals(one, ((MessageStorageUnit) actual.get(0)).getMessage());
    assertEquals(two, ((MessageStorageUnit) actual.get(1)).getMessage());
    assertEquals(three, ((MessageStorageUnit) actual.get(2)).getMessage());
    assertEquals(four, ((MessageStorageUnit) actual.get(3)).getMessage());
    assertEquals(five, ((MessageStorageUnit) actual.get(4)).getMessage());

    // check the storage layer
    List list = storage.getContents();
    assertEquals(5, list.size());
    assertTrue(list.contains(one));
    assertTrue(list.contains(two));
    assertTrue(list.contains(three));
    assertTrue(list.contains(four));
    assertTrue(list.contains(five));

    // restore the messages
    nextBroker.privateRestore(actual);
    
    list = storage.getContents();
    assertEquals(5, list.size());

    // try to get them back again
    actual = nextBroker.privateNext(10);
    assertEquals(one, ((MessageStorageUnit) actual.get(0)).getMessage());
    assertEquals(two, ((MessageStorageUnit) actual.get(1)).getMessage());
    assertEquals(three, ((MessageStorageUnit) actual.get(2)).getMessage());
    assertEquals(four, ((MessageStorageUnit) actual.get(3)).getMessage());
    assertEquals(five, ((MessageStorageUnit) actual.get(4)).getMessage());
  }

  public void testRemoveWhenNotHolder() throws Exception
  {
    Message one = new Message("1", 6, new MessageTrackingInformation("sender"));

    addBroker.privateAdd(one);

    MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNext();
    assertEquals(one, actual.getMessage());

    List list = storage.getContents();
    assertEquals(1, list.size());
    assertEquals(one, list.get(0));

    // make a bogus MessageStorageUnit
    MessageStorageUnit input = new MessageStorageUnit(actual.getIndex(), 
                                                      actual.getMessage(),
                                                      actual.getArrivalTime(),
                                                      new Timestamp(actual.getHoldTime().getTime() + 1000));
    try
    {
      nextBroker.privateRemove(input);
      fail("expected exception");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("message lock has expired."));
    }
    
    list = storage.getContents();
    assertEquals(1, list.size());
  }
  /**
   * Remove a later message while an earlier one is still held
   * and make sure the head does not move.
   * @throws Exception
   */
  public void testRemoveOutOfOrder() throws Exception
  {
    Message message0 = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message0);
    nextBroker.privateNext();
    
    Message message1 = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message1);
    MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNext();
    nextBroker.privateRemove(actual);
    
    // Removing a later unit while slot 0 is still held must leave head on 0.
    assertEquals(0, storage.getHead());
  }
  
  /**
   * Test the remove code that jumps over holes
   */
  public void testJumpHolesOnRemove() throws Exception
  {
    // add a message, but don't remove it yet
    Message message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();
    
    // add a second message and remove it
    message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit actual = (MessageStorageUnit) nextBroker.privateNext();
    nextBroker.privateRemove(actual);
    
    // add a third message and hold it
    message = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    actual = (MessageStorageUnit) nextBroker.privateNext();

    // Head stays on slot 0 while it is held, even though slot 1 is already removed.
    assertEquals(0, storage.getHead());
    
    // remove the first message
    nextBroker.privateRemove(doNotRemove);
    // Removing slot 0 skips the removed slot 1 and stops at slot 2, which is still held.
    assertEquals(2, storage.getHead());
  }

  /**
   * Test the remove code that jumps over holes at the end 
   * of the MessageStore
   */
  public void testJumpHolesAtEndOnRemove() throws Exception
  {
    // add a message, but don't remove it yet
    Message message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();
    
    // add a second message and remove it
    message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit actual = nextBroker.privateNext();
    nextBroker.privateRemove(actual);

    assertEquals(0, storage.getHead());
    
    // remove the first message
    nextBroker.privateRemove(doNotRemove);
    // With slot 1 already removed, removing slot 0 moves head past both to slot 2, which equals
    // tail.
    assertEquals(2, storage.getHead());
  }

  /**
   * Test the remove code that jumps over holes that cross
   * the queue's max size boundaries
   * @throws Exception
   */
  public void testJumpHolesOnRemoveAcrossBoundaries() throws Exception
  {
    // Seven add/remove rounds move head to slot 7. The held message then takes slot 7.
    int messageCount = 7;
    
    Message message = null;
    MessageStorageUnit actual = null;
    for (int i=0; i<messageCount; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = nextBroker.privateNext();
      nextBroker.privateRemove(actual);
    }
    
    // add an 8th to hold onto, but don't remove (this is the one we should finally 
    // remove after all the holes have been filled in.
    message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();

    // add messages to remove
    int messageCount2 = 4;
    // These four go into slots 8, 9, 0 and 1 and are removed at once. Head cannot pass the held
    // slot 7, so it stays there.
    for (int i=1; i<messageCount2+1; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = nextBroker.privateNext();
      nextBroker.privateRemove(actual);
    }
    assertEquals(7, storage.getHead());
    
    // Removing slot 7 lets head skip the holes at 8, 9, 0 and 1 across the wrap, ending at slot 2.
    nextBroker.privateRemove(doNotRemove);
    assertEquals(2, storage.getHead());
  }
  
  public void testJumpHolesInFind() throws Exception
  {
    // add a message, but never remove it
    Message message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();

    // add a second message and remove it
    message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit actual = nextBroker.privateNext();
    nextBroker.privateRemove(actual);
    
    // add a third message
    message = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit three = nextBroker.privateNext();
    
    // Releasing holds makes slot 0 and slot 2 readable again. Next must skip the removed slot 1
    // between them.
    resetMessageBroker();

    actual = nextBroker.privateNext();
    assertEquals(doNotRemove.getMessage(), actual.getMessage());
    
    actual = nextBroker.privateNext();
    assertEquals(three.getMessage(), actual.getMessage());
  }
  
  public void testJumpHolesAtEndInFind() throws Exception
  {
    // add a message, but never remove it
    Message message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();
    
    // add a second message and remove it
    message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit actual = nextBroker.privateNext();
    nextBroker.privateRemove(actual);
    
    // add a third message and remove
    message = new Message("2", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit three = nextBroker.privateNext();
    nextBroker.privateRemove(three);
    
    // Only slot 0 is still stored after the reset. After it is read, the removed slots at the end
    // must not be returned.
    resetMessageBroker();
    
    actual = nextBroker.privateNext();
    assertEquals(doNotRemove.getMessage(), actual.getMessage());
    
    List list = nextBroker.privateNextNoWait(1);
    assertEquals(0, list.size());
  }
  
  public void testJumpHolesOnFindAcrossBoundaries() throws Exception
  {
    // Same layout as the boundary remove test: slot 7 held, slots 8 to 1 removed, and one more
    // message held in slot 2.
    int messageCount = 7;
    
    Message message = null;
    MessageStorageUnit actual = null;
    for (int i=0; i<messageCount; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = (MessageStorageUnit) nextBroker.privateNext();
      nextBroker.privateRemove(actual);
    }
    
    message = new Message("0", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit doNotRemove = nextBroker.privateNext();

    int messageCount2 = 4;
    for (int i=1; i<messageCount2+1; i++)
    {
      message = new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      actual = (MessageStorageUnit) nextBroker.privateNext();
      nextBroker.privateRemove(actual);
    }

    message = new Message("1", 6, new MessageTrackingInformation("sender"));
    addBroker.privateAdd(message);
    MessageStorageUnit two = (MessageStorageUnit) nextBroker.privateNext();
    
    // After held messages are released, next must skip the removed slots across the wrap. It
    // returns slot 7 first and then slot 2.
    resetMessageBroker();

    actual = nextBroker.privateNext();
    assertEquals(doNotRemove.getMessage(), actual.getMessage());
    
    actual = nextBroker.privateNext();
    assertEquals(two.getMessage(), actual.getMessage());
  }
  
  /**
   * Add one message and a call to next on a separate thread
   * just after. Make sure it was ok to wait for the message
   * and that it is the correct one.
   * 
   * @throws Exception
   */
  public void testWaitNotify() throws Exception
  {
    TestGetNextOnThread getNextOnThread = null;
    try
    {
      // hook-up and go
      getNextOnThread = new TestGetNextOnThread(nextBroker);
      getNextOnThread.start();
      //
      // wait for thread to wait
      //
      long startTime = System.currentTimeMillis();
      long waitTimeoutLength = 5000;
      boolean waitForStartTimedOut = false;
      // Busy-wait, for at most 5 s, until the getter thread is blocked inside next.
      while (!waitForStartTimedOut && !getNextOnThread.isWaiting())
      {
        waitForStartTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!waitForStartTimedOut);
      
      Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
      addBroker.privateAdd(message);
      //
      // wait for thread to wake up and receive message
      //
      startTime = System.currentTimeMillis();
      waitTimeoutLength = 5000;
      boolean pickUpTimedOut = false;
      while (!pickUpTimedOut && getNextOnThread.isWaiting())
      {
        pickUpTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!pickUpTimedOut);
      
      assertEquals(message, getNextOnThread.getMessageStorageUnit().getMessage());
      

      //
      // need this here to prevent thread from running past
      // the completion of the test.
      //
      while (getNextOnThread.isAlive())
      {
      }
    }
    catch (AssertionFailedError e)
    {
      //
      // need this here to prevent thread from running past
      // the completion of the test.
      //
      while (getNextOnThread.isAlive())
      {
      }
      throw e;
    }
  }

  /**
   * One add, two getter threads waiting. 
   * It should delay only one getter thread
   * until the add.
   * 
   * @throws Exception
   */
  public void testTwoGuysWaiting() throws Exception
  {
    TestGetNextOnThread getNextOnThreadOne = null;
    TestGetNextOnThread getNextOnThreadTwo = null;
    try
    {
      // hook-up and go
      getNextOnThreadOne = new TestGetNextOnThread(nextBroker);
      getNextOnThreadOne.start();

      getNextOnThreadTwo= new TestGetNextOnThread(nextBroker);
      getNextOnThreadTwo.start();

      //
      // wait for threads to wait
      //
      long startTime = System.currentTimeMillis();
      long waitTimeoutLength = 5000;
      boolean waitForStartTimedOut = false;
      while (!waitForStartTimedOut && 
             (!getNextOnThreadOne.isWaiting() || !getNextOnThreadTwo.isWaiting()))
      {
        waitForStartTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!waitForStartTimedOut);
      
      Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
      Message message2 = new Message("was it worth the wait2", 6, new MessageTrackingInformation("sender"));

      addBroker.privateAdd(message);

      //
      // wait for thread to wake up and receive message
      //
      startTime = System.currentTimeMillis();
      waitTimeoutLength = 5000;
      boolean pickUpTimedOut = false;
      // The loop keeps going while both threads wait or neither does, and ends once exactly one of
      // them has stopped waiting.
      while (!pickUpTimedOut && 
             (getNextOnThreadOne.isWaiting() || !getNextOnThreadTwo.isWaiting()) &&
             (!getNextOnThreadOne.isWaiting() || getNextOnThreadTwo.isWaiting()))
      {
        pickUpTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!pickUpTimedOut);
      
      MessageStorageUnit actual = null;
      if (!getNextOnThreadOne.isWaiting())
      {
        actual = getNextOnThreadOne.getMessageStorageUnit();
      }
      else
      {
        actual = getNextOnThreadTwo.getMessageStorageUnit();
      }
      assertEquals(message, actual.getMessage());
      
      // The second message releases the thread that is still waiting, so the isAlive spin below
      // can end.
      addBroker.privateAdd(message2);
      
      //
      // need this here to prevent thread from running past
      // the completion of the test.
      //
      while (getNextOnThreadOne.isAlive() || getNextOnThreadTwo.isAlive())
      {
      }
    }
    catch (AssertionFailedError e)
    {
      //
      // need this here to prevent thread from running past
      // the completion of the test.
      //
      while (getNextOnThreadOne.isAlive() || getNextOnThreadTwo.isAlive())
      {
      }
      throw e;
    }
  }
  
  /**
   * Queue up lots of messages when the storage unit
   * is suspended. Resume it and start a getter on the
   * queue. Assumes only one message getter.
   * 
   * @throws Exception
   */
  public void testSuspendAndResume() throws Exception
  {
    TestGetNextOnThread getNextOnThreadOne = null;
    try
    {
      Message messageOne = new Message("1", 6, new MessageTrackingInformation("1"));
      Message messageTwo = new Message("2", 6, new MessageTrackingInformation("2"));
      Message messageThree = new Message("3", 6, new MessageTrackingInformation("3"));
      Message messageFour = new Message("4", 6, new MessageTrackingInformation("4"));
      Message messageFive = new Message("5", 6, new MessageTrackingInformation("5"));
      Message messageSix = new Message("6", 6, new MessageTrackingInformation("6"));
   
      addBroker.privateAdd(messageOne);
      addBroker.privateAdd(messageTwo);
      addBroker.privateAdd(messageThree);
 
      // After the suspend, messages four to six are still added. The getter has to wait even
      // though six messages are queued.
      addBroker.privateSuspend();
      
      addBroker.privateAdd(messageFour);
      addBroker.privateAdd(messageFive);
      addBroker.privateAdd(messageSix);
      
      // hook-up and go
      getNextOnThreadOne = new TestGetNextOnThread(nextBroker);
      getNextOnThreadOne.start();
 
      //
      // wait for threads to wait
      //
      long startTime = System.currentTimeMillis();
      long waitTimeoutLength = 5000;
      boolean waitForStartTimedOut = false;
      while (!waitForStartTimedOut && !getNextOnThreadOne.isWaiting())
      {
        waitForStartTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!waitForStartTimedOut);
      
      // After the resume, the single getter is expected to get the oldest message, messageOne.
      addBroker.privateResume();
      //
      // wait for thread to wake up and receive message
      //
      startTime = System.currentTimeMillis();
      waitTimeoutLength = 5000;
      boolean pickUpTimedOut = false;
      while (!pickUpTimedOut && 
             (getNextOnThreadOne.isWaiting()))
      {
        pickUpTimedOut = System.currentTimeMillis() - startTime > waitTimeoutLength;
      }
      assertTrue(!pickUpTimedOut);
      
      MessageStorageUnit actual = getNextOnThreadOne.getMessageStorageUnit();
      assertEquals(messageOne, actual.getMessage());
    }
    catch (AssertionFailedError e)
    {
      //
      // need this here to prevent thread from running past
      // the completion of the test.
      //
      while (getNextOnThreadOne.isAlive())
      {
      }
      throw e;
    }
  }
 
  /**
   * Add two messages with the same ID but get the first one
   * before adding the second one. 
   * 
   * @throws Exception
   */
  public void testBouncerAfterNext() throws Exception
  {
    // Once the first message has been handed out by next, an add with the same id is accepted
    // again.
    Message messageOne = new Message("12345", 6, new MessageTrackingInformation("sender"));
    Message messageTwo = new Message("12345", 6, new MessageTrackingInformation("sender"));
    
    addBroker.privateAdd(messageOne);
    nextBroker.privateNext();
    
    addBroker.privateAdd(messageTwo);
    
    List list = storage.getContents();
    assertEquals(2, list.size());
    assertEquals(messageOne, list.get(0));
    assertEquals(messageTwo, list.get(1));
  }

  /**
   * Add and remove nine messages so the queue wraps, then
   * run testBouncerAfterNext.
   * 
   * @throws Exception
   */
  public void testBouncerAfterNextWrap() throws Exception
  {
    Message message = new Message("12345", 6, new MessageTrackingInformation("sender"));
    
    // Nine add/remove rounds leave head at slot 9. The two messages in the reused test then sit in
    // slots 9 and 0, across the wrap.
    for (int i=0; i<9; ++i)
    {
      addBroker.privateAdd(message);
      nextBroker.privateRemove(nextBroker.privateNext());
    }
    
    testBouncerAfterNext();
  }
  
  /**
   * Add two messages and call next on them. Wait until the first lock
   * passes the timeout and then make sure we can't remove it (it's not
   * ours anymore). After removing the second message, the first one
   * comes back from next.
   * 
   * @throws Exception
   */
  public void testTimeout() throws Exception
  {
    // The timeout is 5000 ms. The first unit is held at about 0 s and the second at about 3 s. At
    // about 6 s the first lock has passed 5 s and the second (about 3 s old) has not. So only the
    // first remove is refused, and its message comes back on the next read.
    Message message = new Message("12345", 6, new MessageTrackingInformation("sender"));
    Message messageTwo = new Message("123456", 6, new MessageTrackingInformation("sender"));
    
    addBroker.privateSetTimeout(5000L);

    addBroker.privateAdd(message);
    addBroker.privateAdd(messageTwo);

    MessageStorageUnit firstStorage = (MessageStorageUnit) nextBroker.privateNext();
    
    Thread.currentThread().sleep(3000);

    MessageStorageUnit secondStorage = (MessageStorageUnit) nextBroker.privateNext();
    
    Thread.currentThread().sleep(3000);
    
    // removing after the lock has expired should fail
    try
    {
      nextBroker.privateRemove(firstStorage);
      fail("expected exception");
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("message lock has expired."));
    }
    
    nextBroker.privateRemove(secondStorage);
    MessageStorageUnit thirdStorage = (MessageStorageUnit) nextBroker.privateNext();
    
    assertEquals(firstStorage.getMessage(), thirdStorage.getMessage());
  }

  /**
   * Expired holds are released also when every slot is held and tail has come round to head.
   */
  public void testTimeoutWhenFull() throws Exception
  {
    for (int i = 0; i < 10; i++)
    {
      addBroker.privateAdd(new Message(String.valueOf(i), 6, new MessageTrackingInformation("sender")));
      nextBroker.privateNext();
    }
    addBroker.privateSetTimeout(1L);
    Thread.sleep(10);
    assertEquals(1, nextBroker.privateNextNoWait(1).size());
  }
 
  /**
   * This test isn't really a test. Enable this to dump the log
   * file to a temporary file
   * 
   * @throws Exception
   */
  public void xtestGenerateStatementLog() throws Exception
  {
    Log.stop();
    File tempFile = File.createTempFile("statementLog", ".html");
    Writer writer = new FileWriter(tempFile);
    
    writer.write("<html><body>");
    writer.write("<head>");
    writer.write("<style type=\"text/css\">");
    writer.write(".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}");
    writer.write(".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}");
    writer.write(".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}");
    writer.write("</style>");
    writer.write("<span class=\"headerblk\">Log</span>");
    writer.write("<hr>");
    LogWriter.write(Log.getLogFile(), writer);
    writer.write("</body></html>");
    writer.flush();
    writer.close();
  }
  
  public void testAddMessagesInThisAndRemoveLater1() throws Exception
  {
   Message one = new Message("12345", 11, new MessageTrackingInformation("MonkeyTyping"));
   Message two = new Message("23456", 11, new MessageTrackingInformation("ChimpTyping"));
   Message three = new Message("34567", 11, new MessageTrackingInformation("GorillaTyping"));
   Message four = new Message("45678", 11, new MessageTrackingInformation("HippoTyping"));

   addBroker.privateAdd(one);
   addBroker.privateAdd(two);
   addBroker.privateAdd(three);
   addBroker.privateAdd(four);
   
   // nothing to check - this just makes sure there isn't exception thrown.
   assertTrue(true);
  }
  
  public void testAddMessagesInThisAndRemoveLater2() throws Exception
  {
   Message one = new Message("12345", 11, new MessageTrackingInformation("MonkeyTyping"));
   Message two = new Message("23456", 11, new MessageTrackingInformation("ChimpTyping"));
   Message three = new Message("34567", 11, new MessageTrackingInformation("GorillaTyping"));
   Message four = new Message("45678", 11, new MessageTrackingInformation("HippoTyping"));

   addBroker.privateAdd(one);
   addBroker.privateAdd(two);
   addBroker.privateAdd(three);
   addBroker.privateAdd(four);
   
   // now read them all back out
   List list = nextBroker.privateNextNoWait(1);
   // Reads one at a time until a read returns nothing. The messages stay held and are never
   // removed.
   while (list.size() > 0)
   {
     list = nextBroker.privateNextNoWait(1);
   }
   
   // nothing to check - this just makes sure there isn't exception thrown.
   assertTrue(true);
  }  
  
  public void testAddSystemFailureAndRetrieve() throws Exception
  {
    Message m = new Message("1010101", 
                            0, 
                            new MessageTrackingInformation("Sender", "Receiver"), 
                            "001aworkflowIdaworkflowIdaworkflowId", 
                            new Exception("Test"));
    addBroker.privateAdd(m);
    nextBroker.privateNextNoWait(1);
    assertTrue(true);
  }

  public void testAddErrorAndRetrieve() throws Exception
  {
    Message m = new Message("1010101", 
                            1, 
                            new MessageTrackingInformation("Sender", "Receiver"), 
                            "001aworkflowIdaworkflowIdaworkflowId", 
                            new Exception("Test"));
    addBroker.privateAdd(m);
    nextBroker.privateNextNoWait(1);
    assertTrue(true);
  }
  
  
  
  /** 
   * An instance of message storage for testing.
   */
  public MessageStorage storage = null;
  /**
   * Input message broker.
   */
  public MessageBroker addBroker = null;
  /**
   * Output message broker.
   */
  public MessageBroker nextBroker = null;
}
