package com.milavel.himalaya.service.message;

//------------------------------------------------------------------------------
/**
 * This class is used to test if privateNextNoWait() finds Messages when
 * a number of requests are made in rapid succession.
 */
//------------------------------------------------------------------------------
public class TestManyNextNoWaits extends Thread {
  // CONSTRUCTOR ---------------------------------------------------------

  /**
   * Constructor to use. Pass the following arguments:
   * @param broker the privateNextNoWait() method will be called on this broker.
   */
  public TestManyNextNoWaits(MessageBroker broker) {
    this.broker = broker;
  }

  // PUBLIC PROCESSING METHODS -------------------------------------------

  /**
   * manages the thread operations.
   */
  public void run() {
    try {
      // Makes 1500 non-waiting requests, each for one message, with no pause between them to
      // stress concurrent access to the broker.
      for (int i=0; i<1500; i++) { // many calls in rapid succession
        broker.privateNextNoWait(1);
      }
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }

  // PROPERTIES ----------------------------------------------------------

  private MessageBroker broker = null;
}
