/*
 * Test exception whose stack trace is a settable string rather than real frames. Every
 * printStackTrace overload ends in the PrintWriter one, which prints that string only when it is
 * non-empty. printStackTraceToString captures the same output as text.
 */
package com.milavel.himalaya.service.message.testhelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

public class SimStackTraceException extends Exception
{
  public SimStackTraceException() { }

  public SimStackTraceException (String message) {
    super (message);
  }

  public String printStackTraceToString () {
    /*
     * Writes the simulated stack trace through an autoflushing PrintWriter
     * and returns it as a string.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Autoflush is on, and printStackTrace also flushes, so the byte buffer is complete before it
    // is read.
    PrintWriter printWriter = new PrintWriter (byteArrayOutputStream, true);

    printStackTrace (printWriter);
    return new String (byteArrayOutputStream.toByteArray ());
  }

  public void printStackTrace () {
    printStackTrace (System.out);
  }

  public void printStackTrace (PrintStream s) {
    // The new PrintWriter buffers its output. The flush inside the PrintWriter overload pushes the
    // text on to the stream.
    printStackTrace (new PrintWriter (s));
  }

  public void printStackTrace (PrintWriter s) {
    String myStackTrace = getSimStackTrace ();

    // An empty simulated trace, the default, prints nothing at all, not even a blank line.
    if (0 != myStackTrace.length ()) {
      s.println (myStackTrace);
    }

    s.flush();
  }

  public synchronized Throwable fillInStackTrace() {
    return super.fillInStackTrace();
  }

  /**
   * Any caller that asks for real frames fails with UnsupportedOperationException.
   */
  public StackTraceElement[] getStackTrace () {
    /*
     * Only the simulated string stack trace is supported.
     */
    throw new UnsupportedOperationException ();
  }

  public String getSimStackTrace () {
    return stackTrace;
  }

  public void setSimStackTrace (String stackTrace) {
    this.stackTrace = stackTrace;
  }


  /**
   * Starts empty, so printing before setSimStackTrace writes nothing.
   */
  private String stackTrace = "";
}
