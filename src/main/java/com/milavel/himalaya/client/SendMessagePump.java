/*
 * Runs as a Pump that reads a stream of Message elements, posts each complete element on its own
 * to the given URL and writes every delivered element to its output inside a Message.set wrapper.
 */
package com.milavel.himalaya.client;

import com.milavel.aqueduct.ErrorCheckInputStream;
import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.RipTide;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.FilterXmlInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SendMessagePump extends Pump {

  public SendMessagePump(InputStream in, URL url) throws IOException {
    setInputStream(in);
    // Assigned before start(), since run posts to this URL.
    this.url = url;
    start();
  }

  public void run(InputStream in, OutputStream out) throws IOException {
    out.write("<Message.set>".getBytes());
    try {
      InputStream response = null;
      byte[] responseBuffer = new byte[1024];
      Faucet faucet = new RipTide();
      FilterXmlInputStream fixis = new FilterXmlInputStream("Message", in);

      byte[] buffer = new byte[1024];
      int bytesRead = 0;
      StringBuffer buf = new StringBuffer();
      // Bytes accumulate in buf until FilterXmlInputStream returns -2 at the end of a message;
      // only text followed by that marker is posted and echoed.
      while (-1 != (bytesRead = fixis.read(buffer))) {
        if (bytesRead > 0) {
          buf.append(new String(buffer, 0, bytesRead));
        } else if (bytesRead == -2) {
          /* A complete message has been read: retry posting it
           until it is delivered or five minutes have passed. */
          boolean delivered = false;
          long startTime = System.currentTimeMillis();
          // Unlike HimalayaRipTideClient.execute(Message), attempts repeat without pausing and
          // print the message and stack trace to stderr each time; the last exception is rethrown
          // once 300000 ms have passed.
          while (!delivered) {
            try {
              response = faucet.post(url, new ByteArrayInputStream(buf.toString().getBytes()));
              response = new ErrorCheckInputStream(response, faucet);
              // read the response to the end
              while (-1 != response.read(responseBuffer))
                ;

              delivered = true;
            } catch (Exception exception) {
              System.err.println(buf);
              exception.printStackTrace();

              if (System.currentTimeMillis() - startTime > 5 * 60 * 1000) {
                throw exception;
              }
            } finally {
              try {
                response.close();
              } catch (Exception ignore) {
              }
            }
          }
          // Only after delivery is the message echoed to out and buf cleared for the next one.
          out.write(buf.toString().getBytes());
          buf.setLength(0);
        } // fi
      } // while

      out.write("</Message.set>".getBytes());
    } catch (Exception fatException) {
      // Every failure, including the retry timeout, leaves run as a HotPotato after the opening
      // tag was already written.
      throw new HotPotato(fatException);
    }
  }

  private URL url = null;
} // class
