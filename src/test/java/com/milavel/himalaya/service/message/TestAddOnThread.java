package com.milavel.himalaya.service.message;

//------------------------------------------------------------------------------
/**
 * This class is used to make MessageBroker.privateAdd() run on its own
 * thread.
 */
//------------------------------------------------------------------------------
public class TestAddOnThread extends Thread {
  // CONSTRUCTOR ---------------------------------------------------------

  private TestAddOnThread() {;} // don't use me

  /**
   * Constructor to use. Pass the following arguments:
   * @param message private add will be called using this Message object.
   * @param broker private add will be called on this MessageBroker object.
   */
  protected TestAddOnThread(Message message, MessageBroker broker) {
    // Both values are fixed before start(), which makes them visible to the new thread.
    this.message = message;
    this.broker = broker;
  }

  // PUBLIC PROCESSING METHODS -------------------------------------------

  /**
   * manages the thread operations.
   */
  public void run() {
    try {
      // Any failure is printed and dropped, so a test sees it only through the broker's resulting
      // state.
      broker.privateAdd(message);
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }

  // PROPERTIES ----------------------------------------------------------

  private MessageBroker broker = null;
  private Message message = null;
}
