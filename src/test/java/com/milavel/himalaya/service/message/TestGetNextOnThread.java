package com.milavel.himalaya.service.message;

//------------------------------------------------------------------------------
/**
 * This class is used to make MessageBroker.privateNext() run on its own
 * thread so that a test can observe a process that is blocked waiting for
 * the call to complete.
 */
//------------------------------------------------------------------------------
public class TestGetNextOnThread extends Thread {
  // CONSTRUCTOR ---------------------------------------------------------

  private TestGetNextOnThread() {;} // don't use me

  /**
   * Constructor to use. Pass the following argument:
   * @param broker the privateNext() method will be called on this broker.
   */
  protected TestGetNextOnThread(MessageBroker broker) {
    nextBroker = broker;
  }

  // PUBLIC PROCESSING METHODS -------------------------------------------

  /**
   * manages the thread operations.
   */
  public void run() {
    // The flag is set inside run, so just after start() it can still read false before the thread
    // begins. The field is volatile, so other threads see each change.
    isWaiting = true;
    try {
      // This can block until the broker has a message, which is what the test watches through
      // isWaiting.
      unit = nextBroker.privateNext();
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
    // The flag is cleared even when privateNext throws, in which case unit stays null.
    isWaiting = false;
  }

  /**
   * indicates whether the call to privateNext() is still in progress
   */
  public boolean isWaiting() {
    return isWaiting;
  }

  /**
   * Returns the MessageStorageUnit that was returned by privateNext(), or
   * null if the call has not completed.
   *
   * @returns a MessageStorageUnit object.
   */
  public MessageStorageUnit getMessageStorageUnit() {
    return unit;
  }

  // PROPERTIES ----------------------------------------------------------

  private MessageBroker nextBroker = null;
  private volatile boolean isWaiting = false;
  private MessageStorageUnit unit = null;
}
