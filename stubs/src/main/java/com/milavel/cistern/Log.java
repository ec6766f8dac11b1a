/*
 * Stand-in for the outside library class com.milavel.cistern.Log, written from its callers: the
 * file a statement log is kept in, and stopping that log.
 */
package com.milavel.cistern;

import java.io.File;
import java.io.IOException;

public class Log {

    private static File logFile = null;

    public static synchronized File getLogFile() throws IOException {
        if (logFile == null) {
            logFile = File.createTempFile("cistern", ".log");
            logFile.deleteOnExit();
        }
        return logFile;
    }

    /** Nothing writes to this log as it runs, so there is nothing to stop. */
    public static void stop() {
    }
}
